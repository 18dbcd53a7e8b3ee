package com.bravazo.sharedlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The slideshow's music, picked from a folder on the device. */
@RunWith(RobolectricTestRunner.class)
public class SlideshowMusicTest {
    /** The device's media store, holding three audio files in two folders. */
    public static class AudioStore extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Projection, selection and sort are ignored: every query gets the same three rows. The
         * Trip tracks come back with 12 before 11, so any ordering the test sees comes from the
         * code under test.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // DATA holds the full file path, the only column from which a track's folder can be
            // derived.
            MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.DATA});
            cursor.addRow(new Object[] {12L, "Harbour", "/storage/emulated/0/Music/Trip/02 Harbour.mp3"});
            cursor.addRow(new Object[] {11L, "Ferry", "/storage/emulated/0/Music/Trip/01 Ferry.mp3"});
            cursor.addRow(new Object[] {30L, "Bell", "/storage/emulated/0/Ringtones/bell.ogg"});
            return cursor;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void tracksOfTheChosenFolderPlayInOrderAndStartOver() {
        Context context = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(AudioStore.class, MediaStore.AUTHORITY);

        // Ringtones is expected first, even though sorting by full path would put Music/Trip
        // first. MusicFolder is compared with equals, so path, name and count must all match.
        List<MusicFolder> folders = MusicUtils.getLocalFolders(context);
        assertEquals(Arrays.asList(new MusicFolder("/storage/emulated/0/Ringtones", "Ringtones", 1),
                new MusicFolder("/storage/emulated/0/Music/Trip", "Trip", 2)), folders);

        // What the folder browser hands back for the chosen folder, with music switched on.
        MusicUtils.saveLocation(context, new MusicLocation("local", "/storage/emulated/0/Music/Trip", "Trip", null, null, null));
        SystemUtils.preferences(context).edit().putBoolean("slideshowMusic", true).apply();
        assertTrue(MusicUtils.isMusicEnabled(context));

        final List<MusicTrack> loaded = new ArrayList<>();
        // onError rethrows as AssertionError, so a failed load ends the test instead of leaving
        // the poll loop to time out silently.
        MusicUtils.loadTracksAsync(context, "local", new MusicUtils.TrackLoadCallback() {
            @Override public void onTracksLoaded(List<MusicTrack> tracks) { loaded.addAll(tracks); }
            @Override public void onError(Throwable t) { throw new AssertionError(t); }
        });
        // Polls at most 200 times with 10 ms sleeps, idling the main looper after each sleep so
        // callbacks posted there get to run. The loop stops as soon as tracks arrive.
        for (int i = 0; i < 200 && loaded.isEmpty(); i++) {
            try { Thread.sleep(10); } catch (InterruptedException e) { break; }
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Only the two Trip tracks are loaded. Ferry comes first because its file name starts with
        // 01, although the provider returned Harbour first. Its URI is built from _ID 11.
        assertEquals(2, loaded.size());
        assertEquals("Ferry", loaded.get(0).getTitle());
        assertEquals("content://media/external/audio/media/11", loaded.get(0).getUri());

        // Not shuffled: the folder's tracks in file order, then from the start again.
        MusicUtils.BackgroundPlayer player = new MusicUtils.BackgroundPlayer(context, track -> { });
        try {
            // With these flags the order follows the loaded list, and next() after the last track
            // returns to the first: 11, 12, 11.
            player.setTracks(loaded, false, true);
            assertEquals("11", player.getCurrentTrack().getId());
            player.next();
            assertEquals("12", player.getCurrentTrack().getId());
            player.next();
            assertEquals("11", player.getCurrentTrack().getId());
            // A track that fails is skipped.
            player.onTrackFailed(loaded.get(0));
            assertNotNull(player.getCurrentTrack());
            assertEquals("12", player.getCurrentTrack().getId());
        } finally {
            // Released in finally so the player is let go even when an assertion above fails.
            player.release();
        }
    }
}
