/*
 * Helpers shared by the home screen tests; callers first start the PhotoService and set
 * flickfolio.service. authorize runs the app's own request-token and access-token calls and
 * answers the authorize page by reading its redirect instead of following it. login then writes
 * the resulting account to the account file, so a test can launch already signed in. launch,
 * setting and accountSheet drive the launcher activity, its Settings screens and its account sheet
 * through Robolectric controllers and shadows. await pumps the main looper until a condition
 * holds, and titles and texts read what lists and views show.
 */
package com.bravazo.flickfolio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bravazo.flickfolio.data.SnapImage;
import com.bravazo.flickfolio.http.ServiceHost;
import com.bravazo.flickfolio.operations.SnapBasicOperations;
import com.bravazo.flickfolio.storage.Account;
import com.bravazo.flickfolio.storage.AccountFile;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** What a user of the home screen has: an account on the stand-in service, and the launcher started from its icon. */
public final class Home {
    /**
     * Holds only static helpers, so it is never instantiated.
     */
    private Home() {}

    /** The app's OAuth login with the stand-in's authorize page answered as the browser would: the account it gives. */
    public static Account authorize() throws Exception {
        // The token reply has the shape of a query string. Prefixing a dummy scheme and host lets
        // Uri.parse read its parameters.
        Uri request = Uri.parse("x://h/?" + SnapBasicOperations.getRequestToken(false));
        HttpURLConnection page = (HttpURLConnection) new URL(ServiceHost.of("https://www.flickr.com/services/oauth/authorize?oauth_token="
                + request.getQueryParameter("oauth_token"))).openConnection();
        // Turning off redirects keeps the callback in the Location header, where its
        // oauth_verifier can be read.
        page.setInstanceFollowRedirects(false);
        String verifier = Uri.parse(page.getHeaderField("Location")).getQueryParameter("oauth_verifier");
        // The request token, the verifier and the request token's secret are traded for the access
        // token. The reply is parsed the same way as the request token's.
        Uri access = Uri.parse("x://h/?" + SnapBasicOperations.getAccessToken(request.getQueryParameter("oauth_token"), verifier,
                request.getQueryParameter("oauth_token_secret")));
        return new Account(access.getQueryParameter("oauth_token"), access.getQueryParameter("oauth_token_secret"));
    }

    /** The login of authorize(), the account written as the login screen does. */
    public static Account login() throws Throwable {
        Account account = authorize();
        Context context = RuntimeEnvironment.getApplication();
        // The file is written with a one-account list. MODE_PRIVATE without append replaces any
        // existing file.
        AccountFile.write(context.openFileOutput(AccountFile.FILENAME, Context.MODE_PRIVATE), Collections.singletonList(account));
        return account;
    }

    /** Starts the launcher activity as the home screen does; not installed by the store here, it warns of that once and goes on at OK. */
    public static ActivityController<SelectAlbumActivity> launch() {
        // The intent uses the same action and category the device home screen sends.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), SelectAlbumActivity.class);
        ActivityController<SelectAlbumActivity> controller = Robolectric.buildActivity(SelectAlbumActivity.class, launch).setup();
        // Only a MaterialDialog that is still showing gets confirmed, since getLatestDialog can
        // return a dialog from an earlier step that is already gone.
        if (ShadowDialog.getLatestDialog() instanceof MaterialDialog && ShadowDialog.getLatestDialog().isShowing())
            ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        return controller;
    }

    /**
     * From the home screen's menu into Settings and the screen its row opens (null: Settings itself), taps on the rows
     * with these keys, then back to the home screen as a device returns: each screen's result, then the home screen resumed.
     */
    public static void setting(ActivityController<SelectAlbumActivity> home, String screenRow, String... keys) {
        // The Settings menu item starts SettingsActivity, and its intent is read from the queue
        // next.
        home.get().handleOptionSelected(R.id.settings);
        Intent open = shadowOf(home.get()).getNextStartedActivity();
        // Pausing and stopping home plays it going into the background behind Settings; restart,
        // start and resume later play the return.
        home.pause().stop();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, open).setup().get();
        // screen is the PreferenceActivity whose rows get tapped. It stays Settings itself when
        // screenRow is null.
        PreferenceActivity screen = settings;
        ShadowActivity.IntentForResult sub = null;
        if (screenRow != null) {
            SettingsSubScreensTest.tap(settings, screenRow);
            sub = shadowOf(settings).getNextStartedActivityForResult();
            // The sub-screen's class is read from the started intent and built as a
            // PreferenceActivity.
            screen = (PreferenceActivity) Robolectric.buildActivity(shadowOf(sub.intent).getIntentClass().asSubclass(PreferenceActivity.class),
                    sub.intent).setup().get();
        }
        for (String key : keys) {
            SettingsSubScreensTest.tap(screen, key);
            shadowOf(Looper.getMainLooper()).idle(); // rows a tap adds reach the list
        }
        // A request code below zero means the screen was started without asking for a result, so
        // none is forwarded.
        if (sub != null && sub.requestCode >= 0)
            shadowOf(settings).receiveResult(sub.intent, shadowOf(screen).getResultCode(), null);
        // As on a device, home gets the Settings result after restart and start but before it
        // resumes.
        home.restart().start();
        shadowOf(home.get()).receiveResult(open, shadowOf(settings).getResultCode(), null);
        home.resume();
    }

    /** Opens the home screen's account sheet from the toolbar's account selector (the view around its label). */
    public static Dialog accountSheet(Activity home) {
        // The label itself may not be clickable, so the loop climbs to the nearest ancestor that
        // has a click listener.
        View selector = home.findViewById(com.bravazo.sharedlibrary.R.id.account_location);
        while (!selector.hasOnClickListeners())
            selector = (View) selector.getParent();
        selector.performClick();
        return ShadowDialog.getLatestDialog();
    }

    /** Runs the main looper until the condition holds, background tasks posting back to it. */
    static void await(BooleanSupplier done) throws InterruptedException {
        // This runs at most 200 rounds of 50 ms, about ten seconds, and gives up without failing.
        // The sleep leaves time for background threads to post their results.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // One last idle runs whatever was posted just as the condition came true, or after the
        // final round.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The titles of the albums or photos an adapter shows. */
    static List<Object> titles(ListAdapter adapter) {
        List<Object> titles = new ArrayList<>();
        // A null adapter gives an empty list. Items that are not SnapImage, such as headers, are
        // skipped.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++)
            if (adapter.getItem(i) instanceof SnapImage)
                titles.add(((SnapImage) adapter.getItem(i)).get("title"));
        return titles;
    }

    /** The texts a view and its visible children show. */
    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // A view that is not visible adds nothing, and neither do its children.
        if (view.getVisibility() != View.VISIBLE)
            return texts;
        // Empty texts are skipped. Texts come out depth first, parent before children.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        return texts;
    }
}
