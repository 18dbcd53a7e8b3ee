/*
 * Wraps an inflated LinearLayout layout whose single required child is an EditText exposed as
 * itemName. bind resolves it by ID and throws a NullPointerException naming that ID if it is
 * absent.
 */
package com.bravazo.sharedlibrary.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bravazo.sharedlibrary.R;

public final class RenameBinding implements ViewBinding {
    private final LinearLayout rootView;

    public final EditText itemName;

    private RenameBinding(LinearLayout rootView, EditText itemName) {
        this.rootView = rootView;
        this.itemName = itemName;
    }

    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    public static RenameBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static RenameBinding inflate(LayoutInflater inflater, ViewGroup parent,
            boolean attachToParent) {
        // Attachment is done by hand below, so parent must be non-null whenever attachToParent is
        // true.
        View root = inflater.inflate(R.layout.rename, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static RenameBinding bind(View rootView) {
        int id;
        // id records the ID being searched, so the throw after the block can name it.
        missingId: {
            id = R.id.item_name;
            EditText itemName = ViewBindings.findChildViewById(rootView, id);
            if (itemName == null) {
                break missingId;
            }

            // The root is cast here, so a root that is not a LinearLayout fails with
            // ClassCastException.
            return new RenameBinding((LinearLayout) rootView, itemName);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
