package com.bravazo.flickfolio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.TextView;

import com.bravazo.flickfolio.data.SnapAlbum;
import com.bravazo.flickfolio.data.SnapImage;
import com.bravazo.flickfolio.http.ServiceHost;
import com.bravazo.flickfolio.operations.Bravazo;
import com.bravazo.flickfolio.operations.SnapBasicOperations;
import com.bravazo.flickfolio.standin.PhotoService;
import com.bravazo.flickfolio.storage.Account;
import com.bravazo.flickfolio.storage.AccountFile;
import com.bravazo.sharedlibrary.LocalTabHelper;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

/** The per-photo jobs of the viewer's bottom sheet, against the stand-in service. */
@RunWith(RobolectricTestRunner.class)
public class PhotoJobsTest {
    private PhotoService service;
    private String me, reed, photo;
    private Account account;
    private SnapAlbum coast;

    @Before
    public void start() throws Throwable {
        service = new PhotoService(Constants.FLICKR_SECRET).start();
        System.setProperty("flickfolio.service", service.url());
        me = service.addUser("walker", "Sam Walker");
        reed = service.addUser("reed", "Jo Reed");
        photo = service.addPhoto(me, "Harbour", PhotoService.jpeg(64, 48, 0x3366aa));
        service.addSet(me, "Coast", photo);
        Map<String, String> request = form(SnapBasicOperations.getRequestToken(false));
        HttpURLConnection page = (HttpURLConnection) new URL(ServiceHost.of("https://www.flickr.com/services/oauth/authorize?oauth_token=" + request.get("oauth_token"))).openConnection();
        page.setInstanceFollowRedirects(false);
        String verifier = Uri.parse(page.getHeaderField("Location")).getQueryParameter("oauth_verifier");
        Map<String, String> access = form(SnapBasicOperations.getAccessToken(request.get("oauth_token"), verifier, request.get("oauth_token_secret")));
        account = new Account(access.get("oauth_token"), access.get("oauth_token_secret"));
        Context app = RuntimeEnvironment.getApplication();
        AccountFile.write(app.openFileOutput(AccountFile.FILENAME, Context.MODE_PRIVATE), Collections.singletonList(account));
        for (SnapImage album : Bravazo.getInstance(app, account).getAlbums(app, 0, true, false, true, LocalTabHelper.TYPE_SERVICE))
            if ("Coast".equals(album.get("title")))
                coast = (SnapAlbum) album;
    }

    @After
    public void stop() {
        System.clearProperty("flickfolio.service");
        service.stop();
    }

    private static Map<String, String> form(String reply) {
        Map<String, String> map = new HashMap<>();
        for (String pair : reply.split("&"))
            map.put(pair.substring(0, pair.indexOf('=')), Uri.decode(pair.substring(pair.indexOf('=') + 1)));
        return map;
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Whether the text shows in the view or its children (an adapter's rows drawn). */
    private static boolean shows(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text))
            return true;
        if (view instanceof AdapterView) {
            Adapter adapter = ((AdapterView<?>) view).getAdapter();
            for (int i = 0; adapter != null && i < adapter.getCount(); i++)
                if (shows(adapter.getView(i, null, (ViewGroup) view), text))
                    return true;
        } else if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                if (shows(((ViewGroup) view).getChildAt(i), text))
                    return true;
        return false;
    }

    /** The viewer on the album's first photo, as the album grid opens it. */
    private GalleryActivity gallery() throws InterruptedException {
        Intent open = new Intent(RuntimeEnvironment.getApplication(), GalleryActivity.class)
                .putExtra("account", account).putExtra("album", coast).putExtra("selection", 0);
        GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class, open).setup().get();
        await(() -> gallery.getGallery().getSelectedItem() != null);
        return gallery;
    }

    /** Opens the viewer's bottom sheet and taps a row of it. */
    private static void sheet(GalleryActivity gallery, int row) {
        gallery.onOptionsItemSelected(new RoboMenuItem(R.id.overflow));
        shadowOf(Looper.getMainLooper()).idle();
        Dialog sheet = ShadowDialog.getLatestDialog();
        sheet.findViewById(row).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static <T extends Activity> T next(Activity from, Class<T> screen) throws InterruptedException {
        Intent[] started = new Intent[1];
        await(() -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
        assertNotNull(started[0]);
        assertEquals(screen.getName(), started[0].getComponent().getClassName());
        return Robolectric.buildActivity(screen, started[0]).setup().get();
    }

    @Test
    public void infoShowsThePhotosDetails() throws Exception {
        GalleryActivity gallery = gallery();
        sheet(gallery, R.id.action_info);
        InfoActivity info = next(gallery, InfoActivity.class);
        assertTrue(shows(info.getWindow().getDecorView(), "Harbour"));
    }
}
