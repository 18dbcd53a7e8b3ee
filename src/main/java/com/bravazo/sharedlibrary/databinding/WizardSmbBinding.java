/*
 * Binds the views of the wizard_smb layout, a set of text fields, a checkbox and a domain row, to
 * typed fields. The inflate overloads inflate the layout and pass its root to bind, and bind can
 * also be called directly on a root inflated elsewhere. bind finds ten ids below the root before
 * calling the private constructor, so each field of a returned binding is set. The first id it
 * fails to find is reported by resource name in a NullPointerException.
 */
package com.bravazo.sharedlibrary.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bravazo.sharedlibrary.R;

/**
 * Immutable: the eleven final references are set once, in the private constructor.
 */
public final class WizardSmbBinding implements ViewBinding {
  /**
   * The layout's top view; bind casts the given root to LinearLayout, so another root type fails
   * with a ClassCastException.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ScrollView messageScrollview;

  @NonNull
  public final TextView messageSubtitle;

  @NonNull
  public final TextView messageTitle;

  @NonNull
  public final EditText networkDomain;

  @NonNull
  public final LinearLayout networkDomainLayout;

  @NonNull
  public final EditText networkHostname;

  @NonNull
  public final EditText networkPassword;

  @NonNull
  public final EditText networkShare;

  @NonNull
  public final EditText networkUser;

  @NonNull
  public final CheckBox specifyDomain;

  /**
   * Reachable only from bind, after every lookup has succeeded.
   */
  private WizardSmbBinding(@NonNull LinearLayout rootView, @NonNull ScrollView messageScrollview,
      @NonNull TextView messageSubtitle, @NonNull TextView messageTitle,
      @NonNull EditText networkDomain, @NonNull LinearLayout networkDomainLayout,
      @NonNull EditText networkHostname, @NonNull EditText networkPassword,
      @NonNull EditText networkShare, @NonNull EditText networkUser,
      @NonNull CheckBox specifyDomain) {
    this.rootView = rootView;
    this.messageScrollview = messageScrollview;
    this.messageSubtitle = messageSubtitle;
    this.messageTitle = messageTitle;
    this.networkDomain = networkDomain;
    this.networkDomainLayout = networkDomainLayout;
    this.networkHostname = networkHostname;
    this.networkPassword = networkPassword;
    this.networkShare = networkShare;
    this.networkUser = networkUser;
    this.specifyDomain = specifyDomain;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static WizardSmbBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as the three-argument form with no parent and no attachment.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static WizardSmbBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Using the parent for layout params but not attaching keeps the returned view the layout's
    // root; attachToParent true needs a non-null parent, because addView is then called on it.
    View root = inflater.inflate(R.layout.wizard_smb, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static WizardSmbBinding bind(@NonNull View rootView) {
    // Stops at the first required view that is missing and reports its id.
    int id;
    // Breaking out of this block skips the constructor call and leaves id holding the lookup that
    // failed.
    missingId: {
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

      id = R.id.network_domain;
      EditText networkDomain = ViewBindings.findChildViewById(rootView, id);
      if (networkDomain == null) {
        break missingId;
      }

      id = R.id.network_domain_layout;
      LinearLayout networkDomainLayout = ViewBindings.findChildViewById(rootView, id);
      if (networkDomainLayout == null) {
        break missingId;
      }

      id = R.id.network_hostname;
      EditText networkHostname = ViewBindings.findChildViewById(rootView, id);
      if (networkHostname == null) {
        break missingId;
      }

      id = R.id.network_password;
      EditText networkPassword = ViewBindings.findChildViewById(rootView, id);
      if (networkPassword == null) {
        break missingId;
      }

      id = R.id.network_share;
      EditText networkShare = ViewBindings.findChildViewById(rootView, id);
      if (networkShare == null) {
        break missingId;
      }

      id = R.id.network_user;
      EditText networkUser = ViewBindings.findChildViewById(rootView, id);
      if (networkUser == null) {
        break missingId;
      }

      id = R.id.specify_domain;
      // The declared type is checked on assignment; a view of another class under specify_domain
      // raises a ClassCastException here, not the missing-view error.
      CheckBox specifyDomain = ViewBindings.findChildViewById(rootView, id);
      if (specifyDomain == null) {
        break missingId;
      }

      return new WizardSmbBinding((LinearLayout) rootView, messageScrollview, messageSubtitle,
          messageTitle, networkDomain, networkDomainLayout, networkHostname, networkPassword,
          networkShare, networkUser, specifyDomain);
    }
    // For example, a layout lacking network_share produces "Missing required view with ID:
    // <package>:id/network_share"; lookups run in alphabetical id order, so only the first missing
    // id is named.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
