/*
 * Wraps an inflated LinearLayout layout holding a single EditText exposed as supportCode. bind
 * requires that child to be present and throws a NullPointerException naming its ID when it is
 * not.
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

public final class PixfolioDiscountBinding implements ViewBinding {
    private final LinearLayout rootView;

    public final EditText supportCode;

    private PixfolioDiscountBinding(LinearLayout rootView, EditText supportCode) {
        this.rootView = rootView;
        this.supportCode = supportCode;
    }

    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    public static PixfolioDiscountBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static PixfolioDiscountBinding inflate(LayoutInflater inflater, ViewGroup parent,
            boolean attachToParent) {
        // Parent, when given, supplies layout params only; addView below does the attaching and
        // needs a non-null parent.
        View root = inflater.inflate(R.layout.pixfolio_discount, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static PixfolioDiscountBinding bind(View rootView) {
        int id;
        // The labeled block routes a failed lookup to the shared throw with id still set to the
        // missing view's ID.
        missingId: {
            id = R.id.support_code;
            EditText supportCode = ViewBindings.findChildViewById(rootView, id);
            if (supportCode == null) {
                break missingId;
            }

            // The root must be a LinearLayout or this cast throws ClassCastException, even though
            // the EditText was found.
            return new PixfolioDiscountBinding((LinearLayout) rootView, supportCode);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
