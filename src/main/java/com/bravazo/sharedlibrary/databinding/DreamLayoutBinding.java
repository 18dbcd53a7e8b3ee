/*
 * Binds the dream_layout tree: a FrameLayout root that doubles as the content field, plus a
 * video_background image. inflate produces the tree and bind resolves the image, throwing with its
 * resource name when it is absent.
 */
package com.bravazo.sharedlibrary.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bravazo.sharedlibrary.R;

public final class DreamLayoutBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  /**
   * Same object as rootView; bind casts the root rather than looking up a child.
   */
  @NonNull
  public final FrameLayout content;

  @NonNull
  public final ImageView videoBackground;

  private DreamLayoutBinding(@NonNull FrameLayout rootView, @NonNull FrameLayout content,
      @NonNull ImageView videoBackground) {
    this.rootView = rootView;
    this.content = content;
    this.videoBackground = videoBackground;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DreamLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DreamLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation does not attach the view. The addView below does so when requested and needs a
    // non-null parent.
    View root = inflater.inflate(R.layout.dream_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DreamLayoutBinding bind(@NonNull View rootView) {
    // The cast runs before the image lookup. A root that is not a FrameLayout therefore throws
    // ClassCastException even when video_background is also missing.
    FrameLayout content = (FrameLayout) rootView;

    int id = R.id.video_background;
    ImageView videoBackground = ViewBindings.findChildViewById(rootView, id);
    if (videoBackground == null) {
      String missingId = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    return new DreamLayoutBinding((FrameLayout) rootView, content, videoBackground);
  }
}
