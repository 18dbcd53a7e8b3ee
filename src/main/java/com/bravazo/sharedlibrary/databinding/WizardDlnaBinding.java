/*
 * Binds the DLNA step's layout: a LinearLayout root holding a grid, a message text, a scroll view,
 * a title and a subtitle. The inflate overloads inflate the layout and hand the root to bind, and
 * bind can also wrap an existing view. bind requires all five children and throws as soon as one
 * is missing, so callers never see a null field.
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

public final class WizardDlnaBinding implements ViewBinding {
  private final LinearLayout rootView;

  public final GridView gridView;

  /**
   * A text view with its own ID, kept separate from the grid. The binding does not decide when
   * either one is visible.
   */
  public final TextView messageNoDlna;

  public final ScrollView messageScrollview;

  public final TextView messageSubtitle;

  public final TextView messageTitle;

  private WizardDlnaBinding(LinearLayout rootView, GridView gridView, TextView messageNoDlna,
      ScrollView messageScrollview, TextView messageSubtitle, TextView messageTitle) {
    this.rootView = rootView;
    this.gridView = gridView;
    this.messageNoDlna = messageNoDlna;
    this.messageScrollview = messageScrollview;
    this.messageSubtitle = messageSubtitle;
    this.messageTitle = messageTitle;
  }

  @Override
  public @NonNull LinearLayout getRoot() {
    return rootView;
  }

  public static @NonNull WizardDlnaBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static @NonNull WizardDlnaBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Layout parameters come from the parent, but attachment happens only in the next step. That
    // step calls addView, so it needs a non-null parent.
    View root = inflater.inflate(R.layout.wizard_dlna, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static @NonNull WizardDlnaBinding bind(@NonNull View rootView) {
    int id;
    // Lookups run in alphabetical order of ID, from gridView to message_title. If several views
    // are missing, only the first in that order is reported.
    missingId: {
      id = R.id.gridView;
      GridView gridView = ViewBindings.findChildViewById(rootView, id);
      if (gridView == null) {
        break missingId;
      }

      id = R.id.message_no_dlna;
      TextView messageNoDlna = ViewBindings.findChildViewById(rootView, id);
      if (messageNoDlna == null) {
        break missingId;
      }

      // message_scrollview also appears in other wizard layouts. The lookup searches only under
      // this rootView, so the shared ID finds this layout's own scroll view.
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

      // The cast needs a LinearLayout root and throws ClassCastException otherwise.
      return new WizardDlnaBinding((LinearLayout) rootView, gridView, messageNoDlna,
          messageScrollview, messageSubtitle, messageTitle);
    }
    // The message carries the full resource name of the first missing ID, for example
    // package:id/message_no_dlna when gridView was found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
