/*
 * Writes a small file under the external files directory and starts SnapFileProvider from its
 * manifest entry. The file then becomes a content URI through getUriForFile and is read back
 * through the ContentResolver. The test checks the URI's scheme and authority and that the bytes
 * come back unchanged.
 */
package com.bravazo.flickfolio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/** A downloaded video is handed to another app's player as a content URI of the file provider. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SnapFileProviderTest {
    /**
     * Must match the provider's manifest entry; resolveContentProvider finds the declaration by
     * this string.
     */
    private static final String AUTHORITY = "com.bravazo.flickfolio.fileprovider";

    @Test
    public void aVideoIsHandedOutThroughTheFileProvider() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File dir = new File(context.getExternalFilesDir(null), "videos");
        // The videos folder is created first, since a fresh test sandbox has none.
        dir.mkdirs();
        File video = new File(dir, "clip.mp4");
        byte[] bytes = { 0, 0, 0, 24, 'f', 't', 'y', 'p', 'm', 'p', '4', '2' };
        try (FileOutputStream out = new FileOutputStream(video)) {
            out.write(bytes);
        }
        // Robolectric starts no provider by itself: this one is started as the manifest declares it.
        ProviderInfo declared = context.getPackageManager().resolveContentProvider(AUTHORITY, PackageManager.GET_META_DATA);
        // create(declared) hands the provider the manifest's info, including the meta-data
        // requested with GET_META_DATA, which holds the path rules a file provider reads.
        Robolectric.buildContentProvider(SnapFileProvider.class).create(declared);

        Uri uri = SnapFileProvider.getUriForFile(context, AUTHORITY, video);

        assertEquals("content", uri.getScheme());
        assertEquals(AUTHORITY, uri.getAuthority());
        ByteArrayOutputStream read = new ByteArrayOutputStream();
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            byte[] buffer = new byte[64];
            // read returns -1 at the end of the stream, which ends the loop.
            for (int n; (n = in.read(buffer)) > 0; )
                read.write(buffer, 0, n);
        }
        assertArrayEquals(bytes, read.toByteArray());
    }
}
