package com.bravazo.flickfolio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.AbsListView;
import android.widget.ListAdapter;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bravazo.flickfolio.data.SnapImage;
import com.bravazo.flickfolio.http.ServiceHost;
import com.bravazo.flickfolio.operations.SnapBasicOperations;
import com.bravazo.flickfolio.standin.PhotoService;
import com.bravazo.flickfolio.storage.Account;
import com.bravazo.flickfolio.storage.AccountFile;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The launcher lists a logged-in account's albums from the photo service; an album opens its photos, a photo the viewer. */
@RunWith(RobolectricTestRunner.class)
public class BrowseAlbumsTest {
    private PhotoService service;
    private String user;

    @Before
    public void start() throws Throwable {
        service = new PhotoService(Constants.FLICKR_SECRET).start();
        System.setProperty("flickfolio.service", service.url());
        user = service.addUser("walker", "Sam Walker");
        service.addSet(user, "Coast", service.addPhoto(user, "Harbour", PhotoService.jpeg(64, 48, 0x3366aa)));
        service.addSet(user, "Hills", service.addPhoto(user, "Ridge", PhotoService.jpeg(64, 48, 0x339955)));
        Map<String, String> request = form(SnapBasicOperations.getRequestToken(false));
        HttpURLConnection page = (HttpURLConnection) new URL(ServiceHost.of("https://www.flickr.com/services/oauth/authorize?oauth_token=" + request.get("oauth_token"))).openConnection();
        page.setInstanceFollowRedirects(false);
        String verifier = Uri.parse(page.getHeaderField("Location")).getQueryParameter("oauth_verifier");
        Map<String, String> access = form(SnapBasicOperations.getAccessToken(request.get("oauth_token"), verifier, request.get("oauth_token_secret")));
        Context context = RuntimeEnvironment.getApplication();
        AccountFile.write(context.openFileOutput(AccountFile.FILENAME, Context.MODE_PRIVATE),
                Collections.singletonList(new Account(access.get("oauth_token"), access.get("oauth_token_secret"))));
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

    /** Runs the main looper until the condition holds, background tasks posting back to it. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<Object> titles(ListAdapter adapter) {
        List<Object> titles = new ArrayList<>();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++)
            if (adapter.getItem(i) instanceof SnapImage)
                titles.add(((SnapImage) adapter.getItem(i)).get("title"));
        return titles;
    }

    @Test
    public void launcherListsTheAlbumsAnAlbumItsPhotosAndAPhotoTheViewer() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), SelectAlbumActivity.class);
        ActivityController<SelectAlbumActivity> controller = Robolectric.buildActivity(SelectAlbumActivity.class, launch).setup();
        SelectAlbumActivity launcher = controller.get();
        // Not installed by the store here: the start first warns of that once, and goes on at OK.
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        AbsListView grid = launcher.findViewById(R.id.grid);
        await(() -> titles(grid.getAdapter()).size() >= 2);
        List<Object> titles = titles(grid.getAdapter());
        assertTrue(titles.toString(), titles.contains("Coast") && titles.contains("Hills"));

        int coast = titles.indexOf("Coast");
        grid.performItemClick(grid.getAdapter().getView(coast, null, grid), coast, coast);
        Intent open = shadowOf(launcher).getNextStartedActivity();
        assertEquals(ThumbnailActivity.class.getName(), open.getComponent().getClassName());
        ThumbnailActivity album = Robolectric.buildActivity(ThumbnailActivity.class, open).setup().get();
        AbsListView photos = album.findViewById(R.id.grid);
        await(() -> titles(photos.getAdapter()).size() >= 1);
        assertEquals(List.of("Harbour"), titles(photos.getAdapter()));

        photos.performItemClick(photos.getAdapter().getView(0, null, photos), 0, 0);
        Intent view = shadowOf(album).getNextStartedActivity();
        GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class, view).setup().get();
        await(() -> gallery.getGallery().getSelectedItem() != null);
        assertEquals("Harbour", ((SnapImage) gallery.getGallery().getSelectedItem()).get("title"));
    }
}
