package com.bravazo.sharedlibrary.webserver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The server the cast receiver and VLC fetch photos and videos from. */
@RunWith(RobolectricTestRunner.class)
public class SimpleWebServerTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void servesCachedPhotoByCastPathWithRangesAnd404() throws Exception {
        // The photo cache keeps a photo at <root>/.<album id>/.<photo id>/<file>, the path
        // CastActivity.getURL names.
        File root = folder.newFolder("photos");
        File photo = new File(root, ".72157/.5301/5301_ab_b.jpg");
        photo.getParentFile().mkdirs();
        byte[] bytes = new byte[3000];
        for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) (i * 7);
        Files.write(photo.toPath(), bytes);

        String host = InetAddress.getLoopbackAddress().getHostAddress();
        SimpleWebServer server = new SimpleWebServer(host, 0, Arrays.asList(folder.newFolder("offline"), root), true);
        server.start();
        try {
            String base = "http://" + host + ":" + server.getListeningPort();
            HttpURLConnection get = (HttpURLConnection) new URL(base + "/.72157/.5301/5301_ab_b.jpg").openConnection();
            assertEquals(200, get.getResponseCode());
            assertEquals("image/jpeg", get.getContentType());
            assertArrayEquals(bytes, read(get.getInputStream()));

            // A receiver seeking in a video asks for a byte range.
            HttpURLConnection range = (HttpURLConnection) new URL(base + "/.72157/.5301/5301_ab_b.jpg").openConnection();
            range.setRequestProperty("Range", "bytes=100-199");
            assertEquals(206, range.getResponseCode());
            assertArrayEquals(Arrays.copyOfRange(bytes, 100, 200), read(range.getInputStream()));

            HttpURLConnection missing = (HttpURLConnection) new URL(base + "/.72157/.9999/9999_cd_b.jpg").openConnection();
            assertEquals(404, missing.getResponseCode());
        } finally {
            server.stop();
        }
    }

    private static byte[] read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
        in.close();
        return out.toByteArray();
    }
}
