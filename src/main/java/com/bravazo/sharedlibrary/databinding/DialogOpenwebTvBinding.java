/*
 * Binds the dialog_openweb_tv layout: a message TextView and the qr1, qr2 and qrLayout linear
 * layouts, under a linear root. inflate hands the tree to bind. bind resolves message, qr1, qr2
 * and qrLayout in that order and builds the holder only when all four exist.
 */
package com.bravazo.sharedlibrary.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bravazo.sharedlibrary.R;

public final class DialogOpenwebTvBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView message;

  @NonNull
  public final LinearLayout qr1;

  @NonNull
  public final LinearLayout qr2;

  @NonNull
  public final LinearLayout qrLayout;

  private DialogOpenwebTvBinding(@NonNull LinearLayout rootView, @NonNull TextView message,
      @NonNull LinearLayout qr1, @NonNull LinearLayout qr2, @NonNull LinearLayout qrLayout) {
    this.rootView = rootView;
    this.message = message;
    this.qr1 = qr1;
    this.qr2 = qr2;
    this.qrLayout = qrLayout;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogOpenwebTvBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogOpenwebTvBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The view is not attached during inflation. The addView that follows attaches it when asked,
    // and parent must be non-null in that case.
    View root = inflater.inflate(R.layout.dialog_openweb_tv, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogOpenwebTvBinding bind(@NonNull View rootView) {
    // id holds the last looked-up view ID so a missing view can be named in the error.
    int id;
    // Each found view moves id on to the next name, so a break leaves id at the missing one. If
    // qr2 is absent, for example, id is R.id.qr2 and qrLayout is never searched.
    missingId: {
      id = R.id.message;
      TextView message = ViewBindings.findChildViewById(rootView, id);
      if (message == null) {
        break missingId;
      }

      id = R.id.qr1;
      LinearLayout qr1 = ViewBindings.findChildViewById(rootView, id);
      if (qr1 == null) {
        break missingId;
      }

      id = R.id.qr2;
      LinearLayout qr2 = ViewBindings.findChildViewById(rootView, id);
      if (qr2 == null) {
        break missingId;
      }

      id = R.id.qrLayout;
      LinearLayout qrLayout = ViewBindings.findChildViewById(rootView, id);
      if (qrLayout == null) {
        break missingId;
      }

      // The root cast happens last, so all four children are confirmed before a wrong root type
      // could throw.
      return new DialogOpenwebTvBinding((LinearLayout) rootView, message, qr1, qr2, qrLayout);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
