/*
 * Tests the app's OAuth login and Bravazo's reads against a local PhotoService that is started per
 * test and reached through the flickfolio.service system property. login() runs three steps: it
 * gets a request token, opens the authorize page without following its redirect to read the
 * verifier from the Location header, and gets the access token. Those tokens build an Account for
 * Bravazo. The tests then check its album and image lists, how a bad signature is refused, and how
 * a failed reply is turned into an error message.
 */
package com.bravazo.flickfolio.operations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;

import com.bravazo.flickfolio.Constants;
import com.bravazo.flickfolio.R;
import com.bravazo.flickfolio.data.SnapAlbum;
import com.bravazo.flickfolio.data.SnapImage;
import com.bravazo.flickfolio.exceptions.UserException;
import com.bravazo.flickfolio.http.ServiceHost;
import com.bravazo.flickfolio.standin.PhotoService;
import com.bravazo.flickfolio.storage.Account;
import com.bravazo.sharedlibrary.LocalTabHelper;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Logging in to the photo service and reading it through Bravazo, against its stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PhotoServiceTest {
    private PhotoService service;
    private String user;

    @Before
    public void start() throws Exception {
        service = new PhotoService(Constants.FLICKR_SECRET).start();
        System.setProperty("flickfolio.service", service.url());
        user = service.addUser("walker", "Sam Walker");
        service.addSet(user, "Coast", service.addPhoto(user, "Harbour", PhotoService.jpeg(64, 48, 0x3366aa)));
    }

    @After
    public void stop() {
        System.clearProperty("flickfolio.service");
        service.stop();
    }

    /**
     * Splits the reply on & and then on each pair's first =, decoding values but not keys, so
     * "oauth_token=a%2Fb&x=1" gives oauth_token=a/b and x=1; a later duplicate key replaces the
     * earlier one, and a pair without = makes substring throw.
     */
    private static Map<String, String> form(String reply) {
        Map<String, String> map = new HashMap<>();
        for (String pair : reply.split("&"))
            map.put(pair.substring(0, pair.indexOf('=')), Uri.decode(pair.substring(pair.indexOf('=') + 1)));
        return map;
    }

    /** The app's OAuth calls, with the authorize page answered as the browser would. */
    private Map<String, String> login() throws Exception {
        Map<String, String> request = form(SnapBasicOperations.getRequestToken(false));
        // The authorize page is opened at the address ServiceHost.of gives for it, carrying the
        // request token.
        HttpURLConnection page = (HttpURLConnection) new URL(ServiceHost.of("https://www.flickr.com/services/oauth/authorize?oauth_token=" + request.get("oauth_token"))).openConnection();
        // Redirects aren't followed, so the 3xx answer's Location header, where a browser would go
        // next, can be read for the verifier.
        page.setInstanceFollowRedirects(false);
        String verifier = Uri.parse(page.getHeaderField("Location")).getQueryParameter("oauth_verifier");
        return form(SnapBasicOperations.getAccessToken(request.get("oauth_token"), verifier, request.get("oauth_token_secret")));
    }

    private static SnapImage[] albums(Bravazo bravazo) throws UserException {
        Context context = RuntimeEnvironment.getApplication();
        return bravazo.getAlbums(context, 0, true, false, true, LocalTabHelper.TYPE_SERVICE);
    }

    @Test
    public void loginListsTheAlbumsTheServiceHolds() throws Exception {
        Map<String, String> access = login();
        // user_nsid in the access reply must be the id addUser returned.
        assertEquals(user, access.get("user_nsid"));
        List<Object> titles = new ArrayList<>();
        for (SnapImage album : albums(Bravazo.getInstance(RuntimeEnvironment.getApplication(), new Account(access.get("oauth_token"), access.get("oauth_token_secret")))))
            titles.add(album.get("title"));
        assertTrue(titles.toString(), titles.contains("Coast"));
    }

    @Test
    public void anAlbumListsThePhotosTheServiceHoldsInIt() throws Exception {
        Map<String, String> access = login();
        Bravazo bravazo = Bravazo.getInstance(RuntimeEnvironment.getApplication(), new Account(access.get("oauth_token"), access.get("oauth_token_secret")));
        SnapAlbum coast = null;
        for (SnapImage album : albums(bravazo))
            if ("Coast".equals(album.get("title")))
                coast = (SnapAlbum) album;
        List<Object> titles = new ArrayList<>();
        for (SnapImage image : bravazo.getImages(RuntimeEnvironment.getApplication(), coast, 0, true, ""))
            titles.add(image.get("title"));
        assertEquals("[Harbour]", titles.toString());
    }

    @Test
    public void aWrongSignatureIsRefused() throws Exception {
        Map<String, String> access = login();
        try {
            // The right token with the wrong secret makes a bad signature; the service refuses it,
            // and Bravazo reports the generic unexpected-error text.
            albums(Bravazo.getInstance(RuntimeEnvironment.getApplication(), new Account(access.get("oauth_token"), "not-the-secret")));
            fail("signed with the wrong secret, yet answered");
        } catch (UserException e) {
            assertEquals(R.string.error_unexpected, e.getResourceText());
        }
    }

    @Test
    public void aFailedReplyBecomesTheErrorOfItsCode() throws Exception {
        Map<String, String> access = login();
        Bravazo bravazo = Bravazo.getInstance(RuntimeEnvironment.getApplication(), new Account(access.get("oauth_token"), access.get("oauth_token_secret")));
        try {
            // "404" is passed as a photo id the service doesn't hold, so the service's failure
            // code must map to the no-photo message.
            bravazo.getEXIF(Robolectric.buildActivity(Activity.class).get(), "404");
            fail("a photo the service doesn't hold has EXIF");
        } catch (UserException e) {
            assertEquals(R.string.error_nophoto, e.getResourceText());
        }
    }
}
