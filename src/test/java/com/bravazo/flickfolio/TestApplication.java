// Robolectric starts this class, found by its name (Test + the manifest's Application), for every test.
package com.bravazo.flickfolio;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.bravazo.sharedlibrary.FirebaseHost;

/**
 * The app's Application as the host starts it: first what a device does before Application.onCreate
 * and Robolectric doesn't (it runs no content provider, so no FirebaseInitProvider: FirebaseHost, and
 * grants none of the manifest's permissions, which RevenueCat checks). WorkManager starts on demand through the
 * Application's Configuration.Provider.
 */
public class TestApplication extends Application {
    @Override
    public void onCreate() {
        shadowOf(this).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.ACCESS_WIFI_STATE);
        FirebaseHost.start(this);
        super.onCreate();
    }
}
