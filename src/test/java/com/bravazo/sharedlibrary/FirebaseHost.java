/*
 * Sets up Firebase for tests the way a device would before the app runs. It first starts
 * firebase-sessions' SessionLifecycleService through Robolectric and registers the service's
 * binder for the exact intent the sessions client binds with. Only then does it call
 * FirebaseApp.initializeApp.
 */
package com.bravazo.sharedlibrary;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Process;

import com.google.firebase.FirebaseApp;
import com.google.firebase.sessions.SessionLifecycleService;

import org.robolectric.Robolectric;

/**
 * Starts Firebase under the host as a device does before the app's code runs: FirebaseInitProvider's
 * FirebaseApp.initializeApp (the host starts no content provider), and firebase-sessions' lifecycle
 * service bound for real (the host's bindService hands over no binder, and the sessions client's
 * failing send, reaching Crashlytics' uncaught-exception handler with no default handler behind it
 * on a JVM, ends the process).
 */
public final class FirebaseHost {
    public static void start(Application app) {
        // Returns early once any FirebaseApp exists for this application, so start can be called
        // before every test without initializing twice.
        if (!FirebaseApp.getApps(app).isEmpty())
            return;
        // The intent the sessions client binds with (SessionLifecycleServiceBinderImpl).
        Intent bind = new Intent(app, SessionLifecycleService.class).setAction(String.valueOf(Process.myPid()))
                .setPackage(app.getPackageName());
        // setupService creates the service and takes it through its lifecycle, so onBind returns a
        // binder from a live service.
        SessionLifecycleService service = Robolectric.setupService(SessionLifecycleService.class);
        // The binder is registered for an intent that matches the client's, including the pid
        // action and the package. It is registered before initializeApp so it is in place when the
        // sessions client binds.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app, SessionLifecycleService.class), service.onBind(bind));
        FirebaseApp.initializeApp(app);
    }
}
