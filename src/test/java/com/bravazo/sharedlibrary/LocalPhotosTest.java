package com.bravazo.sharedlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import androidx.exifinterface.media.ExifInterface;

import com.bravazo.sharedlibrary.database.DatabaseManager;
import com.bravazo.sharedlibrary.database.LocationCache;

import java.awt.image.BufferedImage;
import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The device tab: the media store's folders as albums, their photos, and a photo's details. */
@RunWith(RobolectricTestRunner.class)
public class LocalPhotosTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private File jpeg(File file) throws Exception {
        file.getParentFile().mkdirs();
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", file);
        return file;
    }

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

    private List<HashMap<String, Object>> maps(JSONArray array) throws Exception {
        List<HashMap<String, Object>> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++)
            list.add(PhotoUtils.fromJSON((JSONObject) array.get(i)));
        return list;
    }

    private HashMap<String, Object> named(List<HashMap<String, Object>> items, String name) {
        for (HashMap<String, Object> item : items)
            if (name.equals(item.get("title")))
                return item;
        throw new AssertionError("no " + name + " in " + items);
    }

    /** Opens the local info screen for the photo and waits for its rows to be filled. */
    private Activity info(HashMap<String, Object> photo) throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setContentView(R.layout.local_info);
        PhotoUtils.showInfo(activity, photo);
        TextView name = activity.findViewById(R.id.fileName);
        for (int i = 0; i < 200 && name.getText().length() == 0; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return activity;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static boolean shown(Activity activity, int row) {
        return activity.findViewById(row).getVisibility() == View.VISIBLE;
    }

    @Test
    public void deviceFoldersBecomeAlbumsWhosePhotosShowTheirExif() throws Exception {
        SharedConstants.APPLICATION_CONTEXT = context;
        HashMap<String, Object> config = new HashMap<>();
        config.put("metadata_location_enabled", true);
        config.put("metadata_read_size", 128L);
        RemoteConfig.remoteConfig().setDefaultsAsync(config);
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");

        File volume = new File(context.getFilesDir(), "storage/emulated/0");
        File withExif = jpeg(new File(volume, "Camera/IMG_1.jpg"));
        ExifInterface exif = new ExifInterface(withExif.getAbsolutePath());
        exif.setAttribute(ExifInterface.TAG_MAKE, "Canon");
        exif.setAttribute(ExifInterface.TAG_MODEL, "Canon EOS R5");
        exif.setAttribute(ExifInterface.TAG_DATETIME_ORIGINAL, "2023:04:15 12:30:45");
        exif.setAttribute(ExifInterface.TAG_F_NUMBER, "2.8");
        exif.setAttribute(ExifInterface.TAG_PHOTOGRAPHIC_SENSITIVITY, "400");
        exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, "48/1,51/1,0/1");
        exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, "N");
        exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, "2/1,17/1,30/1");
        exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, "E");
        exif.saveAttributes();
        addToMediaStore(withExif, "11", 2000_000L);
        addToMediaStore(jpeg(new File(volume, "Camera/IMG_2.jpg")), "11", 1000_000L);
        File empty = new File(volume, "Camera/broken.jpg");
        empty.createNewFile();
        addToMediaStore(empty, "11", 3000_000L);
        addToMediaStore(jpeg(new File(volume, "Trips/paris.jpg")), "22", 500_000L);

        // The folder that holds both albums is the storage volume; its folders are the albums.
        List<HashMap<String, Object>> albums = maps(LoadLocalAlbums.loadAlbums(context));
        assertEquals(2, albums.size());
        HashMap<String, Object> camera = named(albums, "Camera");
        assertEquals("local2.album.11", camera.get("id"));
        assertEquals(1, maps(PhotoUtils.getChildren(context, named(albums, "Trips"))).size());

        // An empty file is left out; the newest photo comes first.
        List<HashMap<String, Object>> photos = maps(PhotoUtils.getChildren(context, camera));
        assertEquals(2, photos.size());
        HashMap<String, Object> photo = photos.get(0);
        assertEquals("IMG_1.jpg", photo.get("name"));
        assertTrue(PhotoUtils.isLocalType(photo) && !PhotoUtils.isVideo(photo));

        // A place name looked up before for the photo's spot is kept in the database.
        String locale = Locale.getDefault().getLanguage() + "_" + Locale.getDefault().getCountry();
        Executors.newSingleThreadExecutor().submit(() -> DatabaseManager.getInstance(context).writeLocation(
                new LocationCache("48.850,2.292", locale, 48.85, 2.291667, "Paris, France", "Paris, France", System.currentTimeMillis()))).get();

        Activity activity = info(photo);
        assertEquals("IMG_1.jpg", text(activity, R.id.fileName));
        assertEquals("Canon EOS R5", text(activity, R.id.camera));
        assertEquals("f/2.8", text(activity, R.id.aperture));
        assertEquals("400", text(activity, R.id.iso));
        assertEquals(DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT)
                .format(new GregorianCalendar(2023, 3, 15, 12, 30, 45).getTime()), text(activity, R.id.dateTaken));
        assertEquals("48.85, 2.291667", text(activity, R.id.geolocation));
        assertEquals("Paris, France", text(activity, R.id.geolocation_label));
        assertEquals("40 x 30", text(activity, R.id.dimensions));

        // The second look comes from the database: the file is gone by now.
        assertTrue(withExif.delete());
        activity = info(maps(PhotoUtils.getChildren(context, camera)).get(0));
        assertEquals("Canon EOS R5", text(activity, R.id.camera));

        // A photo without EXIF shows its file details only.
        activity = info(photos.get(1));
        assertEquals("IMG_2.jpg", text(activity, R.id.fileName));
        assertTrue(shown(activity, R.id.dimensionsRow) && shown(activity, R.id.sizeRow));
        assertFalse(shown(activity, R.id.cameraRow) || shown(activity, R.id.dateTakenRow) || shown(activity, R.id.geoRow));
    }
}
