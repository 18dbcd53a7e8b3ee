/*
 * Builds each settings activity under Robolectric and checks that it has rows. The tests then tap
 * rows by key through tap(), which walks the screen's root adapter as the list does. They check
 * either the stored preference or the activity the tap started, read through nextStarted. Remote
 * config defaults that decide whether a row is shown are set before the activity is built.
 */
package com.bravazo.flickfolio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.widget.TextView;

import com.bravazo.sharedlibrary.TVReviewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

/** The settings screens open with their rows; a row's choice is stored, a sub-screen row starts its screen. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
@SuppressWarnings("deprecation")
public class SettingsScreensTest {

    /** Taps the row with this key the way the list does. */
    private static void tap(PreferenceActivity activity, String key) {
        PreferenceScreen screen = activity.getPreferenceScreen();
        // The root adapter lists the screen's rows by position, and that position is what
        // onItemClick receives.
        for (int i = 0; i < screen.getRootAdapter().getCount(); i++) {
            Object item = screen.getRootAdapter().getItem(i);
            if (item instanceof android.preference.Preference && key.equals(((android.preference.Preference) item).getKey())) {
                // The same index i that found the row is passed on, so the click lands on that
                // row.
                screen.onItemClick(null, null, i, 0);
                return;
            }
        }
        // A row that is missing, or hidden for example by remote config, fails here with its key.
        throw new AssertionError("no row " + key);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static Class<?> nextStarted(Activity activity) {
        // getNextStartedActivity removes the intent it returns, so each check sees only the start
        // that follows its own tap; it returns null when nothing was started.
        Intent next = Shadows.shadowOf(activity).getNextStartedActivity();
        return next == null ? null : Shadows.shadowOf(next).getIntentClass();
    }

    @Test
    public void eachScreenOpensWithItsRows() {
        // Every class listed must be a PreferenceActivity, or the cast below fails before any row
        // count is checked.
        Class<?>[] screens = {SettingsActivity.class, SettingsSlideshowActivity.class,
                SettingsSlideshowClockActivity.class, SettingsSlideshowInformationActivity.class, SettingsSlideshowLayoutActivity.class,
                SettingsSlideshowTextActivity.class, SettingsSlideshowWeatherActivity.class, SettingsDownloadActivity.class,
                SettingsSupportActivity.class, SettingsMusicActivity.class, SettingsVLCActivity.class, SettingsPurchaseFAQActivity.class};
        for (Class<?> c : screens) {
            PreferenceActivity a = (PreferenceActivity) Robolectric.buildActivity(c.asSubclass(Activity.class)).setup().get();
            // The failure message names the screen whose preference screen came up empty.
            assertTrue(c.getSimpleName(), a.getPreferenceScreen().getPreferenceCount() > 0);
        }
        // These two screens are outside the list above and are only checked to stay open after
        // setup.
        assertFalse(Robolectric.buildActivity(SettingsSlideshowDisplayActivity.class).setup().get().isFinishing());
        assertFalse(Robolectric.buildActivity(StartingLocationActivity.class).setup().get().isFinishing());
    }

    @Test
    public void mainSettingsRowsStoreAndOpen() {
        // The app's remote default (res/xml/remote_config_defaults.xml) shows the beta row.
        com.bravazo.sharedlibrary.RemoteConfig.remoteConfig().setDefaultsAsync(java.util.Collections.singletonMap("show_download_upload", true));
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        tap(settings, "slideshow");
        assertEquals(SettingsSlideshowActivity.class, nextStarted(settings));
        tap(settings, "support");
        assertEquals(SettingsSupportActivity.class, nextStarted(settings));
        tap(settings, "setsLimits");
        assertEquals(SettingsSetsActivity.class, nextStarted(settings));
        tap(settings, "downloadsanduploads");
        assertEquals(SettingsDownloadActivity.class, nextStarted(settings));
        // The beta row stores a flag instead of starting a screen.
        tap(settings, "iosbeta");
        assertTrue(PreferenceManager.getDefaultSharedPreferences(settings).getBoolean("shownBeta", false));
    }

    /** On a TV the review row opens the review screen, its buttons in words. */
    @Test
    @Config(qualifiers = "television")
    public void onATVTheReviewRowOpensTheReviewScreen() {
        // The review row must be enabled before the screen is built, for the same reason as the
        // beta row.
        com.bravazo.sharedlibrary.RemoteConfig.remoteConfig().setDefaultsAsync(java.util.Collections.singletonMap("review_enabled", true));
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        tap(settings, "androidMarket");
        Intent review = Shadows.shadowOf(settings).getNextStartedActivity();
        assertEquals(TVReviewActivity.class, Shadows.shadowOf(review).getIntentClass());
        // The review screen is built from the exact intent the tap started.
        TVReviewActivity screen = Robolectric.buildActivity(TVReviewActivity.class, review).setup().get();
        // the Google Play build's buttons: open the store, or later
        assertEquals(screen.getString(com.bravazo.sharedlibrary.R.string.open_google_play_store), text(screen, com.bravazo.sharedlibrary.R.id.open_google_play));
        // The button texts are checked against the shared library's strings, so the check holds in
        // any locale.
        assertEquals(screen.getString(com.bravazo.sharedlibrary.R.string.maybe_later), text(screen, com.bravazo.sharedlibrary.R.id.maybe_later));
    }

    @Test
    public void slideshowRowsStoreAndOpen() {
        SettingsSlideshowActivity slideshow = Robolectric.buildActivity(SettingsSlideshowActivity.class).setup().get();
        // Mute starts enabled; tapping the videos row flips slideshowVideos from its true default
        // to false and disables mute with it.
        assertTrue(slideshow.findPreference("slideshowMuteVideos").isEnabled());
        tap(slideshow, "slideshowVideos");
        assertFalse(PreferenceManager.getDefaultSharedPreferences(slideshow).getBoolean("slideshowVideos", true));
        assertFalse(slideshow.findPreference("slideshowMuteVideos").isEnabled());
        tap(slideshow, "slideshowAlbums");
        // The albums and music rows each start their own screen, read off the queue in tap order.
        assertEquals(SlideshowAlbumsActivity.class, nextStarted(slideshow));
        tap(slideshow, "slideshowmusic");
        assertEquals(SettingsMusicActivity.class, nextStarted(slideshow));
    }
}
