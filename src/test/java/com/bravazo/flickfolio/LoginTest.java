/*
 * Runs the accounts screen and browser login end to end against a local PhotoService, whose URL
 * reaches the app through the flickfolio.service system property. The first test follows the add
 * button to AltLoginActivity and reads the authorize URL it opens. It fetches the service's
 * redirect by hand to get the callback, then feeds the activity forged and genuine callback
 * intents. The second test seeds two users in preferences and per-user account files, then deletes
 * the current one. Each test starts a fresh service in start() and clears the property in stop(),
 * so tests share no users or tokens.
 */
package com.bravazo.flickfolio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bravazo.flickfolio.standin.PhotoService;
import com.bravazo.flickfolio.storage.Account;
import com.bravazo.flickfolio.storage.AccountFile;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** Browser login against the stand-in service, and deleting an account, from the accounts screen. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    private PhotoService service;
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void start() throws Exception {
        service = new PhotoService(Constants.FLICKR_SECRET).start();
        // The property is set before any activity is built, so every request the app makes goes to
        // this service. stop() clears it so that a later test does not reach a stopped server.
        System.setProperty("flickfolio.service", service.url());
        service.addUser("walker", "Sam Walker");
    }

    @After
    public void stop() {
        System.clearProperty("flickfolio.service");
        service.stop();
    }

    /**
     * Polls up to 1000 times, idling the main looper and sleeping 10 ms each round, which gives
     * background work about 10 seconds to post its results. The final assertTrue fails the test if
     * the condition never held.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    /** The accounts the start reads: the current user's account file. */
    private List<Account> accounts() throws Throwable {
        return AccountFile.read(SDKHelper.openFileInput(app, AccountFile.FILENAME));
    }

    @Test
    public void browserLoginAddsTheAccountAndRefusesForeignCallbacks() throws Throwable {
        AccountsActivity accounts = Robolectric.buildActivity(AccountsActivity.class).setup().get();
        accounts.findViewById(R.id.add).performClick();
        ShadowActivity.IntentForResult login = shadowOf(accounts).getNextStartedActivityForResult();
        // 201 is the request code the accounts screen passes when it starts the login.
        // receiveResult at the end finds this request again through login.intent.
        assertEquals(201, login.requestCode);
        shadowOf(accounts).clearNextStartedActivities();

        ActivityController<AltLoginActivity> controller = Robolectric.buildActivity(AltLoginActivity.class, login.intent).setup();
        AltLoginActivity screen = controller.get();
        // The browser intent may be started after setup returns, so the test polls until one has
        // been started.
        await(() -> shadowOf(screen).peekNextStartedActivity() != null);
        Uri authorize = shadowOf(screen).getNextStartedActivity().getData();
        HttpURLConnection page = (HttpURLConnection) new URL(authorize.toString()).openConnection();
        // Redirects are not followed, so the Location header holds the callback URI with
        // oauth_token and oauth_verifier instead of a failed request to the app's own scheme.
        page.setInstanceFollowRedirects(false);
        Uri callback = Uri.parse(page.getHeaderField("Location"));
        String token = callback.getQueryParameter("oauth_token");
        TextView message = screen.findViewById(R.id.message);

        // A callback with the right token but no verifier must be refused: the message shows
        // error_login.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("flickfolio://oauth?oauth_token=" + token)));
        assertEquals(app.getString(R.string.error_login), message.getText().toString());
        // Next comes a callback with the real verifier but a different token, which must also be
        // refused. Both are sent through newIntent, the same way a browser redirect reaches a
        // running activity.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("flickfolio://oauth?oauth_token=other&oauth_verifier="
                + callback.getQueryParameter("oauth_verifier"))));
        assertEquals(app.getString(R.string.error_login), message.getText().toString());
        assertFalse(screen.isFinishing());

        // Only the unchanged callback completes the login. The screen finishes asynchronously, so
        // the test waits for it.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, callback));
        await(screen::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        assertEquals("walker", prefs.getString("currentUser", null));
        // With a single account, userAccounts holds just that user's name. The second test shows
        // several names joined by <&&>.
        assertEquals("walker", prefs.getString("userAccounts", null));
        List<Account> read = accounts();
        assertEquals(1, read.size());
        assertNotNull(read.get(0).getOSecret());
        // The stored token differs from the request token in the callback, so the account keeps
        // the token it received in exchange.
        assertFalse(token.equals(read.get(0).getOToken()));

        // Delivering RESULT_OK for the login request makes the accounts screen start the album
        // launcher.
        shadowOf(accounts).receiveResult(login.intent, Activity.RESULT_OK, null);
        assertEquals(SelectAlbumActivity.class.getName(), shadowOf(accounts).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void deletingTheCurrentAccountMakesTheNextOneCurrent() throws Throwable {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // commit() writes synchronously, so the activity sees both users, with walker current,
        // when it is built.
        prefs.edit().putString("userAccounts", "walker<&&>ann").putString("currentUser", "walker").commit();
        // Each user's accounts are kept in their own file, named FILENAME followed by an
        // underscore and the user name.
        AccountFile.write(app.openFileOutput(AccountFile.FILENAME + "_walker", Context.MODE_PRIVATE),
                Collections.singletonList(new Account("token-w", "secret-w")));
        AccountFile.write(app.openFileOutput(AccountFile.FILENAME + "_ann", Context.MODE_PRIVATE),
                Collections.singletonList(new Account("token-a", "secret-a")));

        AccountsActivity accounts = Robolectric.buildActivity(AccountsActivity.class).setup().get();
        ListView list = accounts.findViewById(R.id.list);
        // Two users give three rows, so the adapter holds one row more than there are users.
        // Tapping delete on row 1 removes walker, as the file check below confirms.
        assertEquals(3, list.getAdapter().getCount());
        list.getAdapter().getView(1, null, list).findViewById(R.id.delete).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        // Deleting the current account finishes the screen. The checks after it show ann taking
        // walker's place in both preferences and in the account file that accounts() reads.
        await(accounts::isFinishing);

        assertFalse(new File(app.getFilesDir(), AccountFile.FILENAME + "_walker").exists());
        assertEquals("ann", prefs.getString("userAccounts", null));
        assertEquals("ann", prefs.getString("currentUser", null));
        assertEquals("token-a", accounts().get(0).getOToken());
        assertEquals(SelectAlbumActivity.class.getName(), shadowOf(accounts).getNextStartedActivity().getComponent().getClassName());
    }
}
