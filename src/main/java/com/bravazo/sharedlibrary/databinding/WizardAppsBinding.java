/*
 * Holds typed references to a wizard_apps layout under a LinearLayout root: a GridView, a
 * ScrollView and two TextViews. inflate builds the tree and passes it to bind. bind searches for
 * the four children in field order and builds the binding only when all are present; otherwise it
 * throws, naming the first missing ID.
 */
package com.bravazo.sharedlibrary.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bravazo.sharedlibrary.R;

public final class WizardAppsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final GridView gridView;

  @NonNull
  public final ScrollView messageScrollview;

  @NonNull
  public final TextView messageSubtitle;

  @NonNull
  public final TextView messageTitle;

  /**
   * Private; only bind calls it, and only after all four lookups have returned a view.
   */
  private WizardAppsBinding(@NonNull LinearLayout rootView, @NonNull GridView gridView,
      @NonNull ScrollView messageScrollview, @NonNull TextView messageSubtitle,
      @NonNull TextView messageTitle) {
    this.rootView = rootView;
    this.gridView = gridView;
    this.messageScrollview = messageScrollview;
    this.messageSubtitle = messageSubtitle;
    this.messageTitle = messageTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static WizardAppsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * parent lends LayoutParams during inflation, and the explicit addView attaches the root. With
   * attachToParent true, a null parent makes addView throw NullPointerException.
   */
  @NonNull
  public static WizardAppsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.wizard_apps, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static WizardAppsBinding bind(@NonNull View rootView) {
    // Looks up each required child view; the first missing one is reported by its ID.
    int id;
    missingId: {
      // gridView is checked first. If both gridView and message_title are absent, the message
      // names gridView alone.
      id = R.id.gridView;
      GridView gridView = ViewBindings.findChildViewById(rootView, id);
      if (gridView == null) {
        break missingId;
      }

      id = R.id.message_scrollview;
      ScrollView messageScrollview = ViewBindings.findChildViewById(rootView, id);
      if (messageScrollview == null) {
        break missingId;
      }

      id = R.id.message_subtitle;
      TextView messageSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (messageSubtitle == null) {
        break missingId;
      }

      id = R.id.message_title;
      TextView messageTitle = ViewBindings.findChildViewById(rootView, id);
      if (messageTitle == null) {
        break missingId;
      }

      // The cast requires a LinearLayout root; any other type throws ClassCastException after
      // every lookup has succeeded.
      return new WizardAppsBinding((LinearLayout) rootView, gridView, messageScrollview,
          messageSubtitle, messageTitle);
    }
    // id still holds the ID whose lookup broke out of the block, and getResourceName renders it as
    // package:type/entry text for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
