/*
 * Binds a one-view row layout whose root is itself a CheckedTextView, exposing that one view both
 * as the root and as text1, so list rows can show a checkable label.
 */
package com.bravazo.sharedlibrary.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;

import androidx.viewbinding.ViewBinding;

import com.bravazo.sharedlibrary.R;

public final class MusicFolderBrowserChoiceRowBinding implements ViewBinding {
    private final CheckedTextView rootView;
    public final CheckedTextView text1;

    private MusicFolderBrowserChoiceRowBinding(CheckedTextView rootView, CheckedTextView text1) {
        this.rootView = rootView;
        this.text1 = text1;
    }

    @Override
    public CheckedTextView getRoot() {
        return rootView;
    }

    public static MusicFolderBrowserChoiceRowBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static MusicFolderBrowserChoiceRowBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.music_folder_browser_choice_row, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * No child lookups happen here, so the explicit null check is what fails fast. Casting null
     * would succeed and return a binding holding nulls. A root of any other view type throws
     * ClassCastException at the cast.
     */
    public static MusicFolderBrowserChoiceRowBinding bind(View rootView) {
        if (rootView == null) {
            throw new NullPointerException("rootView");
        }
        CheckedTextView text1 = (CheckedTextView) rootView;
        return new MusicFolderBrowserChoiceRowBinding((CheckedTextView) rootView, text1);
    }
}
