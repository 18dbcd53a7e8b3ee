/*
 * Drives the album grid screen (ThumbnailActivity) through Robolectric against a local
 * PhotoService. start() fills the service with one user and a two-photo album "Coast", and the app
 * reaches the service through the "flickfolio.service" system property. Each test calls open(),
 * which builds the screen from the extras the launcher passes and waits until both photos are
 * listed, then taps menus, dialogs and cells. It then checks the grid's titles, the intents
 * started, preferences, files, or what the service now holds. await() pumps the main looper while
 * sleeping in real time, because loading runs off the main thread. album() and onService() read
 * the service afresh through Bravazo, so they show what the screen's actions actually stored.
 */
package com.bravazo.flickfolio;

import static com.bravazo.flickfolio.Home.titles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.view.View;
import android.graphics.drawable.BitmapDrawable;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bravazo.flickfolio.operations.SnapImageOperations;
import com.bravazo.sharedlibrary.LegacyRatingFavoriteStore;
import org.robolectric.shadows.ShadowDialog;

import com.bravazo.flickfolio.data.SnapAlbum;
import com.bravazo.flickfolio.data.SnapImage;
import com.bravazo.flickfolio.operations.Bravazo;
import com.bravazo.flickfolio.standin.PhotoService;
import com.bravazo.flickfolio.storage.Account;
import com.bravazo.sharedlibrary.LocalTabHelper;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The album grid's jobs (ThumbnailActivity) against the stand-in photo service. */
@RunWith(RobolectricTestRunner.class)
public class AlbumGridTest {
    /**
     * start() rebuilds these before every test: user is the service's id for the one account, and
     * account is what Home.login() returned for it.
     */
    PhotoService service;
    String user;
    Account account;

    @Before
    public void start() throws Throwable {
        service = new PhotoService(Constants.FLICKR_SECRET).start();
        // Set before login so that every request the app makes goes to this service.
        System.setProperty("flickfolio.service", service.url());
        user = service.addUser("walker", "Sam Walker");
        // Coast holds exactly two photos, so open()'s wait for two titles is met only once the
        // whole album has loaded.
        service.addSet(user, "Coast", service.addPhoto(user, "Harbour", PhotoService.jpeg(64, 48, 0x3366aa)),
                service.addPhoto(user, "Beach", PhotoService.jpeg(64, 48, 0x996633)));
        account = Home.login();
        Context context = RuntimeEnvironment.getApplication();
        // Switches LocalTabHelper's thumbnail setting on before any screen is built; the first
        // test waits for a bitmap in a cell.
        LocalTabHelper.setThumbnails(context, true);
    }

    @After
    public void stop() {
        // The property is cleared again so that a later test cannot reach a service that has been
        // stopped.
        System.clearProperty("flickfolio.service");
        service.stop();
    }

    /** Runs the main looper, its clock keeping up with the real one, until the condition holds. */
    static void await(BooleanSupplier done) throws InterruptedException {
        // There are at most 200 rounds of 50 ms, about ten seconds, and the condition is checked
        // before each round. A timeout does not fail here; the caller's assertion fails instead.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            // idleFor advances the looper's clock so that delayed messages run, and the real sleep
            // gives background threads time to post their results.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            Thread.sleep(50);
        }
        // A last idle runs anything posted after the final check, so the caller's assertions see a
        // settled screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Lists the account's service albums and returns the first one with the given title. It
     * returns null if there is none, which the move and delete tests use to tell that an album is
     * gone.
     */
    SnapAlbum album(String title) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        for (SnapImage album : Bravazo.getInstance(context, account).getAlbums(context, 0, true, false, true, LocalTabHelper.TYPE_SERVICE))
            if (title.equals(album.get("title")))
                return (SnapAlbum) album;
        return null;
    }

    /** Opens the album's grid as the launcher does and waits for its photos. */
    ThumbnailActivity open(String title) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ThumbnailActivity.class)
                .putExtra("account", account).putExtra("album", album(title));
        // setup() runs create, start and resume, so loading has already begun when the wait
        // starts.
        ThumbnailActivity grid = Robolectric.buildActivity(ThumbnailActivity.class, intent).setup().get();
        AbsListView photos = grid.findViewById(R.id.grid);
        // Two is the number of photos start() puts in Coast; an album with fewer photos would make
        // this wait time out.
        await(() -> titles(photos.getAdapter()).size() >= 2);
        return grid;
    }

    static AbsListView grid(ThumbnailActivity screen) {
        return screen.findViewById(R.id.grid);
    }

    /** Taps the latest dialog's button (a MaterialDialog the screen showed). */
    private static void press(DialogAction button) {
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(button).performClick();
        // Idling runs whatever the click posted to the main thread before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Reads the album's photo titles straight from the service. It fails on a null album, so
     * callers check album() for null first.
     */
    private List<Object> onService(String album) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        SnapAlbum a = album(album);
        List<Object> titles = new ArrayList<>();
        for (SnapImage image : Bravazo.getInstance(context, account).getImages(context, a, 0, true, a.getURL(null)))
            titles.add(image.get("title"));
        return titles;
    }

    @Test
    public void aPhotoShowsItsThumbnailAndOpensInTheViewer() throws Exception {
        ThumbnailActivity screen = open("Coast");
        AbsListView photos = grid(screen);
        // getView with no view to recycle builds a fresh cell. The cell's tag holds the ImageView
        // that the thumbnail loader fills.
        View cell = photos.getAdapter().getView(0, null, photos);
        ImageView thumb = (ImageView) cell.getTag();
        // The thumbnail arrives asynchronously; until it does, the view holds no BitmapDrawable.
        await(() -> thumb.getDrawable() instanceof BitmapDrawable);
        assertTrue(String.valueOf(thumb.getDrawable()), thumb.getDrawable() instanceof BitmapDrawable);
        photos.performItemClick(cell, 0, 0);
        // Robolectric only records the started intent; the viewer itself is never built here.
        Intent view = shadowOf(screen).getNextStartedActivity();
        assertEquals(GalleryActivity.class.getName(), view.getComponent().getClassName());
        assertEquals(titles(photos.getAdapter()).get(0), ((SnapImage) photos.getAdapter().getItem(0)).get("title"));
    }

    @Test
    public void sortByTitleReordersTheGridAndASecondTapReversesIt() throws Exception {
        ThumbnailActivity screen = open("Coast");
        // Beach before Harbour is ascending title order. The second round expects the reverse, so
        // the same tap on the same row must flip the direction.
        for (List<String> order : List.of(List.of("Beach", "Harbour"), List.of("Harbour", "Beach"))) {
            // The header's sort button, its sheet's title row (a second tap reverses it).
            screen.findViewById(R.id.sort_button).performClick();
            ShadowDialog.getLatestDialog().findViewById(R.id.sort_title).performClick();
            await(() -> titles(grid(screen).getAdapter()).equals(order));
            assertEquals(order, titles(grid(screen).getAdapter()));
        }
    }

    /** A refresh asked for within seconds of the last is taken as still running: the last one a minute ago. */
    private void agoRefreshed(ThumbnailActivity screen) throws Exception {
        // commit() rather than apply() writes the time before the refresh tap reads it; the key is
        // "refresh_" plus the album id.
        PreferenceManager.getDefaultSharedPreferences(screen).edit()
                .putLong("refresh_" + album("Coast").get("id"), System.currentTimeMillis() - 60000).commit();
    }

    @Test
    public void refreshShowsAPhotoAddedOnTheService() throws Exception {
        ThumbnailActivity screen = open("Coast");
        String photo = service.addPhoto(user, "Lighthouse", PhotoService.jpeg(64, 48, 0x777777));
        // The photo is added to the service, then into Coast through the app's own operation, so
        // the open grid is now one photo behind.
        SnapImageOperations.addPhoto(account.getOToken(), account.getOSecret(), (String) album("Coast").get("id"), photo);
        // Without this, a refresh right after open() would count as still running and nothing new
        // would load.
        agoRefreshed(screen);
        shadowOf(screen).clickMenuItem(R.id.refresh);
        // Three is the two photos from start() plus Lighthouse.
        await(() -> titles(grid(screen).getAdapter()).size() == 3);
        assertTrue(titles(grid(screen).getAdapter()).contains("Lighthouse"));
    }

    @Test
    public void favoritesAndTagFiltersNarrowTheGrid() throws Exception {
        ThumbnailActivity screen = open("Coast");
        // A photo marked favorite in the viewer (its store, as the viewer saves it).
        SnapImage harbour = (SnapImage) grid(screen).getAdapter().getItem(titles(grid(screen).getAdapter()).indexOf("Harbour"));
        LegacyRatingFavoriteStore store = new LegacyRatingFavoriteStore();
        store.toggleFavorite((String) harbour.get("id"));
        // The favorites file is named "ALBUM_R_" plus the album id. readFavorites() must run after
        // the write so the open screen picks up the file.
        store.write(SDKHelper.openFileOutput(screen, "ALBUM_R_" + album("Coast").get("id"), 0));
        screen.readFavorites();
        // The first filter tap shows only favorites, so one photo remains; the second tap switches
        // the filter off and both photos return.
        shadowOf(screen).clickMenuItem(R.id.filter);
        await(() -> titles(grid(screen).getAdapter()).size() == 1);
        assertEquals(List.of("Harbour"), titles(grid(screen).getAdapter()));
        shadowOf(screen).clickMenuItem(R.id.filter);
        await(() -> titles(grid(screen).getAdapter()).size() == 2);

        // The tags are set on the service only; the grid sees them only after the refresh below.
        SnapImageOperations.setTags(account.getOToken(), account.getOSecret(), (String) harbour.get("id"), "sea boats");
        agoRefreshed(screen);
        shadowOf(screen).clickMenuItem(R.id.refresh);
        // Waits until the refreshed items carry tags and Harbour's tags are not empty, so the tag
        // dialog has something to list.
        await(() -> ((SnapImage) grid(screen).getAdapter().getItem(0)).get("tags") != null
                && !"".equals(((SnapImage) grid(screen).getAdapter().getItem(titles(grid(screen).getAdapter()).indexOf("Harbour"))).get("tags")));
        shadowOf(screen).clickMenuItem(R.id.tagfilter);
        MaterialDialog tags = (MaterialDialog) ShadowDialog.getLatestDialog();
        // Measuring and laying out the dialog's list creates its row views; without this step
        // getChildAt has no rows to return.
        tags.getRecyclerView().measure(0, 0);
        tags.getRecyclerView().layout(0, 0, 400, 800);
        // Row 1 is tapped, and the assertion below ties it to the tag "sea".
        tags.getRecyclerView().getChildAt(1).performClick();
        press(DialogAction.POSITIVE);
        assertEquals("sea", screen.getTagFilter());
        // Only Harbour carries the tag, so the filtered grid shrinks to one photo.
        await(() -> titles(grid(screen).getAdapter()).size() == 1);
        assertEquals(List.of("Harbour"), titles(grid(screen).getAdapter()));
    }

    /** Selects every photo of the grid through the action mode the grid starts. */
    private static void selectAll(ThumbnailActivity screen) {
        // Starting multi-select first makes item clicks toggle the selection instead of opening
        // the viewer.
        shadowOf(screen).clickMenuItem(R.id.selectMultiple);
        AbsListView photos = grid(screen);
        // Each position is clicked exactly once, and the final check confirms that all of them
        // ended up in getSelection().
        for (int i = 0; i < photos.getAdapter().getCount(); i++)
            photos.performItemClick(photos.getAdapter().getView(i, null, photos), i, i);
        assertEquals(photos.getAdapter().getCount(), screen.getSelection().size());
    }

    @Test
    public void selectedPhotosAreAddedToAndMovedIntoAnotherAlbum() throws Exception {
        // Hills starts with one photo, so copying both Coast photos into it gives three.
        service.addSet(user, "Hills", service.addPhoto(user, "Ridge", PhotoService.jpeg(64, 48, 0x339955)));
        // Both rounds run on the same service: first add (1), then move (0). The move sends the
        // same two photos again, and Hills is still expected to hold three.
        for (int add = 1; add >= 0; add--) {
            ThumbnailActivity screen = open("Coast");
            selectAll(screen);
            // The option is handled directly rather than through a menu tap; either way it should
            // start MoveActivity.
            screen.handleOptionSelected(add == 1 ? R.id.addMultiple : R.id.moveMultiple);
            Intent target = shadowOf(screen).getNextStartedActivity();
            assertEquals(MoveActivity.class.getName(), target.getComponent().getClassName());
            MoveActivity move = Robolectric.buildActivity(MoveActivity.class, target).setup().get();
            ListView list = move.findViewById(R.id.list);
            // MoveActivity loads its album list in the background, so the test waits for a
            // non-empty adapter.
            await(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
            // The position is found by title. It stays -1 if Hills is missing, and the click below
            // then fails.
            int hills = -1;
            for (int i = 0; i < list.getAdapter().getCount(); i++)
                if ("Hills".equals(list.getAdapter().getItem(i)))
                    hills = i;
            list.performItemClick(list.getAdapter().getView(hills, null, list), hills, hills);
            // The move screen finishes once its service call is done.
            await(move::isFinishing);
            assertEquals(3, onService("Hills").size());
            // After a copy Coast keeps its two photos. After a move, an empty or deleted album
            // both count as zero.
            assertEquals(add == 1 ? 2 : 0, album("Coast") == null ? 0 : onService("Coast").size());
        }
    }

    @Test
    public void selectedPhotosAreDeletedAfterTheQuestion() throws Exception {
        ThumbnailActivity screen = open("Coast");
        selectAll(screen);
        screen.handleOptionSelected(R.id.deleteMultiple);
        // Confirms the delete question by pressing its positive button.
        press(DialogAction.POSITIVE);
        // A lookup that throws while the deletion is in progress counts as not done yet rather
        // than ending the wait.
        await(() -> {
            try {
                return album("Coast") == null || onService("Coast").isEmpty();
            } catch (Exception e) {
                return false;
            }
        });
        assertTrue(album("Coast") == null || onService("Coast").isEmpty());
    }

    @Test
    public void selectedPhotosAreSharedAsFiles() throws Exception {
        ThumbnailActivity screen = open("Coast");
        selectAll(screen);
        screen.handleOptionSelected(R.id.shareMultiple);
        // The shared files are prepared in the background before the chooser starts.
        await(() -> shadowOf(screen).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        // The started intent is a chooser that wraps the ACTION_SEND_MULTIPLE intent under
        // EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        List<Uri> files = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // One Uri is expected for each of the two selected photos.
        assertEquals(2, files.size());
        // The host's pipe is a file that the provider's writer fills in the background.
        try (InputStream in = screen.getContentResolver().openInputStream(files.get(0))) {
            byte[] first = new byte[1];
            // Only a positive byte count ends the wait, so the test reads as soon as the writer
            // has produced data.
            await(() -> { try { return in.read(first) > 0; } catch (java.io.IOException e) { return false; } });
            // Only the first byte is compared, so the file does not need to be complete.
            assertEquals((byte) 0xff, first[0]);
        }
    }

    @Test
    public void theAlbumIsDownloadedIntoAFolderOfItsName() throws Exception {
        ThumbnailActivity screen = open("Coast");
        // The overflow menu opens a dialog; its export row asks a question, which the positive
        // button confirms.
        shadowOf(screen).clickMenuItem(R.id.overflow);
        ShadowDialog.getLatestDialog().findViewById(R.id.action_export).performClick();
        press(DialogAction.POSITIVE);
        // The album downloads into a folder named after the album inside the download directory,
        // with one file per photo.
        File folder = new File(SDKHelper.getDownloadDirectory(screen), "Coast");
        await(() -> folder.list() != null && folder.list().length == 2);
        assertEquals(2, folder.list().length);
    }

    @Test
    public void selectedPhotosAreSavedToTheDownloadFolder() throws Exception {
        // External storage is reported mounted before the screen is built, so the export finds
        // storage available.
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        ThumbnailActivity screen = open("Coast");
        selectAll(screen);
        screen.handleOptionSelected(R.id.exportMultiple);
        // Selected photos go straight into the download directory, not into a folder per album.
        File folder = new File(SDKHelper.getDownloadDirectory(screen));
        await(() -> folder.list() != null && folder.list().length == 2);
        assertEquals(2, folder.list().length);
    }

    @Test
    public void hidingTheAlbumStoresItAndAsksTheListForALightRefresh() throws Exception {
        // The album id is read before the screen opens; it forms the preference key checked below.
        String coast = (String) album("Coast").get("id");
        ThumbnailActivity screen = open("Coast");
        shadowOf(screen).clickMenuItem(R.id.overflow);
        ShadowDialog.getLatestDialog().findViewById(R.id.action_hideshow).performClick();
        // The hidden flag is stored under "a" plus the album id.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(screen).getBoolean("a" + coast, false));
        assertEquals(Constants.RESULT_LIGHT_REFRESH, shadowOf(screen).getResultCode());
    }

    @Test
    public void theAlbumsSlideshowStartsTheViewerInSlideshowMode() throws Exception {
        ThumbnailActivity screen = open("Coast");
        shadowOf(screen).clickMenuItem(R.id.slideshow);
        Intent show = shadowOf(screen).getNextStartedActivity();
        assertEquals(GalleryActivity.class.getName(), show.getComponent().getClassName());
        // The viewer is started with the "slideshow" extra set to true; the false default makes a
        // missing extra fail.
        assertTrue(show.getBooleanExtra("slideshow", false));
    }
}
