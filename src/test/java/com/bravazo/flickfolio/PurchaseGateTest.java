/*
 * Checks the trial and paywall gate that the launcher applies when an album is tapped, against a
 * local PhotoService holding a logged-in user with one Coast set. firstLogin backdates the
 * first-login time to end the trial. launcher builds the launcher and waits for its album grid.
 * openCoast taps Coast and returns the intent it started: ThumbnailActivity while in trial or
 * entitled, IAPActivity otherwise. IAP.sPackages is static, so stop() clears it along with the
 * service property.
 */
package com.bravazo.flickfolio;

import static com.bravazo.flickfolio.Home.titles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.AbsListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bravazo.flickfolio.standin.PhotoService;
import com.bravazo.sharedlibrary.IAP;
import com.bravazo.sharedlibrary.IAPActivity;
import com.revenuecat.purchases.Package;
import com.revenuecat.purchases.PackageType;
import com.revenuecat.purchases.google.StoreProductConversionsKt;
import com.revenuecat.purchases.models.StoreProduct;
import com.android.billingclient.api.ProductDetails;

import java.lang.reflect.Constructor;
import java.util.Collections;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/** The trial and the paywall as the launcher's album list meets them, against the stand-in service and a store that sells nothing. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseGateTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private PhotoService service;

    @Before
    public void loggedIn() throws Throwable {
        service = new PhotoService(Constants.FLICKR_SECRET).start();
        System.setProperty("flickfolio.service", service.url());
        String user = service.addUser("walker", "Sam Walker");
        service.addSet(user, "Coast", service.addPhoto(user, "Harbour", PhotoService.jpeg(64, 48, 0x3366aa)));
        Home.login();
    }

    @After
    public void stop() {
        System.clearProperty("flickfolio.service");
        service.stop();
        IAP.sPackages = null;
    }

    /**
     * Polls up to 200 times at 50 ms, about 10 seconds, idling the main looper each round so that
     * posted callbacks run.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(done.getAsBoolean());
    }

    /** A user whose first start (which records the first login and sets the defaults) was days ago. */
    private void firstLogin(long daysAgo) {
        // Writes the two preferences a first start would set, with the first-login time moved back
        // daysAgo days. Twenty days is past the 14 days the first test shows as a full trial.
        prefs.edit().putBoolean("introDialog", false)
                .putLong("app_first_login", System.currentTimeMillis() - TimeUnit.DAYS.toMillis(daysAgo)).commit();
    }

    /** The launcher with its album list loaded (past the warning a copy not from a store shows once). */
    private SelectAlbumActivity launcher() throws InterruptedException {
        // An ACTION_MAIN launcher intent starts the activity the same way the home screen does.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, SelectAlbumActivity.class);
        SelectAlbumActivity launcher = Robolectric.buildActivity(SelectAlbumActivity.class, launch).setup().get();
        // The warning is dismissed only when it is actually showing; otherwise the latest dialog
        // is left alone.
        Dialog warning = ShadowDialog.getLatestDialog();
        if (warning instanceof MaterialDialog && warning.isShowing())
            ((MaterialDialog) warning).getActionButton(DialogAction.POSITIVE).performClick();
        AbsListView grid = launcher.findViewById(R.id.grid);
        await(() -> titles(grid.getAdapter()).contains("Coast"));
        return launcher;
    }

    /** Taps the album and gives the screen it started. */
    private static Intent openCoast(SelectAlbumActivity launcher) {
        AbsListView grid = launcher.findViewById(R.id.grid);
        // Cleared first, so that getNextStartedActivity returns the screen this tap started rather
        // than one from setup or an earlier tap.
        shadowOf(launcher).clearNextStartedActivities();
        int coast = titles(grid.getAdapter()).indexOf("Coast");
        // The row view, position and id all get the same index, as a real click on that row would
        // give.
        grid.performItemClick(grid.getAdapter().getView(coast, null, grid), coast, coast);
        return shadowOf(launcher).getNextStartedActivity();
    }

    @Test
    public void newUserInTrialSeesTheDaysLeftAndOpensAnAlbum() throws Exception {
        // The first start records the first login: the whole trial is left.
        SelectAlbumActivity launcher = launcher();
        // trialdays_phone is a format string. 14 is the whole trial, because this start records
        // the first login itself.
        assertEquals(String.format(app.getString(com.bravazo.sharedlibrary.R.string.trialdays_phone), 14),
                ((TextView) launcher.findViewById(R.id.trial_text)).getText().toString());
        assertEquals(ThumbnailActivity.class.getName(), openCoast(launcher).getComponent().getClassName());
    }

    @Test
    public void trialOverOpensThePaywallWhereTheStoreRefusesThePurchaseUntilEntitled() throws Exception {
        firstLogin(20);
        // The store's offer (its servers can't be reached from here): one lifetime plan, as Play describes it.
        Constructor<ProductDetails> details = ProductDetails.class.getDeclaredConstructor(String.class);
        details.setAccessible(true);
        StoreProduct lifetime = StoreProductConversionsKt.toInAppStoreProduct(details.newInstance("{\"productId\":\"lifetime\",\"type\":\"inapp\","
                + "\"title\":\"Lifetime\",\"name\":\"Lifetime\",\"description\":\"\",\"oneTimePurchaseOfferDetails\":"
                + "{\"priceAmountMicros\":29990000,\"priceCurrencyCode\":\"USD\",\"formattedPrice\":\"$29.99\"}}"));
        // Set before the launcher starts, so the paywall finds this offer without asking the
        // store. stop() resets it.
        IAP.sPackages = Collections.singletonList(new Package("$rc_lifetime", PackageType.LIFETIME, lifetime, "default"));
        SelectAlbumActivity launcher = launcher();
        assertEquals(app.getString(com.bravazo.sharedlibrary.R.string.trialexpired_phone),
                ((TextView) launcher.findViewById(R.id.trial_text)).getText().toString());

        // With the trial over and no entitlement, the tap starts IAPActivity instead of the album.
        Intent paywallIntent = openCoast(launcher);
        assertEquals(IAPActivity.class.getName(), paywallIntent.getComponent().getClassName());
        IAPActivity paywall = Robolectric.buildActivity(IAPActivity.class, paywallIntent).setup().get();
        assertEquals("$29.99", ((TextView) paywall.findViewById(com.bravazo.sharedlibrary.R.id.poffer1_price)).getText().toString());

        // The purchase goes to the store, whose billing refuses it (none on this device): the paywall
        // keeps waiting for the store and the user stays unpaid.
        TextView buy = paywall.findViewById(com.bravazo.sharedlibrary.R.id.purchase_button);
        buy.performClick();
        // The wait ends on the billing log line. After it, the button shows wait_for_appstore and
        // there is still no entitlement, so the album keeps leading to the paywall.
        await(() -> ShadowLog.getLogs().stream().anyMatch(l -> l.msg.contains("purchase methods won't work")));
        assertEquals(app.getString(com.bravazo.sharedlibrary.R.string.wait_for_appstore), buy.getText().toString());
        assertFalse(IAP.isEntitled(app));
        assertEquals(IAPActivity.class.getName(), openCoast(launcher).getComponent().getClassName());

        // An entitlement (set here, as the store's answer would be cached) opens the album again.
        prefs.edit().putString(IAP.ENTITLEMENT_STANDARD, "monthly")
                .putLong(IAP.ENTITLEMENT_STANDARD + "_until", System.currentTimeMillis() + TimeUnit.HOURS.toMillis(1)).commit();
        assertEquals(ThumbnailActivity.class.getName(), openCoast(launcher).getComponent().getClassName());
    }

    @Test
    public void supportCodeIsRefusedByTheLicenceServer() throws Exception {
        firstLogin(20);
        // The settings screen is built only to serve as the context the dialogs attach to.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // What the settings' support code row runs (the row is left out of this build's screen).
        IAP.addSupportCode(settings);
        MaterialDialog ask = (MaterialDialog) ShadowDialog.getLatestDialog();
        // The code is typed into the dialog's input field. The wait then ends as soon as any other
        // dialog appears, which must be the refusal.
        ask.getInputEditText().setText("abcd-1234");
        ask.getActionButton(DialogAction.POSITIVE).performClick();
        await(() -> ShadowDialog.getLatestDialog() != ask);
        MaterialDialog refused = (MaterialDialog) ShadowDialog.getLatestDialog();
        // code_invalid in the refusal, together with no entitlement afterwards, shows that a
        // refused code changes nothing.
        assertEquals(app.getString(com.bravazo.sharedlibrary.R.string.code_invalid), refused.getContentView().getText().toString());
        assertFalse(IAP.isEntitled(app));
    }
}
