/*
 * Checks the trial and entitlement rules in IAP against the default shared preferences. Remote
 * config defaults set a free build with a 14-day trial and a slideshow paywall. Each test first
 * writes a first-login time relative to one captured now, then queries IAP. IAP.sConfigured is
 * cleared before and after each test, so the store counts as configured only where a test sets it.
 */
package com.bravazo.sharedlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The trial and entitlement rules that gate the app: unpaid unless the store (here: the test) says otherwise. */
@RunWith(RobolectricTestRunner.class)
public class IAPTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    /**
     * Captured once per test, and every stored time is an offset from it, while IAP reads the
     * clock again itself.
     */
    private final long now = System.currentTimeMillis();

    @Before
    public void freeBuildWithTwoWeekTrial() {
        Map<String, Object> values = new HashMap<>();
        values.put("iap_free", true);
        values.put("trial_days", 14L);
        values.put("iap_on_start_slideshow", true);
        values.put("iap_on_start_slideshow_frequency", 3L);
        // Defaults only: values a test needs differently are written to the preferences directly.
        RemoteConfig.remoteConfig().setDefaultsAsync(values);
        // Without the store the app's start configured (TestApplication).
        IAP.sConfigured = false;
    }

    @After
    public void storeGone() {
        // Clears the flag so the next test does not start with a configured store.
        IAP.sConfigured = false;
    }

    // At midday: the code reads the clock again after the test did, and a first login a whole
    // number of days ago would put the count of days left on its boundary (11 or 12 by a millisecond).
    private void firstLogin(long daysAgo) {
        // Subtracting another 12 hours keeps the days left away from a whole-day boundary. With
        // daysAgo 3, 3.5 days have passed and 10.5 remain.
        prefs.edit().putLong("app_first_login", now - TimeUnit.DAYS.toMillis(daysAgo) - TimeUnit.HOURS.toMillis(12))
                .putLong("trialdays", 14).commit();
    }

    @Test
    public void newUserIsInTrialWithDaysLeft() {
        firstLogin(3);
        assertTrue(IAP.isTrial(context));
        assertTrue(IAP.isEntitled(context));
        // 10.5 days left truncate to 10 in toDays, and adding one gives the 11 days that are
        // counted.
        assertEquals(11, TimeUnit.MILLISECONDS.toDays(IAP.trialRemaining(context)) + 1);
    }

    @Test
    public void trialOverLeavesUserUnpaid() {
        // 15.5 days have passed since first login, more than the 14 stored, so there is no trial
        // and nothing remains.
        firstLogin(15);
        assertFalse(IAP.isTrial(context));
        assertFalse(IAP.isEntitled(context));
        assertEquals(0, IAP.trialRemaining(context));
    }

    @Test
    public void clockSetBeforeFirstLoginEndsTrial() {
        // daysAgo -2 puts first login 1.5 days in the future, which IAP treats as no entitlement.
        firstLogin(-2);
        assertFalse(IAP.isEntitled(context));
    }

    @Test
    public void cachedEntitlementCountsOnlyUntilItEnds() {
        firstLogin(30);
        // With the trial long over, a cached entitlement whose _until is one minute ahead,
        // together with an active subscription, makes the user entitled as a subscriber.
        prefs.edit().putString(IAP.ENTITLEMENT_STANDARD, "monthly").putLong(IAP.ENTITLEMENT_STANDARD + "_until", now + 60000)
                .putString(IAP.IAP_ACTIVE_SUBSCRIPTION, "monthly").commit();
        assertTrue(IAP.isEntitled(context));
        assertFalse(IAP.isTrial(context));
        assertTrue(IAP.isSubscription(context));
        assertFalse(IAP.isLifetime(context));

        // Moving _until one millisecond into the past ends both the entitlement and the
        // subscription.
        prefs.edit().putLong(IAP.ENTITLEMENT_STANDARD + "_until", now - 1).commit();
        assertFalse(IAP.isEntitled(context));
        assertFalse(IAP.isSubscription(context));
    }

    @Test
    public void everyThirdSlideshowOfTrialOpensPaywall() {
        firstLogin(1);
        // With no store configured the paywall never opens, whatever the count.
        assertFalse("no store, no paywall", IAP.canShowOnSlideshow(context));
        IAP.sConfigured = true;
        // With the store configured, the paywall check is false after one increment, true after
        // two and false again after three.
        IAP.incrementSlideshow(context);
        assertFalse(IAP.canShowOnSlideshow(context));
        IAP.incrementSlideshow(context);
        assertTrue(IAP.canShowOnSlideshow(context));
        IAP.incrementSlideshow(context);
        assertFalse(IAP.canShowOnSlideshow(context));
    }

    @Test
    public void refreshWithoutStoreKeepsUnpaidAndReportsError() {
        firstLogin(20);
        final boolean[] answered = {false};
        // The callback is a Kotlin function, so it returns Unit. answered is read straight after
        // the call, so it must have run by then, with no info and an error.
        IAP.forceRefreshPurchases(context, (info, error) -> {
            answered[0] = info == null && error != null;
            return kotlin.Unit.INSTANCE;
        });
        assertTrue(answered[0]);
        // The failed refresh leaves the expired user unentitled.
        assertFalse(IAP.isEntitled(context));
    }
}
