/*
 * Exercises GalleryActivity, reached from AlbumGridTest's Coast album grid, and reuses that
 * class's setup and teardown through a held instance. viewer() opens the viewer either by tapping
 * the first photo or through the slideshow menu item, builds it visible and waits until a photo is
 * selected. The tests swipe to the next photo and lay the zoom view over the page. They also time
 * the slideshow against the interval set on the settings screen, fetch a photo through the cast
 * web server, and check the transition, clock and font the settings chose.
 */
package com.bravazo.flickfolio;

import static com.bravazo.flickfolio.AlbumGridTest.await;
import static com.bravazo.flickfolio.AlbumGridTest.grid;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.app.Activity;
import androidx.core.content.res.ResourcesCompat;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bravazo.sharedlibrary.AnimatedViewPager;
import com.bravazo.sharedlibrary.FontListAdapter;
import org.robolectric.shadows.ShadowDialog;

import com.bravazo.flickfolio.data.SnapImage;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The viewer's jobs (GalleryActivity), opened from an album grid on the stand-in photo service. */
@RunWith(RobolectricTestRunner.class)
public class ViewerTest {
    /**
     * A plain instance, used only for its start, stop and open; its server and login serve this
     * class's tests.
     */
    private final AlbumGridTest album = new AlbumGridTest();

    @Before
    public void start() throws Throwable {
        album.start();
    }

    @After
    public void stop() {
        album.stop();
    }

    /** The viewer the grid starts: on a tapped photo, or on the slideshow menu item. */
    GalleryActivity viewer(boolean slideshow) throws Exception {
        ThumbnailActivity screen = album.open("Coast");
        if (slideshow) {
            shadowOf(screen).clickMenuItem(R.id.slideshow);
        } else {
            AbsListView photos = grid(screen);
            photos.performItemClick(photos.getAdapter().getView(0, null, photos), 0, 0);
        }
        Intent intent = shadowOf(screen).getNextStartedActivity();
        // visible() attaches the window and lays it out, giving the pager the width and height the
        // swipe uses.
        GalleryActivity viewer = Robolectric.buildActivity(GalleryActivity.class, intent).setup().visible().get();
        await(() -> viewer.getGallery().getSelectedItem() != null);
        return viewer;
    }

    private static Object title(GalleryActivity viewer) {
        return ((SnapImage) viewer.getGallery().getSelectedItem()).get("title");
    }

    @Test
    public void aSwipeShowsTheNextPhoto() throws Exception {
        GalleryActivity viewer = viewer(false);
        assertEquals("Harbour", title(viewer));
        GalleryWidget pager = viewer.getGallery();
        // The drag goes from 90% to 10% of the width in eight 10 ms moves of 10% each, right to
        // left; on a 1000 px pager the x values run 900, 800, …, 100.
        int w = pager.getWidth(), y = pager.getHeight() / 2;
        long t = SystemClock.uptimeMillis();
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, w * 0.9f, y, 0));
        for (int i = 1; i <= 8; i++)
            pager.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, w * (0.9f - i * 0.1f), y, 0));
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 90, MotionEvent.ACTION_UP, w * 0.1f, y, 0));
        // Beach is the photo after Harbour in the album.
        await(() -> "Beach".equals(title(viewer)));
        assertEquals("Beach", title(viewer));
    }

    @Test
    public void theZoomButtonLaysTheZoomablePhotoOverThePage() throws Exception {
        GalleryActivity viewer = viewer(false);
        viewer.findViewById(R.id.zoombutton).performClick();
        // The lookup is scoped to the selected page's view, so the zoom view must be a child of
        // the current page.
        assertNotNull(viewer.getGallery().getSelectedView().findViewById(999990));
    }

    @Test
    public void theSlideshowAdvancesAtTheSetIntervalPausesAndStops() throws Exception {
        // The interval chosen in the slideshow settings: 3 seconds (the screen's default is 10).
        SettingsSlideshowActivity settings = Robolectric.buildActivity(SettingsSlideshowActivity.class).setup().get();
        // Choosing through the settings screen saves the value where the viewer later reads it.
        SettingsSubScreensTest.choose(settings, "slideshowInterval", 0);
        GalleryActivity viewer = viewer(true);
        assertTrue(viewer.isSlideshow());
        Object first = title(viewer);
        long started = System.currentTimeMillis();
        await(() -> !first.equals(title(viewer)));
        long took = System.currentTimeMillis() - started;
        // The window of 2.5 to 8 s allows for looper and sleep slack, yet stays short of 10 s.
        assertTrue(String.valueOf(took), took > 2500 && took < 8000); // 3 s, not the default 10

        // Play/pause turns the slideshow off here and back on below.
        viewer.onKeyDown(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
        assertFalse(viewer.isSlideshow());
        Object paused = title(viewer);
        // Waits until 4 s past the first change, longer than one 3 s interval, and the title must
        // not have moved.
        await(() -> System.currentTimeMillis() - started > took + 4000);
        assertEquals(paused, title(viewer));
        viewer.onKeyDown(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
        assertTrue(viewer.isSlideshow());
        await(() -> !paused.equals(title(viewer)));
        assertFalse(paused.equals(title(viewer)));

        // The menu item stops the running slideshow; 4 more seconds must leave the title
        // unchanged.
        shadowOf(viewer).clickMenuItem(R.id.slideshow);
        assertFalse(viewer.isSlideshow());
        Object stopped = title(viewer);
        long at = System.currentTimeMillis();
        await(() -> System.currentTimeMillis() - at > 4000);
        assertEquals(stopped, title(viewer));
    }

    /** Casting on a fresh install, no offline folder yet: the TV fetches the photo just viewed from the URL the viewer gives it. */
    @Test
    public void theCastServerServesThePhotoJustViewed() throws Exception {
        GalleryActivity viewer = viewer(false);
        SnapImage photo = (SnapImage) viewer.getGallery().getSelectedItem();
        File cached = new File(photo.getFileName(viewer, viewer.getAlbum(), "image"));
        // The viewer writes its cached file in the background, and the served bytes are compared
        // with that file, so the test waits for it to exist.
        await(cached::exists);
        // No offline storage root exists yet, so the photo can't come from an offline copy.
        assertFalse(SDKHelper.getOfflinePhotoStorageRoot(viewer).exists());
        CastActivity.startWebServer(); // as the cast session starts it, before the first photo is sent
        try {
            // getURL gives the address a TV would fetch; the body must match the cached file byte
            // for byte.
            HttpURLConnection get = (HttpURLConnection) new URL(viewer.getURL(viewer.getAlbum(), photo)).openConnection();
            assertEquals(200, get.getResponseCode());
            try (InputStream in = get.getInputStream()) {
                assertArrayEquals(Files.readAllBytes(cached.toPath()), in.readAllBytes());
            }
        } finally {
            // Stopped in finally, so a failed assertion doesn't leave the server running for later
            // tests.
            CastActivity.stopWebServer();
        }
    }

    /** The transition, the overlay clock and its font chosen in settings show in the slideshow. */
    @Test
    public void theSlideshowFollowsTheTransitionClockAndFontChosenInSettings() throws Exception {
        SettingsSlideshowActivity settings = Robolectric.buildActivity(SettingsSlideshowActivity.class).setup().get();
        // tap opens a sub screen, and follow returns the activity it started, where clicking Fade
        // sets the transition.
        SettingsSubScreensTest.tap(settings, "slideshowAnimation");
        SettingsSubScreensTest.click(SettingsSubScreensTest.follow(settings).getWindow().getDecorView(), "Fade");
        SettingsSubScreensTest.tap(settings, "slideshowDisplay");
        Activity display = SettingsSubScreensTest.follow(settings);
        SettingsSubScreensTest.click(display.getWindow().getDecorView(), display.getString(com.bravazo.sharedlibrary.R.string.show_time));
        SettingsSubScreensTest.click(display.getWindow().getDecorView(), display.getString(R.string.text_font));
        // The font picker is the latest MaterialDialog, and its custom view is the list of fonts.
        ListView fonts = (ListView) ((MaterialDialog) ShadowDialog.getLatestDialog()).getCustomView();
        // Position 6 is checked below to be Courgette, so a reordered font list fails here rather
        // than at the typeface check.
        int courgette = 6;
        fonts.performItemClick(fonts.getAdapter().getView(courgette, null, fonts), courgette, courgette);
        assertEquals("Courgette", FontListAdapter.getFontName(courgette));

        GalleryActivity viewer = viewer(true);
        // StandardFade is the effect that the Fade choice must produce.
        assertEquals(AnimatedViewPager.TransitionEffect.StandardFade, viewer.getGallery().getTransitionEffect());
        TextView clock = viewer.findViewById(com.bravazo.sharedlibrary.R.id.clock);
        assertEquals(View.VISIBLE, viewer.findViewById(com.bravazo.sharedlibrary.R.id.clockLayout).getVisibility());
        // Clock text such as 9:05 or 14:30.
        assertTrue(clock.getText().toString().matches("\\d{1,2}:\\d{2}"));
        // The overlay text (an AppCompat text view) takes the font through AppCompat's font cache.
        assertSame(ResourcesCompat.getFont(viewer, com.bravazo.sharedlibrary.R.font.courgette_regular), clock.getTypeface());
    }
}
