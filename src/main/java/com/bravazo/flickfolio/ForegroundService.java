/*
 * Keeps a foreground service running with a caller-supplied notification, driven entirely through
 * the static startService and stopService methods. Those methods and the service callbacks share
 * sInstance and sStopPending under mInstanceLock. startService clears any pending stop and
 * launches the service. onStartCommand promotes the service to the foreground, then either stops
 * at once if a stop already arrived or records itself as sInstance. stopService tears down the
 * recorded instance or, if none is recorded yet, marks a pending stop, and onDestroy clears the
 * instance.
 */
package com.bravazo.flickfolio;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import com.bravazo.flickfolio.operations.Bravazo;

public class ForegroundService extends Service {

    /**
     * Intent extra keys for the notification id and the Notification parcel read back in
     * onStartCommand.
     */
    public static final String INTENT_NOTIFICATION_ID = "notification.id";
    public static final String INTENT_NOTIFICATION = "notification";

    /**
     * Guards sInstance and sStopPending across the static calls and the service callbacks.
     */
    public static Object mInstanceLock = new Object();
    /**
     * Set only once onStartCommand has called startForeground with no stop pending; cleared by
     * stopService and onDestroy.
     */
    public static ForegroundService sInstance = null;
    /**
     * Set when stopService is called before onStartCommand has run, so the pending start stops
     * as soon as it runs. Cleared by the next startService.
     */
    private static boolean sStopPending = false;

    public static void startService(Context context, int id, Notification notification) {
        Intent intent = new Intent(context, ForegroundService.class);
        intent.putExtra(INTENT_NOTIFICATION_ID, id);
        intent.putExtra(INTENT_NOTIFICATION, notification);
        Bravazo.log("ForegroundService starting foreground service");
        synchronized (mInstanceLock) {
            // Clearing the flag inside the lock keeps a stop from an earlier session from
            // cancelling this new start.
            sStopPending = false;
            // On Android O and later startForegroundService is used, which obliges the service to
            // call startForeground soon after starting; onStartCommand does so before it checks
            // for a pending stop.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                context.startForegroundService(intent);
            else
                context.startService(intent);
        }
    }

    public static void stopService() {
        synchronized (mInstanceLock) {
            Bravazo.log("ForegroundService stopping foreground: " + sInstance);
            // If onStartCommand has not run yet there is nothing to stop now, so the pending start
            // is marked to stop once it runs.
            if (sInstance == null)
                sStopPending = true;
            if (sInstance != null) {
                try {
                    Bravazo.log("ForegroundService stopping foreground and service");
                    // stopForeground(true) also removes the notification; any exception is logged
                    // and the instance is still cleared below.
                    sInstance.stopForeground(true);
                    sInstance.stopSelf();
                }
                catch (Throwable t) {
                    Bravazo.log("", t);
                }
                // After this, another stopService with no new start only sets sStopPending, and
                // the next startService clears it.
                sInstance = null;
            }
        }
    }


    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        synchronized (mInstanceLock) {
            Bravazo.log("ForegroundService onDestroy");
            // Cleared so that a stopService arriving after the system destroyed the service does
            // not call into a dead instance.
            sInstance = null;
            super.onDestroy();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // Falls back to id 1 when the extra is missing.
            int id = intent.getIntExtra(INTENT_NOTIFICATION_ID, 1);
            Notification n = (Notification) intent.getParcelableExtra(INTENT_NOTIFICATION);
            // Without an intent or a notification, nothing is started and sInstance stays
            // unchanged.
            if (n != null) {
                synchronized (mInstanceLock) {
                    Bravazo.log("ForegroundService starting service: " + id);
                    // startForeground runs even when a stop is pending, to meet the
                    // foreground-start contract, and is undone immediately after.
                    startForeground(id, n);
                    if (sStopPending) {
                        stopForeground(true);
                        stopSelf();
                    }
                    else
                        sInstance = this;
                }
            }
        }
        // START_NOT_STICKY: if the process is killed, the system does not recreate the service on
        // its own.
        return Service.START_NOT_STICKY;
    }
}
