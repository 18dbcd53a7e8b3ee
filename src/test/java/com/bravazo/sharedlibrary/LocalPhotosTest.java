/*
 * Drives the home screen's device tab end to end. A photo service account is logged in per test
 * and a MediaStoreProvider is registered under the "media" authority. JPEGs are written under the
 * files dir and inserted as media rows, and the tab's albums, an album's photos, and one photo's
 * details are checked. The helpers chain the screens: follow builds the next started activity from
 * its intent, info goes from a grid cell through the viewer's menu sheet to InfoActivity, and
 * await pumps the main looper until a condition holds.
 */
package com.bravazo.sharedlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.exifinterface.media.ExifInterface;

import com.bravazo.flickfolio.Home;
import com.bravazo.flickfolio.Constants;
import com.bravazo.flickfolio.GalleryActivity;
import com.bravazo.flickfolio.InfoActivity;
import com.bravazo.flickfolio.SelectAlbumActivity;
import com.bravazo.flickfolio.ThumbnailActivity;
import com.bravazo.flickfolio.data.SnapImage;
import com.bravazo.flickfolio.standin.PhotoService;
import com.google.android.material.tabs.TabLayout;

import java.awt.image.BufferedImage;
import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The home screen's device tab: the media store's folders as albums with their counts, an album's
 * photos, and a photo's details read from its EXIF, then from the database.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalPhotosTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The photo service is started before and stopped after each test. The app reaches it through
     * the flickfolio.service system property.
     */
    private PhotoService service;

    @Before
    public void start() throws Throwable {
        // A logged-in account of the photo service, whose tab the home screen opens on.
        service = new PhotoService(Constants.FLICKR_SECRET).start();
        // Set before login, so login and the home screen reach this service.
        System.setProperty("flickfolio.service", service.url());
        service.addUser("walker", "Sam Walker");
        Home.login();
        // The device tab queries the media store only with this permission granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        // MediaStore URIs use the "media" authority, so rows inserted below and the app's queries
        // both go to this provider.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
    }

    @After
    public void stop() {
        // Clearing the property keeps later tests from reaching a stopped service.
        System.clearProperty("flickfolio.service");
        service.stop();
    }

    private File jpeg(File file) throws Exception {
        file.getParentFile().mkdirs();
        // Writes a black 40 by 30 JPEG, which the details screen later shows as "40 x 30".
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", file);
        return file;
    }

    /**
     * One row per photo. bucketId groups rows into an album and the parent folder's name is its
     * display name. DATE_MODIFIED is in seconds and DATE_TAKEN in milliseconds, so 2000_000 ms is
     * stored as 2000 s.
     */
    private void addToMediaStore(File file, String bucketId, long taken) {
        ContentValues row = new ContentValues();
        row.put(MediaStore.Files.FileColumns.MEDIA_TYPE, MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE);
        row.put(MediaStore.MediaColumns.BUCKET_ID, bucketId);
        row.put(MediaStore.MediaColumns.BUCKET_DISPLAY_NAME, file.getParentFile().getName());
        row.put(MediaStore.MediaColumns.DATE_MODIFIED, taken / 1000);
        row.put(MediaStore.MediaColumns.DATE_TAKEN, taken);
        row.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        row.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
        row.put(MediaStore.MediaColumns.SIZE, file.length());
        context.getContentResolver().insert(MediaStore.Files.getContentUri("external"), row);
    }

    /**
     * Idles the main looper up to 300 times with 20 ms sleeps, about six seconds. It then asserts
     * the condition, so a timeout fails with "timed out".
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /**
     * A null adapter gives an empty list. Every item is expected to be a SnapImage.
     */
    static List<Object> titles(ListAdapter adapter) {
        List<Object> titles = new ArrayList<>();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++)
            titles.add(((SnapImage) adapter.getItem(i)).get("title"));
        return titles;
    }

    /**
     * Checks that the next started intent targets the expected screen, then builds and sets up
     * that screen with the same intent.
     */
    static <T extends Activity> T follow(Activity from, Class<T> screen) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(screen, next).setup().get();
    }

    /** Opens the viewer on the album screen's photo at that position, then its details. */
    private InfoActivity info(ThumbnailActivity album, int position) throws Exception {
        AbsListView photos = album.findViewById(com.bravazo.flickfolio.R.id.grid);
        // A grid click needs a real cell view, so the adapter's view for that position is passed
        // with it.
        photos.performItemClick(photos.getAdapter().getView(position, null, photos), position, position);
        GalleryActivity gallery = follow(album, GalleryActivity.class);
        // The viewer loads its photo in the background, and the menu acts only once a photo is
        // selected.
        await(() -> gallery.getGallery().getSelectedItem() != null);
        // The viewer's menu sheet, then its info action.
        shadowOf(gallery).clickMenuItem(com.bravazo.flickfolio.R.id.overflow);
        ShadowDialog.getLatestDialog().findViewById(com.bravazo.flickfolio.R.id.action_info).performClick();
        // The info action starts its screen asynchronously, so the test waits until a started
        // activity is queued.
        await(() -> shadowOf(gallery).peekNextStartedActivity() != null);
        InfoActivity info = follow(gallery, InfoActivity.class);
        // The details fill in after the screen opens, and a nonempty file name marks them as
        // loaded.
        await(() -> ((TextView) info.findViewById(R.id.fileName)).length() > 0);
        return info;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static boolean shown(Activity activity, int row) {
        return activity.findViewById(row).getVisibility() == View.VISIBLE;
    }

    private static boolean shown(Dialog dialog, int row) {
        return dialog.findViewById(row).getVisibility() == View.VISIBLE;
    }

    @Test
    public void deviceTabShowsFoldersAsAlbumsAndAPhotosExifThenFromTheDatabase() throws Exception {
        // Mirrors a device's primary volume under the app's files dir, so file paths look like
        // real media paths.
        File volume = new File(context.getFilesDir(), "storage/emulated/0");
        File withExif = jpeg(new File(volume, "Camera/IMG_1.jpg"));
        ExifInterface exif = new ExifInterface(withExif.getAbsolutePath());
        exif.setAttribute(ExifInterface.TAG_MAKE, "Canon");
        exif.setAttribute(ExifInterface.TAG_MODEL, "Canon EOS R5");
        exif.setAttribute(ExifInterface.TAG_DATETIME_ORIGINAL, "2023:04:15 12:30:45");
        // EXIF GPS uses degrees, minutes, seconds rationals. 48 51 0 is 48.85, and 2 17 30 is 2 +
        // 17/60 + 30/3600, about 2.291667.
        exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, "48/1,51/1,0/1");
        exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, "N");
        exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, "2/1,17/1,30/1");
        exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, "E");
        exif.saveAttributes();
        // IMG_1 is taken at 2000 s and IMG_2 at 1000 s, so IMG_1 sorts first in the album.
        addToMediaStore(withExif, "11", 2000_000L);
        addToMediaStore(jpeg(new File(volume, "Camera/IMG_2.jpg")), "11", 1000_000L);
        // An empty file is no photo.
        File empty = new File(volume, "Camera/broken.jpg");
        empty.createNewFile();
        // The empty file has the newest date but must be left out, so Camera still shows exactly
        // two photos.
        addToMediaStore(empty, "11", 3000_000L);
        // Rome sits inside Trips under its own bucket. Trips holds no photo directly.
        addToMediaStore(jpeg(new File(volume, "Trips/Rome/rome.jpg")), "22", 500_000L);

        // Launched the way the launcher does, so the home screen opens on the logged-in service's
        // tab.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(context, SelectAlbumActivity.class);
        SelectAlbumActivity home = Robolectric.buildActivity(SelectAlbumActivity.class, launch).setup().get();
        // The service's tab has no folder hierarchy to show.
        assertFalse(shown(Home.accountSheet(home), com.bravazo.flickfolio.R.id.action_showtree));
        TabLayout tabs = home.findViewById(R.id.shared_local_tabs);
        // Tabs are matched by the tag TYPE_LOCAL rather than by position.
        for (int i = 0; i < tabs.getTabCount(); i++)
            if (Integer.valueOf(LocalTabHelper.TYPE_LOCAL).equals(tabs.getTabAt(i).getTag()))
                tabs.getTabAt(i).select();
        AbsListView grid = home.findViewById(com.bravazo.flickfolio.R.id.grid);
        // In the first view the device tab lists Camera and Trips, the top-level folders.
        await(() -> titles(grid.getAdapter()).size() == 2);
        assertTrue(titles(grid.getAdapter()).toString(), titles(grid.getAdapter()).containsAll(List.of("Camera", "Trips")));
        // The volume's folders as a tree, then each folder with photos on its own.
        Dialog sheet = Home.accountSheet(home);
        assertTrue(shown(sheet, com.bravazo.flickfolio.R.id.action_showtree));
        // The toggle switches to folders that hold photos directly, so Trips gives way to Rome.
        sheet.findViewById(com.bravazo.flickfolio.R.id.action_showtree).performClick();
        await(() -> titles(grid.getAdapter()).contains("Rome"));
        List<Object> titles = titles(grid.getAdapter());
        assertTrue(titles.toString(), titles.size() == 2 && titles.contains("Camera"));
        // Cell order is not asserted, so the Camera cell is found by its title.
        int camera = titles.indexOf("Camera");
        View cell = grid.getAdapter().getView(camera, null, grid);
        grid.performItemClick(cell, camera, camera);
        ThumbnailActivity album = follow(home, ThumbnailActivity.class);
        AbsListView photos = album.findViewById(com.bravazo.flickfolio.R.id.grid);
        await(() -> titles(photos.getAdapter()).size() == 2);
        // The newest first.
        assertEquals(List.of("IMG_1.jpg", "IMG_2.jpg"), titles(photos.getAdapter()));

        // Position 0 is IMG_1, the newest, whose EXIF was filled in above.
        InfoActivity info = info(album, 0);
        assertEquals("IMG_1.jpg", text(info, R.id.fileName));
        assertEquals("Canon EOS R5", text(info, R.id.camera));
        // GregorianCalendar months count from 0, so 3 is April, matching the EXIF "2023:04:15".
        // The format uses the default locale's medium date and short time.
        assertEquals(DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT)
                .format(new GregorianCalendar(2023, 3, 15, 12, 30, 45).getTime()), text(info, R.id.dateTaken));
        // Both coordinates are positive because the refs are N and E.
        assertEquals("48.85, 2.291667", text(info, R.id.geolocation));
        assertEquals("40 x 30", text(info, R.id.dimensions));

        // The second look comes from the database: the file is gone by now.
        assertTrue(withExif.delete());
        // The file was deleted before this second look, so the camera model can only come from the
        // database.
        assertEquals("Canon EOS R5", text(info(album, 0), R.id.camera));

        // A photo without EXIF shows its file details only.
        info = info(album, 1);
        assertEquals("IMG_2.jpg", text(info, R.id.fileName));
        assertTrue(shown(info, R.id.dimensionsRow) && shown(info, R.id.sizeRow));
        // Without EXIF, only the file rows for dimensions and size show, and the camera, date
        // taken and location rows are hidden.
        assertFalse(shown(info, R.id.cameraRow) || shown(info, R.id.dateTakenRow) || shown(info, R.id.geoRow));
    }
}
