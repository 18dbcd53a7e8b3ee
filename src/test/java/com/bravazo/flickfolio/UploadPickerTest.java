package com.bravazo.flickfolio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;

import com.bravazo.sharedlibrary.MediaStoreProvider;
import com.esafirm.imagepicker.features.ImagePicker;
import com.esafirm.imagepicker.model.Image;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/**
 * The upload screen's photo picker (UploaderActivity's add button and onActivityResult; the screen
 * itself waits for classes of another issue): the photos picked in the platform's document picker
 * come back as files the upload can read.
 */
@RunWith(RobolectricTestRunner.class)
public class UploadPickerTest {
    private Activity uploader;

    private Uri photo(String name, String bytes) throws Exception {
        File file = new File(uploader.getFilesDir(), "DCIM/" + name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), bytes.getBytes(StandardCharsets.UTF_8));
        ContentValues row = new ContentValues();
        row.put("_data", file.getPath());
        row.put("_display_name", name);
        return uploader.getContentResolver().insert(Uri.parse("content://media/external/images/media"), row);
    }

    @Test
    public void pickedPhotosComeBackAsFiles() throws Exception {
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        uploader = Robolectric.buildActivity(Activity.class).setup().get();
        ImagePicker.create(uploader)
                .showCamera(false)
                .includeVideo(true)
                .folderMode(true)
                .toolbarFolderTitle(uploader.getString(com.bravazo.sharedlibrary.R.string.select_to_upload))
                .start();
        ShadowActivity.IntentForResult asked = shadowOf(uploader).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, asked.intent.getAction());
        assertTrue(asked.intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));

        Intent picked = new Intent();
        picked.setClipData(ClipData.newRawUri(null, photo("beach.jpg", "sand")));
        picked.getClipData().addItem(new ClipData.Item(photo("dunes.jpg", "wind")));
        assertTrue(ImagePicker.shouldHandle(asked.requestCode, Activity.RESULT_OK, picked));
        List<Image> images = ImagePicker.getImages(picked);
        assertEquals(2, images.size());
        assertEquals("beach.jpg", images.get(0).getName());
        assertArrayEquals("wind".getBytes(StandardCharsets.UTF_8), Files.readAllBytes(new File(images.get(1).getPath()).toPath()));
    }
}
