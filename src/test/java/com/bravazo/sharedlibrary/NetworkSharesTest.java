package com.bravazo.sharedlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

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
import org.robolectric.shadows.ShadowNetworkCapabilities;

import static org.robolectric.Shadows.shadowOf;

/** The saved network shares, the active one, and how album and photo maps name their share and path. */
@RunWith(RobolectricTestRunner.class)
public class NetworkSharesTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

    @Test
    public void sharesAreSavedSwitchedAndDisconnected() throws IOException {
        SMBConnection photos = new SMBConnection("nas", "Photos", "bob", "pw", "", null, null);
        SMBConnection music = new SMBConnection("nas", "Music", "bob", "pw", "HOME", "Living room", "10.1.2.3");
        LoadSMBPhotos.addConnection(context, photos);
        LoadSMBPhotos.addConnection(context, music);
        // Editing a share saves it in place of the one on the same server and share.
        LoadSMBPhotos.addConnection(context, new SMBConnection("nas", "Photos", "bob", "new", "", null, null));
        assertEquals(Arrays.asList(music, photos), LoadSMBPhotos.loadSMBConnections(context));
        SMBConnection saved = LoadSMBPhotos.findSMBConnection(context, "NAS", "photos");
        assertEquals("new", saved.getPassword());
        assertNull(saved.getServerDisplayName());
        assertEquals("10.1.2.3", LoadSMBPhotos.findSMBConnection(context, "nas", "Music").getResolvedAddress());

        prefs.edit().putInt("local_tab", LocalTabHelper.TYPE_NETWORK).apply();
        LoadSMBPhotos.makeActiveConnection(context, music);
        LocalTabHelper.setLocalStartingLocation(context, "Live/2019", "2019", "Live");
        String musicAlbums = LocalTabHelper.albumFileVariable(context, LocalTabHelper.TYPE_NETWORK);
        new FileOutputStream(context.getFileStreamPath(musicAlbums)).close();

        // Another share starts at its top folder and keeps its own album list.
        LoadSMBPhotos.makeActiveConnection(context, photos);
        assertEquals("root", LocalTabHelper.getLocalStartingLocation(context, "root"));
        assertFalse(musicAlbums.equals(LocalTabHelper.albumFileVariable(context, LocalTabHelper.TYPE_NETWORK)));
        LoadSMBPhotos.makeActiveConnection(context, music);

        // Disconnecting forgets the share and its album list; the share left becomes the active one.
        LoadSMBPhotos.disconnectActiveConnection(context);
        assertFalse(context.getFileStreamPath(musicAlbums).exists());
        assertEquals(photos, LoadSMBPhotos.activeConnection(context));
        assertEquals(Arrays.asList(photos), LoadSMBPhotos.loadSMBConnections(context));
        LoadSMBPhotos.disconnectActiveConnection(context);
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
        assertTrue(PhotoUtils.isNetwork(album));
        // A photo map carries only server and share: the password comes from the saved share.
        HashMap<String, Object> photo = new HashMap<>();
        photo.put(SMBConnection.PROP_SERVER, "testing");
        photo.put(SMBConnection.PROP_SHARE, "tester");
        assertEquals("secret", LoadSMBPhotos.connectionFor(context, photo).getPassword());
        // The demo share has no server behind it and lists nothing.
        assertEquals(0, LoadSMBPhotos.getChildren(context, album).length());

        assertEquals("", LoadSMBPhotos.folderPath("root"));
        assertEquals("", LoadSMBPhotos.folderPath("network_root"));
        assertEquals("Trips/2020", LoadSMBPhotos.folderPath("/Trips/2020/"));
        assertEquals("Trips\\2020\\a.jpg", LoadSMBPhotos.smbPath("Trips/2020/a.jpg"));
        assertEquals("smb://nas/My%20Photos/Trips/a%20%23b.jpg",
            LoadSMBPhotos.url(new SMBConnection("nas", "My Photos", "", "", "", null, null), "Trips/a #b.jpg"));
        assertTrue(LoadSMBPhotos.isPhoto("IMG_1.JPG") && LoadSMBPhotos.isVideo("clip.mov") && !LoadSMBPhotos.isPhoto("notes.txt"));
    }

    @Test
    public void aShareThatCannotBeReachedKeepsTheDialogOpenWithTheError() throws InterruptedException {
        ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class);
        controller.get().setTheme(context.getResources().getIdentifier("Theme.AppCompat.Light", "style", context.getPackageName()));
        AppCompatActivity activity = controller.setup().get();
        LocalTabHelper tabs = new LocalTabHelper(activity, new LocalTabHelper.Callback() {
            public void showService() {}
            public void showLocal() {}
            public void showNetwork() {}
            public void showDLNA() {}
            public void refresh() {}
        });

        // On Wi-Fi, so the failure is the share's and not the device's network.
        ConnectivityManager cm = context.getSystemService(ConnectivityManager.class);
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), wifi);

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
        assertEquals(context.getString(R.string.network_connection_error, ""), error.getContentView().getText().toString());
        assertTrue(LoadSMBPhotos.loadSMBConnections(context).isEmpty());
        assertFalse(LoadSMBPhotos.connectionCache.contains(new SMBConnection(server, "Photos", "", "", "", null, null)));
    }
}
