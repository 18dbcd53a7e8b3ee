/*
 * Launches the app against a local PhotoService holding two single-photo albums and waits for
 * their titles in the launcher grid. It then draws the decor view into a bitmap and saves it as a
 * PNG. Native graphics mode makes the drawing produce real pixels, and the qualifiers fix the
 * screen at 411×731 dp at xhdpi, about 822×1462 pixels. The shown texts are printed, and the run
 * passes only if both album titles are among them.
 */
package com.bravazo.flickfolio;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.AbsListView;

import com.bravazo.flickfolio.standin.PhotoService;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (README): `mvn -B -o test -Dtest=StartApp`. Starts the stand-in photo service with an
 * account holding two albums, starts the app from its launcher under the manifest's Application, writes the
 * window to target/start.png and prints the texts it shows. Not a test of the suite (surefire runs *Test classes).
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Throwable {
        PhotoService service = new PhotoService(Constants.FLICKR_SECRET).start();
        System.setProperty("flickfolio.service", service.url());
        String user = service.addUser("walker", "Sam Walker");
        service.addSet(user, "Coast", service.addPhoto(user, "Harbour", PhotoService.jpeg(640, 480, 0x3366aa)));
        service.addSet(user, "Hills", service.addPhoto(user, "Ridge", PhotoService.jpeg(640, 480, 0x339955)));
        Home.login();
        SelectAlbumActivity launcher = Home.launch().get();
        AbsListView grid = launcher.findViewById(R.id.grid);
        // Waits until the grid's adapter lists at least the two albums before drawing.
        Home.await(() -> Home.titles(grid.getAdapter()).size() >= 2);
        Home.await(() -> false); // the album covers load in the background

        View window = launcher.getWindow().getDecorView();
        // The bitmap takes the decor view's own size, so the whole window is captured; the view
        // must already be laid out, since a zero size makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        // The path is relative to the working directory.
        try (OutputStream out = new FileOutputStream("target/start.png")) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        List<String> texts = Home.texts(window);
        System.out.println("Service " + service.url() + "; window written to target/start.png; texts shown:");
        texts.forEach(text -> System.out.println("  " + text));
        // Stopping the service before the assertion shuts it down even when the check fails.
        service.stop();
        // The message lists every text found, so a failure shows what the window held.
        assertTrue(texts.toString(), texts.contains("Coast") && texts.contains("Hills"));
    }
}
