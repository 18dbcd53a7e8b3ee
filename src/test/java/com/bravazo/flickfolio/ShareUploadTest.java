/*
 * Runs an image share into the app from start to finish against a local PhotoService. An
 * ACTION_SEND Intent opens the uploader, and its upload button starts SyncService with the upload
 * data. The test then delivers that start to a service it built and polls the service's albums
 * until the new photo shows. The app's Application instance, the stored account, the last-used
 * album preference, granted read permissions and a bound SyncService are all set up before the
 * uploader is built.
 */
package com.bravazo.flickfolio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.bravazo.flickfolio.data.SnapImage;
import com.bravazo.flickfolio.operations.Bravazo;
import com.bravazo.flickfolio.standin.PhotoService;
import com.bravazo.flickfolio.storage.Account;
import com.bravazo.flickfolio.storage.AccountFile;
import com.bravazo.sharedlibrary.LocalTabHelper;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** A photo shared into the app from another app is uploaded to the service, into the album offered. */
@RunWith(RobolectricTestRunner.class)
public class ShareUploadTest {
    /**
     * JUnit makes a new test instance per method, so each test gets its own service.
     */
    private final PhotoService service = new PhotoService(Constants.FLICKR_SECRET);

    @After
    public void stop() {
        // Clearing the property keeps later tests from pointing the app at this service after it
        // stops.
        System.clearProperty("flickfolio.service");
        service.stop();
    }

    /** The app's OAuth calls, with the authorize page answered as the browser would. */
    private Account login() throws Exception {
        return Home.authorize();
    }

    /**
     * Returns the "photos" value of the album with that title, or null if there is none; the
     * caller compares it with Integer 2 through equals, so the boxed type must match.
     */
    private Object photosIn(Bravazo bravazo, String title) throws Exception {
        for (SnapImage album : bravazo.getAlbums(RuntimeEnvironment.getApplication(), 0, true, false, true, LocalTabHelper.TYPE_SERVICE))
            if (title.equals(album.get("title")))
                return album.get("photos");
        return null;
    }

    @Test
    public void aSharedPhotoIsUploadedIntoTheAlbum() throws Throwable {
        service.start();
        System.setProperty("flickfolio.service", service.url());
        String user = service.addUser("walker", "Sam Walker");
        // The Coast set starts with one photo, so a count of 2 means the shared photo arrived.
        String coast = service.addSet(user, "Coast", service.addPhoto(user, "Harbour", PhotoService.jpeg(64, 48, 0x3366aa)));
        Application app = RuntimeEnvironment.getApplication();
        // the app's own Application doesn't start here yet: its instance, which the album sort reads, on the test's context
        com.bravazo.flickfolio.Application.sInstance = new com.bravazo.flickfolio.Application();
        // attachBaseContext is protected on ContextWrapper, so reflection gives the hand-made
        // instance the test application as its base context.
        Method attach = ContextWrapper.class.getDeclaredMethod("attachBaseContext", Context.class);
        attach.setAccessible(true);
        attach.invoke(com.bravazo.flickfolio.Application.sInstance, app);
        Account account = login();
        // Stores the logged-in account in the account file, as a single-entry list.
        AccountFile.write(app.openFileOutput(AccountFile.FILENAME, 0), Collections.singletonList(account));
        // the album last uploaded to is the one the screen offers
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("UploadGallery", coast).commit();
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_EXTERNAL_STORAGE);

        ServiceController<SyncService> sync = Robolectric.buildService(SyncService.class).create();
        // A bind to SyncService returns this instance's binder, so the uploader talks to the
        // service built here.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SyncService.class), sync.get().onBind(new Intent()));
        File photo = new File(app.getFilesDir(), "beach.jpg");
        Files.write(photo.toPath(), PhotoService.jpeg(32, 24, 0xcc8833));
        Intent share = new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(photo));
        // Checks that the manifest routes a JPEG share to UploaderActivity before the activity is
        // built with the same Intent.
        assertEquals(UploaderActivity.class.getName(), app.getPackageManager().resolveActivity(share, 0).activityInfo.name);
        UploaderActivity uploader = Robolectric.buildActivity(UploaderActivity.class, share).setup().get();
        // Runs the work the uploader posted while it started.
        shadowOf(Looper.getMainLooper()).idle();

        uploader.findViewById(R.id.upload).performClick();
        Intent upload = shadowOf(app).getNextStartedService();
        // Other service starts may be recorded too; they are skipped until the one carrying
        // UploadData, and upload ends null if none does.
        while (upload != null && !upload.hasExtra("UploadData"))
            upload = shadowOf(app).getNextStartedService();
        assertNotNull(upload);
        // Robolectric does not run started services by itself, so the Intent is delivered to the
        // created service by hand.
        sync.withIntent(upload).startCommand(0, 1);
        Bravazo bravazo = Bravazo.getInstance(app, account);
        // Polls the service up to 60 times, 200 ms apart (about 12 seconds); the assertion below
        // then reports the last count if it never reached 2.
        for (int i = 0; i < 60 && !Integer.valueOf(2).equals(photosIn(bravazo, "Coast")); i++)
            Thread.sleep(200);
        assertEquals(2, photosIn(bravazo, "Coast"));
    }
}
