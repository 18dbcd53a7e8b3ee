/*
 * Holds typed references to the twelve child views of the tvreview layout, found beneath a
 * FrameLayout root. Either inflate overload builds the view tree and hands it to bind. bind looks
 * up each child by ID and calls the private constructor only once every lookup has succeeded;
 * otherwise it throws, naming the first absent ID. All fields are final, so a binding stays tied
 * to the one tree it was built from, and a new tree needs a new binding.
 */
package com.bravazo.sharedlibrary.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bravazo.sharedlibrary.R;

public final class TvreviewBinding implements ViewBinding {
  /**
   * Root of the inflated tree, returned by getRoot; every child field below was found beneath this
   * view.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final Button amazonMaybeLater;

  @NonNull
  public final LinearLayout googlePlay;

  @NonNull
  public final Button maybeLater;

  @NonNull
  public final Button openGooglePlay;

  @NonNull
  public final LinearLayout qr;

  @NonNull
  public final ImageView qrView;

  @NonNull
  public final TextView qrlabel;

  @NonNull
  public final LinearLayout qrlayout;

  @NonNull
  public final TextView reviewLink;

  @NonNull
  public final TextView reviewSubtitle;

  @NonNull
  public final TextView reviewTitle;

  @NonNull
  public final TextView thanks;

  /**
   * Private, so the only caller is bind, and bind reaches this call only after every lookup has
   * returned a non-null view.
   */
  private TvreviewBinding(@NonNull FrameLayout rootView, @NonNull Button amazonMaybeLater,
      @NonNull LinearLayout googlePlay, @NonNull Button maybeLater,
      @NonNull Button openGooglePlay, @NonNull LinearLayout qr, @NonNull ImageView qrView,
      @NonNull TextView qrlabel, @NonNull LinearLayout qrlayout, @NonNull TextView reviewLink,
      @NonNull TextView reviewSubtitle, @NonNull TextView reviewTitle, @NonNull TextView thanks) {
    this.rootView = rootView;
    this.amazonMaybeLater = amazonMaybeLater;
    this.googlePlay = googlePlay;
    this.maybeLater = maybeLater;
    this.openGooglePlay = openGooglePlay;
    this.qr = qr;
    this.qrView = qrView;
    this.qrlabel = qrlabel;
    this.qrlayout = qrlayout;
    this.reviewLink = reviewLink;
    this.reviewSubtitle = reviewSubtitle;
    this.reviewTitle = reviewTitle;
    this.thanks = thanks;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root gets no LayoutParams from a container; whoever adds it to
   * a container later must supply them.
   */
  @NonNull
  public static TvreviewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Passing parent to the inflater with attachToRoot set to false lets it build LayoutParams that
   * suit the parent without adding the view; the explicit addView then attaches it. When
   * attachToParent is true, parent must not be null, or addView throws NullPointerException.
   */
  @NonNull
  public static TvreviewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.tvreview, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Each step stores its ID in id before searching, so a break out of the labelled block leaves id
   * holding the ID that failed. Checks run in the order shown. For example, if amazon_maybe_later
   * and google_play are found but maybe_later is not, the third check breaks, and the message
   * names maybe_later even if later views are also absent.
   */
  @NonNull
  public static TvreviewBinding bind(@NonNull View rootView) {
    // Looks up each required child view; the first missing one is reported by its ID.
    int id;
    missingId: {
      id = R.id.amazon_maybe_later;
      Button amazonMaybeLater = ViewBindings.findChildViewById(rootView, id);
      if (amazonMaybeLater == null) {
        break missingId;
      }

      id = R.id.google_play;
      LinearLayout googlePlay = ViewBindings.findChildViewById(rootView, id);
      if (googlePlay == null) {
        break missingId;
      }

      id = R.id.maybe_later;
      Button maybeLater = ViewBindings.findChildViewById(rootView, id);
      if (maybeLater == null) {
        break missingId;
      }

      id = R.id.open_google_play;
      Button openGooglePlay = ViewBindings.findChildViewById(rootView, id);
      if (openGooglePlay == null) {
        break missingId;
      }

      id = R.id.qr;
      LinearLayout qr = ViewBindings.findChildViewById(rootView, id);
      if (qr == null) {
        break missingId;
      }

      id = R.id.qrView;
      ImageView qrView = ViewBindings.findChildViewById(rootView, id);
      if (qrView == null) {
        break missingId;
      }

      id = R.id.qrlabel;
      TextView qrlabel = ViewBindings.findChildViewById(rootView, id);
      if (qrlabel == null) {
        break missingId;
      }

      id = R.id.qrlayout;
      LinearLayout qrlayout = ViewBindings.findChildViewById(rootView, id);
      if (qrlayout == null) {
        break missingId;
      }

      id = R.id.review_link;
      TextView reviewLink = ViewBindings.findChildViewById(rootView, id);
      if (reviewLink == null) {
        break missingId;
      }

      id = R.id.review_subtitle;
      TextView reviewSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (reviewSubtitle == null) {
        break missingId;
      }

      id = R.id.review_title;
      TextView reviewTitle = ViewBindings.findChildViewById(rootView, id);
      if (reviewTitle == null) {
        break missingId;
      }

      id = R.id.thanks;
      TextView thanks = ViewBindings.findChildViewById(rootView, id);
      if (thanks == null) {
        break missingId;
      }

      // The cast requires the root to be a FrameLayout; any other root type throws
      // ClassCastException here, and only after all twelve lookups have passed.
      return new TvreviewBinding((FrameLayout) rootView, amazonMaybeLater, googlePlay, maybeLater,
          openGooglePlay, qr, qrView, qrlabel, qrlayout, reviewLink, reviewSubtitle, reviewTitle,
          thanks);
    }
    // getResourceName turns the integer ID into its package:type/entry text, so the exception
    // message shows a readable name rather than a number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
