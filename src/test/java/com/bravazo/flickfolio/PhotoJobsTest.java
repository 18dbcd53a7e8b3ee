/*
 * Drives the gallery viewer's bottom sheet and the related list screens against a local
 * PhotoService. start() seeds it with two users, one photo and a Coast set holding that photo.
 * Each test opens a screen through an explicit intent carrying the account and album, taps a sheet
 * row or menu item, and waits for what the job produces. That can be a started activity, a file in
 * the download directory, a share chooser, a wallpaper bitmap or a changed list. The helpers
 * shows, gallery, sheet and next hold the shared steps, and await comes from Home.
 */
package com.bravazo.flickfolio;

import static com.bravazo.flickfolio.Home.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.widget.PopupMenu;
import androidx.recyclerview.widget.RecyclerView;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import java.io.File;
import java.nio.file.Files;
import org.robolectric.shadows.ShadowPopupMenu;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import java.io.InputStream;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import static org.junit.Assert.assertArrayEquals;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.TextView;

import com.bravazo.flickfolio.data.SnapAlbum;
import com.bravazo.flickfolio.data.SnapImage;
import com.bravazo.flickfolio.operations.Bravazo;
import com.bravazo.flickfolio.standin.PhotoService;
import com.bravazo.flickfolio.storage.Account;
import com.bravazo.sharedlibrary.LocalTabHelper;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** The per-photo jobs of the viewer's bottom sheet, against the stand-in service. */
@RunWith(RobolectricTestRunner.class)
public class PhotoJobsTest {
    private PhotoService service;
    private String me, reed, photo;
    private Account account;
    private SnapAlbum coast;
    /**
     * The photo's bytes are kept so that saved files can be compared byte for byte and the
     * wallpaper bitmap checked against their decoded form; 64 by 48 are the sizes the wallpaper
     * test expects.
     */
    private final byte[] harbour = PhotoService.jpeg(64, 48, 0x3366aa);

    @Before
    public void start() throws Throwable {
        // the device's shared storage, where photos are saved, is there
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        service = new PhotoService(Constants.FLICKR_SECRET).start();
        System.setProperty("flickfolio.service", service.url());
        // addUser returns the id that later service calls take, not the user name passed in.
        me = service.addUser("walker", "Sam Walker");
        reed = service.addUser("reed", "Jo Reed");
        photo = service.addPhoto(me, "Harbour", harbour);
        service.addSet(me, "Coast", photo);
        // The account returned here is the one every intent below carries as its account extra.
        account = Home.login();
        Context app = RuntimeEnvironment.getApplication();
        // Finds the Coast set among the account's albums so that tests can open it. If no album is
        // titled Coast, coast stays null.
        for (SnapImage album : Bravazo.getInstance(app, account).getAlbums(app, 0, true, false, true, LocalTabHelper.TYPE_SERVICE))
            if ("Coast".equals(album.get("title")))
                coast = (SnapAlbum) album;
    }

    @After
    public void stop() {
        System.clearProperty("flickfolio.service");
        service.stop();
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
        // Selection 0 is the album's first and only photo.
        Intent open = new Intent(RuntimeEnvironment.getApplication(), GalleryActivity.class)
                .putExtra("account", account).putExtra("album", coast).putExtra("selection", 0);
        GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class, open).setup().get();
        // The viewer fills in its photos asynchronously, so callers open the sheet only once an
        // item is selected.
        await(() -> gallery.getGallery().getSelectedItem() != null);
        return gallery;
    }

    /** Opens the viewer's bottom sheet and taps a row of it. */
    private static void sheet(GalleryActivity gallery, int row) {
        // The overflow item is passed in directly, so the sheet opens without a real menu. The
        // first idle lets the sheet show, and the second lets the tapped job post its work.
        gallery.onOptionsItemSelected(new RoboMenuItem(R.id.overflow));
        shadowOf(Looper.getMainLooper()).idle();
        // Precondition: the sheet just opened must be the latest dialog when the row is looked up.
        Dialog sheet = ShadowDialog.getLatestDialog();
        sheet.findViewById(row).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static <T extends Activity> T next(Activity from, Class<T> screen) throws InterruptedException {
        // A one-element array lets the lambda keep the intent it found, because a lambda cannot
        // assign a local variable.
        Intent[] started = new Intent[1];
        await(() -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
        assertNotNull(started[0]);
        assertEquals(screen.getName(), started[0].getComponent().getClassName());
        // The started screen is built from the very intent the source activity sent, so it
        // receives the same extras as in the app.
        return Robolectric.buildActivity(screen, started[0]).setup().get();
    }

    @Test
    public void infoShowsThePhotosDetails() throws Exception {
        GalleryActivity gallery = gallery();
        sheet(gallery, R.id.action_info);
        InfoActivity info = next(gallery, InfoActivity.class);
        assertTrue(shows(info.getWindow().getDecorView(), "Harbour"));
    }

    @Test
    public void thePhotoIsSavedAndShared() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        GalleryActivity gallery = gallery();
        // The download directory is resolved before the export. The wait compares the file's
        // length with the photo's size, so a partly written file is never read.
        File saved = new File(SDKHelper.getDownloadDirectory(app));
        sheet(gallery, R.id.action_export);
        await(() -> saved.list() != null && saved.list().length > 0 && saved.listFiles()[0].length() == harbour.length);
        assertArrayEquals(harbour, Files.readAllBytes(saved.listFiles()[0].toPath()));

        // Sharing opens a chooser whose EXTRA_INTENT is the actual ACTION_SEND intent. The
        // authority of its stream URI shows the file is offered through the app's share provider.
        sheet(gallery, R.id.action_share);
        Intent[] chooser = new Intent[1];
        await(() -> (chooser[0] = shadowOf(gallery).getNextStartedActivity()) != null);
        Intent send = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/jpeg", send.getType());
        assertEquals("com.bravazo.flickfolio.shareprovider", ((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getAuthority());
    }

    /**
     * The platform's wallpaper service, keeping the bitmap set: the host's own shadow of it names a class of SDK 36
     * (android.app.wallpaper.WallpaperDescription) and fails to load on SDK 35, so this one takes its place.
     */
    @Implements(android.app.WallpaperManager.class)
    public static class Wallpaper {
        /**
         * The field is static because Robolectric creates the shadow instance itself; the test
         * reads the bitmap from the class and resets it before use.
         */
        static Bitmap set;

        @Implementation
        protected int setStream(InputStream in, Rect crop, boolean backup, int which) {
            set = BitmapFactory.decodeStream(in);
            // Returning a nonzero id tells the caller that setting the wallpaper succeeded.
            return 1;
        }
    }

    @Test
    @Config(shadows = Wallpaper.class)
    public void theWallpaperIsSetToThePhoto() throws Exception {
        // SET_WALLPAPER is a normal permission, granted at install
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.SET_WALLPAPER);
        // Reset first, because the static field outlives a single test and await waits for it to
        // become non-null.
        Wallpaper.set = null;
        GalleryActivity gallery = gallery();
        sheet(gallery, R.id.action_wallpaper);
        await(() -> Wallpaper.set != null);
        assertEquals(64, Wallpaper.set.getWidth());
        assertEquals(48, Wallpaper.set.getHeight());
        // sameAs compares pixels, so the wallpaper is the whole photo at full size, not a crop or
        // a scaled copy.
        assertTrue(Wallpaper.set.sameAs(BitmapFactory.decodeByteArray(harbour, 0, harbour.length)));
    }

    @Test
    public void theAlbumIsSavedAndItsLinkShared() throws Exception {
        LocalTabHelper.setThumbnails(RuntimeEnvironment.getApplication(), true);
        Intent open = new Intent(RuntimeEnvironment.getApplication(), ThumbnailActivity.class).putExtra("account", account).putExtra("album", coast);
        ThumbnailActivity album = Robolectric.buildActivity(ThumbnailActivity.class, open).setup().get();
        AdapterView<?> grid = album.findViewById(R.id.grid);
        // The grid's adapter fills asynchronously, and the export needs at least one photo listed.
        await(() -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0);
        album.onOptionsItemSelected(new RoboMenuItem(R.id.overflow));
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.action_export).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        File saved = new File(SDKHelper.getDownloadDirectory(album), "Coast");
        await(() -> saved.list() != null && saved.list().length > 0 && saved.listFiles()[0].length() == harbour.length);
        assertArrayEquals(harbour, Files.readAllBytes(saved.listFiles()[0].toPath()));

        album.onOptionsItemSelected(new RoboMenuItem(R.id.sendurl));
        Intent[] chooser = new Intent[1];
        await(() -> (chooser[0] = shadowOf(album).getNextStartedActivity()) != null);
        Intent send = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Coast", send.getStringExtra(Intent.EXTRA_SUBJECT));
        // The shared text must contain the set's id. The text itself is the assertion message, so
        // a failure shows it.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT), send.getStringExtra(Intent.EXTRA_TEXT).contains((String) coast.get("id")));
    }

    @Test
    public void aPhotoIsAddedToAGroupWhosePoolTheGroupsScreenOpens() throws Exception {
        // The group is added for walker, so it is offered in the add-to-group dialog.
        service.addGroup("Seascapes", me);
        GalleryActivity gallery = gallery();
        sheet(gallery, R.id.action_addtogroup);
        // Waits until the latest dialog is a MaterialDialog with its items set, meaning the group
        // list has loaded.
        await(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog && ((MaterialDialog) ShadowDialog.getLatestDialog()).getItems() != null);
        MaterialDialog groups = (MaterialDialog) ShadowDialog.getLatestDialog();
        // Index 0 is Seascapes, the only group the service holds.
        groups.setSelectedIndices(new Integer[] {0});
        groups.getActionButton(DialogAction.POSITIVE).performClick();
        await(() -> false);

        GroupListActivity list = Robolectric.buildActivity(GroupListActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), GroupListActivity.class).putExtra("account", account)).setup().get();
        await(() -> list.getListView().getAdapter() != null);
        assertTrue(shows(list.getListView(), "Seascapes"));
        // Clicking row 0 opens the group's pool in ThumbnailActivity, with the group passed as the
        // album extra.
        list.getListView().performItemClick(null, 0, 0);
        Intent pool = shadowOf(list).getNextStartedActivity();
        assertEquals(ThumbnailActivity.class.getName(), pool.getComponent().getClassName());
        SnapAlbum group = (SnapAlbum) pool.getSerializableExtra("album");
        // Reading the pool straight from the service shows the photo really was added to the
        // group.
        assertEquals("Harbour", Bravazo.getInstance(list, account).getGroupImages(list, group, true).get(0).get("title"));
    }

    @Test
    public void recentActivityListsCommentsAndWhoFavoritedAndFollowsTheUser() throws Exception {
        // Reed comments on and favorites walker's photo, which produces the activity row this test
        // opens.
        service.addComment(photo, reed, "Lovely light");
        service.addFavorite(reed, photo);
        RecentActivityActivity recent = Robolectric.buildActivity(RecentActivityActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), RecentActivityActivity.class).putExtra("account", account)).setup().get();
        RecyclerView rows = recent.findViewById(R.id.recyclerView);
        // RecyclerView rows exist only after layout, so the wait requires at least one child row.
        await(() -> rows.getAdapter() != null && rows.getChildCount() > 0);
        View row = rows.getChildAt(0);
        assertTrue(shows(row, "Harbour"));

        row.findViewById(R.id.commentsbutton).performClick();
        CommentsActivity comments = next(recent, CommentsActivity.class);
        assertTrue(shows(comments.getWindow().getDecorView(), "Lovely light"));

        row.findViewById(R.id.favoritebutton).performClick();
        // A showing dialog is not enough: the wait requires Jo Reed's name in its window, so the
        // favoriters have loaded.
        await(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog && ShadowDialog.getLatestDialog().isShowing()
                && shows(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Jo Reed"));
        assertTrue(shows(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Jo Reed"));

        row.findViewById(R.id.activity_row0).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // Robolectric does not route clicks on a shown popup, so the popup's listener is called
        // directly with the follow item. A confirmation dialog comes next.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.follow));
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        ContactListActivity[] contacts = new ContactListActivity[1];
        // The follow is polled through getContacts. An exception and an empty list both mean not
        // yet. The contacts screen is built only once a contact exists, so it loads a non-empty
        // list.
        await(() -> {
            try {
                if (Bravazo.getInstance(recent, account).getContacts(recent, true).length == 0)
                    return false;
            } catch (Exception e) {
                return false;
            }
            contacts[0] = Robolectric.buildActivity(ContactListActivity.class,
                    new Intent(RuntimeEnvironment.getApplication(), ContactListActivity.class).putExtra("account", account)).setup().get();
            return true;
        });
        await(() -> contacts[0].getListView().getAdapter() != null);
        // The contacts list shows the user name reed, not the display name.
        assertTrue(shows(contacts[0].getListView(), "reed"));
    }
}
