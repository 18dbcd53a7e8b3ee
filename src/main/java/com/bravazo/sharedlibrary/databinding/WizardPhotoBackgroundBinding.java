/*
 * Binds the twelve child views of the wizard_photo_background layout to final fields, including a
 * SlideBackgroundPreviewView, under a LinearLayout root. Both inflate overloads inflate the layout
 * and hand its root to bind. bind can also be called directly on an existing root. Every id is
 * resolved before the constructor runs, so a binding never exists with a missing view, and a
 * lookup failure throws instead.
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
import com.bravazo.sharedlibrary.settings.SlideBackgroundPreviewView;

public final class WizardPhotoBackgroundBinding implements ViewBinding {
  /**
   * Root view. bind casts whatever root it receives to LinearLayout, so the layout's top element
   * must be a LinearLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout answersColumn;

  @NonNull
  public final RadioButton backgroundBlack;

  @NonNull
  public final RadioButton backgroundBlur;

  @NonNull
  public final RadioGroup backgroundMethod;

  /**
   * Declared with the custom preview type, so the view under background_preview in the layout must
   * be that class or a subclass.
   */
  @NonNull
  public final SlideBackgroundPreviewView backgroundPreview;

  @NonNull
  public final TextView backgroundTitle;

  @NonNull
  public final LinearLayout choicesColumn;

  @NonNull
  public final LinearLayout headerColumn;

  @NonNull
  public final ScrollView messageScrollview;

  @NonNull
  public final LinearLayout photoContent;

  @NonNull
  public final TextView photoSubtitle;

  @NonNull
  public final LinearLayout previewColumn;

  /**
   * Private so that only bind, after all twelve lookups have succeeded, can build an instance.
   */
  private WizardPhotoBackgroundBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout answersColumn, @NonNull RadioButton backgroundBlack,
      @NonNull RadioButton backgroundBlur, @NonNull RadioGroup backgroundMethod,
      @NonNull SlideBackgroundPreviewView backgroundPreview,
      @NonNull TextView backgroundTitle, @NonNull LinearLayout choicesColumn,
      @NonNull LinearLayout headerColumn, @NonNull ScrollView messageScrollview,
      @NonNull LinearLayout photoContent, @NonNull TextView photoSubtitle,
      @NonNull LinearLayout previewColumn) {
    this.rootView = rootView;
    this.answersColumn = answersColumn;
    this.backgroundBlack = backgroundBlack;
    this.backgroundBlur = backgroundBlur;
    this.backgroundMethod = backgroundMethod;
    this.backgroundPreview = backgroundPreview;
    this.backgroundTitle = backgroundTitle;
    this.choicesColumn = choicesColumn;
    this.headerColumn = headerColumn;
    this.messageScrollview = messageScrollview;
    this.photoContent = photoContent;
    this.photoSubtitle = photoSubtitle;
    this.previewColumn = previewColumn;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * No parent is given, so the returned root is detached and its layout params are not shaped by
   * any parent type.
   */
  @NonNull
  public static WizardPhotoBackgroundBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static WizardPhotoBackgroundBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with false makes the inflater build layout params for the parent's type but
    // still return the layout root, which is what bind expects. With true it would return the
    // parent.
    View root = inflater.inflate(R.layout.wizard_photo_background, parent, false);
    // Calls addView on parent directly, so attachToParent must only be true with a non-null
    // parent.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Throws ClassCastException if rootView is not a LinearLayout, and NullPointerException with the
   * resource name of the first id not found.
   */
  @NonNull
  public static WizardPhotoBackgroundBinding bind(@NonNull View rootView) {
    // id always holds the view being looked up, so a missing one can be named in the error.
    int id;
    // Lookups run top to bottom, and the first null breaks out of this block. Because id was set
    // just before that lookup, it still names the view that failed.
    missingId: {
      id = R.id.answers_column;
      LinearLayout answersColumn = ViewBindings.findChildViewById(rootView, id);
      if (answersColumn == null) {
        break missingId;
      }

      id = R.id.background_black;
      RadioButton backgroundBlack = ViewBindings.findChildViewById(rootView, id);
      if (backgroundBlack == null) {
        break missingId;
      }

      id = R.id.background_blur;
      RadioButton backgroundBlur = ViewBindings.findChildViewById(rootView, id);
      if (backgroundBlur == null) {
        break missingId;
      }

      id = R.id.background_method;
      RadioGroup backgroundMethod = ViewBindings.findChildViewById(rootView, id);
      if (backgroundMethod == null) {
        break missingId;
      }

      // The lookup's generic return is cast to SlideBackgroundPreviewView on assignment. A view
      // with this id but of another class throws ClassCastException here, not the missing-view
      // error.
      id = R.id.background_preview;
      SlideBackgroundPreviewView backgroundPreview = ViewBindings.findChildViewById(rootView, id);
      if (backgroundPreview == null) {
        break missingId;
      }

      id = R.id.background_title;
      TextView backgroundTitle = ViewBindings.findChildViewById(rootView, id);
      if (backgroundTitle == null) {
        break missingId;
      }

      id = R.id.choices_column;
      LinearLayout choicesColumn = ViewBindings.findChildViewById(rootView, id);
      if (choicesColumn == null) {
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

      id = R.id.preview_column;
      LinearLayout previewColumn = ViewBindings.findChildViewById(rootView, id);
      if (previewColumn == null) {
        break missingId;
      }

      // Every reference is non-null here, since each of the twelve checks above would have broken
      // out otherwise.
      return new WizardPhotoBackgroundBinding((LinearLayout) rootView, answersColumn,
          backgroundBlack, backgroundBlur, backgroundMethod, backgroundPreview, backgroundTitle,
          choicesColumn, headerColumn, messageScrollview, photoContent, photoSubtitle,
          previewColumn);
    }
    // For example, if all views up to message_scrollview are found but photo_content is absent, id
    // is R.id.photo_content. The message then ends with its resource name, in the form
    // package:id/photo_content.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
