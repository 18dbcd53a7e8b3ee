// Robolectric starts this class, found by its name (Test + the manifest's Application), for every test.
package com.bravazo.flickfolio;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Environment;

import com.bravazo.sharedlibrary.FirebaseHost;

import org.robolectric.shadows.ShadowEnvironment;

/**
 * The app's Application as the host starts it: first what a device does before Application.onCreate
 * and Robolectric doesn't (it runs no content provider, so no FirebaseInitProvider: FirebaseHost,
 * grants none of the manifest's permissions, which RevenueCat checks, and mounts no shared storage).
 * WorkManager starts on demand through the Application's Configuration.Provider.
 */
public class TestApplication extends Application {
    @Override
    public void onCreate() {
        shadowOf(this).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.ACCESS_WIFI_STATE);
        // A device's shared storage is mounted (the host's default is none, where the photo cache,
        // album covers and downloads fail with "Bad storage state: removed").
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        FirebaseHost.start(this);
        super.onCreate();
    }
}
