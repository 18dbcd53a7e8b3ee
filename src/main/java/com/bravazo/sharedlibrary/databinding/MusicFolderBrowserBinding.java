/*
 * Wraps the inflated music folder browser layout, a LinearLayout holding cancel and choose
 * buttons, a list, a message, a progress bar and a title, so callers get typed view fields instead
 * of repeated ID lookups. Both inflate overloads create the view tree and hand it to bind, which
 * resolves each child by resource ID. A binding is returned only when every required child is
 * found. Otherwise bind throws a NullPointerException naming the first absent ID.
 */
package com.bravazo.sharedlibrary.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bravazo.sharedlibrary.R;

public final class MusicFolderBrowserBinding implements ViewBinding {
    /**
     * Same LinearLayout object that musicBrowserRoot refers to, because bind passes the cast root
     * view for both.
     */
    private final LinearLayout rootView;

    public final Button musicBrowserCancel;
    public final Button musicBrowserChoose;
    public final ListView musicBrowserList;
    public final TextView musicBrowserMessage;
    public final ProgressBar musicBrowserProgress;
    public final LinearLayout musicBrowserRoot;
    public final TextView musicBrowserTitle;

    private MusicFolderBrowserBinding(LinearLayout rootView,
                            Button musicBrowserCancel,
                            Button musicBrowserChoose,
                            ListView musicBrowserList,
                            TextView musicBrowserMessage,
                            ProgressBar musicBrowserProgress,
                            LinearLayout musicBrowserRoot,
                            TextView musicBrowserTitle) {
        this.rootView = rootView;
        this.musicBrowserCancel = musicBrowserCancel;
        this.musicBrowserChoose = musicBrowserChoose;
        this.musicBrowserList = musicBrowserList;
        this.musicBrowserMessage = musicBrowserMessage;
        this.musicBrowserProgress = musicBrowserProgress;
        this.musicBrowserRoot = musicBrowserRoot;
        this.musicBrowserTitle = musicBrowserTitle;
    }

    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    /**
     * With no parent, the root view gets no parent-derived layout params and stays detached.
     */
    public static MusicFolderBrowserBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static MusicFolderBrowserBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // The inflater is never told to attach, so the parent can still supply layout params while
        // attachToParent alone decides attachment. When attachToParent is true, parent must be
        // non-null because addView is called on it.
        View root = inflater.inflate(R.layout.music_folder_browser, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static MusicFolderBrowserBinding bind(View rootView) {
        // Each lookup stores its resource ID in id before searching. When a lookup returns null
        // and breaks out of the labeled block, id therefore still names the view that was absent.
        int id;
        missingId: {
            id = R.id.music_browser_cancel;
            Button musicBrowserCancel = ViewBindings.findChildViewById(rootView, id);
            if (musicBrowserCancel == null) {
                break missingId;
            }

            id = R.id.music_browser_choose;
            Button musicBrowserChoose = ViewBindings.findChildViewById(rootView, id);
            if (musicBrowserChoose == null) {
                break missingId;
            }

            id = R.id.music_browser_list;
            ListView musicBrowserList = ViewBindings.findChildViewById(rootView, id);
            if (musicBrowserList == null) {
                break missingId;
            }

            id = R.id.music_browser_message;
            TextView musicBrowserMessage = ViewBindings.findChildViewById(rootView, id);
            if (musicBrowserMessage == null) {
                break missingId;
            }

            id = R.id.music_browser_progress;
            ProgressBar musicBrowserProgress = ViewBindings.findChildViewById(rootView, id);
            if (musicBrowserProgress == null) {
                break missingId;
            }

            // The root view itself serves as this field and is not looked up by ID. The cast
            // throws ClassCastException if the inflated root is not a LinearLayout.
            LinearLayout musicBrowserRoot = (LinearLayout) rootView;

            id = R.id.music_browser_title;
            TextView musicBrowserTitle = ViewBindings.findChildViewById(rootView, id);
            if (musicBrowserTitle == null) {
                break missingId;
            }

            return new MusicFolderBrowserBinding((LinearLayout) rootView, musicBrowserCancel,
                    musicBrowserChoose, musicBrowserList, musicBrowserMessage, musicBrowserProgress,
                    musicBrowserRoot, musicBrowserTitle);
        }
        // Reached only through a break. For example, if music_browser_choose is absent, the cancel
        // check has passed, id holds the choose ID, and the message ends with that resource's
        // name. Lookups run in field order, so only the first absent view is reported.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
