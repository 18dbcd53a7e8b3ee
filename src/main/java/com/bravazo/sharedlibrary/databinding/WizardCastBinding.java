/*
 * Binds the cast step's layout: a LinearLayout root holding a title, a subtitle and a scroll view.
 * The inflate overloads inflate the layout and pass the root to bind. bind checks the three
 * required children in a fixed order and throws on the first missing one, so every public field of
 * a returned binding is set.
 */
package com.bravazo.sharedlibrary.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bravazo.sharedlibrary.R;

public final class WizardCastBinding implements ViewBinding {
  private final LinearLayout rootView;

  public final TextView castSubtitle;

  public final TextView castTitle;

  public final ScrollView messageScrollview;

  private WizardCastBinding(LinearLayout rootView, TextView castSubtitle, TextView castTitle,
      ScrollView messageScrollview) {
    this.rootView = rootView;
    this.castSubtitle = castSubtitle;
    this.castTitle = castTitle;
    this.messageScrollview = messageScrollview;
  }

  @Override
  public @NonNull LinearLayout getRoot() {
    return rootView;
  }

  public static @NonNull WizardCastBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static @NonNull WizardCastBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is used only to build layout parameters. It is attached in the next step, which
    // needs a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.wizard_cast, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static @NonNull WizardCastBinding bind(@NonNull View rootView) {
    int id;
    // A failed lookup jumps past the constructor call to the error path, and id keeps the ID that
    // was missing.
    missingId: {
      id = R.id.cast_subtitle;
      TextView castSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (castSubtitle == null) {
        break missingId;
      }

      id = R.id.cast_title;
      TextView castTitle = ViewBindings.findChildViewById(rootView, id);
      if (castTitle == null) {
        break missingId;
      }

      id = R.id.message_scrollview;
      ScrollView messageScrollview = ViewBindings.findChildViewById(rootView, id);
      if (messageScrollview == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the root is not a LinearLayout. It is only reached
      // once every child has been found.
      return new WizardCastBinding((LinearLayout) rootView, castSubtitle, castTitle,
          messageScrollview);
    }
    // The exception names the missing view's full resource name, for example package:id/cast_title
    // when the subtitle was found but the title was not.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
