/*
 * Holds typed references to a keypad key layout: an ImageView and a TextView found beneath a
 * RelativeLayout root, plus the root itself under a second field. bind looks up the two children
 * in order and throws a NullPointerException naming the first missing ID. The inflate overloads
 * feed bind a freshly inflated view_keyboard_button tree.
 */
package com.bravazo.sharedlibrary.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bravazo.sharedlibrary.R;

public final class ViewKeyboardButtonBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageView keyboardButtonImageview;

  @NonNull
  public final TextView keyboardButtonTextview;

  /**
   * Same object as rootView; bind assigns it from the root rather than finding it by ID.
   */
  @NonNull
  public final RelativeLayout pinCodeKeyboardButtonRipple;

  private ViewKeyboardButtonBinding(@NonNull RelativeLayout rootView,
      @NonNull ImageView keyboardButtonImageview, @NonNull TextView keyboardButtonTextview,
      @NonNull RelativeLayout pinCodeKeyboardButtonRipple) {
    this.rootView = rootView;
    this.keyboardButtonImageview = keyboardButtonImageview;
    this.keyboardButtonTextview = keyboardButtonTextview;
    this.pinCodeKeyboardButtonRipple = pinCodeKeyboardButtonRipple;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewKeyboardButtonBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * parent lends LayoutParams during inflation; it must be non-null when attachToParent is true,
   * or addView throws NullPointerException.
   */
  @NonNull
  public static ViewKeyboardButtonBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.view_keyboard_button, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewKeyboardButtonBinding bind(@NonNull View rootView) {
    // Looks up each required child view; the first missing one is reported by its ID.
    int id;
    missingId: {
      // The image view is checked first, so if both children are absent the message names
      // keyboard_button_imageview.
      id = R.id.keyboard_button_imageview;
      ImageView keyboardButtonImageview = ViewBindings.findChildViewById(rootView, id);
      if (keyboardButtonImageview == null) {
        break missingId;
      }

      id = R.id.keyboard_button_textview;
      TextView keyboardButtonTextview = ViewBindings.findChildViewById(rootView, id);
      if (keyboardButtonTextview == null) {
        break missingId;
      }

      // The root is reused rather than searched for, so this view can never be reported missing. A
      // root that is not a RelativeLayout throws ClassCastException here.
      RelativeLayout pinCodeKeyboardButtonRipple = (RelativeLayout) rootView;

      return new ViewKeyboardButtonBinding((RelativeLayout) rootView, keyboardButtonImageview,
          keyboardButtonTextview, pinCodeKeyboardButtonRipple);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
