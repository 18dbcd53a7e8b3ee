/*
 * Binds the slideshow job choice layout: a title, a subtitle, a scroll view, a radio group, and
 * three radio buttons, each with its own subtitle text. The inflate overloads inflate the layout
 * and pass the root to bind, which can also wrap a view inflated elsewhere. bind looks up all ten
 * children in a fixed order and throws on the first missing one, so every public field of a
 * returned binding is non-null. The binding only stores view references and reads or sets no
 * checked state.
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

public final class WizardJobSlideshowBinding implements ViewBinding {
  private final LinearLayout rootView;

  public final TextView jobSlideshowSubtitle;

  public final TextView jobSlideshowTitle;

  /**
   * The radio group and the three radio buttons are found and stored separately. Any grouping
   * between them comes from the layout, not from this class.
   */
  public final RadioGroup jobSlideshowType;

  public final ScrollView messageScrollview;

  public final RadioButton slideshowPersonal;

  /**
   * Each RadioButton field is paired with a TextView subtitle field, and both are looked up by
   * separate IDs. Either one missing makes bind fail.
   */
  public final TextView slideshowPersonalSubtitle;

  public final RadioButton slideshowPresentation;

  public final TextView slideshowPresentationSubtitle;

  public final RadioButton slideshowSignage;

  public final TextView slideshowSignageSubtitle;

  private WizardJobSlideshowBinding(LinearLayout rootView, TextView jobSlideshowSubtitle,
      TextView jobSlideshowTitle, RadioGroup jobSlideshowType, ScrollView messageScrollview,
      RadioButton slideshowPersonal, TextView slideshowPersonalSubtitle,
      RadioButton slideshowPresentation, TextView slideshowPresentationSubtitle,
      RadioButton slideshowSignage, TextView slideshowSignageSubtitle) {
    this.rootView = rootView;
    this.jobSlideshowSubtitle = jobSlideshowSubtitle;
    this.jobSlideshowTitle = jobSlideshowTitle;
    this.jobSlideshowType = jobSlideshowType;
    this.messageScrollview = messageScrollview;
    this.slideshowPersonal = slideshowPersonal;
    this.slideshowPersonalSubtitle = slideshowPersonalSubtitle;
    this.slideshowPresentation = slideshowPresentation;
    this.slideshowPresentationSubtitle = slideshowPresentationSubtitle;
    this.slideshowSignage = slideshowSignage;
    this.slideshowSignageSubtitle = slideshowSignageSubtitle;
  }

  @Override
  public @NonNull LinearLayout getRoot() {
    return rootView;
  }

  public static @NonNull WizardJobSlideshowBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static @NonNull WizardJobSlideshowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent supplies layout parameters only, and the next step attaches the root. When
    // attachToParent is true, the parent must be non-null because addView is called on it.
    View root = inflater.inflate(R.layout.wizard_job_slideshow, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static @NonNull WizardJobSlideshowBinding bind(@NonNull View rootView) {
    int id;
    // The ten lookups run in alphabetical order of ID. A failed lookup breaks here with id still
    // set to the missing ID.
    missingId: {
      id = R.id.job_slideshow_subtitle;
      TextView jobSlideshowSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (jobSlideshowSubtitle == null) {
        break missingId;
      }

      id = R.id.job_slideshow_title;
      TextView jobSlideshowTitle = ViewBindings.findChildViewById(rootView, id);
      if (jobSlideshowTitle == null) {
        break missingId;
      }

      id = R.id.job_slideshow_type;
      RadioGroup jobSlideshowType = ViewBindings.findChildViewById(rootView, id);
      if (jobSlideshowType == null) {
        break missingId;
      }

      // message_scrollview is shared with other wizard layouts. The lookup is limited to this
      // rootView, so it finds this layout's own scroll view.
      id = R.id.message_scrollview;
      ScrollView messageScrollview = ViewBindings.findChildViewById(rootView, id);
      if (messageScrollview == null) {
        break missingId;
      }

      id = R.id.slideshow_personal;
      RadioButton slideshowPersonal = ViewBindings.findChildViewById(rootView, id);
      if (slideshowPersonal == null) {
        break missingId;
      }

      // For example, if slideshow_personal is found but its subtitle is not, the exception reports
      // slideshow_personal_subtitle, and the remaining presentation and signage views are not
      // checked.
      id = R.id.slideshow_personal_subtitle;
      TextView slideshowPersonalSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (slideshowPersonalSubtitle == null) {
        break missingId;
      }

      id = R.id.slideshow_presentation;
      RadioButton slideshowPresentation = ViewBindings.findChildViewById(rootView, id);
      if (slideshowPresentation == null) {
        break missingId;
      }

      id = R.id.slideshow_presentation_subtitle;
      TextView slideshowPresentationSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (slideshowPresentationSubtitle == null) {
        break missingId;
      }

      id = R.id.slideshow_signage;
      RadioButton slideshowSignage = ViewBindings.findChildViewById(rootView, id);
      if (slideshowSignage == null) {
        break missingId;
      }

      id = R.id.slideshow_signage_subtitle;
      TextView slideshowSignageSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (slideshowSignageSubtitle == null) {
        break missingId;
      }

      // The constructor runs only after all ten views are found. The cast throws
      // ClassCastException if the root is not a LinearLayout.
      return new WizardJobSlideshowBinding((LinearLayout) rootView, jobSlideshowSubtitle,
          jobSlideshowTitle, jobSlideshowType, messageScrollview, slideshowPersonal,
          slideshowPersonalSubtitle, slideshowPresentation, slideshowPresentationSubtitle,
          slideshowSignage, slideshowSignageSubtitle);
    }
    // getResourceName turns the missing int ID into its full package:id/entry name for the
    // exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
