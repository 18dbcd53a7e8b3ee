/*
 * Exercises how saved SMB shares are stored, replaced, looked up, made active and forgotten, and
 * how album and photo maps and paths refer to a share. End-to-end tests drive the add-share form
 * against an unreachable loopback address and against a real smbd started by the nested Samba
 * helper. Those tests poll by idling the main looper while background connections finish. The
 * Wi-Fi capability and system properties are set before the app code runs, and the properties are
 * cleared afterwards.
 */
package com.bravazo.sharedlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bravazo.flickfolio.Home;
import com.bravazo.flickfolio.Constants;
import com.bravazo.flickfolio.GalleryActivity;
import com.bravazo.flickfolio.SelectAlbumActivity;
import com.bravazo.flickfolio.ThumbnailActivity;
import com.bravazo.flickfolio.standin.PhotoService;

import java.awt.image.BufferedImage;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;
import javax.imageio.ImageIO;

import java.io.FileOutputStream;
import java.net.InetAddress;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import static org.robolectric.Shadows.shadowOf;

/** The saved network shares, the active one, and how album and photo maps name their share and path. */
@RunWith(RobolectricTestRunner.class)
public class NetworkSharesTest {
    /**
     * Robolectric gives each test a fresh application, so the saved shares and preferences here
     * start empty in every test.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

    /**
     * Marks the active network as Wi-Fi with internet access, so the app's connectivity checks
     * pass and any failure comes from the share itself.
     */
    private void onWifi() {
        ConnectivityManager cm = context.getSystemService(ConnectivityManager.class);
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(wifi).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), wifi);
    }

    @Test
    public void sharesAreSavedSwitchedAndDisconnected() throws IOException {
        // Photos has no display name or resolved address, and music carries both, so the lookups
        // below can check that those fields survive saving.
        SMBConnection photos = new SMBConnection("nas", "Photos", "bob", "pw", "", null, null);
        SMBConnection music = new SMBConnection("nas", "Music", "bob", "pw", "HOME", "Living room", "10.1.2.3");
        LoadSMBPhotos.addConnection(context, photos);
        LoadSMBPhotos.addConnection(context, music);
        // Editing a share saves it in place of the one on the same server and share.
        LoadSMBPhotos.addConnection(context, new SMBConnection("nas", "Photos", "bob", "new", "", null, null));
        // The list still equals the original photos object although its password changed, so share
        // equality does not include the password. The edited share comes after music, not in its
        // old first place.
        assertEquals(Arrays.asList(music, photos), LoadSMBPhotos.loadSMBConnections(context));
        // The upper-case server and lower-case share still find the Photos share, so the lookup
        // ignores case.
        SMBConnection saved = LoadSMBPhotos.findSMBConnection(context, "NAS", "photos");
        assertEquals("new", saved.getPassword());
        assertNull(saved.getServerDisplayName());
        assertEquals("10.1.2.3", LoadSMBPhotos.findSMBConnection(context, "nas", "Music").getResolvedAddress());

        // The starting location and the album file name are read per share only on the network
        // tab.
        prefs.edit().putInt("local_tab", LocalTabHelper.TYPE_NETWORK).apply();
        LoadSMBPhotos.makeActiveConnection(context, music);
        LocalTabHelper.setLocalStartingLocation(context, "Live/2019", "2019", "Live");
        String musicAlbums = LocalTabHelper.albumFileVariable(context, LocalTabHelper.TYPE_NETWORK);
        // An empty album file is created under the music share's name, so its deletion on
        // disconnect can be checked.
        new FileOutputStream(context.getFileStreamPath(musicAlbums)).close();

        // Another share starts at its top folder and keeps its own album list.
        LoadSMBPhotos.makeActiveConnection(context, photos);
        // The photos share has no saved starting location, so the default passed in comes back.
        assertEquals("root", LocalTabHelper.getLocalStartingLocation(context, "root"));
        assertFalse(musicAlbums.equals(LocalTabHelper.albumFileVariable(context, LocalTabHelper.TYPE_NETWORK)));
        LoadSMBPhotos.makeActiveConnection(context, music);

        // Disconnecting forgets the share and its album list; the share left becomes the active one.
        LoadSMBPhotos.disconnectActiveConnection(context);
        assertFalse(context.getFileStreamPath(musicAlbums).exists());
        assertEquals(photos, LoadSMBPhotos.activeConnection(context));
        assertEquals(Arrays.asList(photos), LoadSMBPhotos.loadSMBConnections(context));
        LoadSMBPhotos.disconnectActiveConnection(context);
        // With no shares left there is no active share, and the saved list is empty rather than
        // null.
        assertNull(LoadSMBPhotos.activeConnection(context));
        assertTrue(LoadSMBPhotos.loadSMBConnections(context).isEmpty());
    }

    @Test
    public void albumMapsNameTheirShareAndPath() throws IOException {
        SMBConnection demo = new SMBConnection("testing", "tester", "demo", "secret", "", null, null);
        LoadSMBPhotos.addConnection(context, demo);
        LoadSMBPhotos.makeActiveConnection(context, demo);

        // A starting-location album keeps its id and title and gains the active share's details.
        HashMap<String, Object> album = new HashMap<>();
        album.put("id", "Trips/2020");
        album.put("title", "2020");
        LoadSMBPhotos.loadIntoAlbumMap(context, album);
        assertEquals("Trips/2020", album.get("id"));
        assertEquals("2020", album.get("title"));
        // The map counts as a network album only because loadIntoAlbumMap added the active share's
        // details.
        assertTrue(PhotoUtils.isNetwork(album));
        // A photo map carries only server and share: the password comes from the saved share.
        HashMap<String, Object> photo = new HashMap<>();
        photo.put(SMBConnection.PROP_SERVER, "testing");
        photo.put(SMBConnection.PROP_SHARE, "tester");
        assertEquals("secret", LoadSMBPhotos.connectionFor(context, photo).getPassword());
        // The demo share has no server behind it and lists nothing.
        assertEquals(0, LoadSMBPhotos.getChildren(context, album).length());

        // Both root names map to the share's top folder as an empty path, and leading and trailing
        // slashes are removed.
        assertEquals("", LoadSMBPhotos.folderPath("root"));
        assertEquals("", LoadSMBPhotos.folderPath("network_root"));
        assertEquals("Trips/2020", LoadSMBPhotos.folderPath("/Trips/2020/"));
        // SMB paths use backslashes. The URL form percent-encodes the space in both share and path
        // as %20 and the # as %23.
        assertEquals("Trips\\2020\\a.jpg", LoadSMBPhotos.smbPath("Trips/2020/a.jpg"));
        assertEquals("smb://nas/My%20Photos/Trips/a%20%23b.jpg",
            LoadSMBPhotos.url(new SMBConnection("nas", "My Photos", "", "", "", null, null), "Trips/a #b.jpg"));
        assertTrue(LoadSMBPhotos.isPhoto("IMG_1.JPG") && LoadSMBPhotos.isVideo("clip.mov") && !LoadSMBPhotos.isPhoto("notes.txt"));
    }

    @Test
    public void aShareThatCannotBeReachedKeepsTheDialogOpenWithTheError() throws InterruptedException {
        ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class);
        // AppCompatActivity needs an AppCompat theme before setup inflates anything, and the style
        // is looked up by name.
        controller.get().setTheme(context.getResources().getIdentifier("Theme.AppCompat.Light", "style", context.getPackageName()));
        AppCompatActivity activity = controller.setup().get();
        // The tab callbacks are no-ops, because only the dialogs are checked.
        LocalTabHelper tabs = new LocalTabHelper(activity, new LocalTabHelper.Callback() {
            public void showService() {}
            public void showLocal() {}
            public void showNetwork() {}
            public void showDLNA() {}
            public void refresh() {}
        });

        // On Wi-Fi, so the failure is the share's and not the device's network.
        onWifi();

        // Passing null opens an empty form for a new share.
        SMBConnection.addNetwork(activity, tabs, null);
        MaterialDialog form = (MaterialDialog) ShadowDialog.getLatestDialog();
        // Nothing listens for SMB on the loopback address, so the connection is refused.
        String server = InetAddress.getLoopbackAddress().getHostAddress();
        ((EditText) form.findViewById(R.id.network_hostname)).setText(server);
        ((EditText) form.findViewById(R.id.network_share)).setText("Photos");
        ((EditText) form.findViewById(R.id.network_user)).setText("bob");
        ((EditText) form.findViewById(R.id.network_password)).setText("wrong");
        form.getActionButton(DialogAction.POSITIVE).performClick();
        // The form, the progress while testing, then the error.
        for (int i = 0; i < 1000 && ShadowDialog.getShownDialogs().size() < 3; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        MaterialDialog error = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertTrue(form.isShowing());
        assertEquals(context.getString(R.string.error_title), error.getTitleView().getText().toString());
        // The error text is the connection-error string formatted with an empty detail.
        assertEquals(context.getString(R.string.network_connection_error, ""), error.getContentView().getText().toString());
        assertTrue(LoadSMBPhotos.loadSMBConnections(context).isEmpty());
        // A failed test of the connection leaves nothing in the connection cache and nothing in
        // the saved shares.
        assertFalse(LoadSMBPhotos.connectionCache.contains(new SMBConnection(server, "Photos", "", "", "", null, null)));
    }

    /**
     * Debian's Samba on a loopback port of its own, as the test's user (pdbedit works unprivileged),
     * sharing a folder of two albums; its config, databases and share live in a temp folder.
     */
    static class Samba {
        /**
         * A temp folder holds the config, the smbd databases and logs, and the shared folders
         * Coast and Hills.
         */
        final Path dir;
        /**
         * The share's user is the account running the test, which lets pdbedit and smbd run
         * without root.
         */
        final String user = System.getProperty("user.name");
        final int port;
        // In a session of its own (no --no-process-group): on its way out smbd signals its whole process group.
        private final Process smbd;

        /**
         * Bind port 0 on loopback, take the port chosen and close the socket, then write smb.conf
         * pointing every state folder into the temp dir. Next add the user with pdbedit and start
         * smbd. The constructor returns only once the port accepts connections.
         */
        Samba() throws Exception {
            dir = Files.createTempDirectory("samba");
            for (String sub : new String[] { "share/Coast", "share/Hills", "private", "lock", "state", "cache", "pid", "ncalrpc" })
                Files.createDirectories(dir.resolve(sub));
            try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
                port = free.getLocalPort();
            }
            String conf = "[global]\nsmb ports = " + port + "\ninterfaces = 127.0.0.1\nbind interfaces only = yes\n"
                    + "disable netbios = yes\nserver role = standalone server\nmap to guest = never\nload printers = no\n"
                    + "printcap name = /dev/null\ndisable spoolss = yes\nlog file = " + dir.resolve("smbd.log") + "\n"
                    + "passdb backend = tdbsam:" + dir.resolve("private/passdb.tdb") + "\n";
            // Each pair gives a setting name and its subfolder, so no state is written to the
            // system folders.
            for (String[] setting : new String[][] { { "private dir", "private" }, { "lock directory", "lock" }, { "state directory", "state" },
                    { "cache directory", "cache" }, { "pid directory", "pid" }, { "ncalrpc dir", "ncalrpc" } })
                conf += setting[0] + " = " + dir.resolve(setting[1]) + "\n";
            // The share name photos is the one the add-share form fills in.
            conf += "[photos]\npath = " + dir.resolve("share") + "\nread only = yes\n";
            Files.writeString(dir.resolve("smb.conf"), conf);
            // -t makes pdbedit read the password from standard input, given twice as the new
            // password and its confirmation.
            Process add = new ProcessBuilder("pdbedit", "-s", dir.resolve("smb.conf").toString(), "-a", "-u", user, "-t")
                    .redirectErrorStream(true).start();
            add.getOutputStream().write("secret\nsecret\n".getBytes());
            add.getOutputStream().close();
            String out = new String(add.getInputStream().readAllBytes());
            // A non-zero exit fails the test with pdbedit's combined output as the message.
            assertEquals(out, 0, add.waitFor());
            // -F keeps smbd in the foreground as the child process, so destroy can stop it. Its
            // output goes to smbd.out, which is quoted if it fails to start.
            smbd = new ProcessBuilder("/usr/sbin/smbd", "-F", "-s", dir.resolve("smb.conf").toString())
                    .redirectErrorStream(true).redirectOutput(dir.resolve("smbd.out").toFile()).start();
            // This probes the port up to 100 times at 100 ms intervals, about ten seconds in all.
            for (int i = 0; i < 100; i++) {
                try (Socket probe = new Socket(InetAddress.getLoopbackAddress(), port)) {
                    return;
                } catch (IOException notYet) {
                    Thread.sleep(100);
                }
            }
            throw new IOException("smbd did not start: " + Files.readString(dir.resolve("smbd.out")));
        }

        void stop() throws Exception {
            smbd.destroy();
            smbd.waitFor();
            try (java.util.stream.Stream<Path> files = Files.walk(dir)) {
                // Sorting paths in reverse puts each child after its parent's name in reverse
                // order, so files and folders are deleted before the folders holding them.
                files.sorted(Collections.reverseOrder()).forEach(file -> file.toFile().delete());
            }
        }
    }

    /**
     * Polls up to 500 times at 20 ms, about ten seconds, idling the main looper between checks. It
     * then fails with "timed out" if the condition still does not hold.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    private static Bitmap bitmap(ImageView view) {
        // Returns null until the view shows a BitmapDrawable, which lets callers poll for a loaded
        // picture.
        return view.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) view.getDrawable()).getBitmap() : null;
    }

    /** The home screen on the network tab, its account sheet's add action, the form filled and sent. */
    private MaterialDialog addShare(SelectAlbumActivity home, Samba samba, String password) {
        Home.accountSheet(home).findViewById(com.bravazo.flickfolio.R.id.action_addaccount).performClick();
        MaterialDialog form = (MaterialDialog) ShadowDialog.getLatestDialog();
        ((EditText) form.findViewById(R.id.network_hostname)).setText(InetAddress.getLoopbackAddress().getHostAddress());
        ((EditText) form.findViewById(R.id.network_share)).setText("photos");
        ((EditText) form.findViewById(R.id.network_user)).setText(samba.user);
        ((EditText) form.findViewById(R.id.network_password)).setText(password);
        // The send is only started here. The caller waits for the connection result, because the
        // form stays open on failure and closes on success.
        form.getActionButton(DialogAction.POSITIVE).performClick();
        return form;
    }

    @Test
    public void aSambaShareAddedOnTheHomeScreenShowsItsFoldersAsAlbumsAndItsPhotos() throws Throwable {
        Samba samba = new Samba();
        // The system properties are set before the home screen launches, and they are cleared in
        // finally so later tests do not inherit them.
        PhotoService service = new PhotoService(Constants.FLICKR_SECRET).start();
        System.setProperty("flickfolio.service", service.url());
        System.setProperty("flickfolio.smb.port", String.valueOf(samba.port));
        try {
            // The 1200 by 800 photo gives the 1.5 aspect ratio checked on its thumbnail and full
            // picture.
            ImageIO.write(new BufferedImage(1200, 800, BufferedImage.TYPE_INT_RGB), "jpg", samba.dir.resolve("share/Coast/harbour.jpg").toFile());
            ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", samba.dir.resolve("share/Hills/ridge.jpg").toFile());
            // A logged-in account of the photo service.
            service.addUser("walker", "Sam Walker");
            Home.login();
            onWifi();
            // The device's storage, where the app keeps the pictures it fetched.
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
            // The network tab, switched on in Settings, chosen.
            ActivityController<SelectAlbumActivity> started = Home.launch();
            SelectAlbumActivity home = started.get();
            AbsListView serviceAlbums = home.findViewById(com.bravazo.flickfolio.R.id.grid);
            // The service albums must load before the settings change, so the tab switch does not
            // race the first load.
            await(() -> serviceAlbums.getAdapter() != null && serviceAlbums.getAdapter().getCount() > 0);
            Home.setting(started, "display", "show_network_tab");
            com.google.android.material.tabs.TabLayout tabs = home.findViewById(R.id.shared_local_tabs);
            // Tabs are found by their tag rather than their position, since enabling the network
            // tab adds a tab.
            for (int i = 0; i < tabs.getTabCount(); i++)
                if (Integer.valueOf(LocalTabHelper.TYPE_NETWORK).equals(tabs.getTabAt(i).getTag()))
                    tabs.getTabAt(i).select();
            assertEquals(LocalTabHelper.TYPE_NETWORK, LocalTabHelper.activeTab(context));

            // A wrong password: the form stays open with the connection error, nothing is saved.
            MaterialDialog form = addShare(home, samba, "wrong");
            // This waits until the latest dialog is neither the form nor the progress dialog
            // showing the testing-connection text, which leaves the error dialog.
            await(() -> ShadowDialog.getLatestDialog() != form && !(ShadowDialog.getLatestDialog() instanceof MaterialDialog
                    && ((MaterialDialog) ShadowDialog.getLatestDialog()).getContentView() != null
                    && context.getString(R.string.testing_connection).equals(((MaterialDialog) ShadowDialog.getLatestDialog()).getContentView().getText().toString())));
            MaterialDialog error = (MaterialDialog) ShadowDialog.getLatestDialog();
            assertTrue(form.isShowing());
            assertEquals(context.getString(R.string.error_title), error.getTitleView().getText().toString());
            // A reachable server that rejects the password gives the logon-failure text, unlike
            // the generic connection error for a refused connection.
            assertEquals(context.getString(R.string.error_logon_failure), error.getContentView().getText().toString());
            assertTrue(LoadSMBPhotos.loadSMBConnections(context).isEmpty());
            // Both dialogs are dismissed, so the next add's latest dialog is the new form.
            form.dismiss();
            error.dismiss();

            // The right one: the share's folders are the tab's albums.
            MaterialDialog added = addShare(home, samba, "secret");
            AbsListView grid = home.findViewById(com.bravazo.flickfolio.R.id.grid);
            // The albums list is polled until the share's two folders appear. The form closing
            // shows that the second attempt succeeded.
            await(() -> LocalPhotosTest.titles(grid.getAdapter()).size() == 2);
            assertFalse(added.isShowing());
            List<Object> albums = LocalPhotosTest.titles(grid.getAdapter());
            assertTrue(albums.toString(), albums.contains("Coast") && albums.contains("Hills"));

            int coast = albums.indexOf("Coast");
            // The click is given the cell for the Coast position, since the grid is not laid out
            // in this test.
            grid.performItemClick(grid.getAdapter().getView(coast, null, grid), coast, coast);
            ThumbnailActivity album = LocalPhotosTest.follow(home, ThumbnailActivity.class);
            AbsListView photos = album.findViewById(com.bravazo.flickfolio.R.id.grid);
            await(() -> LocalPhotosTest.titles(photos.getAdapter()).size() == 1);
            assertEquals(List.of("harbour.jpg"), LocalPhotosTest.titles(photos.getAdapter()));
            View cell = photos.getAdapter().getView(0, null, photos);
            ImageView thumbnail = cell.findViewById(com.bravazo.flickfolio.R.id.albumimage);
            await(() -> bitmap(thumbnail) != null);
            // Pictures of the 1200x800 photo, fetched from the share.
            assertEquals(1.5, bitmap(thumbnail).getWidth() / (double) bitmap(thumbnail).getHeight(), 0.01);

            photos.performItemClick(cell, 0, 0);
            GalleryActivity gallery = LocalPhotosTest.follow(album, GalleryActivity.class);
            // The gallery keeps each page's ImageView in the tag of the selected view, and the
            // check waits until it holds a bitmap.
            await(() -> gallery.getGallery().getSelectedView() != null && gallery.getGallery().getSelectedView().getTag() instanceof ImageView
                    && bitmap((ImageView) gallery.getGallery().getSelectedView().getTag()) != null);
            Bitmap full = bitmap((ImageView) gallery.getGallery().getSelectedView().getTag());
            assertEquals(1.5, full.getWidth() / (double) full.getHeight(), 0.01);

            // A folder added on the share shows after a refresh, and still when the home screen opens again.
            Files.createDirectories(samba.dir.resolve("share/Lakes"));
            ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", samba.dir.resolve("share/Lakes/shore.jpg").toFile());
            // Lakes appears only after the refresh, and launching a new home screen must also list
            // it, so the fresh album list is kept past the first activity.
            home.refresh();
            await(() -> LocalPhotosTest.titles(grid.getAdapter()).contains("Lakes"));
            AbsListView reopened = Home.launch().get().findViewById(com.bravazo.flickfolio.R.id.grid);
            await(() -> LocalPhotosTest.titles(reopened.getAdapter()).contains("Lakes"));
        } finally {
            // Cleanup runs even when an assertion fails, stopping the photo service and smbd and
            // deleting the temp folder.
            System.clearProperty("flickfolio.smb.port");
            System.clearProperty("flickfolio.service");
            service.stop();
            samba.stop();
        }
    }
}
