/*
 * Binds the clock panel: the clock and day FontTextViews, a currentTemp reading and a currentIcon
 * text, inside an OpticalEdgeLinearLayout root. Inflating passes the tree to bind, which resolves
 * the children and returns a holder in which clockLayout and the root are the same view. A missing
 * child aborts binding with an exception naming its ID.
 */
package com.bravazo.sharedlibrary.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bravazo.sharedlibrary.FontTextView;
import com.bravazo.sharedlibrary.OpticalEdgeLinearLayout;
import com.bravazo.sharedlibrary.R;

public final class ClockBinding implements ViewBinding {
  @NonNull
  private final OpticalEdgeLinearLayout rootView;

  @NonNull
  public final FontTextView clock;

  /**
   * Same instance as rootView, exposed under the layout's own ID.
   */
  @NonNull
  public final OpticalEdgeLinearLayout clockLayout;

  @NonNull
  public final TextView currentIcon;

  @NonNull
  public final FontTextView currentTemp;

  @NonNull
  public final FontTextView day;

  private ClockBinding(@NonNull OpticalEdgeLinearLayout rootView, @NonNull FontTextView clock,
      @NonNull OpticalEdgeLinearLayout clockLayout, @NonNull TextView currentIcon,
      @NonNull FontTextView currentTemp, @NonNull FontTextView day) {
    this.rootView = rootView;
    this.clock = clock;
    this.clockLayout = clockLayout;
    this.currentIcon = currentIcon;
    this.currentTemp = currentTemp;
    this.day = day;
  }

  @Override
  @NonNull
  public OpticalEdgeLinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ClockBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ClockBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    View root = inflater.inflate(R.layout.clock, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ClockBinding bind(@NonNull View rootView) {
    // id holds the last looked-up view ID so a missing view can be named in the error.
    int id;
    // Lookups run in the order clock, currentIcon, currentTemp, day. The first one that returns
    // null decides which ID the error names, and the later ones are not checked.
    missingId: {
      id = R.id.clock;
      FontTextView clock = ViewBindings.findChildViewById(rootView, id);
      if (clock == null) {
        break missingId;
      }

      // This cast runs between lookups. A root that is not an OpticalEdgeLinearLayout therefore
      // throws ClassCastException before currentIcon, currentTemp or day are checked, even when
      // the clock view was found.
      OpticalEdgeLinearLayout clockLayout = (OpticalEdgeLinearLayout) rootView;

      id = R.id.currentIcon;
      TextView currentIcon = ViewBindings.findChildViewById(rootView, id);
      if (currentIcon == null) {
        break missingId;
      }

      id = R.id.currentTemp;
      FontTextView currentTemp = ViewBindings.findChildViewById(rootView, id);
      if (currentTemp == null) {
        break missingId;
      }

      id = R.id.day;
      FontTextView day = ViewBindings.findChildViewById(rootView, id);
      if (day == null) {
        break missingId;
      }

      return new ClockBinding((OpticalEdgeLinearLayout) rootView, clock, clockLayout, currentIcon,
          currentTemp, day);
    }
    // Reached only through a break, when id holds the ID of the view that was not found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
