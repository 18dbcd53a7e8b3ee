/*
 * Exercises shared helpers through Robolectric's application context and its default shared
 * preferences: natural sorting of album names, per-tab preference keys and starting locations, the
 * photo cache's size limit, dates read from file names, and refresh throttling. Each test first
 * writes into the same default preferences that the helpers read, and only then calls the helper
 * it checks. The write helper creates cache files with a chosen size and modification time, so the
 * cache test can predict which file is evicted.
 */
package com.bravazo.sharedlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Rules of the shared helpers that the album list, the tabs and the photo cache rest on. */
@RunWith(RobolectricTestRunner.class)
public class SharedHelpersTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

    @Test
    public void albumNamesSortNaturally() {
        // Letter case does not decide the order, since "trip 2" comes before "Trip 02" and both
        // come before "Trip 10". Numbers compare by value, because 2 and 02 both precede 10.
        // Collections.sort is stable, so names that the comparator ranks equal keep their input
        // order.
        List<String> names = new ArrayList<>(Arrays.asList("Trip 10", "trip 2", "Trip 02", "²nd", "Album", "1st"));
        Collections.sort(names, new NASort(false));
        assertEquals(Arrays.asList("1st", "²nd", "Album", "trip 2", "Trip 02", "Trip 10"), names);
    }

    @Test
    public void eachTabKeepsItsOwnPreferencesAndStartingLocation() {
        // The active tab is taken from the "local_tab" preference, so storing TYPE_LOCAL here is
        // what makes isLocalPhotos return true.
        prefs.edit().putInt("local_tab", LocalTabHelper.TYPE_LOCAL).apply();
        assertTrue(LocalTabHelper.isLocalPhotos(context));
        // Preference key names depend on the tab type: the service tab gets the plain key, while
        // the network tab's key carries a "Network" infix.
        assertEquals("sortAlbums", LocalTabHelper.sortAlbumsVariable(context, LocalTabHelper.TYPE_SERVICE));
        assertEquals("reverseSortNetworkThumbnails", LocalTabHelper.reverseSortThumbnailsVariable(context, LocalTabHelper.TYPE_NETWORK));

        // The parent path is tied to the stored album id: asking with any other id gives null.
        // Asking for the network tab's location falls back to the default passed in.
        LocalTabHelper.setLocalStartingLocation(context, "local2.album.42", "Camera", "/storage/DCIM");
        assertEquals("local2.album.42", LocalTabHelper.getLocalStartingLocation(context, "root"));
        assertEquals("Camera", LocalTabHelper.getLocalStartingLocationTitle(context, ""));
        assertEquals("/storage/DCIM", LocalTabHelper.getParentPath(context, "local2.album.42"));
        assertNull(LocalTabHelper.getParentPath(context, "local2.album.7"));
        assertEquals("root", LocalTabHelper.getLocalStartingLocation(context, LocalTabHelper.TYPE_NETWORK, "root"));

        // The photos of the active tab count as local; a map without a type is the service's.
        HashMap<String, Object> photo = new HashMap<>();
        // A map with no local type entry counts as a service photo.
        assertTrue(PhotoUtils.isService(photo));
        // Tagging the map with the active tab's type makes it local. The 17 at the end of its id
        // becomes the last segment of the media URI.
        photo.put(PhotoUtils.getPROP_LOCAL_TYPE(), LocalTabHelper.activeTab(context));
        photo.put("id", "local2.photo.17");
        assertTrue(PhotoUtils.isLocalType(photo) && PhotoUtils.isLocal(photo) && PhotoUtils.isNetworkOrLocalActive(context));
        assertTrue(PhotoUtils.uri(photo).endsWith("/images/media/17"));
    }

    @Test
    public void photoCacheDropsOldestFilesPastItsLimit() throws Exception {
        File root = new File(context.getCacheDir(), "photos");
        // Files sit two hidden folders deep, so the size walk must descend into subfolders. Total
        // size is 1200 bytes, and the modification times order them old, mid, fresh.
        File old = write(new File(root, ".a/.1/old.jpg"), 600, 1000L);
        File mid = write(new File(root, ".a/.2/mid.jpg"), 300, 2000L);
        File fresh = write(new File(root, ".b/.3/new.jpg"), 300, 3000L);

        // With a 1000-byte limit, deleting only the oldest 600-byte file brings 1200 down to 600.
        // The call returns the bytes removed, and the two newer files stay.
        assertEquals(600, PhotoStorageUtils.enforceCacheSize(root, 1000, 100));
        assertFalse(old.exists());
        assertTrue(mid.exists() && fresh.exists());
        // A second pass finds the remaining 600 bytes within the limit and removes nothing.
        assertEquals(0, PhotoStorageUtils.enforceCacheSize(root, 1000, 0));

        // The directory passed here is never created. The "large" choice then maps to
        // LARGE_CACHE_BYTES.
        PhotoStorageUtils.initPhotoCacheStorage(context, new File(context.getFilesDir(), "none"));
        prefs.edit().putString("photo_cache_size", "large").apply();
        assertEquals(PhotoStorageUtils.LARGE_CACHE_BYTES, PhotoStorageUtils.maxPhotoCacheBytes());
        assertTrue(PhotoStorageUtils.usePhotoCacheStorage(context, new File(context.getFilesDir(), "none")));
    }

    @Test
    public void dateTakenIsReadFromFileNames() {
        Calendar c = Calendar.getInstance();
        // The digits follow a yyyyMMdd_HHmmss layout, with extra digits after the seconds.
        // Calendar months are zero-based, hence the APRIL constant rather than 4.
        c.setTime(StringUtils.extractDateTimeFromFilename("PXL_20230415_123045123.jpg"));
        assertEquals(2023, c.get(Calendar.YEAR));
        assertEquals(Calendar.APRIL, c.get(Calendar.MONTH));
        assertEquals(15, c.get(Calendar.DAY_OF_MONTH));
        assertEquals(12, c.get(Calendar.HOUR_OF_DAY));
        assertEquals(45, c.get(Calendar.SECOND));
        // A day that does not exist in its month gives null, so invalid dates are rejected rather
        // than rolled over. A name with no date digits also gives null.
        assertNull(StringUtils.extractDateTimeFromFilename("IMG_20230231_120000.jpg"));
        assertNull(StringUtils.extractDateTimeFromFilename("holiday.jpg"));
        // Only the last extension is stripped. A name whose only dot is the leading one is
        // returned whole.
        assertEquals("photo.v2", StringUtils.removeFileExtension("photo.v2.jpg"));
        assertEquals(".hidden", StringUtils.removeFileExtension(".hidden"));
    }

    @Test
    public void userRefreshIsDeclinedWhileOneHasJustStarted() {
        assertTrue(RefreshUtils.shouldBackgroundRefresh(context, "album1", 10));
        // Marking album1 as refreshing makes both checks refuse it at an argument of 10, while -1
        // still lets the foreground refresh through.
        RefreshUtils.doingBackgroundRefresh(context, "album1");
        assertFalse(RefreshUtils.shouldBackgroundRefresh(context, "album1", 10));
        assertFalse(RefreshUtils.shouldForegroundRefresh(context, "album1", 10));
        assertTrue(RefreshUtils.shouldForegroundRefresh(context, "album1", -1));
        assertTrue(RefreshUtils.hasRefreshedSince(context, System.currentTimeMillis() - 60000, "album1"));
    }

    /**
     * Writes size zero bytes, creating parent folders first. The timestamp is set after the stream
     * closes, because writing the file would otherwise replace it with the current time.
     */
    private static File write(File file, int size, long modified) throws Exception {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[size]);
        }
        file.setLastModified(modified);
        return file;
    }
}
