/*
 * Reads and flips the favorite mark of an image, found by its id.
 */
package com.bravazo.sharedlibrary;

/**
 * Where the favorite marks of one album's images are kept, by image id.
 */
public interface FavoriteStore {
    boolean isFavorite(String imageId);

    void toggleFavorite(String imageId);
}
