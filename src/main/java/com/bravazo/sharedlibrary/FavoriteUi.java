/*
 * Static helpers that draw a favorite state the caller passes in; they read no store themselves.
 * Each render sets the filled or outline heart, the matching spoken label, the selected state and
 * the state tag together, so the tag always matches what was drawn last. A thumbnail heart is made
 * once by createThumbnailIndicator and set by bindThumbnailIndicator. After being hidden,
 * revealThumbnailIndicator restores it from its tag alone.
 */
package com.bravazo.sharedlibrary;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

/**
 * How a favorite looks: the viewer's heart button, the grid's favorites filter button and the
 * small heart on a thumbnail. Each view keeps its drawn state in the tag R.id.shared_favorite_state.
 */
public final class FavoriteUi {
    /**
     * Only static methods, so no instance is ever made.
     */
    private FavoriteUi() {
    }

    /**
     * With pop set, the heart briefly grows and settles, to confirm a tap that made a favorite.
     */
    public static void renderGalleryButton(ImageButton button, boolean favorite, boolean pop) {
        button.setImageResource(favorite ? R.drawable.shared_ic_favorite_filled : R.drawable.shared_ic_favorite_outline);
        button.setContentDescription(button.getContext().getString(favorite ? R.string.shared_favorite_remove : R.string.shared_favorite_add));
        button.setSelected(favorite);
        button.setTag(R.id.shared_favorite_state, favorite);
        if (pop) {
            // Cancels a running pop first, so a quick second tap restarts from 1.3 instead of
            // starting from a half-shrunk size. The heart then shrinks from 130% to full size over
            // 200 ms.
            button.animate().cancel();
            button.setScaleX(1.3f);
            button.setScaleY(1.3f);
            button.animate().scaleX(1f).scaleY(1f).setDuration(200).start();
        }
    }

    public static void renderFilterButton(ImageButton button, boolean favoritesOnly) {
        button.setImageResource(favoritesOnly ? R.drawable.shared_ic_favorite_filled : R.drawable.shared_ic_favorite_outline);
        button.setContentDescription(button.getContext().getString(favoritesOnly ? R.string.shared_favorite_filter_active : R.string.shared_favorite_filter));
        button.setSelected(favoritesOnly);
        button.setTag(R.id.shared_favorite_state, favoritesOnly);
    }

    /**
     * A 20dp heart for the bottom-left corner of a thumbnail cell (a FrameLayout), hidden until
     * bound to a favorite.
     */
    public static ImageView createThumbnailIndicator(Context context) {
        ImageView indicator = new ImageView(context);
        indicator.setId(R.id.shared_favorite_thumbnail_indicator);
        int size = SystemUtils.scaleToDPI(context, 20);
        int margin = SystemUtils.scaleToDPI(context, 4);
        // Gravity and margins take effect only inside a FrameLayout, the parent these params are
        // made for.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(size, size, Gravity.BOTTOM | Gravity.START);
        params.setMargins(margin, margin, margin, margin);
        indicator.setLayoutParams(params);
        indicator.setImageResource(R.drawable.shared_ic_favorite_filled);
        indicator.setContentDescription(context.getString(R.string.shared_favorite_thumbnail));
        // Starts as not a favorite, so revealThumbnailIndicator keeps it hidden until
        // bindThumbnailIndicator says otherwise.
        indicator.setTag(R.id.shared_favorite_state, false);
        indicator.setVisibility(View.GONE);
        return indicator;
    }

    public static void bindThumbnailIndicator(ImageView indicator, boolean favorite) {
        indicator.setTag(R.id.shared_favorite_state, favorite);
        indicator.setVisibility(favorite ? View.VISIBLE : View.GONE);
    }

    /**
     * Shows the heart again after it was hidden (multiselect), if its image is a favorite.
     */
    public static void revealThumbnailIndicator(ImageView indicator) {
        // Boolean.TRUE.equals treats a missing or non-Boolean tag as not a favorite.
        indicator.setVisibility(Boolean.TRUE.equals(indicator.getTag(R.id.shared_favorite_state)) ? View.VISIBLE : View.GONE);
    }
}
