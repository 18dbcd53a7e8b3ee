/*
 * Binds the add-network form: EditText fields for hostname, share, user, password and domain, a
 * domain LinearLayout and a CheckBox, all inside a linear root. inflate builds the layout and
 * delegates to bind. bind resolves the seven children by ID in declaration order and either
 * returns a fully populated holder or throws. The binding only holds references and sets no
 * listeners or visibility.
 */
package com.bravazo.sharedlibrary.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bravazo.sharedlibrary.R;

public final class AddNetworkBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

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

  private AddNetworkBinding(@NonNull LinearLayout rootView, @NonNull EditText networkDomain,
      @NonNull LinearLayout networkDomainLayout, @NonNull EditText networkHostname,
      @NonNull EditText networkPassword, @NonNull EditText networkShare,
      @NonNull EditText networkUser, @NonNull CheckBox specifyDomain) {
    this.rootView = rootView;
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
  public static AddNetworkBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static AddNetworkBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating against the parent without attaching gives the root the parent's layout
    // parameters. When attachToParent is true, the addView below adds the view, which requires
    // parent to be non-null.
    View root = inflater.inflate(R.layout.add_network, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AddNetworkBinding bind(@NonNull View rootView) {
    // id holds the last looked-up view ID so a missing view can be named in the error.
    int id;
    // Each lookup writes id before searching, so a break carries the ID that was not found. For
    // example, a layout lacking network_share stops with id = R.id.network_share and never checks
    // network_user or specify_domain.
    missingId: {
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
      CheckBox specifyDomain = ViewBindings.findChildViewById(rootView, id);
      if (specifyDomain == null) {
        break missingId;
      }

      // The root is cast to LinearLayout only after all seven children exist, so a missing child
      // is reported before a wrong root type would be.
      return new AddNetworkBinding((LinearLayout) rootView, networkDomain, networkDomainLayout,
          networkHostname, networkPassword, networkShare, networkUser, specifyDomain);
    }
    // Resolving the resource name makes the message name the view itself, for instance ending in
    // id/network_share.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
