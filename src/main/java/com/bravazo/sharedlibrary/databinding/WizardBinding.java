/*
 * Holds direct references to the views of the wizard layout: its root frame, background image,
 * footer with a message line, content frame, and the next and skip buttons. Both inflate overloads
 * inflate the layout and pass the root to bind, which can also be called alone on a view that is
 * already inflated. bind looks up each required child in turn and throws if any is absent, so a
 * returned binding always has every field filled. The object keeps only these references and has
 * no other state.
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

public final class WizardBinding implements ViewBinding {
  /**
   * The inflated root, kept private and returned by getRoot with its concrete FrameLayout type.
   */
  private final FrameLayout rootView;

  public final ImageView wizardBackground;

  public final LinearLayout wizardFooter;

  public final TextView wizardFooterMessage;

  public final FrameLayout wizardFrame;

  public final Button wizardNext;

  public final Button wizardSkip;

  private WizardBinding(FrameLayout rootView, ImageView wizardBackground,
      LinearLayout wizardFooter, TextView wizardFooterMessage, FrameLayout wizardFrame,
      Button wizardNext, Button wizardSkip) {
    this.rootView = rootView;
    this.wizardBackground = wizardBackground;
    this.wizardFooter = wizardFooter;
    this.wizardFooterMessage = wizardFooterMessage;
    this.wizardFrame = wizardFrame;
    this.wizardNext = wizardNext;
    this.wizardSkip = wizardSkip;
  }

  @Override
  public @NonNull FrameLayout getRoot() {
    return rootView;
  }

  /**
   * Passes no parent, so the root gets no layout parameters from a container and is left
   * unattached.
   */
  public static @NonNull WizardBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static @NonNull WizardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with false lets the inflater build layout parameters from the parent and
    // leaves attaching to the next step. When attachToParent is true, parent must be non-null
    // because addView is called on it.
    View root = inflater.inflate(R.layout.wizard, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static @NonNull WizardBinding bind(@NonNull View rootView) {
    int id;
    // Any failed lookup breaks out of this block to the error path. At that point id still holds
    // the ID that was not found.
    missingId: {
      id = R.id.wizard_background;
      ImageView wizardBackground = ViewBindings.findChildViewById(rootView, id);
      if (wizardBackground == null) {
        break missingId;
      }

      id = R.id.wizard_footer;
      LinearLayout wizardFooter = ViewBindings.findChildViewById(rootView, id);
      if (wizardFooter == null) {
        break missingId;
      }

      id = R.id.wizard_footer_message;
      TextView wizardFooterMessage = ViewBindings.findChildViewById(rootView, id);
      if (wizardFooterMessage == null) {
        break missingId;
      }

      id = R.id.wizard_frame;
      FrameLayout wizardFrame = ViewBindings.findChildViewById(rootView, id);
      if (wizardFrame == null) {
        break missingId;
      }

      id = R.id.wizard_next;
      Button wizardNext = ViewBindings.findChildViewById(rootView, id);
      if (wizardNext == null) {
        break missingId;
      }

      id = R.id.wizard_skip;
      Button wizardSkip = ViewBindings.findChildViewById(rootView, id);
      if (wizardSkip == null) {
        break missingId;
      }

      // This cast runs only after all six lookups succeed, and it throws ClassCastException if the
      // root is not a FrameLayout.
      return new WizardBinding((FrameLayout) rootView, wizardBackground, wizardFooter,
          wizardFooterMessage, wizardFrame, wizardNext, wizardSkip);
    }
    // For example, if the background is found but the footer is not, id is R.id.wizard_footer, and
    // the message ends with the full package:id/wizard_footer name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
