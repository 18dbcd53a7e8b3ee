package com.bravazo.flickfolio;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.bravazo.flickfolio.http.ServiceHost;
import com.bravazo.flickfolio.operations.SnapBasicOperations;
import com.bravazo.flickfolio.standin.PhotoService;
import com.bravazo.flickfolio.storage.Account;
import com.bravazo.flickfolio.storage.AccountFile;
import com.bravazo.sharedlibrary.LocalTabHelper;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The slideshow folders screen lists the logged-in account's albums and stores the "selected" choice. */
@RunWith(RobolectricTestRunner.class)
public class SlideshowAlbumsActivityTest {
    private PhotoService service;

    @After
    public void stop() {
        System.clearProperty("flickfolio.service");
        service.stop();
    }

    private static String param(String reply, String name) {
        return Uri.parse("x://h/?" + reply).getQueryParameter(name);
    }

    @Test
    public void listsTheAlbumsAndStoresTheChoice() throws Throwable {
        service = new PhotoService(Constants.FLICKR_SECRET).start();
        System.setProperty("flickfolio.service", service.url());
        String user = service.addUser("walker", "Sam Walker");
        service.addSet(user, "Coast", service.addPhoto(user, "Harbour", PhotoService.jpeg(64, 48, 0x3366aa)));
        // The app's OAuth login, the authorize page answered as the browser would.
        String request = SnapBasicOperations.getRequestToken(false);
        HttpURLConnection page = (HttpURLConnection) new URL(ServiceHost.of("https://www.flickr.com/services/oauth/authorize?oauth_token=" + param(request, "oauth_token"))).openConnection();
        page.setInstanceFollowRedirects(false);
        String verifier = Uri.parse(page.getHeaderField("Location")).getQueryParameter("oauth_verifier");
        String access = SnapBasicOperations.getAccessToken(param(request, "oauth_token"), verifier, param(request, "oauth_token_secret"));
        Context context = RuntimeEnvironment.getApplication();
        AccountFile.write(context.openFileOutput(AccountFile.FILENAME, Context.MODE_PRIVATE),
                Collections.singletonList(new Account(param(access, "oauth_token"), param(access, "oauth_token_secret"))));

        SlideshowAlbumsActivity activity = Robolectric.buildActivity(SlideshowAlbumsActivity.class).setup().get();
        // The service's own lists (recent activity, recent photos, photos not in an album), then its album.
        assertEquals(4, activity.getListView().getAdapter().getCount());
        activity.findViewById(R.id.singleAlbum).performClick();
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(context)
                .getInt(LocalTabHelper.selectAlbumVariable(context, LocalTabHelper.activeTab(context)), 0));
    }
}
