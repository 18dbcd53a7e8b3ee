/*
 * Binds the five views of the wizard_upload layout to typed fields. inflate builds the view tree
 * and hands its root to bind; bind looks up each id and calls the private constructor only when
 * all of them are found. A missing id raises a NullPointerException that carries its resource
 * name.
 */
package com.bravazo.sharedlibrary.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bravazo.sharedlibrary.R;

/**
 * Final and immutable; the six references are assigned once in the constructor.
 */
public final class WizardUploadBinding implements ViewBinding {
  /**
   * bind casts the given root to LinearLayout, so a layout rooted in another view type fails
   * there.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ScrollView messageScrollview;

  @NonNull
  public final RadioButton uploadNo;

  @NonNull
  public final TextView uploadSubtitle;

  @NonNull
  public final TextView uploadTitle;

  @NonNull
  public final RadioButton uploadYes;

  private WizardUploadBinding(@NonNull LinearLayout rootView,
      @NonNull ScrollView messageScrollview, @NonNull RadioButton uploadNo,
      @NonNull TextView uploadSubtitle, @NonNull TextView uploadTitle,
      @NonNull RadioButton uploadYes) {
    this.rootView = rootView;
    this.messageScrollview = messageScrollview;
    this.uploadNo = uploadNo;
    this.uploadSubtitle = uploadSubtitle;
    this.uploadTitle = uploadTitle;
    this.uploadYes = uploadYes;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static WizardUploadBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static WizardUploadBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent supplies layout params only; attaching happens below and needs a non-null parent
    // when attachToParent is true.
    View root = inflater.inflate(R.layout.wizard_upload, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static WizardUploadBinding bind(@NonNull View rootView) {
    // Stops at the first required view that is missing and reports its id.
    int id;
    // A failed lookup breaks out of this block with id still naming the view that was not found.
    missingId: {
      id = R.id.message_scrollview;
      ScrollView messageScrollview = ViewBindings.findChildViewById(rootView, id);
      if (messageScrollview == null) {
        break missingId;
      }

      id = R.id.upload_no;
      RadioButton uploadNo = ViewBindings.findChildViewById(rootView, id);
      if (uploadNo == null) {
        break missingId;
      }

      id = R.id.upload_subtitle;
      TextView uploadSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (uploadSubtitle == null) {
        break missingId;
      }

      id = R.id.upload_title;
      TextView uploadTitle = ViewBindings.findChildViewById(rootView, id);
      if (uploadTitle == null) {
        break missingId;
      }

      id = R.id.upload_yes;
      RadioButton uploadYes = ViewBindings.findChildViewById(rootView, id);
      if (uploadYes == null) {
        break missingId;
      }

      return new WizardUploadBinding((LinearLayout) rootView, messageScrollview, uploadNo,
          uploadSubtitle, uploadTitle, uploadYes);
    }
    // If upload_subtitle is absent, for example, the first two lookups succeed, the third breaks
    // out with id set to R.id.upload_subtitle, and the message reads "Missing required view with
    // ID: <package>:id/upload_subtitle".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
