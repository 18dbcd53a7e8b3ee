/*
 * Starts TVLoginActivity under the television qualifier, with a local PhotoService and a
 * TVLinkServer whose address reaches the app through remote config defaults. The test waits for
 * the device code to appear, then decodes the QR image to check that it encodes the link server's
 * device page for that code. The activity, the servers and the property are all torn down in
 * finally, so a failure leaves nothing running.
 */
package com.bravazo.flickfolio;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravazo.flickfolio.http.ServiceHost;
import com.bravazo.flickfolio.standin.PhotoService;
import com.bravazo.sharedlibrary.RemoteConfig;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** Logging in on a TV: the screen shows the code the link server gave and a QR code of its link. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "television")
public class TVLoginQRTest {
    /**
     * Reads the drawable's pixels and hands them to ZXing's QR reader; the drawable must be a
     * BitmapDrawable, and decode throws, failing the test, when it finds no QR code.
     */
    private static String decode(ImageView qr) throws Exception {
        Bitmap bitmap = ((BitmapDrawable) qr.getDrawable()).getBitmap();
        // One int per pixel in row order: a 200×200 image needs 40,000 entries.
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)))).getText();
    }

    @Test
    public void theTVShowsItsCodeAndAQRCodeOfItsLink() throws Exception {
        PhotoService service = new PhotoService(Constants.FLICKR_SECRET).start();
        System.setProperty("flickfolio.service", service.url());
        TVLinkServer link = new TVLinkServer(ServiceHost.of("https://www.flickr.com/services/oauth/authorize"));
        HashMap<String, Object> config = new HashMap<>();
        // The activity's link server address comes from tv_login_domain, and setting it as a
        // remote config default points it at the local link server without any fetched values.
        config.put("tv_login_domain", link.url());
        RemoteConfig.remoteConfig().setDefaultsAsync(config);
        ActivityController<TVLoginActivity> controller = Robolectric.buildActivity(TVLoginActivity.class).setup();
        try {
            TVLoginActivity tv = controller.get();
            TextView code = tv.findViewById(R.id.code);
            // The code arrives in the background, so this polls up to 500 times, 10 ms apart
            // (about 5 seconds), idling the main looper so the posted update runs.
            for (int i = 0; i < 500 && code.getText().length() == 0; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            // The code shown must be exactly six characters long.
            assertEquals(6, code.getText().length());
            LinearLayout qr = tv.findViewById(R.id.qrlayout);
            assertEquals(View.VISIBLE, qr.getVisibility());
            // The QR image is the layout's last child, and its text must be the link server's
            // address, then the device path, then the code shown.
            assertEquals(link.url() + "/device?code=" + code.getText(),
                    decode((ImageView) qr.getChildAt(qr.getChildCount() - 1)));
        } finally {
            // Destroying the activity first ends its work before the servers it talks to are
            // stopped.
            controller.pause().stop().destroy();
            link.stop();
            System.clearProperty("flickfolio.service");
            service.stop();
        }
    }
}
