/*
 * Follows the app's main path on a local PhotoService holding two albums with one photo each. The
 * launcher's grid lists the albums, tapping Coast starts the album grid, and tapping its photo
 * starts the viewer. Each screen is built from the intent the previous screen started, and
 * Home.await lets background loading finish between steps. A second test stores an account the
 * service does not know and expects the launcher's dialog to show the expired-login text.
 */
package com.bravazo.flickfolio;

import static com.bravazo.flickfolio.Home.await;
import static com.bravazo.flickfolio.Home.titles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.AbsListView;

import com.bravazo.flickfolio.data.SnapImage;
import com.bravazo.flickfolio.standin.PhotoService;
import com.bravazo.flickfolio.storage.Account;
import com.bravazo.flickfolio.storage.AccountFile;

import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The launcher lists a logged-in account's albums from the photo service; an album opens its photos, a photo the viewer. */
@RunWith(RobolectricTestRunner.class)
public class BrowseAlbumsTest {
    private PhotoService service;

    @Before
    public void start() throws Throwable {
        service = new PhotoService(Constants.FLICKR_SECRET).start();
        System.setProperty("flickfolio.service", service.url());
        String user = service.addUser("walker", "Sam Walker");
        service.addSet(user, "Coast", service.addPhoto(user, "Harbour", PhotoService.jpeg(64, 48, 0x3366aa)));
        service.addSet(user, "Hills", service.addPhoto(user, "Ridge", PhotoService.jpeg(64, 48, 0x339955)));
        // The logged-in account is stored for the app; the launcher reads it when it starts.
        Home.login();
    }

    @After
    public void stop() {
        System.clearProperty("flickfolio.service");
        service.stop();
    }

    @Test
    public void launcherListsTheAlbumsAnAlbumItsPhotosAndAPhotoTheViewer() throws Exception {
        SelectAlbumActivity launcher = Home.launch().get();
        AbsListView grid = launcher.findViewById(R.id.grid);
        await(() -> titles(grid.getAdapter()).size() >= 2);
        List<Object> titles = titles(grid.getAdapter());
        assertTrue(titles.toString(), titles.contains("Coast") && titles.contains("Hills"));

        // The position is looked up by title, so the test does not depend on the launcher's order.
        int coast = titles.indexOf("Coast");
        grid.performItemClick(grid.getAdapter().getView(coast, null, grid), coast, coast);
        Intent open = shadowOf(launcher).getNextStartedActivity();
        assertEquals(ThumbnailActivity.class.getName(), open.getComponent().getClassName());
        ThumbnailActivity album = Robolectric.buildActivity(ThumbnailActivity.class, open).setup().get();
        AbsListView photos = album.findViewById(R.id.grid);
        await(() -> titles(photos.getAdapter()).size() >= 1);
        // Coast holds only Harbour, so the grid must list exactly that title.
        assertEquals(List.of("Harbour"), titles(photos.getAdapter()));

        photos.performItemClick(photos.getAdapter().getView(0, null, photos), 0, 0);
        Intent view = shadowOf(album).getNextStartedActivity();
        GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class, view).setup().get();
        // The viewer selects an item only after its images load, so the test waits for a non-null
        // selection.
        await(() -> gallery.getGallery().getSelectedItem() != null);
        assertEquals("Harbour", ((SnapImage) gallery.getGallery().getSelectedItem()).get("title"));
    }

    @Test
    public void aLoginTheServiceNoLongerKnowsShowsItsError() throws Throwable {
        Context context = RuntimeEnvironment.getApplication();
        // The account file is replaced by a single account whose token the service never issued,
        // so the launcher's first request is refused.
        AccountFile.write(context.openFileOutput(AccountFile.FILENAME, Context.MODE_PRIVATE), Collections.singletonList(new Account("revoked", "secret")));
        SelectAlbumActivity launcher = Home.launch().get();
        String expired = launcher.getString(R.string.error_login_expired);
        // The whole view tree of the latest dialog is searched, since the message sits in some
        // nested TextView.
        await(() -> ShadowDialog.getLatestDialog() != null && shows(ShadowDialog.getLatestDialog().getWindow().getDecorView(), expired));
        assertTrue(shows(ShadowDialog.getLatestDialog().getWindow().getDecorView(), expired));
    }

    /**
     * A depth-first search returns true if this view or any descendant is a TextView whose text
     * contains the string; views that aren't groups end the recursion.
     */
    private static boolean shows(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text))
            return true;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            if (shows(((ViewGroup) view).getChildAt(i), text))
                return true;
        return false;
    }
}
