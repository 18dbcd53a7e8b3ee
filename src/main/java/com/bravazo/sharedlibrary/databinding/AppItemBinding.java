/*
 * Wraps one app_item row: an icon, an item name and a subtitle in a linear root that is also
 * exposed as layout_2. Callers either inflate a new row or bind an existing tree, then read the
 * typed fields. bind checks the three children in order and throws, naming the first one that is
 * absent.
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

public final class AppItemBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView icon;

  @NonNull
  public final TextView itemName;

  @NonNull
  public final TextView itemSubtitle;

  /**
   * Refers to the root view itself. The constructor receives it under the parameter name layout
   * and stores it here.
   */
  @NonNull
  public final LinearLayout layout_2;

  private AppItemBinding(@NonNull LinearLayout rootView, @NonNull ImageView icon,
      @NonNull TextView itemName, @NonNull TextView itemSubtitle, @NonNull LinearLayout layout) {
    this.rootView = rootView;
    this.icon = icon;
    this.itemName = itemName;
    this.itemSubtitle = itemSubtitle;
    this.layout_2 = layout;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static AppItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static AppItemBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // The view is inflated without attaching, so the parent only provides layout parameters. The
    // conditional addView attaches it and needs a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.app_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AppItemBinding bind(@NonNull View rootView) {
    // id holds the last looked-up view ID so a missing view can be named in the error.
    int id;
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

      id = R.id.item_subtitle;
      TextView itemSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (itemSubtitle == null) {
        break missingId;
      }

      // The root has this ID, so it is reused here rather than searched for among its children.
      LinearLayout layout = (LinearLayout) rootView;

      return new AppItemBinding((LinearLayout) rootView, icon, itemName, itemSubtitle, layout);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
