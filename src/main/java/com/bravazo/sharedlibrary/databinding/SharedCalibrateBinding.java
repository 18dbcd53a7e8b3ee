/*
 * Wraps an inflated FrameLayout layout whose root doubles as calibrateContent and whose one
 * looked-up child is the calibrateOk Button. inflate builds the view tree and bind checks the
 * button, throwing a NullPointerException that names its ID when it is absent.
 */
package com.bravazo.sharedlibrary.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bravazo.sharedlibrary.R;

public final class SharedCalibrateBinding implements ViewBinding {
    private final FrameLayout rootView;

    public final FrameLayout calibrateContent;

    public final Button calibrateOk;

    private SharedCalibrateBinding(FrameLayout rootView, FrameLayout calibrateContent,
            Button calibrateOk) {
        this.rootView = rootView;
        this.calibrateContent = calibrateContent;
        this.calibrateOk = calibrateOk;
    }

    @Override
    public FrameLayout getRoot() {
        return rootView;
    }

    public static SharedCalibrateBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * The inflater only reads layout params from parent; attaching happens through addView when
     * attachToParent is true.
     */
    public static SharedCalibrateBinding inflate(LayoutInflater inflater, ViewGroup parent,
            boolean attachToParent) {
        View root = inflater.inflate(R.layout.shared_calibrate, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static SharedCalibrateBinding bind(View rootView) {
        int id;
        missingId: {
            // The root itself becomes calibrateContent and is cast before id is set. The throw
            // below can only be reached after the calibrate_ok check, so id is always assigned
            // when it runs.
            FrameLayout calibrateContent = (FrameLayout) rootView;

            id = R.id.calibrate_ok;
            Button calibrateOk = ViewBindings.findChildViewById(rootView, id);
            if (calibrateOk == null) {
                break missingId;
            }

            return new SharedCalibrateBinding((FrameLayout) rootView, calibrateContent, calibrateOk);
        }
        // Here id can only be R.id.calibrate_ok, since the button is the sole lookup that can
        // break out.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
