/*
 * Holds typed references to a weather layout under a LinearLayout root: two FontTextView children
 * and one TextView. inflate builds the tree and calls bind. bind finds day, temp and weather in
 * that order and throws a NullPointerException naming the first absent ID.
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

import com.bravazo.sharedlibrary.FontTextView;
import com.bravazo.sharedlibrary.R;

public final class WeatherBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final FontTextView day;

  @NonNull
  public final FontTextView temp;

  @NonNull
  public final TextView weather;

  private WeatherBinding(@NonNull LinearLayout rootView, @NonNull FontTextView day,
      @NonNull FontTextView temp, @NonNull TextView weather) {
    this.rootView = rootView;
    this.day = day;
    this.temp = temp;
    this.weather = weather;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static WeatherBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * parent supplies LayoutParams during inflation without the view being added; it must be
   * non-null when attachToParent is true, or addView throws NullPointerException.
   */
  @NonNull
  public static WeatherBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    View root = inflater.inflate(R.layout.weather, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static WeatherBinding bind(@NonNull View rootView) {
    // Looks up each required child view; the first missing one is reported by its ID.
    int id;
    missingId: {
      // day is checked first; if both day and weather are absent, only day appears in the message.
      id = R.id.day;
      // findChildViewById returns the declared type, so a view with this ID that is not a
      // FontTextView fails with ClassCastException on assignment, not with the missing-view
      // exception.
      FontTextView day = ViewBindings.findChildViewById(rootView, id);
      if (day == null) {
        break missingId;
      }

      id = R.id.temp;
      FontTextView temp = ViewBindings.findChildViewById(rootView, id);
      if (temp == null) {
        break missingId;
      }

      id = R.id.weather;
      TextView weather = ViewBindings.findChildViewById(rootView, id);
      if (weather == null) {
        break missingId;
      }

      // The cast requires a LinearLayout root; any other root type throws ClassCastException once
      // all three lookups have passed.
      return new WeatherBinding((LinearLayout) rootView, day, temp, weather);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
