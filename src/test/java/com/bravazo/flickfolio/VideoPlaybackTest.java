/*
 * Follows a video from the launcher's album grid through ThumbnailActivity to the intent that
 * starts VideoActivity, then builds that activity and inspects its player. Setup starts a
 * PhotoService with one album of two items that aren't images, logs in and turns on the
 * videoAutoPlay preference. tapTheVideo builds each screen from the intent the previous one
 * recorded, and this class's own await keeps both the looper clock and real time moving. One test
 * checks the stream URL the player is given; the other deletes the video before the player starts
 * and expects the 404 message.
 */
package com.bravazo.flickfolio;

import static com.bravazo.flickfolio.Home.titles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AbsListView;
import android.widget.TextView;

import androidx.media3.ui.PlayerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bravazo.flickfolio.operations.SnapImageOperations;
import com.bravazo.flickfolio.standin.PhotoService;
import com.bravazo.flickfolio.storage.Account;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** A video of the service, tapped in its album (videos set to play at once), in VideoActivity. */
@RunWith(RobolectricTestRunner.class)
public class VideoPlaybackTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private PhotoService service;
    private Account account;
    private String surf, waves;

    @Before
    public void loggedIn() throws Throwable {
        // start() returns the service itself, so creating and starting chain into one expression.
        service = new PhotoService(Constants.FLICKR_SECRET).start();
        System.setProperty("flickfolio.service", service.url());
        String user = service.addUser("walker", "Sam Walker");
        // Bytes that are no image: the service holds them as videos.
        surf = service.addPhoto(user, "Surf", "a clip of the surf".getBytes());
        waves = service.addPhoto(user, "Waves", "a clip of the waves".getBytes());
        // Both videos go into one album, Clips, which the launcher grid must show.
        service.addSet(user, "Clips", surf, waves);
        account = Home.login();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("videoAutoPlay", true).commit();
    }

    @After
    public void stop() {
        System.clearProperty("flickfolio.service");
        service.stop();
    }

    /** Runs the main looper until the condition holds, the clock going on (the player's own thread waits for it). */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // At most 200 rounds of 50 ms of looper time plus a 50 ms real sleep, about 10 s in all;
        // the final assertTrue fails the test if the condition still doesn't hold.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            Thread.sleep(50);
        }
        assertTrue(done.getAsBoolean());
    }

    private static void tap(AbsListView grid, String title) {
        // Finds the row by title in the adapter, builds its view and clicks it with both position
        // and id set to that index.
        int at = titles(grid.getAdapter()).indexOf(title);
        grid.performItemClick(grid.getAdapter().getView(at, null, grid), at, at);
    }

    /** From the launcher to the album, a tap on the video: the intent VideoActivity is started with. */
    private Intent tapTheVideo(String title) throws InterruptedException {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, SelectAlbumActivity.class);
        SelectAlbumActivity launcher = Robolectric.buildActivity(SelectAlbumActivity.class, launch).setup().get();
        // If the launcher shows a MaterialDialog, its positive button is clicked so that the grid
        // can be used; with no dialog showing, nothing is clicked.
        Dialog warning = ShadowDialog.getLatestDialog();
        if (warning instanceof MaterialDialog && warning.isShowing())
            ((MaterialDialog) warning).getActionButton(DialogAction.POSITIVE).performClick();
        AbsListView albums = launcher.findViewById(R.id.grid);
        await(() -> titles(albums.getAdapter()).contains("Clips"));
        // Drops whatever the launcher started during setup, so the next started activity is the
        // one the album tap starts.
        shadowOf(launcher).clearNextStartedActivities();
        tap(albums, "Clips");
        // The album screen is built from the intent the tap recorded.
        ThumbnailActivity album = Robolectric.buildActivity(ThumbnailActivity.class, shadowOf(launcher).getNextStartedActivity()).setup().get();
        AbsListView photos = album.findViewById(R.id.grid);
        await(() -> titles(photos.getAdapter()).contains(title));
        tap(photos, title);
        // The tap may start the player later, so the test waits until an activity has been
        // recorded before taking it.
        await(() -> shadowOf(album).peekNextStartedActivity() != null);
        Intent play = shadowOf(album).getNextStartedActivity();
        assertEquals(VideoActivity.class.getName(), play.getComponent().getClassName());
        return play;
    }

    @Test
    public void theStreamTheServiceGivesIsPlayed() throws Exception {
        Intent play = tapTheVideo("Surf");
        String stream = play.getStringExtra("url");
        // The stream must be the service's base URL, a numeric segment, the video's id, an
        // underscore-joined word and _360p.mp4, as in base/12/id_x7_360p.mp4; quote keeps the base
        // URL's dots and colon literal.
        assertTrue(stream, stream.matches(java.util.regex.Pattern.quote(service.url()) + "/\\d+/" + surf + "_\\w+_360p\\.mp4"));
        VideoActivity screen = Robolectric.buildActivity(VideoActivity.class, play).setup().get();
        PlayerView player = screen.findViewById(R.id.playerView);
        // The player's current item must carry exactly the URL the intent gave.
        assertEquals(Uri.parse(stream), player.getPlayer().getCurrentMediaItem().localConfiguration.uri);
    }

    @Test
    public void aStreamGoneFromTheServiceShowsItsError() throws Exception {
        // (Another video than the one played above: the player's cache keeps videos by their id.)
        Intent play = tapTheVideo("Waves");
        // Deleted (elsewhere) after its stream was looked up: the stream answers 404.
        SnapImageOperations.delete(account.getOToken(), account.getOSecret(), waves);
        VideoActivity screen = Robolectric.buildActivity(VideoActivity.class, play).setup().get();
        TextView error = screen.findViewById(R.id.video_error);
        // The error view turns visible once the player's request fails, and its text must begin
        // with the shared 404 message.
        await(() -> error.getVisibility() == View.VISIBLE);
        assertTrue(error.getText().toString(), error.getText().toString().startsWith(
                app.getString(com.bravazo.sharedlibrary.R.string.video_404)));
    }
}
