/*
 * Binds the dlna_server row layout: an icon and an item name inside a linear root that is also
 * exposed as layout_2. inflate creates the row and bind resolves the two children. bind then
 * either returns the holder or throws, naming the first missing ID.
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

public final class DlnaServerBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView icon;

  @NonNull
  public final TextView itemName;

  /**
   * Refers to the root itself, which the constructor receives as its layout argument.
   */
  @NonNull
  public final LinearLayout layout_2;

  private DlnaServerBinding(@NonNull LinearLayout rootView, @NonNull ImageView icon,
      @NonNull TextView itemName, @NonNull LinearLayout layout) {
    this.rootView = rootView;
    this.icon = icon;
    this.itemName = itemName;
    this.layout_2 = layout;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DlnaServerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DlnaServerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent lends layout parameters without attaching. When attachToParent is true the view
    // is added afterwards, and parent must then be non-null.
    View root = inflater.inflate(R.layout.dlna_server, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DlnaServerBinding bind(@NonNull View rootView) {
    // id holds the last looked-up view ID so a missing view can be named in the error.
    int id;
    // If icon is missing, the block exits with id = R.id.icon and item_name is not looked up. If
    // icon exists but item_name does not, id is R.id.item_name.
    missingId: {
      id = R.id.icon;
      ImageView icon = ViewBindings.findChildViewById(rootView, id);
      if (icon == null) {
        break missingId;
      }

      id = R.id.item_name;
      TextView itemName = ViewBindings.findChildViewById(rootView, id);
      if (itemName == null) {
        break missingId;
      }

      LinearLayout layout = (LinearLayout) rootView;

      return new DlnaServerBinding((LinearLayout) rootView, icon, itemName, layout);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
