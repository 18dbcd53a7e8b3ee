package com.bravazo.flickfolio;

import static com.bravazo.flickfolio.AlbumGridTest.await;
import static com.bravazo.flickfolio.AlbumGridTest.grid;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.AbsListView;

import com.bravazo.flickfolio.data.SnapImage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The viewer's jobs (GalleryActivity), opened from an album grid on the stand-in photo service. */
@RunWith(RobolectricTestRunner.class)
public class ViewerTest {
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
    private GalleryActivity viewer(boolean slideshow) throws Exception {
        ThumbnailActivity screen = album.open("Coast");
        if (slideshow) {
            shadowOf(screen).clickMenuItem(R.id.slideshow);
        } else {
            AbsListView photos = grid(screen);
            photos.performItemClick(photos.getAdapter().getView(0, null, photos), 0, 0);
        }
        Intent intent = shadowOf(screen).getNextStartedActivity();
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
        int w = pager.getWidth(), y = pager.getHeight() / 2;
        long t = SystemClock.uptimeMillis();
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, w * 0.9f, y, 0));
        for (int i = 1; i <= 8; i++)
            pager.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, w * (0.9f - i * 0.1f), y, 0));
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 90, MotionEvent.ACTION_UP, w * 0.1f, y, 0));
        await(() -> "Beach".equals(title(viewer)));
        assertEquals("Beach", title(viewer));
    }

    @Test
    public void theZoomButtonLaysTheZoomablePhotoOverThePage() throws Exception {
        GalleryActivity viewer = viewer(false);
        viewer.findViewById(R.id.zoombutton).performClick();
        assertNotNull(viewer.getGallery().getSelectedView().findViewById(999990));
    }

    @Test
    public void theSlideshowAdvancesAtTheSetIntervalPausesAndStops() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication()).edit().putString("slideshowInterval", "1").commit();
        GalleryActivity viewer = viewer(true);
        assertTrue(viewer.isSlideshow());
        Object first = title(viewer);
        long started = SystemClock.uptimeMillis();
        await(() -> !first.equals(title(viewer)));
        assertFalse(first.equals(title(viewer)));
        // The next photo after about a second (the default interval is three).
        assertTrue(SystemClock.uptimeMillis() - started < 2500);

        viewer.onKeyDown(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
        assertFalse(viewer.isSlideshow());
        Object paused = title(viewer);
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(paused, title(viewer));
        viewer.onKeyDown(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
        assertTrue(viewer.isSlideshow());

        shadowOf(viewer).clickMenuItem(R.id.slideshow);
        assertFalse(viewer.isSlideshow());
        Object stopped = title(viewer);
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(stopped, title(viewer));
    }
}
