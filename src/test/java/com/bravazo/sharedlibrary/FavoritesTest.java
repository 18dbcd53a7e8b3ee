/*
 * Drives a GalleryFavoriteController wired to an ImageButton and checks that favorites set through
 * the button survive a write and read of LegacyRatingFavoriteStore. It also checks that the old
 * star-rating file format, a serialized map of id to stars, reads as favorites. Store equality is
 * compared on favorites alone.
 */
package com.bravazo.sharedlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ImageButton;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Favorites as the viewer's heart button sets them and the album's rating file keeps them. */
@RunWith(RobolectricTestRunner.class)
public class FavoritesTest {

    @Test
    public void aFavoriteSetWithTheButtonIsReadBackFromTheSavedFile() throws Exception {
        ImageButton button = new ImageButton(RuntimeEnvironment.getApplication());
        // The store passed to the constructor is replaced by setStore just after, so every toggle
        // lands in the store the test keeps.
        GalleryFavoriteController controller = new GalleryFavoriteController(button, new LegacyRatingFavoriteStore());
        LegacyRatingFavoriteStore store = new LegacyRatingFavoriteStore();
        controller.setStore(store);
        List<String> changed = new ArrayList<>();
        controller.setOnFavoriteChangedListener((id, favorite) -> changed.add(id + "=" + favorite));

        // No photo bound: the button is off and a tap changes nothing.
        assertFalse(button.isEnabled());
        // While no photo is bound, toggleFavorite returns false and the listener stays silent.
        assertFalse(controller.toggleFavorite());

        controller.bind("p1");
        // The click goes through the controller, which marks p1, selects the button and reports
        // "p1=true" to the listener.
        button.performClick();
        assertEquals("[p1=true]", changed.toString());
        assertTrue(button.isSelected());

        ByteArrayOutputStream file = new ByteArrayOutputStream();
        store.write(file);
        // The round trip writes into a byte buffer and reads it back. The read store must equal
        // the one written.
        LegacyRatingFavoriteStore read = LegacyRatingFavoriteStore.read(new ByteArrayInputStream(file.toByteArray()));
        assertTrue(read.isFavorite("p1"));
        assertFalse(read.isFavorite("p2"));
        assertEquals(store, read);

        // A second tap unmarks it, and the file then holds no favorite.
        controller.setStore(read);
        // The controller now works on the read store, so this second click unmarks p1 there.
        button.performClick();
        assertFalse(read.isFavorite("p1"));
        assertFalse(button.isSelected());
        // With its only favorite removed, the store equals a fresh empty one.
        assertEquals(new LegacyRatingFavoriteStore(), read);
    }

    @Test
    public void legacyStarRatingsReadAsFavorites() throws Exception {
        // The old rating file: image id to stars, 0 for a rating taken back.
        HashMap<String, Integer> ratings = new HashMap<>();
        ratings.put("rated", 3);
        ratings.put("unrated", 0);
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        // Plain Java serialization of a HashMap stands for the old rating file, and read must
        // accept that format.
        try (ObjectOutputStream out = new ObjectOutputStream(file)) {
            out.writeObject(ratings);
        }
        LegacyRatingFavoriteStore store = LegacyRatingFavoriteStore.read(new ByteArrayInputStream(file.toByteArray()));
        // Any nonzero star count reads as a favorite. A zero and a missing id both read as not.
        assertTrue(store.isFavorite("rated"));
        assertFalse(store.isFavorite("unrated"));
        assertFalse(store.isFavorite("absent"));

        // Equal to a store that marks the same favorites, whatever the star counts: the grid
        // reloads only when the favorites themselves changed.
        LegacyRatingFavoriteStore same = new LegacyRatingFavoriteStore();
        same.toggleFavorite("rated");
        assertEquals(same, store);
    }
}
