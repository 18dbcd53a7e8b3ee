/*
 * Wraps the account toolbar layout so callers reach its icon, location text and root row through
 * typed fields instead of repeated view lookups. Either inflate overload creates the view tree and
 * hands it to bind, which finds each child by ID, casts the root and builds the holder. bind can
 * also be called directly on a tree that is already inflated. A missing child stops construction
 * with an exception that names its ID.
 */
package com.bravazo.sharedlibrary.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bravazo.sharedlibrary.R;

public final class AccountToolbarBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView accountIcon;

  @NonNull
  public final TextView accountLocation;

  /**
   * Same object as rootView: the layout's root carries this ID, so bind reuses the root instead of
   * searching its children for it.
   */
  @NonNull
  public final LinearLayout accountToolbar;

  private AccountToolbarBinding(@NonNull LinearLayout rootView, @NonNull ImageView accountIcon,
      @NonNull TextView accountLocation, @NonNull LinearLayout accountToolbar) {
    this.rootView = rootView;
    this.accountIcon = accountIcon;
    this.accountLocation = accountLocation;
    this.accountToolbar = accountToolbar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static AccountToolbarBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static AccountToolbarBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with false lets the inflater take layout parameters from the parent without
    // attaching the view. The addView below does the attaching, so parent must be non-null
    // whenever attachToParent is true.
    View root = inflater.inflate(R.layout.account_toolbar, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AccountToolbarBinding bind(@NonNull View rootView) {
    // id holds the last looked-up view ID so a missing view can be named in the error.
    int id;
    missingId: {
      id = R.id.account_icon;
      ImageView accountIcon = ViewBindings.findChildViewById(rootView, id);
      if (accountIcon == null) {
        break missingId;
      }

      id = R.id.account_location;
      TextView accountLocation = ViewBindings.findChildViewById(rootView, id);
      if (accountLocation == null) {
        break missingId;
      }

      LinearLayout accountToolbar = (LinearLayout) rootView;

      return new AccountToolbarBinding((LinearLayout) rootView, accountIcon, accountLocation,
          accountToolbar);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
