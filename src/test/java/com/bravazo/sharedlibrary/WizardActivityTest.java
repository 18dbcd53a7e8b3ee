/*
 * WizardActivity takes its app-specific steps from the static sHandler. Each test installs a
 * Recorder, which logs every callback into calls, before building the activity, so the first
 * page's call is captured too. start puts the mode constant into the intent, plus an optional
 * paywall flag. click selects radio buttons or clicks other views. The tests assert the exact
 * order of callbacks and how the activity finishes.
 */
package com.bravazo.sharedlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.RadioButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/** First-run setup: the connect page hands the login method to the app, the jobs pages keep their answers. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class WizardActivityTest {

    /**
     * Filled by the inner Recorder, which is not static and so writes into this test instance's
     * list.
     */
    private final List<String> calls = new ArrayList<>();

    /**
     * tip sets what showTip reports, and loaded sets what limitIsLoaded returns. The other
     * callbacks record their name or argument and return fixed values.
     */
    private class Recorder extends WizardActivity.Handler {
        boolean tip = false;
        int loaded = 1;
        @Override public void connect(WizardActivity.METHOD method) { calls.add("connect " + method); }
        @Override public boolean showTip(WizardActivity wizard) { calls.add("tip"); return tip; }
        @Override public int limitIsLoaded() { return loaded; }
        @Override public void pickPhotostream() { calls.add("photostream"); }
        @Override public void pickEverything() { calls.add("everything"); }
        @Override public void showPage(String page) { calls.add(page); }
        @Override public String trialDescription() { return "14 days"; }
    }

    private static ActivityController<WizardActivity> start(String mode, boolean paywall) {
        // The mode constant itself is the extra key, set to true.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WizardActivity.class).putExtra(mode, true);
        if (paywall)
            intent.putExtra("paywall", true);
        // setup runs create, start and resume, so the first page is already showing when the test
        // begins.
        return Robolectric.buildActivity(WizardActivity.class, intent).setup();
    }

    /**
     * Radio buttons are selected with setChecked, and any other view gets performClick. An id
     * missing from the current page gives null and fails the test with an exception.
     */
    private static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        if (view instanceof RadioButton)
            ((RadioButton) view).setChecked(true);
        else
            view.performClick();
    }

    @Test
    public void connectPageHandsTheChosenMethodToTheAppAndCloses() {
        Recorder handler = new Recorder();
        WizardActivity.sHandler = handler;
        WizardActivity wizard = start(WizardActivity.CONNECT, false).get();
        click(wizard, R.id.connect_computer);
        click(wizard, R.id.wizard_next);
        // Expected order: the connect page is shown, the tip is asked for and declines, then
        // connect runs at once with COMPUTER and the wizard finishes.
        assertEquals(List.of("connect", "tip", "connect COMPUTER"), calls);
        assertTrue(wizard.isFinishing());
    }

    @Test
    public void aTipShownByTheAppHoldsTheConnectUntilItCallsBack() {
        Recorder handler = new Recorder();
        handler.tip = true;
        WizardActivity.sHandler = handler;
        WizardActivity wizard = start(WizardActivity.CONNECT, false).get();
        // Nothing is selected, so connect uses BROWSER. Because the tip reports it was shown, the
        // wizard waits until doConnect is called.
        click(wizard, R.id.wizard_next);
        assertFalse(wizard.isFinishing());
        wizard.doConnect();
        assertEquals(List.of("connect", "tip", "connect BROWSER"), calls);
        assertTrue(wizard.isFinishing());
    }

    @Test
    public void jobsWithThePaywallKeepTheAnswersAndEndWithTheTrialPage() {
        Recorder handler = new Recorder();
        WizardActivity.sHandler = handler;
        WizardActivity wizard = start(WizardActivity.JOBS, true).get();
        // Each choice leads to the next page: upload, then limit. Picking the photostream limit
        // calls pickPhotostream, and with the paywall set one more next opens the trial page
        // before the wizard finishes.
        click(wizard, R.id.job_upload);
        click(wizard, R.id.wizard_next);
        click(wizard, R.id.upload_yes);
        click(wizard, R.id.wizard_next);
        click(wizard, R.id.limit_photostream);
        click(wizard, R.id.wizard_next);
        assertFalse(wizard.isFinishing());
        click(wizard, R.id.wizard_next);

        assertEquals(List.of("jobs", "upload", "limit", "photostream", "trial"), calls);
        assertTrue(SystemUtils.preferences(wizard).getBoolean("autoupload", false));
        assertEquals(Activity.RESULT_OK, org.robolectric.Shadows.shadowOf(wizard).getResultCode());
        assertTrue(wizard.isFinishing());
    }

    @Test
    public void withNothingToLimitTheStartPageIsPassedOverAndNoResultIsGiven() {
        Recorder handler = new Recorder();
        // With limitIsLoaded at -1, one next after the jobs page records only the limit page. The
        // wizard then finishes with no picker call, a canceled result and no result intent.
        handler.loaded = -1;
        WizardActivity.sHandler = handler;
        WizardActivity wizard = start(WizardActivity.JOBS, false).get();
        click(wizard, R.id.wizard_next);
        assertEquals(List.of("jobs", "limit"), calls);
        assertTrue(wizard.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, org.robolectric.Shadows.shadowOf(wizard).getResultCode());
        assertNull(org.robolectric.Shadows.shadowOf(wizard).getResultIntent());
    }
}
