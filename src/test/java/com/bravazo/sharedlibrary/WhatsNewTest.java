/*
 * Builds a real AppCompatActivity and calls WhatsNew.show with the same two arguments three times.
 * Without an entitlement it returns false. Once the standard entitlement preference is committed,
 * it shows a MaterialDialog with the title string and text from the release notes. After that the
 * notes count as seen, so the next call returns false.
 */
package com.bravazo.sharedlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AppCompatActivity;

import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** What's New: the release notes of the raw file, shown once to a paying user after an update. */
@RunWith(RobolectricTestRunner.class)
public class WhatsNewTest {

    @Test
    public void payingUserSeesTheReleaseNotesOnce() {
        Activity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // unpaid: nothing shown, and the notes wait until the user pays
        assertFalse(WhatsNew.show(activity, 120, 110));
        // the store (here: the test) reports a purchase that never ends
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putString(IAP.ENTITLEMENT_STANDARD, "lifetime").commit();
        // The refused first call did not mark the notes as seen, so the same arguments now show
        // them.
        assertTrue(WhatsNew.show(activity, 120, 110));
        // ShadowDialog returns the most recently shown dialog. The cast holds because show builds
        // a MaterialDialog.
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.whats_new_title), dialog.getTitleView().getText().toString());
        assertTrue(dialog.getContentView().getText().toString().contains("Slideshow overlays take the font chosen in settings."));
        // Having shown the notes once, the same call now declines.
        assertFalse(WhatsNew.show(activity, 120, 110));
    }
}
