/*
 * Keeps favorite marks in a serialized map of image id to integer rating, read from and written to
 * streams with Java object serialization. read builds a store from whatever map the stream holds,
 * keeping only String keys with Number values. isFavorite and toggleFavorite work on that map in
 * memory, and write serializes a copy back. The favorite set is derived on each call as the ids
 * whose rating is above zero, and equality and hashing compare only that set.
 */
package com.bravazo.sharedlibrary;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Favorites kept in the album's old rating file ("ALBUM_R_" + album id): a serialized
 * HashMap&lt;String, Integer&gt; of image id to star rating. Any rating above 0 counts as a
 * favorite; marking a favorite stores rating 1 and unmarking removes the entry, so the ratings of
 * other images survive a rewrite.
 */
public class LegacyRatingFavoriteStore implements FavoriteStore {
    /**
     * The rating toggleFavorite stores; isFavorite accepts any value above 0, so 1 marks a
     * favorite as well as 5 would.
     */
    public static final int FAVORITE_RATING = 1;

    /**
     * Holds every entry read, favorite or not; ratings of 0 or below stay here and are written
     * back untouched.
     */
    private final HashMap<String, Integer> mRatings = new HashMap<>();

    /**
     * Reads and closes the stream. Entries that are not an id with a whole-number rating are
     * skipped.
     */
    public static LegacyRatingFavoriteStore read(InputStream in) throws IOException, ClassNotFoundException {
        LegacyRatingFavoriteStore store = new LegacyRatingFavoriteStore();
        try (ObjectInputStream ois = new ObjectInputStream(new BufferedInputStream(in))) {
            // A stream holding something other than a Map yields an empty store rather than an
            // error; a class this process cannot load throws ClassNotFoundException.
            Object data = ois.readObject();
            if (data instanceof Map) {
                for (Map.Entry<?, ?> entry : ((Map<?, ?>) data).entrySet()) {
                    if (entry.getKey() instanceof String && entry.getValue() instanceof Number) {
                        // intValue truncates: a stored 2.7 becomes 2 and still counts as a
                        // favorite, while 0.5 becomes 0 and does not.
                        store.mRatings.put((String) entry.getKey(), ((Number) entry.getValue()).intValue());
                    }
                }
            }
        }
        return store;
    }

    /**
     * Writes in the format read() takes and closes the stream.
     */
    public void write(OutputStream out) throws IOException {
        try (ObjectOutputStream oos = new ObjectOutputStream(new BufferedOutputStream(out))) {
            // Closing the ObjectOutputStream flushes the buffered stream before out is closed, so
            // the try-with-resources is what gets the buffered bytes written.
            oos.writeObject(new HashMap<>(mRatings));
        }
    }

    @Override
    public boolean isFavorite(String imageId) {
        Integer rating = mRatings.get(imageId);
        return rating != null && rating > 0;
    }

    @Override
    public void toggleFavorite(String imageId) {
        // An image rated 3 is a favorite, so toggling removes the entry and its rating with it; an
        // image rated 0 or not present gets rating 1.
        if (isFavorite(imageId)) {
            mRatings.remove(imageId);
        } else {
            mRatings.put(imageId, FAVORITE_RATING);
        }
    }

    /**
     * Two stores are equal when they mark the same images as favorites.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof LegacyRatingFavoriteStore)) {
            return false;
        }
        // Both favorite sets are rebuilt on every call, so a store rating an image 5 equals one
        // rating it 1.
        return favorites().equals(((LegacyRatingFavoriteStore) o).favorites());
    }

    @Override
    public int hashCode() {
        // Hashes the same derived set that equals compares, so equal stores always have equal hash
        // codes.
        return favorites().hashCode();
    }

    private Set<String> favorites() {
        Set<String> ids = new HashSet<>();
        for (Map.Entry<String, Integer> entry : mRatings.entrySet()) {
            // Uses the same test as isFavorite, so this set is exactly the ids for which
            // isFavorite returns true.
            if (entry.getValue() > 0) {
                ids.add(entry.getKey());
            }
        }
        return ids;
    }
}
