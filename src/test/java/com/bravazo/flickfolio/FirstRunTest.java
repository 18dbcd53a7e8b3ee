/*
 * Drives a fresh install end to end under Robolectric. Each test starts a PhotoService and
 * publishes its URL under the flickfolio.service system property. The launcher then sends the user
 * through the setup wizard to a login activity that is started for a result. The browser step is
 * played by fetching the authorize page without following redirects, and its Location is handed
 * back to the login activity as a new VIEW intent. The activities here are built one by one from
 * captured intents, so each result is passed on by hand with receiveResult. Between steps,
 * Home.await pumps the main looper so that work posted back from background threads can run.
 */
package com.bravazo.flickfolio;

import static com.bravazo.flickfolio.Home.await;
import static com.bravazo.flickfolio.Home.titles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.AbsListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bravazo.flickfolio.http.ServiceHost;
import com.bravazo.flickfolio.standin.PhotoService;
import com.bravazo.flickfolio.storage.AccountFile;
import com.bravazo.sharedlibrary.RemoteConfig;
import com.bravazo.sharedlibrary.WizardActivity;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** A new user's first start: setup, the browser login on the stand-in service, the new account's albums, and the account removed again. */
@RunWith(RobolectricTestRunner.class)
public class FirstRunTest {
    /**
     * The application context, used to look for the account file in its files directory.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Each test assigns this before anything else, so that stop() can shut the service down.
     */
    private PhotoService service;

    @After
    public void stop() {
        // Clearing the property keeps a later test in the same JVM from seeing the URL of a
        // service that is about to stop.
        System.clearProperty("flickfolio.service");
        service.stop();
    }

    @Test
    public void setupAndLoginBringTheAlbumsAndRemovingTheAccountStartsOver() throws Throwable {
        service = new PhotoService(Constants.FLICKR_SECRET).start();
        System.setProperty("flickfolio.service", service.url());
        // addUser returns the id that addPhoto and addSet attach content to.
        String user = service.addUser("walker", "Sam Walker");
        // Each album holds one photo, and the album titles Coast and Hills are what the grid is
        // checked for once the login is done.
        service.addSet(user, "Coast", service.addPhoto(user, "Harbour", PhotoService.jpeg(64, 48, 0x3366aa)));
        service.addSet(user, "Hills", service.addPhoto(user, "Ridge", PhotoService.jpeg(64, 48, 0x339955)));

        // Home.launch also confirms the launch warning dialog when it is showing.
        SelectAlbumActivity home = Home.launch().get();
        // The setup wizard may be started only after background work, so the test polls for it
        // rather than reading the queue at once.
        await(() -> shadowOf(home).peekNextStartedActivity() != null);
        Intent setup = shadowOf(home).getNextStartedActivity();
        assertEquals(WizardActivity.class.getName(), setup.getComponent().getClassName());
        // setup() takes the wizard through create, start and resume, so its views exist before the
        // click.
        WizardActivity wizard = Robolectric.buildActivity(WizardActivity.class, setup).setup().get();
        wizard.findViewById(com.bravazo.sharedlibrary.R.id.wizard_next).performClick();
        if (!wizard.isFinishing()) // the login tip, when shown, goes on at OK
            ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        // A finishing wizard means setup has handed control back to the home activity.
        assertTrue(wizard.isFinishing());

        // The login is started for a result from the home activity, not from the wizard, so its
        // intent is taken from home's queue.
        ShadowActivity.IntentForResult login = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(AltLoginActivity.class.getName(), login.intent.getComponent().getClassName());
        // Clearing the queue means the next activity read from home is the one started after
        // logout.
        shadowOf(home).clearNextStartedActivities();
        // The controller is kept so that newIntent can later deliver the callback to this same
        // screen.
        ActivityController<AltLoginActivity> controller = Robolectric.buildActivity(AltLoginActivity.class, login.intent).setup();
        AltLoginActivity screen = controller.get();
        // The login screen opens the authorize URL as the data of a started activity, which is the
        // browser here.
        await(() -> shadowOf(screen).peekNextStartedActivity() != null);
        // The browser: the authorize page, then the app's callback.
        HttpURLConnection page = (HttpURLConnection) new URL(shadowOf(screen).getNextStartedActivity().getData().toString()).openConnection();
        // With redirects followed, HttpURLConnection would try to load the app's callback URI.
        // Turning them off lets the Location header, which holds that callback, be read directly.
        page.setInstanceFollowRedirects(false);
        // newIntent delivers the callback the way a browser link reaches an activity that is
        // already running.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(page.getHeaderField("Location"))));
        await(screen::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // The login's result intent has to be handed to home by hand for it to load the new
        // account.
        shadowOf(home).receiveResult(login.intent, Activity.RESULT_OK, shadowOf(screen).getResultIntent());
        AbsListView grid = home.findViewById(R.id.grid);
        // await gives up after 200 rounds of 50 ms, about ten seconds, without failing. The
        // assertion that follows repeats the check and puts the titles in its message.
        await(() -> titles(grid.getAdapter()).containsAll(List.of("Coast", "Hills")));
        assertTrue(titles(grid.getAdapter()).toString(), titles(grid.getAdapter()).containsAll(List.of("Coast", "Hills")));

        // The first account is the service's Default one, which the accounts screen keeps; the
        // account sheet's log out removes it.
        shadowOf(home).clearNextStartedActivities();
        Home.accountSheet(home).findViewById(R.id.action_logout).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        // On logout, home finishes and starts a fresh launcher activity, which is read from its
        // queue below.
        await(home::isFinishing);
        assertTrue(home.isFinishing());
        // Removing the only account deletes the whole account file.
        assertFalse(new File(app.getFilesDir(), AccountFile.FILENAME).exists());

        // A launcher built from home's restart intent has no account left, so it sends the user to
        // the wizard again.
        SelectAlbumActivity again = Robolectric.buildActivity(SelectAlbumActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        await(() -> shadowOf(again).peekNextStartedActivity() != null);
        assertEquals(WizardActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    /** On a TV the setup's connect goes to the code login, which shows the code the link server gave. */
    @Test
    @Config(qualifiers = "television")
    public void onATVSetupConnectsWithTheCodeLogin() throws Throwable {
        service = new PhotoService(Constants.FLICKR_SECRET).start();
        System.setProperty("flickfolio.service", service.url());
        // The link server is given the authorize address that ServiceHost.of returns.
        TVLinkServer link = new TVLinkServer(ServiceHost.of("https://www.flickr.com/services/oauth/authorize"));
        // Setting tv_login_domain as a remote config default points the TV login at the link
        // server.
        RemoteConfig.remoteConfig().setDefaultsAsync(Collections.singletonMap("tv_login_domain", link.url()));
        // The finally block stops the link server even when an assertion fails.
        try {
            SelectAlbumActivity home = Home.launch().get();
            await(() -> shadowOf(home).peekNextStartedActivity() != null);
            WizardActivity wizard = Robolectric.buildActivity(WizardActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
            wizard.findViewById(com.bravazo.sharedlibrary.R.id.wizard_next).performClick();
            if (!wizard.isFinishing()) // the login tip, when shown, goes on at OK
                ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();

            Intent login = shadowOf(home).getNextStartedActivityForResult().intent;
            assertEquals(TVLoginActivity.class.getName(), login.getComponent().getClassName());
            ActivityController<TVLoginActivity> tv = Robolectric.buildActivity(TVLoginActivity.class, login).setup();
            TextView code = tv.get().findViewById(R.id.code);
            await(() -> code.getText().length() > 0);
            // The code is expected to be exactly six characters long.
            assertEquals(6, code.getText().length());
            // The TV activity is taken through the rest of its lifecycle before the link server is
            // stopped.
            tv.pause().stop().destroy();
        } finally {
            link.stop();
        }
    }
}
