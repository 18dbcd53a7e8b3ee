/*
 * Binds a one-view row layout whose root is a TextView, exposing it both as the root and as text1
 * for plain list rows.
 */
package com.bravazo.sharedlibrary.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;

import com.bravazo.sharedlibrary.R;

public final class MusicFolderBrowserRowBinding implements ViewBinding {
    private final TextView rootView;

    public final TextView text1;

    private MusicFolderBrowserRowBinding(TextView rootView, TextView text1) {
        this.rootView = rootView;
        this.text1 = text1;
    }

    @Override
    public TextView getRoot() {
        return rootView;
    }

    public static MusicFolderBrowserRowBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static MusicFolderBrowserRowBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.music_folder_browser_row, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Without this check, casting null would succeed and yield a binding with null fields, because
     * nothing else here dereferences the view. A non-TextView root fails at the cast.
     */
    public static MusicFolderBrowserRowBinding bind(View rootView) {
        if (rootView == null) {
            throw new NullPointerException("rootView");
        }
        TextView text1 = (TextView) rootView;
        return new MusicFolderBrowserRowBinding((TextView) rootView, text1);
    }
}
