/*
 * Wraps a view_round_pin_code layout whose root LinearLayout is also exposed as roundContainer, so
 * both fields refer to the same object. The inflate overloads inflate the layout and pass it to
 * bind. bind checks the root for null and casts it, without searching any children.
 */
package com.bravazo.sharedlibrary.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.bravazo.sharedlibrary.R;

public final class ViewRoundPinCodeBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout roundContainer;

  private ViewRoundPinCodeBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout roundContainer) {
    this.rootView = rootView;
    this.roundContainer = roundContainer;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewRoundPinCodeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * parent may be null only when attachToParent is false; otherwise addView throws
   * NullPointerException.
   */
  @NonNull
  public static ViewRoundPinCodeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.view_round_pin_code, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewRoundPinCodeBinding bind(@NonNull View rootView) {
    // Fails with a NullPointerException labelled rootView before any cast, even though the
    // parameter carries NonNull.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // A root that is not a LinearLayout throws ClassCastException here; no child lookup is made.
    LinearLayout roundContainer = (LinearLayout) rootView;

    return new ViewRoundPinCodeBinding((LinearLayout) rootView, roundContainer);
  }
}
