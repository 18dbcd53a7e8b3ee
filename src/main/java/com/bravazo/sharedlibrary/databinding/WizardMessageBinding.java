/*
 * Binds the views of the wizard_message layout, whose root is a LinearLayout, to final fields so
 * callers never look them up themselves. Either inflate overload inflates the layout and passes
 * its root to bind, or a caller can call bind on a view it already inflated. bind resolves all
 * twelve child ids before it calls the constructor. An instance therefore exists only when every
 * view was found; otherwise bind throws and returns nothing.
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

public final class WizardMessageBinding implements ViewBinding {
  /**
   * Top of the layout. bind casts the given root to LinearLayout, so the layout's top-level
   * element must be one.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * Each public field is set once in the constructor and is non-null for any instance that bind
   * returns.
   */
  @NonNull
  public final RadioButton connectBrowser;

  @NonNull
  public final RadioButton connectComputer;

  @NonNull
  public final RadioButton connectDlna;

  @NonNull
  public final RadioButton connectGoogle;

  @NonNull
  public final RadioButton connectLocal;

  @NonNull
  public final RadioGroup connectMethod;

  @NonNull
  public final TextView connectPhotoService;

  @NonNull
  public final TextView connectPhotoServiceDescription;

  @NonNull
  public final RadioButton connectSmb;

  @NonNull
  public final ScrollView messageScrollview;

  @NonNull
  public final TextView messageSubtitle;

  @NonNull
  public final TextView messageTitle;

  private WizardMessageBinding(@NonNull LinearLayout rootView,
      @NonNull RadioButton connectBrowser, @NonNull RadioButton connectComputer,
      @NonNull RadioButton connectDlna, @NonNull RadioButton connectGoogle,
      @NonNull RadioButton connectLocal, @NonNull RadioGroup connectMethod,
      @NonNull TextView connectPhotoService, @NonNull TextView connectPhotoServiceDescription,
      @NonNull RadioButton connectSmb, @NonNull ScrollView messageScrollview,
      @NonNull TextView messageSubtitle, @NonNull TextView messageTitle) {
    this.rootView = rootView;
    this.connectBrowser = connectBrowser;
    this.connectComputer = connectComputer;
    this.connectDlna = connectDlna;
    this.connectGoogle = connectGoogle;
    this.connectLocal = connectLocal;
    this.connectMethod = connectMethod;
    this.connectPhotoService = connectPhotoService;
    this.connectPhotoServiceDescription = connectPhotoServiceDescription;
    this.connectSmb = connectSmb;
    this.messageScrollview = messageScrollview;
    this.messageSubtitle = messageSubtitle;
    this.messageTitle = messageTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Passes no parent, so the root stays detached and its layout parameters are not built for any
   * parent type.
   */
  @NonNull
  public static WizardMessageBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static WizardMessageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with false lets the inflater build layout params that match the parent's type
    // without attaching the view. With true, the inflater would return the parent instead of the
    // layout root, and bind would search the wrong view.
    View root = inflater.inflate(R.layout.wizard_message, parent, false);
    // If attachToParent is true, parent must be non-null, because addView is called on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Throws ClassCastException if rootView is not a LinearLayout. Throws NullPointerException
   * naming the first id it cannot find.
   */
  @NonNull
  public static WizardMessageBinding bind(@NonNull View rootView) {
    // id always holds the view being looked up, so a missing one can be named in the error.
    int id;
    // Each lookup is tested right away, and a null breaks out of the block. Because of the fixed
    // order below, only the first missing id is ever reported, even when several are absent.
    missingId: {
      id = R.id.connect_browser;
      RadioButton connectBrowser = ViewBindings.findChildViewById(rootView, id);
      if (connectBrowser == null) {
        break missingId;
      }

      id = R.id.connect_computer;
      RadioButton connectComputer = ViewBindings.findChildViewById(rootView, id);
      if (connectComputer == null) {
        break missingId;
      }

      id = R.id.connect_dlna;
      RadioButton connectDlna = ViewBindings.findChildViewById(rootView, id);
      if (connectDlna == null) {
        break missingId;
      }

      id = R.id.connect_google;
      RadioButton connectGoogle = ViewBindings.findChildViewById(rootView, id);
      if (connectGoogle == null) {
        break missingId;
      }

      id = R.id.connect_local;
      RadioButton connectLocal = ViewBindings.findChildViewById(rootView, id);
      if (connectLocal == null) {
        break missingId;
      }

      id = R.id.connect_method;
      RadioGroup connectMethod = ViewBindings.findChildViewById(rootView, id);
      if (connectMethod == null) {
        break missingId;
      }

      id = R.id.connect_photo_service;
      TextView connectPhotoService = ViewBindings.findChildViewById(rootView, id);
      if (connectPhotoService == null) {
        break missingId;
      }

      id = R.id.connect_photo_service_description;
      TextView connectPhotoServiceDescription = ViewBindings.findChildViewById(rootView, id);
      if (connectPhotoServiceDescription == null) {
        break missingId;
      }

      id = R.id.connect_smb;
      RadioButton connectSmb = ViewBindings.findChildViewById(rootView, id);
      if (connectSmb == null) {
        break missingId;
      }

      id = R.id.message_scrollview;
      ScrollView messageScrollview = ViewBindings.findChildViewById(rootView, id);
      if (messageScrollview == null) {
        break missingId;
      }

      id = R.id.message_subtitle;
      TextView messageSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (messageSubtitle == null) {
        break missingId;
      }

      id = R.id.message_title;
      TextView messageTitle = ViewBindings.findChildViewById(rootView, id);
      if (messageTitle == null) {
        break missingId;
      }

      // This line is reached only if none of the twelve checks broke out, so every argument is
      // non-null.
      return new WizardMessageBinding((LinearLayout) rootView, connectBrowser, connectComputer,
          connectDlna, connectGoogle, connectLocal, connectMethod, connectPhotoService,
          connectPhotoServiceDescription, connectSmb, messageScrollview, messageSubtitle,
          messageTitle);
    }
    // For example, if connect_browser and connect_computer are found but connect_dlna is not, id
    // still holds R.id.connect_dlna. getResourceName then returns a name of the form
    // package:id/connect_dlna, and the exception message ends with that name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
