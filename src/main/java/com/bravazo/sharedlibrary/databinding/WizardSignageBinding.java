/*
 * Binds the views of the wizard_signage layout to typed fields so callers can reach them without
 * their own lookups. A caller either calls one of the inflate methods, which inflate the layout
 * and pass the new root to bind, or passes an already inflated root straight to bind. bind
 * resolves nineteen ids below the root and calls the private constructor only after every lookup
 * succeeds, so a returned binding never holds a null field. The first id that cannot be found ends
 * binding with a NullPointerException naming that id.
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

/**
 * An immutable holder: all twenty references are final and set once in the constructor, and the
 * class itself is final.
 */
public final class WizardSignageBinding implements ViewBinding {
  /**
   * The layout's top view, exposed only through getRoot; bind casts the root it is given to
   * LinearLayout, so a root of any other type fails there with a ClassCastException.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * Each public field refers to the view inside the inflated hierarchy, not to a copy, so changes
   * made through a field show in that hierarchy.
   */
  @NonNull
  public final ScrollView messageScrollview;

  @NonNull
  public final TextView signageSleep;

  @NonNull
  public final TextView signageStart;

  @NonNull
  public final TextView signageSubtitle;

  @NonNull
  public final TextView signageTitle;

  @NonNull
  public final RadioGroup sleepButtons;

  @NonNull
  public final Button sleepEndButton;

  @NonNull
  public final TextView sleepEndLabel;

  @NonNull
  public final LinearLayout sleepEndLayout;

  @NonNull
  public final LinearLayout sleepLayout;

  @NonNull
  public final RadioButton sleepNo;

  @NonNull
  public final Button sleepStartButton;

  @NonNull
  public final TextView sleepStartLabel;

  @NonNull
  public final LinearLayout sleepStartLayout;

  @NonNull
  public final RadioButton sleepYes;

  @NonNull
  public final RadioGroup startMethod;

  @NonNull
  public final RadioButton startNo;

  @NonNull
  public final RadioButton startYes;

  @NonNull
  public final TextView startYesSubtitle;

  /**
   * Private, so bind is the only way to build an instance; it stores the views exactly as bind
   * found them, in the same order as the fields.
   */
  private WizardSignageBinding(@NonNull LinearLayout rootView, @NonNull ScrollView messageScrollview,
      @NonNull TextView signageSleep, @NonNull TextView signageStart,
      @NonNull TextView signageSubtitle, @NonNull TextView signageTitle,
      @NonNull RadioGroup sleepButtons, @NonNull Button sleepEndButton,
      @NonNull TextView sleepEndLabel, @NonNull LinearLayout sleepEndLayout,
      @NonNull LinearLayout sleepLayout, @NonNull RadioButton sleepNo,
      @NonNull Button sleepStartButton, @NonNull TextView sleepStartLabel,
      @NonNull LinearLayout sleepStartLayout, @NonNull RadioButton sleepYes,
      @NonNull RadioGroup startMethod, @NonNull RadioButton startNo, @NonNull RadioButton startYes,
      @NonNull TextView startYesSubtitle) {
    this.rootView = rootView;
    this.messageScrollview = messageScrollview;
    this.signageSleep = signageSleep;
    this.signageStart = signageStart;
    this.signageSubtitle = signageSubtitle;
    this.signageTitle = signageTitle;
    this.sleepButtons = sleepButtons;
    this.sleepEndButton = sleepEndButton;
    this.sleepEndLabel = sleepEndLabel;
    this.sleepEndLayout = sleepEndLayout;
    this.sleepLayout = sleepLayout;
    this.sleepNo = sleepNo;
    this.sleepStartButton = sleepStartButton;
    this.sleepStartLabel = sleepStartLabel;
    this.sleepStartLayout = sleepStartLayout;
    this.sleepYes = sleepYes;
    this.startMethod = startMethod;
    this.startNo = startNo;
    this.startYes = startYes;
    this.startYesSubtitle = startYesSubtitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    // Returns the view that bind received, which is the ViewBinding contract's entry point into
    // the hierarchy.
    return rootView;
  }

  @NonNull
  public static WizardSignageBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and no attachment, so the root gets no layout params from a parent
    // until one adds it.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static WizardSignageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing the parent with attachToRoot false lets LayoutInflater give the root layout params
    // that suit that parent without attaching it; attaching by hand below keeps bind working on
    // the layout's own root, because inflate returns the parent instead when it attaches.
    View root = inflater.inflate(R.layout.wizard_signage, parent, false);
    // attachToParent true requires a non-null parent, since addView is called on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static WizardSignageBinding bind(@NonNull View rootView) {
    // Stops at the first required view that is missing and reports its id.
    int id;
    // The labeled block stands in for nested ifs: a failed lookup breaks out with id still set to
    // the id that failed, and only reaching the end of the block returns a binding.
    missingId: {
      id = R.id.message_scrollview;
      // findChildViewById is generic, so the declared type works as a cast; if the view under this
      // id has another class, bind fails with a ClassCastException instead of the missing-view
      // error.
      ScrollView messageScrollview = ViewBindings.findChildViewById(rootView, id);
      if (messageScrollview == null) {
        break missingId;
      }

      id = R.id.signage_sleep;
      TextView signageSleep = ViewBindings.findChildViewById(rootView, id);
      if (signageSleep == null) {
        break missingId;
      }

      id = R.id.signage_start;
      TextView signageStart = ViewBindings.findChildViewById(rootView, id);
      if (signageStart == null) {
        break missingId;
      }

      id = R.id.signage_subtitle;
      TextView signageSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (signageSubtitle == null) {
        break missingId;
      }

      id = R.id.signage_title;
      TextView signageTitle = ViewBindings.findChildViewById(rootView, id);
      if (signageTitle == null) {
        break missingId;
      }

      id = R.id.sleep_buttons;
      RadioGroup sleepButtons = ViewBindings.findChildViewById(rootView, id);
      if (sleepButtons == null) {
        break missingId;
      }

      id = R.id.sleep_end_button;
      Button sleepEndButton = ViewBindings.findChildViewById(rootView, id);
      if (sleepEndButton == null) {
        break missingId;
      }

      id = R.id.sleep_end_label;
      TextView sleepEndLabel = ViewBindings.findChildViewById(rootView, id);
      if (sleepEndLabel == null) {
        break missingId;
      }

      id = R.id.sleep_end_layout;
      LinearLayout sleepEndLayout = ViewBindings.findChildViewById(rootView, id);
      if (sleepEndLayout == null) {
        break missingId;
      }

      id = R.id.sleep_layout;
      LinearLayout sleepLayout = ViewBindings.findChildViewById(rootView, id);
      if (sleepLayout == null) {
        break missingId;
      }

      id = R.id.sleep_no;
      RadioButton sleepNo = ViewBindings.findChildViewById(rootView, id);
      if (sleepNo == null) {
        break missingId;
      }

      id = R.id.sleep_start_button;
      Button sleepStartButton = ViewBindings.findChildViewById(rootView, id);
      if (sleepStartButton == null) {
        break missingId;
      }

      id = R.id.sleep_start_label;
      TextView sleepStartLabel = ViewBindings.findChildViewById(rootView, id);
      if (sleepStartLabel == null) {
        break missingId;
      }

      id = R.id.sleep_start_layout;
      LinearLayout sleepStartLayout = ViewBindings.findChildViewById(rootView, id);
      if (sleepStartLayout == null) {
        break missingId;
      }

      id = R.id.sleep_yes;
      RadioButton sleepYes = ViewBindings.findChildViewById(rootView, id);
      if (sleepYes == null) {
        break missingId;
      }

      id = R.id.start_method;
      RadioGroup startMethod = ViewBindings.findChildViewById(rootView, id);
      if (startMethod == null) {
        break missingId;
      }

      id = R.id.start_no;
      RadioButton startNo = ViewBindings.findChildViewById(rootView, id);
      if (startNo == null) {
        break missingId;
      }

      id = R.id.start_yes;
      RadioButton startYes = ViewBindings.findChildViewById(rootView, id);
      if (startYes == null) {
        break missingId;
      }

      id = R.id.start_yes_subtitle;
      TextView startYesSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (startYesSubtitle == null) {
        break missingId;
      }

      // Reached only when all nineteen lookups returned non-null views.
      return new WizardSignageBinding((LinearLayout) rootView, messageScrollview, signageSleep,
          signageStart, signageSubtitle, signageTitle, sleepButtons, sleepEndButton, sleepEndLabel,
          sleepEndLayout, sleepLayout, sleepNo, sleepStartButton, sleepStartLabel, sleepStartLayout,
          sleepYes, startMethod, startNo, startYes, startYesSubtitle);
    }
    // Converts the numeric id to its full resource name, in the form package:id/entry; a layout
    // lacking sleep_yes, for example, ends with "Missing required view with ID:
    // <package>:id/sleep_yes". Lookups run in alphabetical id order, so when several ids are
    // missing only the first in that order is reported.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
