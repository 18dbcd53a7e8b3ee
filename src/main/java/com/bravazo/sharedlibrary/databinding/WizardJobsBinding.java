/*
 * Binds the job choice layout: a title, a subtitle, a scroll view, a radio group, and five radio
 * buttons for browse, cast, offline, slideshow and upload. Each inflate overload inflates the
 * layout and passes the root to bind, and bind can also wrap an already inflated view. bind
 * requires all nine children and throws on the first absent one, so no field of a returned binding
 * is null. No selection logic lives here; the class only stores references.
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

public final class WizardJobsBinding implements ViewBinding {
  private final LinearLayout rootView;

  public final RadioButton jobBrowse;

  public final RadioButton jobCast;

  public final RadioButton jobOffline;

  public final RadioButton jobSlideshow;

  /**
   * The group is stored apart from the five buttons. Whether the buttons are children of it is
   * decided by the layout, not by this class.
   */
  public final RadioGroup jobType;

  public final RadioButton jobUpload;

  public final TextView jobsSubtitle;

  public final TextView jobsTitle;

  public final ScrollView messageScrollview;

  private WizardJobsBinding(LinearLayout rootView, RadioButton jobBrowse, RadioButton jobCast,
      RadioButton jobOffline, RadioButton jobSlideshow, RadioGroup jobType, RadioButton jobUpload,
      TextView jobsSubtitle, TextView jobsTitle, ScrollView messageScrollview) {
    this.rootView = rootView;
    this.jobBrowse = jobBrowse;
    this.jobCast = jobCast;
    this.jobOffline = jobOffline;
    this.jobSlideshow = jobSlideshow;
    this.jobType = jobType;
    this.jobUpload = jobUpload;
    this.jobsSubtitle = jobsSubtitle;
    this.jobsTitle = jobsTitle;
    this.messageScrollview = messageScrollview;
  }

  @Override
  public @NonNull LinearLayout getRoot() {
    return rootView;
  }

  public static @NonNull WizardJobsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static @NonNull WizardJobsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Layout parameters are built from the parent, while attachment is left to the next step.
    // Calling with attachToParent true and a null parent fails at addView.
    View root = inflater.inflate(R.layout.wizard_jobs, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static @NonNull WizardJobsBinding bind(@NonNull View rootView) {
    int id;
    // IDs are checked in alphabetical order: the job_ entries, then jobs_subtitle, jobs_title and
    // message_scrollview. job_ sorts before jobs_ because the underscore is lower than the letter
    // s. Only the first missing ID in that order is reported.
    missingId: {
      id = R.id.job_browse;
      RadioButton jobBrowse = ViewBindings.findChildViewById(rootView, id);
      if (jobBrowse == null) {
        break missingId;
      }

      id = R.id.job_cast;
      RadioButton jobCast = ViewBindings.findChildViewById(rootView, id);
      if (jobCast == null) {
        break missingId;
      }

      id = R.id.job_offline;
      RadioButton jobOffline = ViewBindings.findChildViewById(rootView, id);
      if (jobOffline == null) {
        break missingId;
      }

      id = R.id.job_slideshow;
      RadioButton jobSlideshow = ViewBindings.findChildViewById(rootView, id);
      if (jobSlideshow == null) {
        break missingId;
      }

      id = R.id.job_type;
      RadioGroup jobType = ViewBindings.findChildViewById(rootView, id);
      if (jobType == null) {
        break missingId;
      }

      // job_upload is checked after job_type because lookups follow alphabetical order, not the
      // order the buttons appear on screen.
      id = R.id.job_upload;
      RadioButton jobUpload = ViewBindings.findChildViewById(rootView, id);
      if (jobUpload == null) {
        break missingId;
      }

      id = R.id.jobs_subtitle;
      TextView jobsSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (jobsSubtitle == null) {
        break missingId;
      }

      id = R.id.jobs_title;
      TextView jobsTitle = ViewBindings.findChildViewById(rootView, id);
      if (jobsTitle == null) {
        break missingId;
      }

      // This ID is also used in other wizard layouts. The lookup searches only under this root, so
      // it binds this layout's scroll view.
      id = R.id.message_scrollview;
      ScrollView messageScrollview = ViewBindings.findChildViewById(rootView, id);
      if (messageScrollview == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the root is not a LinearLayout, and it is reached
      // only after all nine lookups succeed.
      return new WizardJobsBinding((LinearLayout) rootView, jobBrowse, jobCast, jobOffline,
          jobSlideshow, jobType, jobUpload, jobsSubtitle, jobsTitle, messageScrollview);
    }
    // For example, a layout lacking only job_offline produces a message ending with its full
    // package:id/job_offline name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
