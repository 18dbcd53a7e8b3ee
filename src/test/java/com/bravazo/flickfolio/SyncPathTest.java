/*
 * Runs the offline sync as the scheduled job would start it and follows the result on disk.
 * syncAsScheduled sets the conditions the job checks (free storage, Wi-Fi, a charger), starts
 * SyncService with the schedule extra and waits until SYNC_DATE is written. cache and files then
 * show what landed in an album's folder. The second test also binds the running service to the
 * sync screen and deletes the cache from there, checking that both the folder and SYNC_DATE are
 * cleared.
 */
package com.bravazo.flickfolio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bravazo.flickfolio.standin.PhotoService;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

/** The offline sync as the scheduled job starts it: an album of the service into the photo cache, then deleted from the sync screen. */
@RunWith(RobolectricTestRunner.class)
public class SyncPathTest {
    private final android.app.Application app = RuntimeEnvironment.getApplication();
    private PhotoService service;

    @After
    public void stop() {
        System.clearProperty("flickfolio.service");
        service.stop();
    }

    /**
     * Polls up to 400 times, 50 ms apart (about 20 seconds), idling the main looper each round so
     * callbacks the sync posts get run; the final assertion fails the test if done never holds.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Lists every file under dir recursively, leaving out the folders themselves; listFiles gives
     * null for a missing dir, so an album that was never cached reads as an empty list.
     */
    private static List<File> files(File dir) {
        List<File> found = new ArrayList<>();
        File[] children = dir.listFiles();
        for (int i = 0; children != null && i < children.length; i++)
            if (children[i].isDirectory()) found.addAll(files(children[i]));
            else found.add(children[i]);
        return found;
    }

    /** The album's folder in the offline storage. */
    private File cache(String album) {
        // The album id follows a dot after the storage root, the same root the storage figures are
        // registered for below.
        return new File(SDKHelper.getDataDirectoryProperty(app) + SDKHelper.getStorageLocation(app) + "." + album);
    }

    /** Runs the offline pass as the scheduled job starts it, to its end. */
    private ServiceController<SyncService> syncAsScheduled() throws InterruptedException {
        // A device on Wi-Fi and on its charger, the job's conditions, with 32 GB of its 64 GB free.
        ShadowStatFs.registerStats(new File(SDKHelper.getDataDirectoryProperty(app) + SDKHelper.getStorageLocation(app)), 16 << 20, 8 << 20, 8 << 20);
        // The storage figures above are block counts: 16 << 20 is 16,777,216 blocks in all, and 8
        // << 20 is 8,388,608 free and available, exactly half; here the active network is reported
        // as connected Wi-Fi and available.
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // Battery state is read from the sticky ACTION_BATTERY_CHANGED broadcast, so a sticky one
        // with EXTRA_PLUGGED set to AC makes any later reader see the device charging.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC));

        // As SyncWorker starts it below API 31 (WifiReceiver starts it the same way, with its own extra).
        Intent job = new Intent().setClass(app, SyncService.class).putExtra("schedule", true);
        // startCommand runs onStartCommand with start id 1, and the pass goes on after it returns,
        // hence the wait below.
        ServiceController<SyncService> sync = Robolectric.buildService(SyncService.class, job).create().startCommand(0, 1);
        // A SYNC_DATE above 0 marks the end of the pass, since its default 0 means never synced.
        await(() -> PreferenceManager.getDefaultSharedPreferences(app).getLong(SyncService.SYNC_DATE, 0) > 0);
        return sync;
    }

    /** Taps the offline switch of the album's sheet. */
    private static void switchOffline(ThumbnailActivity album) {
        // The overflow item opens the album's sheet as a dialog, and action_offline inside it is
        // the offline switch.
        shadowOf(album).clickMenuItem(R.id.overflow);
        ShadowDialog.getLatestDialog().findViewById(R.id.action_offline).performClick();
    }

    @Test
    public void anAlbumSwitchedOffAndOnAgainInItsGridIsDownloadedAndOneLeftOffIsNot() throws Throwable {
        // Reuses AlbumGridTest's setup: after start, its service, user and Coast album are used
        // here, and the service is kept so stop shuts it.
        AlbumGridTest albums = new AlbumGridTest();
        albums.start();
        service = albums.service;
        String hills = service.addSet(albums.user, "Hills", service.addPhoto(albums.user, "Ridge", PhotoService.jpeg(64, 48, 0x339955)),
                service.addPhoto(albums.user, "Valley", PhotoService.jpeg(64, 48, 0x669933)));
        ThumbnailActivity coast = albums.open("Coast");
        // Coast's switch is tapped twice and Hills' once; the assertions below expect Coast in the
        // cache and Hills not.
        switchOffline(coast);
        switchOffline(coast);
        switchOffline(albums.open("Hills"));

        syncAsScheduled();
        // Coast's id comes from AlbumGridTest's album lookup, because this test did not create
        // that set.
        assertFalse(files(cache((String) albums.album("Coast").get("id"))).isEmpty());
        assertTrue(files(cache(hills)).isEmpty());
    }

    @Test
    public void scheduledSyncDownloadsAnAlbumThatTheSyncScreenDeletes() throws Throwable {
        service = new PhotoService(Constants.FLICKR_SECRET).start();
        System.setProperty("flickfolio.service", service.url());
        String user = service.addUser("walker", "Sam Walker");
        // The uploaded bytes are kept so that a cached file can be matched against them exactly.
        byte[] harbour = PhotoService.jpeg(64, 48, 0x3366aa);
        String coast = service.addSet(user, "Coast", service.addPhoto(user, "Harbour", harbour));
        Home.login();

        ServiceController<SyncService> sync = syncAsScheduled();
        File albumCache = cache(coast);
        List<File> cached = files(albumCache);
        assertFalse(cached.isEmpty());
        // At least one cached file must equal the uploaded JPEG byte for byte; a file that can't
        // be read counts as no match.
        assertTrue(cached.stream().anyMatch(f -> {
            try { return java.util.Arrays.equals(harbour, Files.readAllBytes(f.toPath())); } catch (Exception e) { return false; }
        }));

        // A bind to SyncService returns this service's binder, so the stats screen talks to the
        // pass that just ran.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SyncService.class), sync.get().onBind(new Intent()));
        SyncStatsActivity stats = Robolectric.buildActivity(SyncStatsActivity.class).setup().get();
        // The screen counts what the pass downloaded (the service's photostream lists the photo too).
        String photos = ((TextView) stats.findViewById(R.id.photos)).getText().toString();
        // The text starts with the count and a space; the number before the first space must be
        // above 0.
        assertTrue(photos, Integer.parseInt(photos.substring(0, photos.indexOf(' '))) > 0);
        stats.findViewById(R.id.button).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        // The folder is removed asynchronously, so this waits for it to go; SYNC_DATE must then be
        // back to 0, its never-synced value.
        await(() -> !albumCache.exists());
        assertEquals(0, PreferenceManager.getDefaultSharedPreferences(app).getLong(SyncService.SYNC_DATE, 0));
    }
}
