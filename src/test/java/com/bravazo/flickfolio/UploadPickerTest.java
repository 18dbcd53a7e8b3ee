/*
 * Drives the upload screen from its add button through the platform's document picker to the list
 * of files it will upload. The MediaStore provider, a saved account and a bound SyncService are
 * set up by hand first. Each picked photo is written as a file and registered as a MediaStore row
 * by photo(), and the row URIs go back through the picker's result as ClipData. The test then
 * checks the row count and that the activity's EXTRA_STREAM holds URIs whose paths point at the
 * written files, in the picked order.
 */
package com.bravazo.flickfolio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListView;

import com.bravazo.flickfolio.storage.Account;
import com.bravazo.flickfolio.storage.AccountFile;
import com.bravazo.sharedlibrary.MediaStoreProvider;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** The upload screen's add button: the photos picked in the platform's document picker join its list as files. */
@RunWith(RobolectricTestRunner.class)
public class UploadPickerTest {
    /**
     * The Robolectric application that the helper and the test share: its files directory, content
     * resolver and shadow permission grants all go through it.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Writes the text's bytes under filesDir/DCIM and inserts an images row whose _data names that
     * file, returning the new row's content URI; MediaStoreProvider must already serve the media
     * authority, or the insert reaches no provider.
     */
    private Uri photo(String name, String bytes) throws Exception {
        File file = new File(app.getFilesDir(), "DCIM/" + name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), bytes.getBytes(StandardCharsets.UTF_8));
        ContentValues row = new ContentValues();
        row.put("_data", file.getPath());
        row.put("_display_name", name);
        return app.getContentResolver().insert(Uri.parse("content://media/external/images/media"), row);
    }

    @Test
    public void pickedPhotosJoinTheUploadList() throws Throwable {
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        // Grants both the media-images permission and the older external-storage read permission
        // before the activity is built.
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_EXTERNAL_STORAGE);
        // Saves one account into the app's private account file, so the upload screen finds an
        // account when it starts.
        AccountFile.write(app.openFileOutput(AccountFile.FILENAME, Context.MODE_PRIVATE),
                Collections.singletonList(new Account("token", "secret")));
        // The upload service, bound for real (the host's bindService hands over no binder).
        Intent bind = new Intent(app, SyncService.class);
        // Maps this intent to the component and to the binder from a real SyncService's onBind, so
        // the activity's bindService connects to a working service.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName(app, SyncService.class),
                Robolectric.setupService(SyncService.class).onBind(bind));
        // setup() runs create, start and resume; idling the main looper afterwards lets work
        // posted during start-up finish before the button is clicked.
        UploaderActivity uploader = Robolectric.buildActivity(UploaderActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        uploader.findViewById(R.id.uploadbutton).performClick();
        // The click asks for a result; the shadow only records the request, and receiveResult
        // below answers it.
        ShadowActivity.IntentForResult asked = shadowOf(uploader).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, asked.intent.getAction());
        Intent picked = new Intent();
        // Two URIs as ClipData items, the form a multi-select pick returns; each file gets
        // different bytes, so the two can be told apart later.
        picked.setClipData(ClipData.newRawUri(null, photo("beach.jpg", "sand")));
        picked.getClipData().addItem(new ClipData.Item(photo("dunes.jpg", "wind")));
        // Delivers RESULT_OK and the picked items for the recorded request; the idle that follows
        // runs whatever the screen posts while handling them.
        shadowOf(uploader).receiveResult(asked.intent, Activity.RESULT_OK, picked);
        shadowOf(Looper.getMainLooper()).idle();

        // One row per picked item.
        assertEquals(2, ((ListView) uploader.findViewById(R.id.list)).getAdapter().getCount());
        // The screen keeps its files on its own intent under EXTRA_STREAM: item 0 is checked by
        // name and item 1 by the bytes at its path, so both order and content are covered.
        List<Uri> files = uploader.getIntent().getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals("beach.jpg", new File(files.get(0).getPath()).getName());
        assertArrayEquals("wind".getBytes(StandardCharsets.UTF_8), Files.readAllBytes(new File(files.get(1).getPath()).toPath()));
    }
}
