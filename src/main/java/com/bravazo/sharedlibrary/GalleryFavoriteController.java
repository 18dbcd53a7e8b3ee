/*
 * Keeps a favorite toggle button in step with a FavoriteStore for whichever image is currently
 * bound. bind sets the image, enables the button only for a non-empty id and draws its state. A
 * click runs toggleFavorite, which changes the store and redraws the button, then notifies the
 * listener only when the stored state actually flipped. destroy detaches the click handler and
 * clears the bound id, after which toggles do nothing.
 */
package com.bravazo.sharedlibrary;

import android.view.View;
import android.widget.ImageButton;

import java.util.Objects;

public final class GalleryFavoriteController implements View.OnClickListener {

    public interface OnFavoriteChangedListener {
        void onFavoriteChanged(String imageId, boolean isFavorite);
    }

    private final ImageButton mButton;
    private FavoriteStore mStore;
    private OnFavoriteChangedListener mListener;

    private String mImageId;

    public GalleryFavoriteController(ImageButton button, FavoriteStore store) {
        mButton = Objects.requireNonNull(button, "button");
        mStore = Objects.requireNonNull(store, "store");

        mButton.setOnClickListener(this);

        // Binding null at the start leaves the button disabled and drawn as not favorite until a
        // real id is bound.
        bind(null);
    }

    public void bind(String imageId) {
        mImageId = imageId;

        boolean hasId = imageId != null && imageId.length() > 0;
        mButton.setEnabled(hasId);

        boolean isFav = hasId && mStore.isFavorite(imageId);

        // The third argument is false here, whereas after a toggle it equals the new state.
        FavoriteUi.renderGalleryButton(mButton, isFav, false);
    }

    public void refresh() {
        bind(mImageId);
    }

    public void setStore(FavoriteStore store) {
        mStore = Objects.requireNonNull(store, "store");
        // The current image is redrawn against the new store's contents.
        refresh();
    }

    public String getImageId() {
        return mImageId;
    }

    public boolean isFavorite() {
        return mImageId != null && mImageId.length() > 0 && mStore.isFavorite(mImageId);
    }

    /**
     * This returns the state after the toggle. With no bound id it returns false without touching
     * the store.
     */
    public boolean toggleFavorite() {
        String imageId = mImageId;
        if (imageId == null || imageId.length() == 0) {
            return false;
        }

        // The state is read before and after the toggle, so the button redraw and the listener run
        // only when the store's answer really changed.
        boolean before = mStore.isFavorite(imageId);
        mStore.toggleFavorite(imageId);
        boolean after = mStore.isFavorite(imageId);

        if (after != before) {
            FavoriteUi.renderGalleryButton(mButton, after, after);
            OnFavoriteChangedListener listener = mListener;
            if (listener != null) {
                listener.onFavoriteChanged(imageId, after);
            }
        }

        return after;
    }

    public void setOnFavoriteChangedListener(OnFavoriteChangedListener listener) {
        mListener = listener;
    }

    @Override
    public void onClick(View v) {
        toggleFavorite();
    }

    /**
     * The store is kept. A later bind can re-enable the button, but clicks stay detached.
     */
    public void destroy() {
        mButton.setOnClickListener(null);
        mListener = null;
        mImageId = null;
    }
}
