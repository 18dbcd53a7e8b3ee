/*
 * Runs a bare foreground service that shows a notification passed in by the caller. Callers use
 * the static startService and stopService. sInstanceLock orders these against onStartCommand: a
 * stop requested before the service reaches the foreground is carried out as soon as it gets
 * there, through sStopPending. A stop requested afterwards acts on sInstance.
 */
package com.bravazo.flickfolio;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import com.bravazo.flickfolio.operations.Bravazo;

/**
 * Keeps the app in the foreground with SyncService's upload notification while uploads run, as
 * ForegroundService does for downloads; the two are separate so either can stop on its own.
 */
public class UploadForegroundService extends Service {

    /** Guards sInstance, so stopService never acts on a service halfway through starting. */
    private static final Object sInstanceLock = new Object();
    /** Non-null while the service is in the foreground. */
    private static UploadForegroundService sInstance = null;
    /** Set when stopService is called, cleared by startService; a start arriving while set stops at once. */
    private static boolean sStopPending = false;

    public static void startService(Context context, int id, Notification notification) {
        Intent intent = new Intent(context, UploadForegroundService.class);
        intent.putExtra(ForegroundService.INTENT_NOTIFICATION_ID, id);
        intent.putExtra(ForegroundService.INTENT_NOTIFICATION, notification);
        synchronized (sInstanceLock) {
            sStopPending = false;
            // From Android O a start from the background must use startForegroundService, which
            // obliges the service to call startForeground soon after.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                context.startForegroundService(intent);
            else
                context.startService(intent);
        }
    }

    public static void stopService() {
        synchronized (sInstanceLock) {
            sStopPending = true;
            if (sInstance != null) {
                try {
                    // Passing true removes the notification as the service leaves the foreground.
                    sInstance.stopForeground(true);
                    sInstance.stopSelf();
                }
                catch (Throwable t) {
                    Bravazo.log("", t);
                }
                // It is cleared even if stopping threw, so a second stopService does nothing.
                sInstance = null;
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        synchronized (sInstanceLock) {
            sInstance = null;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            Notification n = (Notification) intent.getParcelableExtra(ForegroundService.INTENT_NOTIFICATION);
            if (n != null) {
                synchronized (sInstanceLock) {
                    // Entered before the pending-stop check because a service started with
                    // startForegroundService must reach the foreground even when it is about to
                    // stop; id 1 is used when the extra is missing.
                    startForeground(intent.getIntExtra(ForegroundService.INTENT_NOTIFICATION_ID, 1), n);
                    if (sStopPending) {
                        stopForeground(true);
                        stopSelf();
                    }
                    else
                        sInstance = this;
                }
            }
        }
        // The system does not recreate the service after killing it; a null intent or a missing
        // notification leaves it out of the foreground.
        return Service.START_NOT_STICKY;
    }
}
