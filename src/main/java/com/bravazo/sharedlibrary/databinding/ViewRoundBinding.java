/*
 * Wraps a view_round layout whose whole tree is a single SquareImageView, which is exposed both as
 * the root and as pinCodeRound. bind performs no ID lookups; it only checks rootView for null and
 * casts it.
 */
package com.bravazo.sharedlibrary.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.github.omadahealth.lollipin.lib.views.SquareImageView;
import com.bravazo.sharedlibrary.R;

public final class ViewRoundBinding implements ViewBinding {
  @NonNull
  private final SquareImageView rootView;

  @NonNull
  public final SquareImageView pinCodeRound;

  private ViewRoundBinding(@NonNull SquareImageView rootView,
      @NonNull SquareImageView pinCodeRound) {
    this.rootView = rootView;
    this.pinCodeRound = pinCodeRound;
  }

  @Override
  @NonNull
  public SquareImageView getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewRoundBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * parent may be null only when attachToParent is false; otherwise addView throws
   * NullPointerException.
   */
  @NonNull
  public static ViewRoundBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.view_round, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewRoundBinding bind(@NonNull View rootView) {
    // The explicit check fails with a message naming rootView before the cast runs, even though
    // the parameter is marked NonNull.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // Casting instead of searching means a root of another type throws ClassCastException, not the
    // missing-view exception that lookup-based binds raise.
    SquareImageView pinCodeRound = (SquareImageView) rootView;

    return new ViewRoundBinding((SquareImageView) rootView, pinCodeRound);
  }
}
