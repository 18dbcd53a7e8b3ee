/*
 * Round-trips data through the DatabaseManager singleton, running every database call on a worker
 * thread via off. A PhotoMetadata written and read back must be equal in every field. Location
 * names are keyed by a spot string and a language_country locale: a later write for the same key
 * and locale replaces the earlier one. A row for another locale does not affect readLocation at
 * the device locale.
 */
package com.bravazo.sharedlibrary.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** What the Room database keeps: a photo's metadata as read, and one place name per spot and language. */
@RunWith(RobolectricTestRunner.class)
public class MetadataDatabaseTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** Room refuses the main thread, which the test runs on. */
    private static <T> T off(Callable<T> work) throws Exception {
        // get blocks until the work finishes and rethrows any failure wrapped in
        // ExecutionException, so the test stays sequential.
        return Executors.newSingleThreadExecutor().submit(work).get();
    }

    @Test
    public void metadataAndPlaceNamesReadBackAsWritten() throws Exception {
        DatabaseManager db = DatabaseManager.getInstance(context);
        // The equality check covers every argument, including the keyword list, the Date and the
        // doubles, so any field that does not round-trip fails the test.
        PhotoMetadata written = new PhotoMetadata("1:local2.photo.5", null, null, Arrays.asList("Paris, France", "trip"),
                new Date(1681554645000L), "Canon", "Canon EOS R5", null, "Canon EOS R5", null, null, "f/2.8", "1/250s", 400,
                50.0, null, null, true, null, null, null, 40, 30, 48.85, 2.291667, null, null, null);
        off(() -> { db.writeMetadata(written); return null; });
        assertEquals(written, off(() -> db.readMetadata("1:local2.photo.5")));

        // Built in the same language_country form as the fr_FR row, so the two rows differ only by
        // locale.
        String locale = Locale.getDefault().getLanguage() + "_" + Locale.getDefault().getCountry();
        off(() -> { db.writeLocation(new LocationCache("48.850,2.292", locale, 48.85, 2.29, "Paris", "Paris", 1L)); return null; });
        off(() -> { db.writeLocation(new LocationCache("48.850,2.292", locale, 48.85, 2.29, "Paris, France", "7e", 2L)); return null; });
        off(() -> { db.writeLocation(new LocationCache("48.850,2.292", "fr_FR", 48.85, 2.29, "Paris (FR)", "7e", 3L)); return null; });
        // The result carries the second write's short label, not the first write's or the fr_FR
        // row's.
        assertEquals("Paris, France", off(() -> db.readLocation("48.850,2.292")).getShortLabel());
        // A key that differs only in the third decimal finds nothing, so lookup matches the key
        // string exactly.
        assertNull(off(() -> db.readLocation("48.851,2.292")));
    }
}
