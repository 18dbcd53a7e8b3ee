/*
 * Checks SlideshowAlbumsActivity against a local PhotoService after the app's login. The list
 * shows the account's albums, and the single-album button writes the selection under the active
 * tab's key. A tab with no folders hides the select buttons even when a choice is saved. Each test
 * starts its own service and points the app at it through the flickfolio.service system property,
 * which stop clears.
 */
package com.bravazo.flickfolio;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.preference.PreferenceManager;
import android.view.View;

import com.bravazo.flickfolio.standin.PhotoService;
import com.bravazo.sharedlibrary.LocalTabHelper;


import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The slideshow folders screen lists the logged-in account's albums and stores the "selected" choice. */
@RunWith(RobolectricTestRunner.class)
public class SlideshowAlbumsActivityTest {
    /**
     * Assigned inside each test so that stop shuts the service that test started.
     */
    private PhotoService service;

    @After
    public void stop() {
        System.clearProperty("flickfolio.service");
        service.stop();
    }

    @Test
    public void listsTheAlbumsAndStoresTheChoice() throws Throwable {
        service = new PhotoService(Constants.FLICKR_SECRET).start();
        System.setProperty("flickfolio.service", service.url());
        String user = service.addUser("walker", "Sam Walker");
        service.addSet(user, "Coast", service.addPhoto(user, "Harbour", PhotoService.jpeg(64, 48, 0x3366aa)));
        // The app's OAuth login, the authorize page answered as the browser would.
        Context context = RuntimeEnvironment.getApplication();
        Home.login();

        SlideshowAlbumsActivity activity = Robolectric.buildActivity(SlideshowAlbumsActivity.class).setup().get();
        // The service's own lists (recent activity, recent photos, photos not in an album), then its album.
        assertEquals(4, activity.getListView().getAdapter().getCount());
        activity.findViewById(R.id.singleAlbum).performClick();
        // getInt's default 0 is what an unwritten key reads as, so reading 1 shows the button
        // stored its choice under the key of the active tab.
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(context)
                .getInt(LocalTabHelper.selectAlbumVariable(context, LocalTabHelper.activeTab(context)), 0));
    }

    @Test
    public void aTabWithNoFoldersHidesTheSelectButtonsEvenWithTheSelectedChoiceSaved() throws Throwable {
        service = new PhotoService(Constants.FLICKR_SECRET).start();
        System.setProperty("flickfolio.service", service.url());
        // This user has no sets and no photos.
        service.addUser("walker", "Sam Walker");
        Home.login();
        Context context = RuntimeEnvironment.getApplication();
        // Makes the local tab active and saves 1 under that tab's selection key before the screen
        // starts, so the hidden buttons come from the empty tab and not from a missing choice.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("local_tab", LocalTabHelper.TYPE_LOCAL)
                .putInt(LocalTabHelper.selectAlbumVariable(context, LocalTabHelper.TYPE_LOCAL), 1).commit();
        SlideshowAlbumsActivity activity = Robolectric.buildActivity(SlideshowAlbumsActivity.class).setup().get();
        assertEquals(View.GONE, activity.findViewById(R.id.selectButtons).getVisibility());
    }
}
