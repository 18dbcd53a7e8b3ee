/*
 * Inflates or wraps the slideshow information layout and holds typed references to its views, so
 * callers reach each text view without repeated lookups. Both inflate overloads end in bind, which
 * finds every required child by id, stops at the first one that is missing, and reports it by
 * resource name. An instance exists only after every lookup succeeds, so each public field is
 * non-null and is fixed for the binding's lifetime. The root view also serves as the
 * informationLayout field, so one layout object is reachable under two names.
 */
package com.bravazo.sharedlibrary.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bravazo.sharedlibrary.FontTextView;
import com.bravazo.sharedlibrary.OpticalEdgeLinearLayout;
import com.bravazo.sharedlibrary.R;

/**
 * Plain holder of final view references, assigned once in the private constructor and never
 * changed afterwards.
 */
public final class InformationBinding implements ViewBinding {
  @NonNull
  private final OpticalEdgeLinearLayout rootView;

  @NonNull
  public final FontTextView infoClock;

  @NonNull
  public final OpticalEdgeLinearLayout informationLayout;

  @NonNull
  public final FontTextView slideshowAlbumTitle;

  @NonNull
  public final FontTextView slideshowCaption;

  @NonNull
  public final FontTextView slideshowCustomText;

  @NonNull
  public final FontTextView slideshowDateTaken;

  @NonNull
  public final FontTextView slideshowFilename;

  @NonNull
  public final FontTextView slideshowMetaCamera;

  @NonNull
  public final FontTextView slideshowMetaCopyright;

  @NonNull
  public final FontTextView slideshowMetaDateTaken;

  @NonNull
  public final FontTextView slideshowMetaDescription;

  @NonNull
  public final FontTextView slideshowMetaISOCombined;

  @NonNull
  public final FontTextView slideshowMetaLens;

  @NonNull
  public final FontTextView slideshowMetaLocation;

  @NonNull
  public final FontTextView slideshowMetaTags;

  @NonNull
  public final FontTextView slideshowMetaTitle;

  /**
   * Private, so bind is the only way to build an instance, and bind calls this only after every
   * lookup has returned a view.
   */
  private InformationBinding(@NonNull OpticalEdgeLinearLayout rootView,
      @NonNull FontTextView infoClock, @NonNull OpticalEdgeLinearLayout informationLayout,
      @NonNull FontTextView slideshowAlbumTitle, @NonNull FontTextView slideshowCaption,
      @NonNull FontTextView slideshowCustomText, @NonNull FontTextView slideshowDateTaken,
      @NonNull FontTextView slideshowFilename, @NonNull FontTextView slideshowMetaCamera,
      @NonNull FontTextView slideshowMetaCopyright, @NonNull FontTextView slideshowMetaDateTaken,
      @NonNull FontTextView slideshowMetaDescription, @NonNull FontTextView slideshowMetaISOCombined,
      @NonNull FontTextView slideshowMetaLens, @NonNull FontTextView slideshowMetaLocation,
      @NonNull FontTextView slideshowMetaTags, @NonNull FontTextView slideshowMetaTitle) {
    this.rootView = rootView;
    this.infoClock = infoClock;
    this.informationLayout = informationLayout;
    this.slideshowAlbumTitle = slideshowAlbumTitle;
    this.slideshowCaption = slideshowCaption;
    this.slideshowCustomText = slideshowCustomText;
    this.slideshowDateTaken = slideshowDateTaken;
    this.slideshowFilename = slideshowFilename;
    this.slideshowMetaCamera = slideshowMetaCamera;
    this.slideshowMetaCopyright = slideshowMetaCopyright;
    this.slideshowMetaDateTaken = slideshowMetaDateTaken;
    this.slideshowMetaDescription = slideshowMetaDescription;
    this.slideshowMetaISOCombined = slideshowMetaISOCombined;
    this.slideshowMetaLens = slideshowMetaLens;
    this.slideshowMetaLocation = slideshowMetaLocation;
    this.slideshowMetaTags = slideshowMetaTags;
    this.slideshowMetaTitle = slideshowMetaTitle;
  }

  @Override
  @NonNull
  public OpticalEdgeLinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static InformationBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static InformationBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passes false to the inflater even when attaching, because with true LayoutInflater returns
    // the parent rather than the inflated root, and bind needs the root.
    View root = inflater.inflate(R.layout.information, parent, false);
    // A true flag needs a non-null parent, since addView is called on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static InformationBinding bind(@NonNull View rootView) {
    // Any missing child breaks out with its id, which names it in the thrown error.
    int id;
    // Each lookup stores its id in id before searching, so a break leaves id naming the view that
    // was not found.
    missingId: {
      id = R.id.infoClock;
      FontTextView infoClock = ViewBindings.findChildViewById(rootView, id);
      if (infoClock == null) {
        break missingId;
      }

      // No lookup is needed because the root is this view; a root of any other type throws
      // ClassCastException here, before the remaining children are checked.
      OpticalEdgeLinearLayout informationLayout = (OpticalEdgeLinearLayout) rootView;

      id = R.id.slideshowAlbumTitle;
      FontTextView slideshowAlbumTitle = ViewBindings.findChildViewById(rootView, id);
      if (slideshowAlbumTitle == null) {
        break missingId;
      }

      id = R.id.slideshowCaption;
      FontTextView slideshowCaption = ViewBindings.findChildViewById(rootView, id);
      if (slideshowCaption == null) {
        break missingId;
      }

      id = R.id.slideshowCustomText;
      FontTextView slideshowCustomText = ViewBindings.findChildViewById(rootView, id);
      if (slideshowCustomText == null) {
        break missingId;
      }

      id = R.id.slideshowDateTaken;
      FontTextView slideshowDateTaken = ViewBindings.findChildViewById(rootView, id);
      if (slideshowDateTaken == null) {
        break missingId;
      }

      id = R.id.slideshowFilename;
      FontTextView slideshowFilename = ViewBindings.findChildViewById(rootView, id);
      if (slideshowFilename == null) {
        break missingId;
      }

      id = R.id.slideshowMetaCamera;
      FontTextView slideshowMetaCamera = ViewBindings.findChildViewById(rootView, id);
      if (slideshowMetaCamera == null) {
        break missingId;
      }

      id = R.id.slideshowMetaCopyright;
      FontTextView slideshowMetaCopyright = ViewBindings.findChildViewById(rootView, id);
      if (slideshowMetaCopyright == null) {
        break missingId;
      }

      id = R.id.slideshowMetaDateTaken;
      FontTextView slideshowMetaDateTaken = ViewBindings.findChildViewById(rootView, id);
      if (slideshowMetaDateTaken == null) {
        break missingId;
      }

      id = R.id.slideshowMetaDescription;
      FontTextView slideshowMetaDescription = ViewBindings.findChildViewById(rootView, id);
      if (slideshowMetaDescription == null) {
        break missingId;
      }

      id = R.id.slideshowMetaISOCombined;
      FontTextView slideshowMetaISOCombined = ViewBindings.findChildViewById(rootView, id);
      if (slideshowMetaISOCombined == null) {
        break missingId;
      }

      id = R.id.slideshowMetaLens;
      FontTextView slideshowMetaLens = ViewBindings.findChildViewById(rootView, id);
      if (slideshowMetaLens == null) {
        break missingId;
      }

      id = R.id.slideshowMetaLocation;
      FontTextView slideshowMetaLocation = ViewBindings.findChildViewById(rootView, id);
      if (slideshowMetaLocation == null) {
        break missingId;
      }

      id = R.id.slideshowMetaTags;
      FontTextView slideshowMetaTags = ViewBindings.findChildViewById(rootView, id);
      if (slideshowMetaTags == null) {
        break missingId;
      }

      id = R.id.slideshowMetaTitle;
      FontTextView slideshowMetaTitle = ViewBindings.findChildViewById(rootView, id);
      if (slideshowMetaTitle == null) {
        break missingId;
      }

      // Reached only when all fifteen child lookups returned a view, so every constructor argument
      // is non-null.
      return new InformationBinding((OpticalEdgeLinearLayout) rootView, infoClock,
          informationLayout, slideshowAlbumTitle, slideshowCaption, slideshowCustomText,
          slideshowDateTaken, slideshowFilename, slideshowMetaCamera, slideshowMetaCopyright,
          slideshowMetaDateTaken, slideshowMetaDescription, slideshowMetaISOCombined,
          slideshowMetaLens, slideshowMetaLocation, slideshowMetaTags, slideshowMetaTitle);
    }
    // Reached only through a break, so id holds the first missing id in lookup order; if
    // slideshowCaption and slideshowMetaTags were both absent, slideshowCaption is named, because
    // it is checked earlier.
    String missingId = rootView.getResources().getResourceName(id);
    // Turns the numeric id into its resource name, so the message names the view rather than
    // showing a bare integer.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
