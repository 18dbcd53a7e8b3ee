/*
 * Binds the views of the wizard_slideshow layout, including a SlideshowAnimationPreviewView from
 * the settings package, to typed fields. Both inflate overloads inflate the layout and then pass
 * its root to bind, which is also the entry point for a root that was inflated elsewhere. bind
 * looks up seventeen ids in turn and builds the binding through the private constructor only when
 * all of them are found. Otherwise it throws a NullPointerException carrying the resource name of
 * the first id that was missing.
 */
package com.bravazo.sharedlibrary.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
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
import com.bravazo.sharedlibrary.settings.SlideshowAnimationPreviewView;

/**
 * Final and immutable; every reference is assigned once in the constructor and never reassigned.
 */
public final class WizardSlideshowBinding implements ViewBinding {
  /**
   * The top view of the layout, returned by getRoot; bind requires it to be a LinearLayout and
   * casts it without checking.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout answersColumn;

  @NonNull
  public final Button buttonDisplay;

  @NonNull
  public final Button buttonTransition;

  @NonNull
  public final LinearLayout choicesColumn;

  @NonNull
  public final LinearLayout headerColumn;

  @NonNull
  public final ScrollView messageScrollview;

  @NonNull
  public final RadioGroup muteMethod;

  @NonNull
  public final RadioButton playNo;

  @NonNull
  public final RadioButton playYes;

  @NonNull
  public final LinearLayout previewColumn;

  @NonNull
  public final LinearLayout slideshowContent;

  @NonNull
  public final TextView slideshowDisplay;

  @NonNull
  public final TextView slideshowMute;

  /**
   * A view class from this library's settings package rather than a platform widget, so the layout
   * must declare exactly this class (or a subclass) under slideshow_preview for bind to succeed.
   */
  @NonNull
  public final SlideshowAnimationPreviewView slideshowPreview;

  @NonNull
  public final TextView slideshowSubtitle;

  @NonNull
  public final TextView slideshowTitle;

  @NonNull
  public final TextView slideshowTransition;

  private WizardSlideshowBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout answersColumn, @NonNull Button buttonDisplay,
      @NonNull Button buttonTransition, @NonNull LinearLayout choicesColumn,
      @NonNull LinearLayout headerColumn, @NonNull ScrollView messageScrollview,
      @NonNull RadioGroup muteMethod, @NonNull RadioButton playNo, @NonNull RadioButton playYes,
      @NonNull LinearLayout previewColumn, @NonNull LinearLayout slideshowContent,
      @NonNull TextView slideshowDisplay, @NonNull TextView slideshowMute,
      @NonNull SlideshowAnimationPreviewView slideshowPreview,
      @NonNull TextView slideshowSubtitle, @NonNull TextView slideshowTitle,
      @NonNull TextView slideshowTransition) {
    this.rootView = rootView;
    this.answersColumn = answersColumn;
    this.buttonDisplay = buttonDisplay;
    this.buttonTransition = buttonTransition;
    this.choicesColumn = choicesColumn;
    this.headerColumn = headerColumn;
    this.messageScrollview = messageScrollview;
    this.muteMethod = muteMethod;
    this.playNo = playNo;
    this.playYes = playYes;
    this.previewColumn = previewColumn;
    this.slideshowContent = slideshowContent;
    this.slideshowDisplay = slideshowDisplay;
    this.slideshowMute = slideshowMute;
    this.slideshowPreview = slideshowPreview;
    this.slideshowSubtitle = slideshowSubtitle;
    this.slideshowTitle = slideshowTitle;
    this.slideshowTransition = slideshowTransition;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    // The same LinearLayout that was handed to bind.
    return rootView;
  }

  @NonNull
  public static WizardSlideshowBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates detached and parentless; the caller must add the root to a container itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static WizardSlideshowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating against the parent without attaching lets the root take layout params matching
    // that parent, while the return value stays the layout's root, which bind needs.
    View root = inflater.inflate(R.layout.wizard_slideshow, parent, false);
    // A null parent with attachToParent true fails at addView, so callers pass true only along
    // with a parent.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static WizardSlideshowBinding bind(@NonNull View rootView) {
    // Stops at the first required view that is missing and reports its id.
    int id;
    // Each lookup sets id before searching, so when a search fails and the block is left early, id
    // names the missing view.
    missingId: {
      id = R.id.answers_column;
      LinearLayout answersColumn = ViewBindings.findChildViewById(rootView, id);
      if (answersColumn == null) {
        break missingId;
      }

      id = R.id.button_display;
      Button buttonDisplay = ViewBindings.findChildViewById(rootView, id);
      if (buttonDisplay == null) {
        break missingId;
      }

      id = R.id.button_transition;
      Button buttonTransition = ViewBindings.findChildViewById(rootView, id);
      if (buttonTransition == null) {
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

      id = R.id.mute_method;
      RadioGroup muteMethod = ViewBindings.findChildViewById(rootView, id);
      if (muteMethod == null) {
        break missingId;
      }

      id = R.id.play_no;
      RadioButton playNo = ViewBindings.findChildViewById(rootView, id);
      if (playNo == null) {
        break missingId;
      }

      id = R.id.play_yes;
      RadioButton playYes = ViewBindings.findChildViewById(rootView, id);
      if (playYes == null) {
        break missingId;
      }

      id = R.id.preview_column;
      LinearLayout previewColumn = ViewBindings.findChildViewById(rootView, id);
      if (previewColumn == null) {
        break missingId;
      }

      id = R.id.slideshow_content;
      LinearLayout slideshowContent = ViewBindings.findChildViewById(rootView, id);
      if (slideshowContent == null) {
        break missingId;
      }

      id = R.id.slideshow_display;
      TextView slideshowDisplay = ViewBindings.findChildViewById(rootView, id);
      if (slideshowDisplay == null) {
        break missingId;
      }

      id = R.id.slideshow_mute;
      TextView slideshowMute = ViewBindings.findChildViewById(rootView, id);
      if (slideshowMute == null) {
        break missingId;
      }

      id = R.id.slideshow_preview;
      // The generic lookup checks the found view against the declared type on assignment; a view
      // of another class under this id raises a ClassCastException here.
      SlideshowAnimationPreviewView slideshowPreview = ViewBindings.findChildViewById(rootView, id);
      if (slideshowPreview == null) {
        break missingId;
      }

      id = R.id.slideshow_subtitle;
      TextView slideshowSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (slideshowSubtitle == null) {
        break missingId;
      }

      id = R.id.slideshow_title;
      TextView slideshowTitle = ViewBindings.findChildViewById(rootView, id);
      if (slideshowTitle == null) {
        break missingId;
      }

      id = R.id.slideshow_transition;
      TextView slideshowTransition = ViewBindings.findChildViewById(rootView, id);
      if (slideshowTransition == null) {
        break missingId;
      }

      // Reached only after all seventeen lookups succeed; views found before a failure are
      // dropped.
      return new WizardSlideshowBinding((LinearLayout) rootView, answersColumn, buttonDisplay,
          buttonTransition, choicesColumn, headerColumn, messageScrollview, muteMethod, playNo,
          playYes, previewColumn, slideshowContent, slideshowDisplay, slideshowMute,
          slideshowPreview, slideshowSubtitle, slideshowTitle, slideshowTransition);
    }
    // getResourceName gives the package:id/entry form; for example, a layout without
    // preview_column yields "Missing required view with ID: <package>:id/preview_column". Ids are
    // checked alphabetically, so only the earliest missing one is named.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
