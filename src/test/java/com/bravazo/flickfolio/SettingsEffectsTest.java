/*
 * Taps rows on the settings screens under Robolectric, then checks the job that reads each choice:
 * the place-name cache, the WorkManager upload work, the app locale and the slideshow viewer. Rows
 * are tapped and dialogs answered through the SettingsSubScreensTest helpers. The cache is always
 * read and written through off(), on a worker thread. The slideshow tests share the photos fixture
 * and the started flag: slideshow() stores the settings first, then starts the fixture, and stop()
 * tears it down only if it was started.
 */
package com.bravazo.flickfolio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import androidx.work.NetworkType;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bravazo.flickfolio.data.SnapImage;
import com.bravazo.sharedlibrary.LocationUtils;
import com.takisoft.datetimepicker.TimePickerDialog;
import com.bravazo.sharedlibrary.database.DatabaseManager;
import com.bravazo.sharedlibrary.database.LocationCache;

import java.util.List;
import java.util.Locale;
import java.util.Calendar;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** A choice made in settings takes effect in the job that reads it. */
@RunWith(RobolectricTestRunner.class)
@SuppressWarnings("deprecation")
public class SettingsEffectsTest {

    /** The location cache is read off the main thread, as its callers do. */
    private static <T> T off(Callable<T> work) throws Exception {
        // Each call makes a new single-thread executor and blocks on get, so an exception thrown
        // inside work reaches the test wrapped in an ExecutionException.
        return Executors.newSingleThreadExecutor().submit(work).get();
    }

    @Test
    public void clearLocationsEmptiesThePlaceNameCache() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // A place name the geocoder gave, cached as LocationUtils.writeLocation caches it.
        Locale l = Locale.getDefault();
        // The locale part joins the default locale's language and country with an underscore, the
        // same default locale the later reads run under.
        off(() -> { DatabaseManager.getInstance(app).writeLocation(new LocationCache("48.850,2.290",
                l.getLanguage() + "_" + l.getCountry(), 48.85, 2.29, "Paris, France", "Paris", 1L)); return null; });
        // Proves the row is readable before the clear, so the null read afterwards comes from the
        // clear.
        assertEquals("Paris, France", off(() -> LocationUtils.readLocation(app, 48.85, 2.29)));

        SettingsSupportActivity support = Robolectric.buildActivity(SettingsSupportActivity.class).setup().get();
        SettingsSubScreensTest.tap(support, "clear_locations");
        // The clear may finish after the tap returns; this polls up to 100 times at 50 ms, about 5
        // seconds, and the assert below then decides.
        for (int i = 0; i < 100 && off(() -> LocationUtils.readLocation(app, 48.85, 2.29)) != null; i++)
            Thread.sleep(50);
        assertNull(off(() -> LocationUtils.readLocation(app, 48.85, 2.29)));
    }

    /**
     * Returns the first ENQUEUED entry for the unique work name, or null when there is none or
     * every entry is in another state, such as cancelled; get blocks until WorkManager answers.
     */
    private static WorkInfo work(String name) throws Exception {
        List<WorkInfo> works = WorkManager.getInstance(RuntimeEnvironment.getApplication()).getWorkInfosForUniqueWork(name).get();
        for (WorkInfo w : works)
            if (w.getState() == WorkInfo.State.ENQUEUED)
                return w;
        return null;
    }

    @Test
    public void instantUploadAndItsWifiChoiceRescheduleTheWorker() throws Exception {
        // The photo access the auto upload asks for, granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_MEDIA_IMAGES);
        SettingsDownloadActivity download = Robolectric.buildActivity(SettingsDownloadActivity.class).setup().get();
        // Nothing is scheduled before the taps, so the work found below comes from them.
        assertNull(work("instant"));
        // Auto upload on, only new photos; then instant upload, first on Wi-Fi only, then on any network.
        SettingsSubScreensTest.tap(download, "autoupload");
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        // The dialog's positive button was clicked just before, so auto upload is on when the
        // instant row is tapped.
        SettingsSubScreensTest.tap(download, "autouploadInstantly");
        // The first tap yields UNMETERED, so the Wi-Fi-only row starts switched on; tapping it
        // below re-enqueues the work with NOT_ROAMING.
        assertEquals(NetworkType.UNMETERED, work("instant").getConstraints().getRequiredNetworkType());
        SettingsSubScreensTest.tap(download, "instantuploadWIFI");
        assertEquals(NetworkType.NOT_ROAMING, work("instant").getConstraints().getRequiredNetworkType());
        SettingsSubScreensTest.tap(download, "autouploadInstantly");
        // Switching instant upload off leaves no enqueued instant work, while the separate sync
        // work stays enqueued.
        assertNull(work("instant"));
        assertNotNull(work("sync"));
    }

    /** The device in French; the "english" choice (no settings row sets it yet) forces English from the app's next start on. */
    @Test
    @Config(qualifiers = "fr-rFR")
    public void englishForcesTheAppsLanguageAtTheNextStart() {
        // Application here is the app's own class in this package, since this test keeps the
        // default Config application.
        Application app = (Application) RuntimeEnvironment.getApplication();
        assertEquals("fr", app.getResources().getConfiguration().locale.getLanguage());
        // commit writes synchronously, so onCreate below already reads the flag.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("english", true).commit();
        // Running onCreate again replays the start-up path that applies the flag.
        app.onCreate();
        Activity screen = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Both the JVM default locale and the new activity's resources configuration are switched.
        assertEquals(Locale.ENGLISH, Locale.getDefault());
        assertEquals("en", screen.getResources().getConfiguration().locale.getLanguage());
    }

    /** The album on the stand-in photo service that ViewerTest opens; started by the tests that show the slideshow. */
    private final ViewerTest photos = new ViewerTest();
    /**
     * Set only in slideshow(), so stop() skips the fixture for tests that never opened the viewer.
     */
    private boolean started;

    @After
    public void stop() {
        if (started)
            photos.stop();
    }

    /** The slideshow as the album grid's menu item starts it, 3 seconds a photo (chosen in settings). */
    private GalleryActivity slideshow(SettingsSlideshowActivity settings) throws Throwable {
        // The interval is stored before the fixture starts, so the viewer reads it when it opens.
        SettingsSubScreensTest.choose(settings, "slideshowInterval", 0);
        photos.start();
        started = true;
        return photos.viewer(true);
    }

    private static SnapImage shown(GalleryActivity viewer) {
        // The selected gallery item; the tests compare it by identity to see whether the slideshow
        // has moved on.
        return (SnapImage) viewer.getGallery().getSelectedItem();
    }

    @Test
    public void theSlideshowMovesAtTheAnimationSpeedChosen() throws Throwable {
        SettingsSlideshowActivity settings = Robolectric.buildActivity(SettingsSlideshowActivity.class).setup().get();
        SettingsSubScreensTest.tap(settings, "slideshowAnimation");
        // follow returns the list screen the tap opened, and click picks the entry by its visible
        // text.
        SettingsSubScreensTest.click(SettingsSubScreensTest.follow(settings).getWindow().getDecorView(), "Fade");
        SettingsSubScreensTest.tap(settings, "slideshowAnimationSpeed");
        SettingsSubScreensTest.click(SettingsSubScreensTest.follow(settings).getWindow().getDecorView(), "Slow");
        GalleryActivity viewer = slideshow(settings);
        SnapImage first = shown(viewer);
        // Waits for one transition, so the scroller holds that transition's duration: 300 × 2 ×
        // 1.5 = 900 ms.
        AlbumGridTest.await(() -> shown(viewer) != first);
        // A fade takes twice the 300 ms base; slow is 150 % of it.
        assertEquals(900, viewer.getGallery().mScroller.getDuration());
    }

    @Test
    public void theFolderNameShowsInTheSlideshowWhileItIsSwitchedOn() throws Throwable {
        SettingsSlideshowActivity settings = Robolectric.buildActivity(SettingsSlideshowActivity.class).setup().get();
        SettingsSubScreensTest.tap(settings, "slideshowDisplay");
        Activity display = SettingsSubScreensTest.follow(settings);
        // The label is read from resources, so the click matches it under any locale.
        String folderName = display.getString(R.string.settings_showfoldertitle);
        SettingsSubScreensTest.click(display.getWindow().getDecorView(), folderName);
        GalleryActivity viewer = slideshow(settings);
        TextView album = viewer.findViewById(R.id.slideshow_albumname);
        AlbumGridTest.await(() -> album.getVisibility() == View.VISIBLE);
        // Coast is the album name in the photos fixture's album.
        assertEquals("Coast", album.getText().toString());

        // The display screen is still alive, so clicking the label again switches the option off
        // while the viewer runs, and the name must hide without a restart.
        SettingsSubScreensTest.click(display.getWindow().getDecorView(), folderName);
        AlbumGridTest.await(() -> album.getVisibility() == View.GONE);
        assertEquals(View.GONE, album.getVisibility());
    }

    /** Taps a time row of the slideshow settings and sets the time in the picker it shows. */
    private static void pickTime(SettingsSlideshowActivity settings, String key, int hour) {
        SettingsSubScreensTest.tap(settings, key);
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // The minute is pinned at 0, so each time set is on the hour.
        picker.getTimePicker().setHour(hour);
        picker.getTimePicker().setMinute(0);
        // The positive button commits the picked time the way a user confirms it.
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** The app's clock is the machine's (Robolectric leaves the wall clock to the JVM): the window set holds the current hour and the next, so a run across the hour stays in it. */
    @Test
    public void theSlideshowSleepsInTheHoursSet() throws Throwable {
        // Read before the settings are built; if it is 23, the end below wraps to 1, a window that
        // crosses midnight.
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        SettingsSlideshowActivity settings = Robolectric.buildActivity(SettingsSlideshowActivity.class).setup().get();
        SettingsSubScreensTest.tap(settings, "sleep");
        pickTime(settings, "sleepStart", hour);
        // A two-hour window from the start of the current hour covers it and the next hour.
        pickTime(settings, "sleepEnd", (hour + 2) % 24);
        GalleryActivity viewer = slideshow(settings);
        // The viewer reports sleeping as soon as it opens inside the window.
        assertTrue(viewer.isSleeping());
        SnapImage asleep = shown(viewer);
        long at = System.currentTimeMillis();
        // Waits past 4 seconds, longer than the 3-second interval, so a photo change would have
        // happened by then if it were awake.
        AlbumGridTest.await(() -> System.currentTimeMillis() - at > 4000);
        assertSame(asleep, shown(viewer));
    }
}
