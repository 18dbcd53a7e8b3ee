/*
 * Binds the nine child views of the wizard_offline layout, under a LinearLayout root, to final
 * fields. The inflate overloads inflate the layout and delegate to bind. bind can also be used
 * alone on an already inflated root. bind checks every id before constructing, so a returned
 * binding always has all its views, and a failed lookup ends in an exception instead.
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

public final class WizardOfflineBinding implements ViewBinding {
  /**
   * Root view. bind casts it, so the layout must have a LinearLayout at its top.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final RadioGroup cropMethod;

  @NonNull
  public final ScrollView messageScrollview;

  @NonNull
  public final RadioButton offlineNo;

  @NonNull
  public final TextView offlineSubtitle;

  @NonNull
  public final TextView offlineTitle;

  @NonNull
  public final LinearLayout offlineVideos;

  @NonNull
  public final RadioButton offlineYes;

  @NonNull
  public final RadioButton videosNo;

  @NonNull
  public final RadioButton videosYes;

  /**
   * Only bind calls this, after all nine lookups have returned non-null views.
   */
  private WizardOfflineBinding(@NonNull LinearLayout rootView, @NonNull RadioGroup cropMethod,
      @NonNull ScrollView messageScrollview, @NonNull RadioButton offlineNo,
      @NonNull TextView offlineSubtitle, @NonNull TextView offlineTitle,
      @NonNull LinearLayout offlineVideos, @NonNull RadioButton offlineYes,
      @NonNull RadioButton videosNo, @NonNull RadioButton videosYes) {
    this.rootView = rootView;
    this.cropMethod = cropMethod;
    this.messageScrollview = messageScrollview;
    this.offlineNo = offlineNo;
    this.offlineSubtitle = offlineSubtitle;
    this.offlineTitle = offlineTitle;
    this.offlineVideos = offlineVideos;
    this.offlineYes = offlineYes;
    this.videosNo = videosNo;
    this.videosYes = videosYes;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Detached inflation with no parent, so no parent-specific layout params are created for the
   * root.
   */
  @NonNull
  public static WizardOfflineBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static WizardOfflineBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false keeps the inflater returning the layout root rather than the parent. Supplying parent
    // still lets it create matching layout params, and attaching happens by hand just below.
    View root = inflater.inflate(R.layout.wizard_offline, parent, false);
    // A true flag with a null parent throws here, so attaching requires a parent.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Throws ClassCastException for a non-LinearLayout root, and NullPointerException naming the
   * first id it cannot find.
   */
  @NonNull
  public static WizardOfflineBinding bind(@NonNull View rootView) {
    // id always holds the view being looked up, so a missing one can be named in the error.
    int id;
    // The lookups run in the order written, and the first null breaks out of this block. Ids later
    // in the list are not checked once one is missing.
    missingId: {
      id = R.id.crop_method;
      RadioGroup cropMethod = ViewBindings.findChildViewById(rootView, id);
      if (cropMethod == null) {
        break missingId;
      }

      id = R.id.message_scrollview;
      ScrollView messageScrollview = ViewBindings.findChildViewById(rootView, id);
      if (messageScrollview == null) {
        break missingId;
      }

      id = R.id.offline_no;
      RadioButton offlineNo = ViewBindings.findChildViewById(rootView, id);
      if (offlineNo == null) {
        break missingId;
      }

      id = R.id.offline_subtitle;
      TextView offlineSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (offlineSubtitle == null) {
        break missingId;
      }

      id = R.id.offline_title;
      TextView offlineTitle = ViewBindings.findChildViewById(rootView, id);
      if (offlineTitle == null) {
        break missingId;
      }

      id = R.id.offline_videos;
      LinearLayout offlineVideos = ViewBindings.findChildViewById(rootView, id);
      if (offlineVideos == null) {
        break missingId;
      }

      id = R.id.offline_yes;
      RadioButton offlineYes = ViewBindings.findChildViewById(rootView, id);
      if (offlineYes == null) {
        break missingId;
      }

      id = R.id.videos_no;
      RadioButton videosNo = ViewBindings.findChildViewById(rootView, id);
      if (videosNo == null) {
        break missingId;
      }

      id = R.id.videos_yes;
      RadioButton videosYes = ViewBindings.findChildViewById(rootView, id);
      if (videosYes == null) {
        break missingId;
      }

      // Reached only when all nine lookups found their views.
      return new WizardOfflineBinding((LinearLayout) rootView, cropMethod, messageScrollview,
          offlineNo, offlineSubtitle, offlineTitle, offlineVideos, offlineYes, videosNo, videosYes);
    }
    // For example, if crop_method through offline_yes are all found but videos_no is missing, id
    // is R.id.videos_no. The message then names that id's resource name, in the form
    // package:id/videos_no.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
