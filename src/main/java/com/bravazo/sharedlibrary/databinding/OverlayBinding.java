/*
 * Wraps the inflated overlay layout, a LinearLayout root that holds eight position-named
 * LinearLayout containers plus a trial label TextView, and exposes each as a typed field. inflate
 * builds the view tree, then bind resolves each child by resource ID in field order. The root is
 * cast and also stored as overlayLayout. If any child is absent, bind throws a
 * NullPointerException naming the first absent ID instead of returning a partly filled binding.
 */
package com.bravazo.sharedlibrary.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bravazo.sharedlibrary.R;

public final class OverlayBinding implements ViewBinding {
    private final LinearLayout rootView;

    public final LinearLayout bottomCenterLayout;

    public final LinearLayout bottomLeftLayout;

    public final LinearLayout bottomRightLayout;

    public final LinearLayout leftLayout;

    /**
     * Refers to the same object as rootView; bind never looks it up by ID.
     */
    public final LinearLayout overlayLayout;

    public final LinearLayout rightLayout;

    public final LinearLayout topCenterLayout;

    public final LinearLayout topLeftLayout;

    public final LinearLayout topRightLayout;

    public final TextView trialLabel;

    private OverlayBinding(LinearLayout rootView,
            LinearLayout bottomCenterLayout, LinearLayout bottomLeftLayout,
            LinearLayout bottomRightLayout, LinearLayout leftLayout,
            LinearLayout overlayLayout, LinearLayout rightLayout,
            LinearLayout topCenterLayout, LinearLayout topLeftLayout,
            LinearLayout topRightLayout, TextView trialLabel) {
        this.rootView = rootView;
        this.bottomCenterLayout = bottomCenterLayout;
        this.bottomLeftLayout = bottomLeftLayout;
        this.bottomRightLayout = bottomRightLayout;
        this.leftLayout = leftLayout;
        this.overlayLayout = overlayLayout;
        this.rightLayout = rightLayout;
        this.topCenterLayout = topCenterLayout;
        this.topLeftLayout = topLeftLayout;
        this.topRightLayout = topRightLayout;
        this.trialLabel = trialLabel;
    }

    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    public static OverlayBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static OverlayBinding inflate(LayoutInflater inflater, ViewGroup parent,
            boolean attachToParent) {
        // The inflater is never asked to attach, so the parent only supplies layout params and
        // attachment happens below. A null parent together with attachToParent true would fail at
        // addView.
        View root = inflater.inflate(R.layout.overlay, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static OverlayBinding bind(View rootView) {
        int id;
        // id is set before each lookup, so after a break it holds the resource ID whose view was
        // not found. The labeled block lets every failure share the single throw at the end.
        missingId: {
            id = R.id.bottomCenterLayout;
            LinearLayout bottomCenterLayout = ViewBindings.findChildViewById(rootView, id);
            if (bottomCenterLayout == null) {
                break missingId;
            }

            id = R.id.bottomLeftLayout;
            LinearLayout bottomLeftLayout = ViewBindings.findChildViewById(rootView, id);
            if (bottomLeftLayout == null) {
                break missingId;
            }

            id = R.id.bottomRightLayout;
            LinearLayout bottomRightLayout = ViewBindings.findChildViewById(rootView, id);
            if (bottomRightLayout == null) {
                break missingId;
            }

            id = R.id.leftLayout;
            LinearLayout leftLayout = ViewBindings.findChildViewById(rootView, id);
            if (leftLayout == null) {
                break missingId;
            }

            // Taken from the root rather than found by ID. The cast fails with ClassCastException
            // if the inflated root is not a LinearLayout.
            LinearLayout overlayLayout = (LinearLayout) rootView;

            id = R.id.rightLayout;
            LinearLayout rightLayout = ViewBindings.findChildViewById(rootView, id);
            if (rightLayout == null) {
                break missingId;
            }

            id = R.id.topCenterLayout;
            LinearLayout topCenterLayout = ViewBindings.findChildViewById(rootView, id);
            if (topCenterLayout == null) {
                break missingId;
            }

            id = R.id.topLeftLayout;
            LinearLayout topLeftLayout = ViewBindings.findChildViewById(rootView, id);
            if (topLeftLayout == null) {
                break missingId;
            }

            id = R.id.topRightLayout;
            LinearLayout topRightLayout = ViewBindings.findChildViewById(rootView, id);
            if (topRightLayout == null) {
                break missingId;
            }

            id = R.id.trialLabel;
            TextView trialLabel = ViewBindings.findChildViewById(rootView, id);
            if (trialLabel == null) {
                break missingId;
            }

            return new OverlayBinding((LinearLayout) rootView, bottomCenterLayout, bottomLeftLayout,
                    bottomRightLayout, leftLayout, overlayLayout, rightLayout, topCenterLayout,
                    topLeftLayout, topRightLayout, trialLabel);
        }
        // Example: if leftLayout is absent, the three bottom lookups succeed, id is left at
        // R.id.leftLayout, and the message ends with its resource name. Views after it, from
        // rightLayout to trialLabel, are never searched.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
