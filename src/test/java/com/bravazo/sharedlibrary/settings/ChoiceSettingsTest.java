/*
 * Checks the slideshow animation setting from end to end. A bare PreferenceActivity inflates the
 * slideshow settings XML, and the animation and speed screens configure their rows and summaries.
 * Clicking the row starts the choice activity, and tapping Fade there stores its value and returns
 * RESULT_OK. Refreshing the summary then shows the new label. The second test reads the stored
 * value through AnimatedViewPager.getSlideshowTransition and checks that Random always resolves to
 * a concrete effect.
 */
package com.bravazo.sharedlibrary.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bravazo.sharedlibrary.AnimatedViewPager;
import com.bravazo.sharedlibrary.AnimatedViewPager.TransitionEffect;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The slideshow animation setting: chosen on its preview screen, shown on the preference row, used by the pager. */
@RunWith(RobolectricTestRunner.class)
public class ChoiceSettingsTest {
    /** Hosts the slideshow settings screen. */
    public static class PreferenceHost extends PreferenceActivity {
    }


    @Test
    @SuppressWarnings("deprecation")
    public void aChoiceMadeFromThePreferenceRowIsStoredAndSummarised() {
        PreferenceActivity settings = Robolectric.buildActivity(PreferenceHost.class).setup().get();
        // The preference XML comes from the app's R, not the library's, and is added after setup
        // so the host activity already exists.
        settings.addPreferencesFromResource(com.bravazo.flickfolio.R.layout.settings_slideshow);
        Preference row = settings.findPreference(SlideshowAnimationSettingsActivity.PREF_KEY);

        // Sets each row's summary and its click handling. Nothing has been chosen yet, so the
        // summaries show the default labels.
        SlideshowAnimationSettingsActivity.configurePreference(settings, null);
        SlideshowAnimationSpeedSettingsActivity.configurePreference(settings, null);
        assertEquals("Same as swipe", row.getSummary());
        assertEquals("Normal", settings.findPreference(SlideshowAnimationSpeedSettingsActivity.PREF_KEY).getSummary());

        // The listener is invoked directly, with no list view to click. Robolectric records the
        // started intent rather than launching it, and the choice screen is then built from that
        // intent.
        row.getOnPreferenceClickListener().onPreferenceClick(row);
        Intent started = shadowOf(settings).getNextStartedActivity();
        assertEquals(SlideshowAnimationSettingsActivity.class.getName(), started.getComponent().getClassName());
        SlideshowAnimationSettingsActivity choices = Robolectric.buildActivity(SlideshowAnimationSettingsActivity.class, started).setup().get();
        assertEquals("Transitions", choices.getSupportActionBar().getTitle());

        View fade = findText(choices.getWindow().getDecorView(), "Fade");
        assertNotNull(fade);
        ((View) fade.getParent().getParent()).performClick();
        assertEquals("normalfade", PreferenceManager.getDefaultSharedPreferences(settings).getString(SlideshowAnimationSettingsActivity.PREF_KEY, null));
        assertEquals(Activity.RESULT_OK, shadowOf(choices).getResultCode());

        // The row's summary only changes once this refresh is called.
        SlideshowAnimationSettingsActivity.refreshPreferenceSummary(settings);
        assertEquals("Fade", row.getSummary());
    }

    @Test
    public void theSlideshowTransitionFollowsTheAnimationSetting() {
        android.content.SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // "0" follows the swipe setting, whose default fades on TVs and slides elsewhere.
        prefs.edit().putString("slideshowAnimation", "0").apply();
        // With "0", a true second argument gives StandardFade and false gives Standard.
        assertEquals(TransitionEffect.StandardFade, AnimatedViewPager.getSlideshowTransition(RuntimeEnvironment.getApplication(), true));
        assertEquals(TransitionEffect.Standard, AnimatedViewPager.getSlideshowTransition(RuntimeEnvironment.getApplication(), false));
        // Photo motion pages with a fade.
        prefs.edit().putString("slideshowAnimation", "kenburns").apply();
        assertEquals(TransitionEffect.StandardFade, AnimatedViewPager.getSlideshowTransition(RuntimeEnvironment.getApplication(), false));

        // Random picks a real transition before every advance, never Random itself.
        AnimatedViewPager pager = new AnimatedViewPager(RuntimeEnvironment.getApplication());
        // Setting Random marks the pager random, and each randomizeTransition call then replaces
        // the current effect with a concrete one.
        pager.setTransitionEffect(TransitionEffect.Random);
        for (int i = 0; i < 20; i++) {
            pager.randomizeTransition();
            assertEquals(true, pager.mRandom);
            assertEquals(false, pager.getTransitionEffect() == TransitionEffect.Random);
        }
        // Setting a concrete effect clears the random mark, so later advances keep that effect.
        pager.setTransitionEffect(TransitionEffect.Standard);
        assertEquals(false, pager.mRandom);
    }

    /**
     * Searches depth-first in child order and returns the first TextView whose text equals the
     * given string exactly, or null if none does. contentEquals lets styled text match by
     * characters alone.
     */
    private static TextView findText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
