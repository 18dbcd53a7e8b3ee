/*
 * Binds the limit step's layout: a title, a subtitle, a later message, a scroll view, a radio
 * group, and seven radio buttons for albums, everything, photos, photostream, pick, pictures and
 * recent. The inflate overloads inflate the layout and pass the root to bind, which also works on
 * an existing view. bind requires all twelve children and throws at the first missing one, so a
 * returned binding has every field set. The class stores references only and holds no selection
 * state.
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

public final class WizardLimitBinding implements ViewBinding {
  private final LinearLayout rootView;

  public final RadioButton limitAlbums;

  public final RadioButton limitEverything;

  /**
   * The group is bound on its own, apart from the seven buttons. Any link between them comes from
   * the layout.
   */
  public final RadioGroup limitMethod;

  public final RadioButton limitPhotos;

  public final RadioButton limitPhotostream;

  public final RadioButton limitPick;

  public final RadioButton limitPictures;

  public final RadioButton limitRecent;

  /**
   * A separate text view from the title and subtitle, needed just like them; if it is missing,
   * bind fails.
   */
  public final TextView messageLater;

  public final ScrollView messageScrollview;

  public final TextView messageSubtitle;

  public final TextView messageTitle;

  private WizardLimitBinding(LinearLayout rootView, RadioButton limitAlbums,
      RadioButton limitEverything, RadioGroup limitMethod, RadioButton limitPhotos,
      RadioButton limitPhotostream, RadioButton limitPick, RadioButton limitPictures,
      RadioButton limitRecent, TextView messageLater, ScrollView messageScrollview,
      TextView messageSubtitle, TextView messageTitle) {
    this.rootView = rootView;
    this.limitAlbums = limitAlbums;
    this.limitEverything = limitEverything;
    this.limitMethod = limitMethod;
    this.limitPhotos = limitPhotos;
    this.limitPhotostream = limitPhotostream;
    this.limitPick = limitPick;
    this.limitPictures = limitPictures;
    this.limitRecent = limitRecent;
    this.messageLater = messageLater;
    this.messageScrollview = messageScrollview;
    this.messageSubtitle = messageSubtitle;
    this.messageTitle = messageTitle;
  }

  @Override
  public @NonNull LinearLayout getRoot() {
    return rootView;
  }

  public static @NonNull WizardLimitBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static @NonNull WizardLimitBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is used only for layout parameters, and the root is attached in the next step. A
    // true attachToParent needs a non-null parent, since addView is called on it.
    View root = inflater.inflate(R.layout.wizard_limit, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static @NonNull WizardLimitBinding bind(@NonNull View rootView) {
    int id;
    // The twelve lookups run in alphabetical order of ID. A failure breaks here with id still set
    // to the ID that was not found.
    missingId: {
      id = R.id.limit_albums;
      RadioButton limitAlbums = ViewBindings.findChildViewById(rootView, id);
      if (limitAlbums == null) {
        break missingId;
      }

      id = R.id.limit_everything;
      RadioButton limitEverything = ViewBindings.findChildViewById(rootView, id);
      if (limitEverything == null) {
        break missingId;
      }

      id = R.id.limit_method;
      RadioGroup limitMethod = ViewBindings.findChildViewById(rootView, id);
      if (limitMethod == null) {
        break missingId;
      }

      id = R.id.limit_photos;
      RadioButton limitPhotos = ViewBindings.findChildViewById(rootView, id);
      if (limitPhotos == null) {
        break missingId;
      }

      // limit_photostream is checked after limit_photos because the lookups are in alphabetical
      // order. If both are missing, limit_photos is the one reported.
      id = R.id.limit_photostream;
      RadioButton limitPhotostream = ViewBindings.findChildViewById(rootView, id);
      if (limitPhotostream == null) {
        break missingId;
      }

      id = R.id.limit_pick;
      RadioButton limitPick = ViewBindings.findChildViewById(rootView, id);
      if (limitPick == null) {
        break missingId;
      }

      id = R.id.limit_pictures;
      RadioButton limitPictures = ViewBindings.findChildViewById(rootView, id);
      if (limitPictures == null) {
        break missingId;
      }

      id = R.id.limit_recent;
      RadioButton limitRecent = ViewBindings.findChildViewById(rootView, id);
      if (limitRecent == null) {
        break missingId;
      }

      id = R.id.message_later;
      TextView messageLater = ViewBindings.findChildViewById(rootView, id);
      if (messageLater == null) {
        break missingId;
      }

      // message_scrollview also appears in other wizard layouts. The lookup is confined to this
      // root, so it binds the scroll view inside this layout.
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

      // The cast expects a LinearLayout root and throws ClassCastException otherwise. It runs only
      // after all twelve views are found.
      return new WizardLimitBinding((LinearLayout) rootView, limitAlbums, limitEverything,
          limitMethod, limitPhotos, limitPhotostream, limitPick, limitPictures, limitRecent,
          messageLater, messageScrollview, messageSubtitle, messageTitle);
    }
    // The message names the first missing view by its full package:id/entry name, for example
    // limit_recent when every earlier ID was found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
