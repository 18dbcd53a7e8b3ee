/*
 * Tests the in-app purchase screen while the store answers every request with an error. Before
 * each test, IAP is initialised with a key the store does not know. The paywall helper backdates
 * the first login, asks IAP to show the paywall and builds the started IAPActivity from that
 * intent. The tests then check the title chosen for the trial state or the onboarding job, the
 * disabled purchase, the failed restore and the warning about business settings.
 */
package com.bravazo.sharedlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;

import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/** The paywall against a store that can't be reached (the answer here): it stays unpaid. */
@RunWith(RobolectricTestRunner.class)
public class PaywallTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The app's own preferences object is used, so values written here are the ones IAP reads.
     */
    private final SharedPreferences prefs = SystemUtils.preferences(app);

    @Before
    public void storeOffline() {
        // Internet permission is granted so the store client tries the network instead of failing
        // on permission.
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET);
        // A key the store knows nothing of: every answer is an error.
        IAP.init(app, "not_a_key", false);
    }

    private IAPActivity paywall(int firstLoginDaysAgo, boolean onboarding) {
        // The first login is moved back by whole days, for example 20 days before now for an
        // expired trial. commit writes it before the paywall reads it.
        prefs.edit().putLong("app_first_login", System.currentTimeMillis() - TimeUnit.DAYS.toMillis(firstLoginDaysAgo)).commit();
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        IAP.show(from, false, onboarding);
        Intent started = shadowOf(from).getNextStartedActivity();
        assertEquals(IAPActivity.class.getName(), started.getComponent().getClassName());
        // The activity is built from the intent IAP started, so its extras, such as the onboarding
        // flag, reach it.
        return Robolectric.buildActivity(IAPActivity.class, started).setup().get();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Polls up to 300 times at 100 ms, about thirty seconds, without failing on timeout. The
     * caller asserts the outcome afterwards.
     */
    private static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
    }

    @Test
    public void trialOverShowsPaywallThatNeitherBuysNorRestoresWithoutTheStore() throws Exception {
        IAPActivity paywall = paywall(20, false);
        assertEquals(app.getString(R.string.iap_trial_expired_title), text(paywall, R.id.title));
        // The store gave no offers: the plans keep their placeholders and the purchase starts nothing.
        assertNull(IAP.sPackages);
        paywall.findViewById(R.id.purchase_button).performClick();
        // With no offers, the purchase button switches to the wait-for-store text and is disabled.
        assertEquals(app.getString(R.string.wait_for_appstore), text(paywall, R.id.purchase_button));
        assertFalse(paywall.findViewById(R.id.purchase_button).isEnabled());
        assertFalse(IAP.isEntitled(paywall));

        // Restore, on a device that is online, asks the store, which fails: the restore form comes up and the user stays unpaid.
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        // Only the internet capability is added, with no transport, which is enough for the online
        // check before the restore asks the store.
        NetworkCapabilities online = ShadowNetworkCapabilities.newInstance();
        shadowOf(online).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), online);
        paywall.findViewById(R.id.restore_button_top).performClick();
        waitFor(() -> paywall.findViewById(R.id.restore_offer).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, paywall.findViewById(R.id.restore_offer).getVisibility());
        assertFalse(IAP.isEntitled(paywall));
    }

    @Test
    public void firstRunPaywallSpeaksToTheChosenJobAndWarnsOfBusinessSettings() {
        // The upload job picks the onboarding title, and the two business settings enabled are the
        // ones the warning must name.
        prefs.edit().putString(UserJobs.PREFERENCE, UserJobs.UPLOAD).putBoolean("slideshowMap", true)
                .putString("slideshowCustomText", "Welcome").commit();
        // One day since first login with onboarding on gives the onboarding paywall rather than
        // the trial-expired one.
        IAPActivity paywall = paywall(1, true);
        assertEquals(app.getString(R.string.iap_title_onboarding_upload), text(paywall, R.id.title));

        // The lifetime plan keeps none of the business settings the trial allowed: they are named first.
        paywall.findViewById(R.id.poffer2).performClick();
        paywall.findViewById(R.id.purchase_button).performClick();
        MaterialDialog warning = (MaterialDialog) ShadowDialog.getLatestDialog();
        // The warning names the enabled settings in the order map then custom text, joined by a
        // comma.
        assertTrue(warning.getContentView().getText().toString().endsWith("Show map, Show custom text"));
    }
}
