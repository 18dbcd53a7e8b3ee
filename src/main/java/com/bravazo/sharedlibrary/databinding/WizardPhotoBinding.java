/*
 * Binds the thirteen child views of the wizard_photo layout to final fields, including a
 * CropToFillPreviewView, under a LinearLayout root. The inflate overloads inflate the layout and
 * delegate to bind, and bind also works on a root the caller inflated. bind confirms every id
 * before constructing, so each returned binding holds all its views, and a missing one ends in an
 * exception.
 */
package com.bravazo.sharedlibrary.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bravazo.sharedlibrary.R;
import com.bravazo.sharedlibrary.settings.CropToFillPreviewView;

public final class WizardPhotoBinding implements ViewBinding {
  /**
   * Root view. bind's cast requires the layout's top element to be a LinearLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout answersColumn;

  @NonNull
  public final LinearLayout choicesColumn;

  @NonNull
  public final RadioGroup cropMethod;

  @NonNull
  public final RadioButton cropNone;

  /**
   * Typed as the custom preview view, so the layout's crop_preview element must be that class or a
   * subclass for bind to succeed.
   */
  @NonNull
  public final CropToFillPreviewView cropPreview;

  @NonNull
  public final RadioButton cropSimilar;

  @NonNull
  public final TextView cropTitle;

  @NonNull
  public final LinearLayout headerColumn;

  @NonNull
  public final ScrollView messageScrollview;

  @NonNull
  public final LinearLayout photoContent;

  @NonNull
  public final TextView photoSubtitle;

  @NonNull
  public final TextView photoTitle;

  @NonNull
  public final LinearLayout previewColumn;

  private WizardPhotoBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout answersColumn,
      @NonNull LinearLayout choicesColumn, @NonNull RadioGroup cropMethod,
      @NonNull RadioButton cropNone, @NonNull CropToFillPreviewView cropPreview,
      @NonNull RadioButton cropSimilar, @NonNull TextView cropTitle,
      @NonNull LinearLayout headerColumn, @NonNull ScrollView messageScrollview,
      @NonNull LinearLayout photoContent, @NonNull TextView photoSubtitle,
      @NonNull TextView photoTitle, @NonNull LinearLayout previewColumn) {
    this.rootView = rootView;
    this.answersColumn = answersColumn;
    this.choicesColumn = choicesColumn;
    this.cropMethod = cropMethod;
    this.cropNone = cropNone;
    this.cropPreview = cropPreview;
    this.cropSimilar = cropSimilar;
    this.cropTitle = cropTitle;
    this.headerColumn = headerColumn;
    this.messageScrollview = messageScrollview;
    this.photoContent = photoContent;
    this.photoSubtitle = photoSubtitle;
    this.photoTitle = photoTitle;
    this.previewColumn = previewColumn;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * With no parent, the root is returned detached and without layout params built for any parent
   * type.
   */
  @NonNull
  public static WizardPhotoBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static WizardPhotoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater receives parent but not permission to attach. It can then size layout params
    // for the parent's type while still returning the layout's own root for bind to search.
    View root = inflater.inflate(R.layout.wizard_photo, parent, false);
    // parent is dereferenced here, so a true flag needs a non-null parent.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Throws ClassCastException if rootView is not a LinearLayout. Throws NullPointerException
   * naming the first id in the order below that cannot be found.
   */
  @NonNull
  public static WizardPhotoBinding bind(@NonNull View rootView) {
    // id always holds the view being looked up, so a missing one can be named in the error.
    int id;
    // Each lookup breaks out on null before any later id is tried, so only the first gap in the
    // layout is reported.
    missingId: {
      id = R.id.answers_column;
      LinearLayout answersColumn = ViewBindings.findChildViewById(rootView, id);
      if (answersColumn == null) {
        break missingId;
      }

      id = R.id.choices_column;
      LinearLayout choicesColumn = ViewBindings.findChildViewById(rootView, id);
      if (choicesColumn == null) {
        break missingId;
      }

      id = R.id.crop_method;
      RadioGroup cropMethod = ViewBindings.findChildViewById(rootView, id);
      if (cropMethod == null) {
        break missingId;
      }

      id = R.id.crop_none;
      RadioButton cropNone = ViewBindings.findChildViewById(rootView, id);
      if (cropNone == null) {
        break missingId;
      }

      id = R.id.crop_preview;
      // The generic lookup result is cast to CropToFillPreviewView when assigned. A view with this
      // id but another class fails with ClassCastException, not with the missing-view message.
      CropToFillPreviewView cropPreview = ViewBindings.findChildViewById(rootView, id);
      if (cropPreview == null) {
        break missingId;
      }

      id = R.id.crop_similar;
      RadioButton cropSimilar = ViewBindings.findChildViewById(rootView, id);
      if (cropSimilar == null) {
        break missingId;
      }

      id = R.id.crop_title;
      TextView cropTitle = ViewBindings.findChildViewById(rootView, id);
      if (cropTitle == null) {
        break missingId;
      }

      id = R.id.header_column;
      LinearLayout headerColumn = ViewBindings.findChildViewById(rootView, id);
      if (headerColumn == null) {
        break missingId;
      }

      id = R.id.message_scrollview;
      ScrollView messageScrollview = ViewBindings.findChildViewById(rootView, id);
      if (messageScrollview == null) {
        break missingId;
      }

      id = R.id.photo_content;
      LinearLayout photoContent = ViewBindings.findChildViewById(rootView, id);
      if (photoContent == null) {
        break missingId;
      }

      id = R.id.photo_subtitle;
      TextView photoSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (photoSubtitle == null) {
        break missingId;
      }

      id = R.id.photo_title;
      TextView photoTitle = ViewBindings.findChildViewById(rootView, id);
      if (photoTitle == null) {
        break missingId;
      }

      id = R.id.preview_column;
      LinearLayout previewColumn = ViewBindings.findChildViewById(rootView, id);
      if (previewColumn == null) {
        break missingId;
      }

      // Reached only if none of the thirteen checks broke out, so every constructor argument is
      // non-null.
      return new WizardPhotoBinding((LinearLayout) rootView, answersColumn, choicesColumn,
          cropMethod, cropNone, cropPreview, cropSimilar, cropTitle, headerColumn, messageScrollview,
          photoContent, photoSubtitle, photoTitle, previewColumn);
    }
    // For example, if answers_column through crop_preview are found but crop_similar is missing,
    // id is R.id.crop_similar. The message then ends with a name of the form
    // package:id/crop_similar.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
