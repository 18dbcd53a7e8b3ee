/*
 * Robolectric tests that drive the upload flow against a local PhotoService reached through the
 * "flickfolio.service" system property. start() seeds two albums, logs in, registers a media store
 * provider and binds the real SyncService, so that UploaderActivity's bindService and the upload()
 * helper both reach the same service instance. pickTwo() feeds two media store photos through the
 * picker result, and upload() forwards the started service intent to SyncService by hand. titles()
 * reads album contents back from the service to check what arrived.
 */
package com.bravazo.flickfolio;

import static com.bravazo.flickfolio.Home.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.bravazo.flickfolio.data.SnapImage;
import com.bravazo.flickfolio.data.UploadData;
import com.bravazo.flickfolio.operations.Bravazo;
import com.bravazo.flickfolio.standin.PhotoService;
import com.bravazo.flickfolio.storage.Account;
import com.bravazo.sharedlibrary.LocalTabHelper;
import com.bravazo.sharedlibrary.MediaStoreProvider;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executors;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkerFactory;
import androidx.work.WorkerParameters;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;

/** Photos picked in the upload screen go to the service, into the album chosen, with their progress shown. */
@RunWith(RobolectricTestRunner.class)
public class UploadTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Built once per test instance and started in start(), so each test gets a fresh service with
     * only the users, albums and photos seeded there.
     */
    private final PhotoService service = new PhotoService(Constants.FLICKR_SECRET);
    private Account account;
    private String coast;
    private ServiceController<SyncService> sync;

    @Before
    public void start() throws Throwable {
        service.start();
        System.setProperty("flickfolio.service", service.url());
        String user = service.addUser("walker", "Sam Walker");
        // Holds the set id returned by addSet; the retry and automatic upload tests store it as
        // the target album preference.
        coast = service.addSet(user, "Coast", service.addPhoto(user, "Harbour", PhotoService.jpeg(64, 48, 0x3366aa)));
        service.addSet(user, "Hills", service.addPhoto(user, "Ridge", PhotoService.jpeg(64, 48, 0x339955)));
        // The logged-in account that titles() passes to Bravazo when it queries albums and images.
        account = Home.login();
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        // What a device on API 33+ grants: READ_EXTERNAL_STORAGE is never granted there.
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO);
        // The upload service, bound for real (the host's bindService hands over no binder).
        sync = Robolectric.buildService(SyncService.class).create();
        // Maps SyncService's component to the binder from this same created instance, so the
        // screen's binding and startCommand in upload() reach one service.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SyncService.class), sync.get().onBind(new Intent()));
    }

    @After
    public void stop() {
        // Cleared so the port set by aFailedUploadIsKeptAndRetried does not carry over to the next
        // test.
        System.clearProperty("flickfolio.service");
        service.stop();
    }

    /** A photo in the device's media store. */
    private Uri photo(String name, int colour) throws Exception {
        // The JPEG goes under the app's files directory, and the row's _data column points the
        // provider at it.
        File file = new File(app.getFilesDir(), "DCIM/" + name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), PhotoService.jpeg(32, 24, colour));
        ContentValues row = new ContentValues();
        row.put("_data", file.getPath());
        row.put("_display_name", name);
        row.put("mime_type", "image/jpeg");
        row.put("relative_path", "DCIM/Camera/");
        row.put("media_type", 1);
        // The media store keeps date_added and date_modified in seconds but datetaken in
        // milliseconds, hence the division only on these two.
        row.put("date_added", System.currentTimeMillis() / 1000);
        row.put("date_modified", System.currentTimeMillis() / 1000);
        row.put("datetaken", System.currentTimeMillis());
        // The returned content URI is what the picker result carries to the upload screen.
        return app.getContentResolver().insert(Uri.parse("content://media/external/images/media"), row);
    }

    /**
     * Titles, in service order, of every image in each album whose title matches; an exception is
     * added to the list instead of thrown, so an await on its size simply keeps waiting.
     */
    private List<Object> titles(String album) {
        List<Object> titles = new ArrayList<>();
        try {
            Bravazo bravazo = Bravazo.getInstance(app, account);
            for (SnapImage set : bravazo.getAlbums(app, 0, true, false, true, LocalTabHelper.TYPE_SERVICE))
                if (album.equals(set.get("title")))
                    for (SnapImage image : bravazo.getImages(app, (com.bravazo.flickfolio.data.SnapAlbum) set, 0, true, null))
                        titles.add(image.get("title"));
        } catch (Exception e) {
            titles.add(e);
        }
        return titles;
    }

    /** The upload screen with two photos picked in the platform's picker. */
    private UploaderActivity pickTwo() throws Exception {
        UploaderActivity uploader = Robolectric.buildActivity(UploaderActivity.class).setup().get();
        // Runs work posted to the main looper by setup before the screen is inspected.
        shadowOf(Looper.getMainLooper()).idle();
        // No permission request is expected, since start() already granted the media permissions.
        assertNull(shadowOf(uploader).getLastRequestedPermission());
        uploader.findViewById(R.id.uploadbutton).performClick();
        // The picker intent launched by the upload button; its result is answered below with a
        // ClipData of two URIs.
        ShadowActivity.IntentForResult asked = shadowOf(uploader).getNextStartedActivityForResult();
        Intent picked = new Intent();
        picked.setClipData(ClipData.newRawUri(null, photo("beach.jpg", 0xcc8833)));
        picked.getClipData().addItem(new ClipData.Item(photo("dunes.jpg", 0xaa9955)));
        shadowOf(uploader).receiveResult(asked.intent, Activity.RESULT_OK, picked);
        shadowOf(Looper.getMainLooper()).idle();
        return uploader;
    }

    /** Taps upload and hands the request to the service, as the platform would. */
    private void upload(UploaderActivity uploader, int button) {
        // Besides the upload request, the screen may start other service intents, so the loop
        // skips those without the "UploadData" extra.
        uploader.findViewById(button).performClick();
        Intent upload = shadowOf(app).getNextStartedService();
        while (upload != null && !upload.hasExtra("UploadData"))
            upload = shadowOf(app).getNextStartedService();
        assertNotNull(upload);
        // Runs the request in the bound SyncService with flags 0 and start id 1, as the platform
        // would after startService.
        sync.withIntent(upload).startCommand(0, 1);
    }

    /**
     * The adapter may still be null before the screen has filled its list, which is why callers
     * check for null first.
     */
    private static ListAdapter uploads(UploaderActivity uploader) {
        return ((ListView) uploader.findViewById(R.id.list)).getAdapter();
    }

    @Test
    public void twoPickedPhotosAreUploadedWithTheirDetailsIntoTheChosenAlbum() throws Exception {
        UploaderActivity uploader = pickTwo();
        // Opening the details editor must launch UploadDataActivity for a result; the test then
        // builds that activity from the very intent.
        uploader.findViewById(R.id.editStart).performClick();
        ShadowActivity.IntentForResult edit = shadowOf(uploader).getNextStartedActivityForResult();
        assertEquals(UploadDataActivity.class.getName(), edit.intent.getComponent().getClassName());
        UploadDataActivity details = Robolectric.buildActivity(UploadDataActivity.class, edit.intent).setup().get();
        Spinner albums = details.findViewById(R.id.spinner);
        // The album spinner is filled in the background, so the test waits for its adapter before
        // searching it.
        await(() -> albums.getAdapter() != null);
        // Selects the "Hills" entry by its label, wherever it falls among the albums.
        for (int i = 0; i < albums.getAdapter().getCount(); i++)
            if ("Hills".equals(albums.getAdapter().getItem(i)))
                albums.setSelection(i);
        ((EditText) details.findViewById(R.id.caption)).setText("Summer");
        ((EditText) details.findViewById(R.id.keywords)).setText("beach");
        details.findViewById(R.id.done).performClick();
        // Hands the details screen's result code and intent back to the uploader as its activity
        // result.
        shadowOf(uploader).receiveResult(edit.intent, shadowOf(details).getResultCode(), shadowOf(details).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();

        ListView list = uploader.findViewById(R.id.list);
        synchronized (service) {
            // while held, the service answers nothing: the uploading screen shows the first upload under way
            upload(uploader, R.id.upload);
            // Waits for both rows and for the first row's status of 1, the value the test reads as
            // an upload under way.
            await(() -> uploads(uploader) != null && uploads(uploader).getCount() == 2 && ((UploadData) uploads(uploader).getItem(0)).m_status == 1L);
            View row = uploads(uploader).getView(0, null, list);
            assertEquals(app.getString(R.string.uploading), ((TextView) row.findViewById(R.id.gallery)).getText().toString());
            assertEquals(View.VISIBLE, row.findViewById(R.id.progress).getVisibility());
        }
        // the uploading screen lists both, each followed to its end
        UploadData beach = (UploadData) uploads(uploader).getItem(0), dunes = (UploadData) uploads(uploader).getItem(1);
        // Hills starts with Ridge, and both uploads take the caption "Summer" as title, so three
        // titles mean both arrived; dunes reaching status 2 marks the end of the second.
        await(() -> titles("Hills").size() == 3 && dunes.m_status == 2L);
        assertEquals(List.of("Ridge", "Summer", "Summer"), titles("Hills"));
        assertEquals(2L, beach.m_status);
        assertEquals(2L, dunes.m_status);
    }

    @Test
    public void closingTheUploadScreenUnbindsItFromTheService() {
        org.robolectric.android.controller.ActivityController<UploaderActivity> screen = Robolectric.buildActivity(UploaderActivity.class).setup();
        // setup() binds the screen to the service, with the activity itself as the connection.
        assertTrue(shadowOf(app).getBoundServiceConnections().contains(screen.get()));
        screen.destroy();
        assertFalse(shadowOf(app).getBoundServiceConnections().contains(screen.get()));
    }

    @Test
    public void aFailedUploadIsKeptAndRetried() throws Exception {
        // the album last uploaded to is the one the screen offers
        android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit().putString("UploadGallery", coast).commit();
        UploaderActivity uploader = pickTwo();
        // the service can't be reached: nothing listens on this port
        int closed;
        // Port 0 lets the system choose a free port; the socket closes at the end of the block, so
        // connections to that port are refused.
        try (java.net.ServerSocket socket = new java.net.ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        System.setProperty("flickfolio.service", "http://localhost:" + closed);
        upload(uploader, R.id.upload);
        await(() -> uploader.findViewById(R.id.retry).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, uploader.findViewById(R.id.retry).getVisibility());
        assertEquals(2, uploads(uploader).getCount());
        // The second row is the one asserted as failed with status -2.
        assertEquals(-2L, ((UploadData) uploads(uploader).getItem(1)).m_status);
        // the failed row says the service could not be reached
        View failed = uploads(uploader).getView(1, null, uploader.findViewById(R.id.list));
        // The failed row names the unreachable host instead of an album.
        assertEquals(app.getString(R.string.notconnectedtohost), ((TextView) failed.findViewById(R.id.gallery)).getText().toString());

        // The real address is restored before the retry button sends the kept uploads again.
        System.setProperty("flickfolio.service", service.url());
        upload(uploader, R.id.retry);
        // Coast holds Harbour plus the two retried photos, three in all.
        await(() -> titles("Coast").size() == 3);
        assertEquals(3, titles("Coast").size());
    }

    @Test
    public void withAutomaticUploadOnTheWorkerUploadsANewPhotoOfTheMediaStore() throws Exception {
        // the upload settings: automatic upload into the album, on any network
        android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("autoupload", true)
                .putString("autouploadalbum", coast).putBoolean("wifi", false).commit();
        // The only new photo in the media store, which the automatic upload should find.
        photo("sunset.jpg", 0xee7722);
        // the "auto" job as WorkManager runs it (SyncWorker.scheduleAuto tags it so)
        WorkerParameters job = new WorkerParameters(UUID.randomUUID(), Data.EMPTY, List.of("auto"), new WorkerParameters.RuntimeExtras(),
                0, 0, Executors.newSingleThreadExecutor(), null, WorkerFactory.getDefaultWorkerFactory(), null, null);
        // doWork runs on the test thread and must report success before the album is checked.
        assertEquals(ListenableWorker.Result.success(), new SyncWorker(app, job).doWork());
        // The photo has no caption, so its file name becomes its title, listed after the seeded
        // Harbour.
        assertEquals(List.of("Harbour", "sunset.jpg"), titles("Coast"));
    }
}
