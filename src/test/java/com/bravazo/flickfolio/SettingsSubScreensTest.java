/*
 * Checks the settings sub-screens through Robolectric by building each screen, tapping its rows
 * the way the list does, and following any Intent a tap starts into the next screen. The tests
 * then read the default SharedPreferences to see what a choice stored, or check a row's title,
 * enablement or summary, or that the toolbar's up button finishes the screen. tap, choose, follow
 * and click are the shared steps: choose builds on tap, and follow consumes the Intent the last
 * tap started, so it must come right after the tap that opens a screen.
 */
package com.bravazo.flickfolio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.bravazo.sharedlibrary.settings.SlideBackgroundSettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Each settings sub-screen opens the way the app opens it, and a choice made there is stored under
 * the key the code reads; the screens' back button closes them.
 */
@RunWith(RobolectricTestRunner.class)
@SuppressWarnings("deprecation")
public class SettingsSubScreensTest {

    /**
     * The default preferences the screens write to, read fresh on each call so a test sees what
     * the last choice stored.
     */
    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** Taps the row with this key the way the list does. */
    static void tap(PreferenceActivity activity, String key) {
        PreferenceScreen screen = activity.getPreferenceScreen();
        // Positions are those of the root adapter, which also counts category rows, so i is passed
        // on as the row's position in the list.
        for (int i = 0; i < screen.getRootAdapter().getCount(); i++) {
            Object item = screen.getRootAdapter().getItem(i);
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
                // onItemClick receives the adapter position, as it would from a tap on that row.
                screen.onItemClick(null, null, i, 0);
                return;
            }
        }
        // A key with no row fails here, before any later lookup.
        throw new AssertionError("no row " + key);
    }

    /** Taps a row; a list row's dialog then gets its last entry picked (the first, if the last is chosen). */
    static void choose(PreferenceActivity activity, String key) {
        choose(activity, key, -1);
    }

    /** Taps a row; a list row's dialog then gets the entry at index picked (-1: as above). */
    static void choose(PreferenceActivity activity, String key, int index) {
        tap(activity, key);
        if (activity.findPreference(key) instanceof ListPreference) {
            ListPreference list = (ListPreference) activity.findPreference(key);
            int last = list.getEntryValues().length - 1;
            // With no index given, the pick always differs from the current value: with three
            // entries and the value at index 2 the first entry (0) is picked; otherwise, even with
            // no value set (findIndexOfValue gives -1), the last (2).
            int pick = index >= 0 ? index : list.findIndexOfValue(list.getValue()) == last ? 0 : last;
            // The entries are read from the latest AlertDialog, the one the tap just opened.
            android.widget.ListView entries = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
            entries.performItemClick(entries.getAdapter().getView(pick, null, entries), pick, pick);
            // The list posts its dismissal to the dialog's window, which the host never draws: run it.
            list.getDialog().dismiss();
            // Idling the main looper runs the posted work, so the value is stored before the
            // caller reads the preferences.
            shadowOf(android.os.Looper.getMainLooper()).idle();
        }
    }

    /** The screen a row of the parent starts, created as the started Intent says. */
    static Activity follow(Activity parent) {
        // Takes the Intent off the queue, so each started screen can be followed once; with
        // nothing started, next is null and the shadow call fails.
        Intent next = shadowOf(parent).getNextStartedActivity();
        // The class comes from the Intent itself, so a row may start any screen, and setup takes
        // it through create, start and resume.
        return Robolectric.buildActivity(shadowOf(next).getIntentClass().asSubclass(Activity.class), next).setup().get();
    }

    /** Clicks the view showing this text, or the first of its parents that takes clicks. */
    static void click(View root, String text) {
        View view = find(root, text);
        // Climbs from the text to the nearest ancestor with a click listener, since a label often
        // sits inside the clickable row; find returning null makes this throw.
        while (!view.hasOnClickListeners())
            view = (View) view.getParent();
        view.performClick();
    }

    private static View find(View view, String text) {
        // contentEquals compares the characters, so a styled CharSequence still matches a plain
        // String.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()))
            return view;
        // Depth first with children in order, so when two views show the same text the first in
        // that order wins.
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }

    @Test
    public void aChoiceOnEachScreenIsStoredUnderItsKey() {
        // {screen, the row of its parent that opens it (null: nothing in the app starts it), the choice's key}
        Object[][] table = {
                {SettingsSlideshowClockActivity.class, null, "slideshowClock"},
                {SettingsSlideshowInformationActivity.class, null, "slideshowInformation"},
                {SettingsSlideshowLayoutActivity.class, null, "overlayMargin"},
                {SettingsSlideshowTextActivity.class, null, "slideshowTextSize"},
                {SettingsSlideshowWeatherActivity.class, null, "slideshowForecastLocation"},
                {SettingsActivity.class, "vlc", "allowVLC"},
                {SettingsActivity.class, "downloadsanduploads", "synchronizeVideos"},
                {SettingsSlideshowActivity.class, "slideshowmusic", "slideshowMusic"},
        };
        // Each row builds a new screen; with a parent row, the parent is built, that row tapped,
        // and the started screen becomes the one to change.
        for (Object[] row : table) {
            Class<? extends Activity> screen = ((Class<?>) row[0]).asSubclass(Activity.class);
            PreferenceActivity shown = (PreferenceActivity) Robolectric.buildActivity(screen).setup().get();
            if (row[1] != null) {
                tap(shown, (String) row[1]);
                shown = (PreferenceActivity) follow(shown);
            }
            String key = (String) row[2];
            // The value before the choice, possibly null, must differ from the one after: choose
            // picks another entry for list rows, and for other rows the tap itself must change it.
            Object before = prefs().getAll().get(key);
            choose(shown, key);
            // The key is the failure message, naming the row that stored nothing.
            assertNotEquals(key, null, prefs().getAll().get(key));
            assertNotEquals(key, before, prefs().getAll().get(key));
        }
    }

    @Test
    public void theDisplayRowOfEachOverlayScreenOpensTheDisplaySettings() {
        Class<?>[] screens = {SettingsSlideshowClockActivity.class, SettingsSlideshowInformationActivity.class,
                SettingsSlideshowLayoutActivity.class, SettingsSlideshowWeatherActivity.class};
        for (Class<?> c : screens) {
            PreferenceActivity screen = (PreferenceActivity) Robolectric.buildActivity(c.asSubclass(Activity.class)).setup().get();
            tap(screen, "slideshowDisplay");
            assertEquals(c.getSimpleName(), SettingsSlideshowDisplayActivity.class, follow(screen).getClass());
        }
    }

    @Test
    public void theChoosersStoreTheTransitionItsSpeedAndTheBackground() {
        // As on a device, a screen the manifest doesn't declare can't be started.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // Built directly so its rows start the transition and speed choosers as the app does.
        SettingsSlideshowActivity slideshow = Robolectric.buildActivity(SettingsSlideshowActivity.class).setup().get();
        tap(slideshow, "slideshowAnimation");
        Activity transitions = follow(slideshow);
        // The option is found by its shown text, so a changed label fails here even when the
        // stored value is right.
        click(transitions.getWindow().getDecorView(), "Fade");
        // The stored value differs from the label: Fade is kept as normalfade, Slow as 150,
        // Blurred photo as blur.
        assertEquals("normalfade", prefs().getString("slideshowAnimation", null));

        tap(slideshow, "slideshowAnimationSpeed");
        Activity speed = follow(slideshow);
        click(speed.getWindow().getDecorView(), "Slow");
        assertEquals("150", prefs().getString("slideshowAnimationSpeed", null));

        // The background chooser is built directly rather than through a row.
        Activity background = Robolectric.buildActivity(SlideBackgroundSettingsActivity.class).setup().get();
        click(background.getWindow().getDecorView(), "Blurred photo");
        assertEquals("blur", prefs().getString(SlideBackgroundSettingsActivity.PREF_KEY, null));
    }

    @Test
    public void theMusicLocationRowFollowsTheSourceJustChosen() {
        SettingsMusicActivity music = Robolectric.buildActivity(SettingsMusicActivity.class).setup().get();
        tap(music, "slideshowMusic");
        // With only the music row tapped the folder row is still disabled; picking the source
        // list's entry at index 1 enables it and sets the source row's summary to the local-music
        // text.
        assertFalse(music.findPreference("musicFolder").isEnabled());
        choose(music, "slideshowMusicSource", 1);
        assertTrue(music.findPreference("musicFolder").isEnabled());
        assertEquals(music.getString(com.bravazo.sharedlibrary.R.string.music_source_local), music.findPreference("slideshowMusicSource").getSummary());
    }

    /** Rows titled with what they do, not with another setting's words or a raw text. */
    @Test
    public void theRowsAreTitledWithWhatTheyDo() {
        PreferenceActivity download = Robolectric.buildActivity(SettingsDownloadActivity.class).setup().get();
        assertEquals(download.getString(R.string.setting_autouploadvideo), download.findPreference("autouploadvideos").getTitle());
        assertEquals(download.getString(R.string.setting_autouploadinstant), download.findPreference("autouploadInstantly").getTitle());
        assertEquals(download.getString(R.string.settings_instantwifi), download.findPreference("instantuploadWIFI").getTitle());
        PreferenceActivity support = Robolectric.buildActivity(SettingsSupportActivity.class).setup().get();
        assertEquals(support.getString(R.string.helpsupport), support.findPreference("emailSupport").getTitle());
        PreferenceActivity slideshow = Robolectric.buildActivity(SettingsSlideshowActivity.class).setup().get();
        assertEquals(slideshow.getString(R.string.slideshow_sleep_stop), slideshow.findPreference("sleepEnd").getTitle());
    }

    @Test
    public void theSupportScreenRestoresTheDefaultSettings() {
        // commit writes synchronously, so the value is in place before the settings screen is
        // built.
        prefs().edit().putString("slideshowInterval", "60").commit();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        tap(settings, "support");
        SettingsSupportActivity support = (SettingsSupportActivity) follow(settings);
        tap(support, "restoreDefaultSettings");
        ((com.afollestad.materialdialogs.MaterialDialog) ShadowDialog.getLatestDialog())
                .getActionButton(com.afollestad.materialdialogs.DialogAction.POSITIVE).performClick();
        // The restore must leave any value but 60; the default 3 covers the key being removed
        // altogether.
        assertNotEquals("60", prefs().getString("slideshowInterval", "3"));
    }

    /** The up button that AppCompatPreferenceActivity.enableBackButton shows closes the screen. */
    @Test
    public void theBackButtonClosesEachScreen() {
        Class<?>[] screens = {SettingsActivity.class, SettingsSlideshowActivity.class, SettingsDownloadActivity.class,
                SettingsSupportActivity.class, SettingsMusicActivity.class, SettingsVLCActivity.class,
                SettingsSlideshowClockActivity.class, SettingsSlideshowTextActivity.class, SettingsPurchaseFAQActivity.class};
        for (Class<?> c : screens) {
            Activity screen = Robolectric.buildActivity(c.asSubclass(Activity.class)).setup().get();
            androidx.appcompat.widget.Toolbar bar = screen.findViewById(R.id.actionbar);
            View up = null;
            // The last ImageButton among the toolbar's children is taken as the up button; with
            // none, up stays null and the click throws.
            for (int i = 0; i < bar.getChildCount(); i++)
                if (bar.getChildAt(i) instanceof ImageButton)
                    up = bar.getChildAt(i);
            up.performClick();
            // The screen's class name is the failure message, naming the screen that stayed open.
            assertTrue(c.getSimpleName(), screen.isFinishing());
        }
    }

    @Test
    public void theStartingLocationChosenInTheSelectorIsStored() {
        StartingLocationActivity start = Robolectric.buildActivity(StartingLocationActivity.class).setup().get();
        // The galleries row starts AlbumSelector, whose result is then handed back by hand with an
        // id and a title.
        start.findViewById(R.id.galleries).performClick();
        Intent select = shadowOf(start).getNextStartedActivity();
        assertEquals(AlbumSelector.class.getName(), select.getComponent().getClassName());
        shadowOf(start).receiveResult(select, Activity.RESULT_OK, new Intent().putExtra("id", "72157").putExtra("title", "Coast"));
        start.findViewById(R.id.save).performClick();
        // The keys carry no tab name, the form LocalTabHelper gives the service tab, whose name
        // part is empty.
        assertEquals("72157", prefs().getString("startingLocation", null));
        assertEquals("Coast", prefs().getString("startingLocationLabel", null));
        // Saving also closes the screen.
        assertTrue(start.isFinishing());
    }
}
