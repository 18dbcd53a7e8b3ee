/*
 * Wraps an inflated FrameLayout layout, exposing a child FrameLayout found by ID as slideshowMap
 * and the root itself as slideshowMapLayout. bind throws a NullPointerException naming the child's
 * ID when it is missing.
 */
package com.bravazo.sharedlibrary.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bravazo.sharedlibrary.R;

public final class SlideshowMapBinding implements ViewBinding {
    private final FrameLayout rootView;

    /**
     * A child found by ID, distinct from the root, unlike slideshowMapLayout.
     */
    public final FrameLayout slideshowMap;

    public final FrameLayout slideshowMapLayout;

    private SlideshowMapBinding(FrameLayout rootView, FrameLayout slideshowMap,
            FrameLayout slideshowMapLayout) {
        this.rootView = rootView;
        this.slideshowMap = slideshowMap;
        this.slideshowMapLayout = slideshowMapLayout;
    }

    @Override
    public FrameLayout getRoot() {
        return rootView;
    }

    public static SlideshowMapBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static SlideshowMapBinding inflate(LayoutInflater inflater, ViewGroup parent,
            boolean attachToParent) {
        // A non-null parent is needed when attachToParent is true, because addView is called on
        // it.
        View root = inflater.inflate(R.layout.slideshow_map, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static SlideshowMapBinding bind(View rootView) {
        int id;
        missingId: {
            id = R.id.slideshowMap;
            FrameLayout slideshowMap = ViewBindings.findChildViewById(rootView, id);
            if (slideshowMap == null) {
                break missingId;
            }

            // Cast from the root rather than looked up. This cast and the one below fail together
            // if the root is not a FrameLayout.
            FrameLayout slideshowMapLayout = (FrameLayout) rootView;

            return new SlideshowMapBinding((FrameLayout) rootView, slideshowMap, slideshowMapLayout);
        }
        // Reachable only when the slideshowMap lookup fails, so id is R.id.slideshowMap.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
