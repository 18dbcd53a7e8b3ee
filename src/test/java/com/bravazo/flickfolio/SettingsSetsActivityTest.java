/*
 * Opens the limits screen, checks the default limit in the summary, then feeds a choice through
 * the row's change listener and checks both the stored value and the summary.
 */
package com.bravazo.flickfolio;

import static org.junit.Assert.assertEquals;

import android.preference.ListPreference;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** A photo limit chosen on the limits screen is stored under the key the photo lists read. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SettingsSetsActivityTest {

    @Test
    @SuppressWarnings("deprecation")
    public void aChosenLimitIsStoredAndShown() {
        SettingsSetsActivity activity = Robolectric.buildActivity(SettingsSetsActivity.class).setup().get();
        ListPreference maxSet = (ListPreference) activity.findPreference("maxSet");
        // The summary shows the stored limit, 1000 before anything is chosen.
        assertEquals("1000", maxSet.getSummary().toString());

        // What the list dialog does when a choice is tapped.
        if (maxSet.getOnPreferenceChangeListener().onPreferenceChange(maxSet, "2000"))
            maxSet.setValue("2000");

        // The value is stored only when the listener returned true and setValue ran, under the
        // maxSet key.
        assertEquals("2000", PreferenceManager.getDefaultSharedPreferences(activity).getString("maxSet", null));
        // The summary follows the new value, so a stale 1000 here would fail.
        assertEquals("2000", maxSet.getSummary().toString());
    }
}
