package com.bravazo.flickfolio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.preference.PreferenceManager;

import androidx.work.NetworkType;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bravazo.sharedlibrary.LocationUtils;
import com.bravazo.sharedlibrary.database.DatabaseManager;
import com.bravazo.sharedlibrary.database.LocationCache;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** Issue 24: a choice made in settings takes effect in the job that reads it. */
@RunWith(RobolectricTestRunner.class)
@SuppressWarnings("deprecation")
public class SettingsEffectsTest {

    /** The location cache is read off the main thread, as its callers do. */
    private static <T> T off(Callable<T> work) throws Exception {
        return Executors.newSingleThreadExecutor().submit(work).get();
    }

    @Test
    public void clearLocationsEmptiesThePlaceNameCache() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // A place name the geocoder gave, cached as LocationUtils.writeLocation caches it.
        Locale l = Locale.getDefault();
        off(() -> { DatabaseManager.getInstance(app).writeLocation(new LocationCache("48.850,2.290",
                l.getLanguage() + "_" + l.getCountry(), 48.85, 2.29, "Paris, France", "Paris", 1L)); return null; });
        assertEquals("Paris, France", off(() -> LocationUtils.readLocation(app, 48.85, 2.29)));

        SettingsSupportActivity support = Robolectric.buildActivity(SettingsSupportActivity.class).setup().get();
        SettingsSubScreensTest.tap(support, "clear_locations");
        for (int i = 0; i < 100 && off(() -> LocationUtils.readLocation(app, 48.85, 2.29)) != null; i++)
            Thread.sleep(50);
        assertNull(off(() -> LocationUtils.readLocation(app, 48.85, 2.29)));
    }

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
        assertNull(work("instant"));
        // Auto upload on, only new photos; then instant upload, first on Wi-Fi only, then on any network.
        SettingsSubScreensTest.tap(download, "autoupload");
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        SettingsSubScreensTest.tap(download, "autouploadInstantly");
        assertEquals(NetworkType.UNMETERED, work("instant").getConstraints().getRequiredNetworkType());
        SettingsSubScreensTest.tap(download, "instantuploadWIFI");
        assertEquals(NetworkType.NOT_ROAMING, work("instant").getConstraints().getRequiredNetworkType());
        SettingsSubScreensTest.tap(download, "autouploadInstantly");
        assertNull(work("instant"));
        assertNotNull(work("sync"));
    }

    /** The device in French; the "english" choice (no settings row sets it yet) forces English from the app's next start on. */
    @Test
    @Config(qualifiers = "fr-rFR")
    public void englishForcesTheAppsLanguageAtTheNextStart() {
        Application app = (Application) RuntimeEnvironment.getApplication();
        assertEquals("fr", app.getResources().getConfiguration().locale.getLanguage());
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("english", true).commit();
        app.onCreate();
        Activity screen = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals(Locale.ENGLISH, Locale.getDefault());
        assertEquals("en", screen.getResources().getConfiguration().locale.getLanguage());
    }
}
