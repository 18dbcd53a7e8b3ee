/*
 * Holds typed references to a PIN keypad layout under a LinearLayout root: twelve
 * KeyboardButtonView keys and four LinearLayout rows. The inflate overloads build the
 * view_keyboard tree and pass it to bind. bind looks up all sixteen children by ID and constructs
 * the binding only when every lookup succeeds. The first missing child stops the lookups and
 * raises a NullPointerException naming its ID. The fields are public and final, so callers reach
 * each key directly, for example to attach listeners, without calling findViewById themselves.
 */
package com.bravazo.sharedlibrary.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.github.omadahealth.lollipin.lib.views.KeyboardButtonView;
import com.bravazo.sharedlibrary.R;

public final class ViewKeyboardBinding implements ViewBinding {
  /**
   * Root of the inflated tree, returned by getRoot; the keys and rows below were all found beneath
   * it.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final KeyboardButtonView pinCodeButton0;

  @NonNull
  public final KeyboardButtonView pinCodeButton1;

  @NonNull
  public final KeyboardButtonView pinCodeButton10;

  @NonNull
  public final KeyboardButtonView pinCodeButton2;

  @NonNull
  public final KeyboardButtonView pinCodeButton3;

  @NonNull
  public final KeyboardButtonView pinCodeButton4;

  @NonNull
  public final KeyboardButtonView pinCodeButton5;

  @NonNull
  public final KeyboardButtonView pinCodeButton6;

  @NonNull
  public final KeyboardButtonView pinCodeButton7;

  @NonNull
  public final KeyboardButtonView pinCodeButton8;

  @NonNull
  public final KeyboardButtonView pinCodeButton9;

  @NonNull
  public final KeyboardButtonView pinCodeButtonClear;

  @NonNull
  public final LinearLayout pinCodeFirstRow;

  @NonNull
  public final LinearLayout pinCodeFourthRow;

  @NonNull
  public final LinearLayout pinCodeSecondRow;

  @NonNull
  public final LinearLayout pinCodeThirdRow;

  /**
   * Parameter order matches the lookup order in bind: button 10 follows button 1, and the rows run
   * first, fourth, second, third. Arguments are passed by position and many share a type, so
   * swapping two of them would still compile but would bind the wrong view to a field. Keep the
   * two lists in step when adding or removing views.
   */
  private ViewKeyboardBinding(@NonNull LinearLayout rootView,
      @NonNull KeyboardButtonView pinCodeButton0, @NonNull KeyboardButtonView pinCodeButton1,
      @NonNull KeyboardButtonView pinCodeButton10, @NonNull KeyboardButtonView pinCodeButton2,
      @NonNull KeyboardButtonView pinCodeButton3, @NonNull KeyboardButtonView pinCodeButton4,
      @NonNull KeyboardButtonView pinCodeButton5, @NonNull KeyboardButtonView pinCodeButton6,
      @NonNull KeyboardButtonView pinCodeButton7, @NonNull KeyboardButtonView pinCodeButton8,
      @NonNull KeyboardButtonView pinCodeButton9,
      @NonNull KeyboardButtonView pinCodeButtonClear, @NonNull LinearLayout pinCodeFirstRow,
      @NonNull LinearLayout pinCodeFourthRow, @NonNull LinearLayout pinCodeSecondRow,
      @NonNull LinearLayout pinCodeThirdRow) {
    this.rootView = rootView;
    this.pinCodeButton0 = pinCodeButton0;
    this.pinCodeButton1 = pinCodeButton1;
    this.pinCodeButton10 = pinCodeButton10;
    this.pinCodeButton2 = pinCodeButton2;
    this.pinCodeButton3 = pinCodeButton3;
    this.pinCodeButton4 = pinCodeButton4;
    this.pinCodeButton5 = pinCodeButton5;
    this.pinCodeButton6 = pinCodeButton6;
    this.pinCodeButton7 = pinCodeButton7;
    this.pinCodeButton8 = pinCodeButton8;
    this.pinCodeButton9 = pinCodeButton9;
    this.pinCodeButtonClear = pinCodeButtonClear;
    this.pinCodeFirstRow = pinCodeFirstRow;
    this.pinCodeFourthRow = pinCodeFourthRow;
    this.pinCodeSecondRow = pinCodeSecondRow;
    this.pinCodeThirdRow = pinCodeThirdRow;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root gets no container LayoutParams until it is added
   * somewhere with its own.
   */
  @NonNull
  public static ViewKeyboardBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * parent supplies LayoutParams during inflation even though attachToRoot is false; the view is
   * attached only by the addView below. If attachToParent is true, parent must not be null, or
   * addView throws NullPointerException.
   */
  @NonNull
  public static ViewKeyboardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.view_keyboard, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Sixteen lookups run in sequence, and each assigns id first so that a break leaves id naming
   * the view that was not found.
   */
  @NonNull
  public static ViewKeyboardBinding bind(@NonNull View rootView) {
    // Looks up each required child view; the first missing one is reported by its ID.
    int id;
    missingId: {
      id = R.id.pin_code_button_0;
      KeyboardButtonView pinCodeButton0 = ViewBindings.findChildViewById(rootView, id);
      if (pinCodeButton0 == null) {
        break missingId;
      }

      id = R.id.pin_code_button_1;
      KeyboardButtonView pinCodeButton1 = ViewBindings.findChildViewById(rootView, id);
      if (pinCodeButton1 == null) {
        break missingId;
      }

      // Button 10 is checked right after button 1 and before button 2. So if both
      // pin_code_button_10 and pin_code_button_2 are missing, the message names
      // pin_code_button_10.
      id = R.id.pin_code_button_10;
      KeyboardButtonView pinCodeButton10 = ViewBindings.findChildViewById(rootView, id);
      if (pinCodeButton10 == null) {
        break missingId;
      }

      id = R.id.pin_code_button_2;
      KeyboardButtonView pinCodeButton2 = ViewBindings.findChildViewById(rootView, id);
      if (pinCodeButton2 == null) {
        break missingId;
      }

      id = R.id.pin_code_button_3;
      KeyboardButtonView pinCodeButton3 = ViewBindings.findChildViewById(rootView, id);
      if (pinCodeButton3 == null) {
        break missingId;
      }

      id = R.id.pin_code_button_4;
      KeyboardButtonView pinCodeButton4 = ViewBindings.findChildViewById(rootView, id);
      if (pinCodeButton4 == null) {
        break missingId;
      }

      id = R.id.pin_code_button_5;
      KeyboardButtonView pinCodeButton5 = ViewBindings.findChildViewById(rootView, id);
      if (pinCodeButton5 == null) {
        break missingId;
      }

      id = R.id.pin_code_button_6;
      KeyboardButtonView pinCodeButton6 = ViewBindings.findChildViewById(rootView, id);
      if (pinCodeButton6 == null) {
        break missingId;
      }

      id = R.id.pin_code_button_7;
      KeyboardButtonView pinCodeButton7 = ViewBindings.findChildViewById(rootView, id);
      if (pinCodeButton7 == null) {
        break missingId;
      }

      id = R.id.pin_code_button_8;
      KeyboardButtonView pinCodeButton8 = ViewBindings.findChildViewById(rootView, id);
      if (pinCodeButton8 == null) {
        break missingId;
      }

      id = R.id.pin_code_button_9;
      KeyboardButtonView pinCodeButton9 = ViewBindings.findChildViewById(rootView, id);
      if (pinCodeButton9 == null) {
        break missingId;
      }

      // The clear key is the last key checked; after it come the four rows.
      id = R.id.pin_code_button_clear;
      KeyboardButtonView pinCodeButtonClear = ViewBindings.findChildViewById(rootView, id);
      if (pinCodeButtonClear == null) {
        break missingId;
      }

      // Rows are checked only after every key has been found. A layout missing one key and one row
      // therefore reports only the key.
      id = R.id.pin_code_first_row;
      LinearLayout pinCodeFirstRow = ViewBindings.findChildViewById(rootView, id);
      if (pinCodeFirstRow == null) {
        break missingId;
      }

      id = R.id.pin_code_fourth_row;
      LinearLayout pinCodeFourthRow = ViewBindings.findChildViewById(rootView, id);
      if (pinCodeFourthRow == null) {
        break missingId;
      }

      id = R.id.pin_code_second_row;
      LinearLayout pinCodeSecondRow = ViewBindings.findChildViewById(rootView, id);
      if (pinCodeSecondRow == null) {
        break missingId;
      }

      id = R.id.pin_code_third_row;
      LinearLayout pinCodeThirdRow = ViewBindings.findChildViewById(rootView, id);
      if (pinCodeThirdRow == null) {
        break missingId;
      }

      // The cast requires a LinearLayout root; any other type throws ClassCastException here,
      // after every lookup has passed.
      return new ViewKeyboardBinding((LinearLayout) rootView, pinCodeButton0, pinCodeButton1,
          pinCodeButton10, pinCodeButton2, pinCodeButton3, pinCodeButton4, pinCodeButton5,
          pinCodeButton6, pinCodeButton7, pinCodeButton8, pinCodeButton9, pinCodeButtonClear,
          pinCodeFirstRow, pinCodeFourthRow, pinCodeSecondRow, pinCodeThirdRow);
    }
    // getResourceName gives the package:type/entry form of the failed ID for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
