/*
 * Wraps an inflated FrameLayout layout holding three TextViews (code, codeLabel, title, plus
 * qrlabel as a fourth) and two LinearLayouts, exposing each as a typed field. inflate builds the
 * view tree and hands it to bind, which finds all six children by resource ID in a fixed order.
 * The first absent one makes bind throw a NullPointerException with that ID's resource name.
 */
package com.bravazo.sharedlibrary.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bravazo.sharedlibrary.R;

public final class TvcodesBinding implements ViewBinding {
    private final FrameLayout rootView;

    public final TextView code;

    public final TextView codeLabel;

    /**
     * Holds the view whose resource ID is R.id.layout; bind stores it under this field name.
     */
    public final LinearLayout layout_2;

    public final TextView qrlabel;

    public final LinearLayout qrlayout;

    public final TextView title;

    private TvcodesBinding(FrameLayout rootView, TextView code, TextView codeLabel,
            LinearLayout layout_2, TextView qrlabel, LinearLayout qrlayout, TextView title) {
        this.rootView = rootView;
        this.code = code;
        this.codeLabel = codeLabel;
        this.layout_2 = layout_2;
        this.qrlabel = qrlabel;
        this.qrlayout = qrlayout;
        this.title = title;
    }

    @Override
    public FrameLayout getRoot() {
        return rootView;
    }

    public static TvcodesBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static TvcodesBinding inflate(LayoutInflater inflater, ViewGroup parent,
            boolean attachToParent) {
        // Parent, if any, is used only for layout params; attachToParent true requires a non-null
        // parent.
        View root = inflater.inflate(R.layout.tvcodes, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static TvcodesBinding bind(View rootView) {
        int id;
        // Each ID is stored in id before its lookup, so a break leaves id naming the child that
        // was not found.
        missingId: {
            id = R.id.code;
            TextView code = ViewBindings.findChildViewById(rootView, id);
            if (code == null) {
                break missingId;
            }

            id = R.id.code_label;
            TextView codeLabel = ViewBindings.findChildViewById(rootView, id);
            if (codeLabel == null) {
                break missingId;
            }

            // The local named layout is the value passed on to the layout_2 field.
            id = R.id.layout;
            LinearLayout layout = ViewBindings.findChildViewById(rootView, id);
            if (layout == null) {
                break missingId;
            }

            id = R.id.qrlabel;
            TextView qrlabel = ViewBindings.findChildViewById(rootView, id);
            if (qrlabel == null) {
                break missingId;
            }

            id = R.id.qrlayout;
            LinearLayout qrlayout = ViewBindings.findChildViewById(rootView, id);
            if (qrlayout == null) {
                break missingId;
            }

            id = R.id.title;
            TextView title = ViewBindings.findChildViewById(rootView, id);
            if (title == null) {
                break missingId;
            }

            return new TvcodesBinding((FrameLayout) rootView, code, codeLabel, layout, qrlabel,
                    qrlayout, title);
        }
        // Example: if qrlabel is absent, code, codeLabel and layout were found, id is
        // R.id.qrlabel, and qrlayout and title are never searched.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
