/*
 * Runs as an Android Service that does power-triggered background work: uploading new camera files
 * to a chosen album, and mirroring albums' thumbnails and full images into local storage. It also
 * works through a queue of manual uploads that arrive in start intents. onStart reads boolean
 * extras and calls powerOn, powerOff, wifiOff or an instant upload. powerOn schedules a StartSync
 * timer task whose sync call runs autoUpload and then offline. Manual uploads are merged into
 * m_uploads by checkUploadData and processed by an UploadSync task calling upload, while bound
 * clients watch and cancel them through MyServiceBinder. Timer threads, broadcast receivers and
 * binder callers all share m_lastMessage, m_startTimer, the cancel flags, the upload queue and the
 * sync locks.
 */
package com.bravazo.flickfolio;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiManager.WifiLock;
import android.os.BatteryManager;
import android.os.Binder;
import android.os.Build;
import android.os.Environment;
import android.os.FileObserver;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.bravazo.flickfolio.data.SnapAlbum;
import com.bravazo.flickfolio.data.SnapCollection;
import com.bravazo.flickfolio.data.SnapImage;
import com.bravazo.flickfolio.data.UploadData;
import com.bravazo.flickfolio.exceptions.UserException;
import com.bravazo.flickfolio.http.HttpHelpers;
import com.bravazo.flickfolio.operations.SnapAlbumOperations;
import com.bravazo.flickfolio.operations.SnapBasicOperations;
import com.bravazo.flickfolio.operations.SnapImageOperations;
import com.bravazo.flickfolio.operations.SnapUploadOperations;
import com.bravazo.flickfolio.operations.Bravazo;
import com.bravazo.flickfolio.storage.Account;
import com.bravazo.flickfolio.storage.AccountFile;
import com.bravazo.sharedlibrary.Analytics;
import com.bravazo.sharedlibrary.IAP;
import com.bravazo.sharedlibrary.LocalTabHelper;
import com.bravazo.sharedlibrary.PhotoUtils;
import com.bravazo.sharedlibrary.RemoteConfig;
import com.bravazo.sharedlibrary.SharedConstants;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Method;
import java.net.ConnectException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * Implements ICancellable so that the static helpers offline, autoUpload, delete and count can
 * poll this service for a stop request between files, albums and directory entries without holding
 * any other reference to its state.
 */
public class SyncService extends Service implements ICancellable
{
    
    /**
     * Set true at the end of every start() call and never cleared in this class, so the branch in
     * start() that schedules the search-cache cleanup runs only on the first call that finds
     * synchronization and auto upload both off.
     */
    private boolean m_active = false;
    /**
     * Guards the one-time registration of the power receivers in start(), so repeated start
     * intents don't register duplicate receivers; onDestroy clears it after unregistering them.
     */
    private boolean m_started = false;
    
    /**
     * Below API level N, sets a repeating alarm that restarts this service with the "schedule"
     * extra, first about two minutes from now and then about every 24 hours (86400000 ms). From N
     * on it does nothing. onStart treats that extra as a power-on request only when the battery
     * intent reports a plugged source, so an alarm firing on battery does not start a sync.
     */
    public static void schedule(Context ctx)
    {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            Bravazo.log("Scheduling syncservice");
            Intent msgIntent = new Intent();
            msgIntent.setClass(ctx, SyncService.class);
            msgIntent.putExtra("schedule", true);
            // The same request code 0 and an Intent of the same target and extras yield a matching
            // PendingIntent, so cancel below removes any alarm set by an earlier call and repeated
            // calls leave one alarm instead of stacking them.
            PendingIntent intent = PendingIntent.getService(ctx, 0, msgIntent, PendingIntent.FLAG_CANCEL_CURRENT);
            AlarmManager alarm = (AlarmManager) ctx.getSystemService(
                    Context.ALARM_SERVICE);
            alarm.cancel(intent);
            Bravazo.log("Scheduling syncservice - canceled pending, next run at: " + System.currentTimeMillis() + 86400000L);
            // Type 0 is AlarmManager.RTC_WAKEUP, so the trigger time is wall-clock milliseconds
            // and the device wakes for it; setInexactRepeating lets the system shift the run to
            // batch it with other alarms.
            alarm.setInexactRepeating(0, System.currentTimeMillis() + 120000L, 86400000L, intent);
        }
    }

    /**
     * Stop flag polled through isCancelled by sync, offline, autoUpload, delete and count.
     * shutdown and onDestroy set it, and resetCancel clears it at the start of each sync or
     * instant upload so an earlier stop doesn't abort a new run.
     */
    private boolean m_cancel = false;
    /**
     * Set by powerOn(force) just before scheduling, and read by sync, which then skips the
     * Wi-Fi-only check for that one pass; sync clears it once that check is passed.
     */
    private boolean m_force = false;
    private BroadcastReceiver m_powerOnReceiver = null;
    private BroadcastReceiver m_powerOffReceiver = null;
    /**
     * Non-null from powerOn scheduling a StartSync until some exit path of sync or offline, or
     * shutdown, clears it. The binder's isRunning reports it, and shutdown only sets the cancel
     * flag and message when it is non-null.
     */
    private StartSync m_startTimer = null;
    /**
     * Pending search-cache cleanup task from start(); kept so shutdown and onDestroy can cancel it
     * before it runs.
     */
    private SearchDelete m_searchTimer = null;
    
    @Override
    public boolean isCancelled()
    {
        // Reports cancelled when either the local flag is set or the JVM-wide system property
        // "flickcancel" holds any value, so code elsewhere in the process can stop a running pass
        // without a reference to this service.
        return m_cancel || System.getProperty("flickcancel") != null;        
    }

    @Override
    public void resetCancel()
    {
        // Called at the start of sync and InstantUpload so that a stop requested during an earlier
        // pass doesn't immediately end the new one.
        m_cancel = false;
        System.getProperties().remove("smugcancel");        
    }

    /**
     * Last error recorded by a sync, instant upload or upload run. sync logs it once at the start
     * of its next pass and clears it, so it never carries into a second later pass.
     */
    private Throwable m_exception = null;
    /**
     * Preference key prefixes. powerOn, offline and commitCounts append the "currentUser"
     * preference, so each user keeps their own sync date and counts; with no current user the
     * suffix is empty and the key is just "SyncDate".
     */
    public static final String SYNC_DATE = "SyncDate";
    public static final String SYNC_ALBUMS = "SyncAlbums";
    public static final String SYNC_THUMBNAILS = "SyncThumbnails";
    public static final String SYNC_PRINTS = "SyncPrints";
    public static final String SYNC_THUMBSIZE = "SyncThumbSize";
    public static final String SYNC_PRINTSIZE = "SyncPrintSize";
    /**
     * Locks taken by powerOn and sync for a sync pass and released by cleanupLocks. upload() takes
     * its own local locks under other tags, so a manual upload and a sync each hold and release
     * their own locks.
     */
    private WifiLock m_wifiLock = null;
    private WakeLock m_wakeLock = null;
    /**
     * Status text returned by the binder's getLastStatus. Nearly every path that sets it then
     * calls downloadsChanged, so a bound client refreshes its view when the text changes.
     */
    private String m_lastMessage = "Connect power to start auto offline and upload";
    
    /**
     * One FileObserver per watched directory for instant upload, built by start(); null when
     * instant upload is off or after onDestroy.
     */
    private List<FileObserver> m_fileObservers = null;
    
    /**
     * When the Constants flag tested first is set, or auto upload is off, the exact phrase
     * "download and upload" is replaced by "download", so "Auto download and upload complete"
     * would become "Auto download complete". Text without that exact phrase comes back unchanged.
     */
    public static String correctMessage(boolean autoUpload, String message)
    {
        if (Constants.AMAZON || !autoUpload)
        {
            return message.replace("download and upload", "download");
        }
        return message;
    }
    
    /**
     * Forwards to the bound client's download listener; does nothing when no client has registered
     * one, so the static helpers can call it through updateMessage at any time.
     */
    public void downloadsChanged() 
	{
		if (m_downloadServiceListener != null)
		{
			m_downloadServiceListener.downloadsChanged();
		}
	}
    
    @Override
    public void onCreate() 
    {
    	// Sets up this instance before any start intent is handled. startForeground and
    	// stopForeground are looked up by reflection, manual upload failures persisted by the last
    	// upload run are restored, and start() is called so receivers and observers exist even if
    	// no intent follows.
    	super.onCreate();
        SelectAlbumActivity.checkLogging(this);
        m_notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        try {
            // Reflective lookup using the signatures declared further down; if either method is
            // missing, both fields are nulled together in the catch.
            mStartForeground = getClass().getMethod("startForeground",
                    mStartForegroundSignature);
            mStopForeground = getClass().getMethod("stopForeground",
                    mStopForegroundSignature);
        } catch (NoSuchMethodException e) {
            Bravazo.log("", e);
            mStartForeground = mStopForeground = null;
        }
        
        // Only a non-empty list replaces m_uploads, so a client that binds after a restart sees
        // the failed items again; with nothing restored m_uploads stays null, which
        // checkUploadData treats as a fresh queue.
        List<UploadData> failures = readManualUploadFailures(this);
        if (failures != null && failures.size() > 0) {
            m_uploads = failures;
        }
        
        start();
    }

    @Override
    public void onStart(Intent intent, int startId) 
    {
        // Nothing further happens unless the account file can be read and lists at least one
        // account. Upload data is merged first, then at most one boolean extra is acted on, tested
        // in the order below. An instant-upload intent returns before start(); every other path,
        // including a null intent, ends in start().
        super.onStart(intent, startId);
        
        try
        {
            // A null list, an empty list and any read failure all return early, so without an
            // account neither start() nor any queued upload is processed for this intent.
            List<Account> account = AccountFile.read(SDKHelper.openFileInput(this, AccountFile.FILENAME));
            if (account == null) 
            {    
                return;
            }
            else if (account.size() == 0)
            {
                return;
            }
        }
        catch (Throwable t)
        {
            Bravazo.log("Error opening account file '" + AccountFile.FILENAME + "'");
            return;
        }

        
        if (intent != null)
        {
            // Runs for every non-null intent, so an intent carrying both an upload batch and a
            // power extra queues the batch and then acts on the extra.
            checkUploadData(intent);
        }

        if (intent != null && intent.getBooleanExtra("poweron", false))
        {
            powerOn();
        }
        else if (intent != null && intent.getBooleanExtra("poweroff", false))
        {
            powerOff();
        }
        else if (intent != null && intent.getBooleanExtra("wifioff", false))
        {
            wifiOff();
        }
        else if (intent != null && intent.getBooleanExtra("forceon", false))
        {
            // forceon is the only extra that passes force=true. That bypasses the elapsed-time
            // test, the inactivity slowdown and the remote switches in powerOn, and it also skips
            // the Wi-Fi-only check once in sync.
            powerOn(true);
        }
        else if (intent != null && intent.getBooleanExtra("forceoff", false))
        {
            powerOff();
        }
        else if (intent != null && intent.getBooleanExtra("instantupload", false))
        {
            Bravazo.log("SyncService...  onStart... scheduling instant upload");
            // Runs the upload 8 seconds later on a new Timer thread. A burst of file events
            // schedules one run per event; these queue on autoUpload's class-level lock, and files
            // already recorded in the uploads file are skipped by the later runs.
            Timer timer = new Timer();
            timer.schedule(new InstantUpload(), 8000L);
            return;
        }
        else if (intent != null && intent.getBooleanExtra("schedule", false))
        {
            // registerReceiver with a null receiver returns the sticky battery intent without
            // registering anything; a positive EXTRA_PLUGGED means some power source is connected,
            // and only then does the alarm lead to a sync.
            Intent batteryIntent = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            if(batteryIntent != null && batteryIntent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) > 0)
            {
                powerOn();
            }
        }

        start();
    }

    /**
     * Watches path and, recursively, every subdirectory, because a FileObserver reports events
     * only for the directory it was created on. Any path containing "/." is skipped together with
     * everything below it, so hidden folders are not watched. Each qualifying event starts this
     * service again with the "instantupload" extra.
     */
    private void createFileObservers(List<FileObserver> fileObservers, String path)
    {
        if (path != null && path.indexOf("/.") == -1)
        {
            Bravazo.log("registering FileObserver on: " + path);
            FileObserver fileObserver = new FileObserver(path, FileObserver.CLOSE_WRITE | FileObserver.MOVED_TO | FileObserver.MOVE_SELF)
            {
                @Override
                public void onEvent(int event, String path)
                {
                    Bravazo.log("SyncService...  FileObserver... " + event + " " + path);
                    if (event == FileObserver.CLOSE_WRITE ||
                            event == FileObserver.MOVED_TO ||
                            event == FileObserver.MOVE_SELF)
                    {
                        // A name matches when it contains one of these substrings anywhere after
                        // lowercasing, so "clip.mp4.tmp" or "video_01.bin" also trigger a pass;
                        // the pass itself then applies the stricter suffix filter in scanFiles.
                        if (path != null && !path.equals(".probe"))
                        {
                            String lower = path.toLowerCase();
                            if (lower.contains(".jpg") || lower.contains(".mp4") || lower.contains(".3gp") || lower.contains(".m4v") || lower.contains("video") || lower.contains(".mov"))
                            {
                                Intent msgIntent = new Intent();
                                msgIntent.setClass(SyncService.this, SyncService.class);
                                msgIntent.putExtra("instantupload", true);
                                startService(msgIntent);
                            }
                        }
                    }
                }
                
            };
            // The observer is kept in the list both so start() and onDestroy can stop it and
            // because an unreferenced FileObserver can be garbage collected and stop delivering
            // events.
            fileObserver.startWatching();
            fileObservers.add(fileObserver);
            File location = new File(path);
            // listFiles returns null for an unreadable directory, which simply ends the recursion
            // at that level.
            if (location.exists() && location.isDirectory())
            {
                File[] children = location.listFiles();
                if (children != null)
                {
                    for (File child: children)
                    {
                        if (child != null && child.isDirectory())
                        {
                            createFileObservers(fileObservers, child.getAbsolutePath());
                        }
                    }
                }
            }
        }
    }
    
    public void start() 
    {
        // Runs on every start intent. The instant-upload observers are rebuilt whenever autoupload
        // and autouploadInstantly are both on, and torn down otherwise. The power receivers are
        // registered only on the first call where synchronization or auto upload is enabled. When
        // both are off, only the first call ever schedules the search-cache cleanup.
        Bravazo.log("SyncService...  onStart... isStarted? " + m_started);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        preferences.getString("currentUser", null);
        
        // True when offline sync (default true) or auto upload (default false) is on; either one
        // needs the power receivers.
        boolean synchronize = preferences.getBoolean("synchronize", true) || preferences.getBoolean("autoupload", false);
        
        if (preferences.getBoolean("autoupload", false) && preferences.getBoolean("autouploadInstantly", false))
        {
            // Stops the previous observers before building new ones, so a change of uploadLocation
            // doesn't leave the old tree watched as well.
            if (m_fileObservers != null)
            {
                for (FileObserver observer: m_fileObservers)
                {
                    observer.stopWatching();
                }
                m_fileObservers = null;
            }
            // Defaults to the DCIM folder on external storage when no uploadLocation preference is
            // stored.
            File uploadPath = new File(preferences.getString("uploadLocation", Environment.getExternalStorageDirectory() + "/DCIM"));
            List<FileObserver> fileObservers = new ArrayList<>();
            m_fileObservers = fileObservers;
            createFileObservers(fileObservers, uploadPath.getAbsolutePath());
        }
        else
        {
            if (m_fileObservers != null)
            {
                for (FileObserver observer: m_fileObservers)
                {
                    observer.stopWatching();
                }
                m_fileObservers = null;
            }
        }            
        if (!m_started && synchronize) 
        {
            m_started = true;
            // A downloadFrequency of 4 or more also turns on the daily alarm through schedule().
            // getDownloadFrequency subtracts 4 from such values before mapping them, so 5 gives
            // the same interval as 1 with the alarm added.
            boolean downloadFirst = preferences.getInt("downloadFrequency", 0) >= 4;
            if (downloadFirst)
            {
                schedule(this);                
            }
            // When SDKHelper.VERSION equals 3, a single receiver on ACTION_BATTERY_CHANGED reads
            // EXTRA_PLUGGED on every battery update, so powerOn or powerOff runs again on each
            // update. Other values use the separate power connected and disconnected broadcasts.
            if (SDKHelper.VERSION == 3)
            {
                m_powerOnReceiver = new BroadcastReceiver(){
        
                    @Override
                    public void onReceive(Context ctx, Intent intent) 
                    {
                        if (intent != null)
                        {
                            int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
                            if (plugged > 0)
                            {
                                Bravazo.log("SyncService - receiving a power on... " + plugged);
                                powerOn();
                            }
                            else
                            {
                                Bravazo.log("SyncService - receiving a power off... " + plugged);
                                powerOff();
                            }
                        }            
                    }
                    
                };
                // Not matched by an unregister until onDestroy, which unregisters whichever
                // receivers are non-null.
                registerReceiver(m_powerOnReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            }
            else
            {
                m_powerOnReceiver = new BroadcastReceiver(){            
                    @Override
                    public void onReceive(Context ctx, Intent intent) 
                    {
                        // From N on the connected broadcast does nothing here, while the
                        // disconnected receiver below still calls powerOff on every version.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
                        {
                            powerOn();
                        }
                    }
                    
                };
                registerReceiver(m_powerOnReceiver, new IntentFilter(Intent.ACTION_POWER_CONNECTED));
                m_powerOffReceiver = new BroadcastReceiver(){
        
                    @Override
                    public void onReceive(Context ctx, Intent intent) 
                    {
                        powerOff();
                    }
                    
                };
                registerReceiver(m_powerOffReceiver, new IntentFilter(Intent.ACTION_POWER_DISCONNECTED));
            }
            // power was on before we got there
            Intent batteryIntent = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            // The power-connected broadcast only fires on a change, so the sticky battery state is
            // read once; a positive plugged value starts a sync at once through powerOn.
            if (batteryIntent != null)
            {
                Bravazo.log("SyncService - got a battery changed event...");
                int plugged = batteryIntent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
                // Debug-only logging of the plugged value and every extra of the battery intent.
                if (Constants.DEBUG)
                {
                    Bravazo.log("SyncService - plugged state: " + plugged);
                    for (String key: batteryIntent.getExtras().keySet())
                    {
                        Bravazo.log("SyncService - plugged extra: " + batteryIntent.getExtras().get(key));
                    }
                }
                if(plugged > 0)
                {
                    Bravazo.log("SyncService - emulating a power on... " + plugged);
                    powerOn();
                }
            }
        }
        else if (!m_active && !synchronize)
        {
            // post this after 30 seconds to make sure no outstanding intent did a download
            if (m_searchTimer != null)
            {
                // Cancelling any previous cleanup before scheduling the new one leaves at most one
                // pending task.
                m_searchTimer.cancel();
                m_searchTimer = null;
            }
            m_searchTimer = new SearchDelete();
            Bravazo.log("service started...  deleting search cache...");
            Timer timer = new Timer();
            // The 30-second delay runs on a new Timer; shutdown and onDestroy can still cancel the
            // task through m_searchTimer before it fires.
            timer.schedule(m_searchTimer, 30000L);
        }
        m_active = true;
    }

    public static long getDownloadFrequency(SharedPreferences preferences, boolean force)
    {
        // The default here is 1, while start() reads the same key with default 0.
        int downloadFreq = preferences.getInt("downloadFrequency", 1);
        if (downloadFreq >= 4)
        {
            // Values 4 to 7 map to 0 to 3 before lookup, e.g. 6 becomes 2; the added 4 only marks
            // that the alarm is wanted.
            downloadFreq -= 4;
        }
        
        long frequency = Constants.getFrequency(downloadFreq);
        Bravazo.log("power connected...  download frequency is set to " + frequency + "ms");
        
        long now = (new Date()).getTime();
        
        if (!force)
        {
            // A missing lastUsed defaults to now, giving a difference of 0 and no slowdown; e.g. 9
            // days of non-use (777600000 ms) exceeds 604800000 only and adds two days to the base
            // frequency.
            long lastUsed = preferences.getLong("lastUsed", System.currentTimeMillis());
            long diff = now - lastUsed;
            // unused for 270 days: turn off auto upload
            if (diff > 23328000000L)
            {
                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean("autoupload", false);
                editor.apply();
            }
            // unused for 21 days
            if (diff > 1814400000L)
            {
                // no hope, go away
                frequency = Long.MAX_VALUE;
            }
            // unused for 14 days
            else if (diff > 1209600000L)
            {
                // running, but slowing down
                frequency += 345600000L;
            }
            // unused for 7 days
            else if (diff > 604800000L)
            {
                // running, but slowing down
                frequency += 172800000L;
            }
        }
        // Long.MAX_VALUE makes powerOn's diff > frequency test false for any elapsed time, so an
        // unforced sync never starts for a user idle for three weeks.
        return frequency;
    }

    public static boolean isNetworkAllowed(Context ctx)
    {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ctx);
        if (preferences.getBoolean("wifi", true))
        {

            ConnectivityManager manager = (ConnectivityManager)ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = manager.getActiveNetworkInfo();
            if (info != null)
            {
                if (info.getType() == ConnectivityManager.TYPE_WIFI)
                {
                    return true;
                }
            }
            return false;
        }
        return true;
    }
    
    private void powerOn()
    {
        powerOn(false);
    }
    private void powerOn(boolean force)
    {
        m_force = force;
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        String cachePrefix = preferences.getString("currentUser", null);
        if (cachePrefix == null)
        {
            cachePrefix = "";
        }
        boolean wifi = true;
        // Here wifi means a Wi-Fi lock is wanted. It is false when forced or when the user allows
        // any network, so such runs never take a Wi-Fi lock in this method.
        if (force || !preferences.getBoolean("wifi", true))
        {
            wifi = false;
        }
        // Releases locks from an earlier call before new ones are made, since m_wakeLock and
        // m_wifiLock are reassigned below without releasing the previous objects.
        cleanupLocks();

        Bravazo.log("SyncService - power connected...  kicking off timer to kick off sync... forced=" + force);
        
        long now = (new Date()).getTime();
        
        // A user with no stored SyncDate gets 0, so diff is the whole epoch time and exceeds any
        // frequency short of Long.MAX_VALUE.
        long lastSync = preferences.getLong(SYNC_DATE + cachePrefix, 0);
        long diff = now - lastSync;

        long startDelay = 1000L;
        
        Bravazo.log("power connected...  checking last sync..." + diff / 1000 + " seconds have passed");
        if (m_startTimer != null)
        {
            Bravazo.log("power connected...  m_startTimer != null, so cancelling it...");
            m_startTimer.cancel();
            m_startTimer = null;
        }
        long frequency = getDownloadFrequency(preferences, force);
            
        // With both remote switches off, nothing is due unless the start is forced.
        if (!RemoteConfig.bool("enable_auto_upload") && !RemoteConfig.bool("enable_offline"))
        {
            frequency = Long.MAX_VALUE;
        }
        
        if (force || diff > frequency)
        {
            
            try
            {
                PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
                // newWakeLock returns a fresh, unheld lock, so acquire runs here; it has no
                // timeout and is held until cleanupLocks, which sync's finally block and every
                // stop path call.
                m_wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "FlickFolioWakeLock");
                if (!m_wakeLock.isHeld())
                {
                    m_wakeLock.acquire();
                    Bravazo.log("acquired wake lock");
                }
                // The Wi-Fi lock is only taken when the active network is already Wi-Fi; on mobile
                // data or with no network none is taken, and sync later rejects the pass if Wi-Fi
                // is required.
                if (wifi && (m_wifiLock == null || !m_wifiLock.isHeld()))
                {
                    boolean isWifi = false;
                    ConnectivityManager manager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo info = manager.getActiveNetworkInfo();
                    if (info != null)
                    {
                        isWifi = info.getType() == ConnectivityManager.TYPE_WIFI;
                    }
                    
                    if (isWifi)
                    {
                        try
                        {
                            WifiManager wifimanager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                            m_wifiLock = wifimanager.createWifiLock(WifiManager.WIFI_MODE_FULL, "FlickFolioWifiLock");
                            if (!m_wifiLock.isHeld())
                            {
                                m_wifiLock.acquire();
                                Bravazo.log("acquired wifi lock");
                            } 
                        }
                        catch (Throwable t)
                        {
                            Bravazo.log("unable to get wifi lock");
                        }
                    }
                }
            } 
            catch (Throwable t)
            {
                Bravazo.log("unable to acquire wake lock", t);
            }
            
            // The task carries force into sync, while m_force set above is what sync actually
            // reads for the Wi-Fi check.
            m_startTimer = new StartSync(force);
            Bravazo.log("power connected...  scheduling sync...");
            if (force)
            {
                m_lastMessage = "Starting auto offline and upload...";
                updateSyncNotification(m_lastMessage);
        		downloadsChanged();
            }
            else
            {
                m_lastMessage = "AC power connected.  Auto offline and upload will start soon...";
                updateSyncNotification(m_lastMessage);
        		downloadsChanged();
                // Forced starts keep the initial 1-second delay. Unforced ones wait 15 seconds
                // before N and 10 ms from N on.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                {
                    startDelay = 10;
                }
                else
                {
                    startDelay = 15000L;
                }
            }
            try
            {
                Timer timer = new Timer();
                // Each schedule uses a new Timer. Cancelling m_startTimer later cancels only this
                // task, not the Timer it was placed on.
                timer.schedule(m_startTimer, startDelay);
            } 
            catch (Throwable t)
            {
                // If scheduling throws, only the notification is removed; m_startTimer and the
                // locks stay as set above.
                Bravazo.log("", t);
                stopSyncNotification(this);
            }
        }
        else
        {
            // Nothing is scheduled, but locks from an earlier call were already released by
            // cleanupLocks above.
            m_lastMessage = "Auto offline and upload skipped. Not enough time has passed since last download.";
            downloadsChanged();
            stopSyncNotification(this);
        }
    }

    public void powerOff() 
    {
        // Reached from the power-disconnect receivers and from the poweroff and forceoff extras;
        // it stops both a pending and a running sync through shutdown.
        Bravazo.log("SyncService - power disconnected...  stop any scheduled or running sync...");
        shutdown("Auto offline and upload stopped due to power disconnect or user action.");
        stopSyncNotification(this);
    }

    public void wifiOff() 
    {
        // Reached from the "wifioff" start extra; same effect as powerOff, with its own status
        // text.
        Bravazo.log("SyncService - wifi disconnected...  stop any scheduled or running sync...");
        shutdown("Auto offline and upload stopped due to loss of WIFI connection.");
        stopSyncNotification(this);
    }

    private void shutdown(String message) 
    {
        // The cancel flag and status text are set only when a StartSync exists, so a stop with
        // nothing scheduled just releases locks and the notification. A pass already inside sync
        // or offline keeps running until it next polls isCancelled, and then writes its own stop
        // message.
        if (m_startTimer != null)
        {
            m_startTimer.cancel();
            m_startTimer = null;
            m_cancel = true;
            m_lastMessage = message;
            downloadsChanged();
        }
        if (m_searchTimer != null)
        {
            m_searchTimer.cancel();
            m_searchTimer = null;
        }
        cleanupLocks();
        stopSyncNotification(this);
    }

    @Override
    public void onDestroy() 
    {
        // Sets every stop flag first, so a timer task still running sees cancellation at its next
        // check. It then unregisters receivers, cancels the timers and drops the upload queue,
        // listeners and binder. The two stopForegroundCompat calls each sleep one second, so
        // teardown blocks for about two seconds before locks are released and super.onDestroy
        // runs.
        m_force = false;
        m_cancel = true;
        m_cancelUploads = true;
        m_started = false;
        
        if (m_fileObservers != null)
        {
            for (FileObserver observer: m_fileObservers)
            {
                observer.stopWatching();
            }
            m_fileObservers = null;
        }
        
        if (m_powerOnReceiver != null)
        {
            // unregisterReceiver throws for a receiver that isn't registered, so each field is
            // nulled once it has been unregistered to keep a second call from reaching it.
            unregisterReceiver(m_powerOnReceiver);
            m_powerOnReceiver = null;
        }
        if (m_powerOffReceiver != null)
        {
            unregisterReceiver(m_powerOffReceiver);
            m_powerOffReceiver = null;
        }
        if (m_startTimer != null)
        {
            m_startTimer.cancel();
            m_startTimer = null;
            m_lastMessage = "Auto offline and upload stopped due to Android OS";
            downloadsChanged();
            stopSyncNotification(this);
        }
        if (m_searchTimer != null)
        {
            m_searchTimer.cancel();
            m_searchTimer = null;
        }
        if (m_uploadTask != null)
        {
            m_uploadTask.cancel();
            m_uploadTask = null;
        }
        m_uploads = null;
        // A fresh empty map rather than null, because upload() tests m_uploadListeners for null
        // before each lookup and a still-running run keeps reading it.
        m_uploadListeners = new HashMap<String, UploadListener>();
        m_serviceBinder = null;
        m_uploadServiceListener = null;
        m_downloadServiceListener = null;
        stopForegroundCompat(SYNC, false);
        stopForegroundCompat(UPLOAD, true);
        cleanupLocks();
        super.onDestroy();
    }

    public void cleanupLocks()
    {
        // Releases and clears both sync locks. Called by powerOn before taking new ones, by sync's
        // finally block and on every stop path. Any exception from release is printed, and the
        // steps after it in the try are skipped.
        try
        {
            if (m_wakeLock != null)
            {
                m_wakeLock.release();
                m_wakeLock = null;
            }
            if (m_wifiLock != null)
            {
                m_wifiLock.release();
                m_wifiLock = null;
            }
        }
        catch (Throwable t)
        {
            t.printStackTrace();
        }
    }
    

    /**
     * Parameter types for the reflective lookups in onCreate: startForeground(int, Notification)
     * and stopForeground(boolean).
     */
    private static final Class[] mStartForegroundSignature = new Class[] {
        int.class, Notification.class};
    private static final Class[] mStopForegroundSignature = new Class[] {
        boolean.class};

    private NotificationManager m_notificationManager;
    private Method mStartForeground;
    private Method mStopForeground;
    private Object[] mStartForegroundArgs = new Object[2];
    private Object[] mStopForegroundArgs = new Object[1];
    /**
     * Notification ids. SYNC is the ongoing sync notice and UPLOAD the ongoing manual-upload
     * notice. FINISHED is the upload-failed summary, which each new sync or upload notice cancels
     * first.
     */
    private static final int SYNC = 653;
    private static final int UPLOAD = 654;
    private static final int FINISHED = 655;
    
    /**
     * Returned from onBind; onDestroy nulls it.
     */
    private MyServiceBinder m_serviceBinder = new MyServiceBinder();
    /**
     * Set by a bound client and told when the upload queue changes: after merges, cancels and the
     * end of an upload run.
     */
    private UploadServiceListener m_uploadServiceListener = null;
	private DownloadServiceListener m_downloadServiceListener = null;
    /**
     * Manual upload queue. upload() walks it by index and, at the end of a run, replaces it with
     * the failed items. Code that changes it locks the list object it currently refers to.
     */
    private List<UploadData> m_uploads = null;
    /**
     * Per-item progress listeners keyed by UploadData.m_url. It is replaced by an empty map
     * whenever a run ends or is cancelled, so a client must register again for the next batch.
     */
    private Map<String, UploadListener> m_uploadListeners = new HashMap<String, UploadListener>();
    
    /**
     * Local binder through which bound activities read the queue, register listeners and cancel
     * uploads. Its methods run on the caller's thread and act directly on the service fields,
     * alongside the Timer threads.
     */
    public class MyServiceBinder extends Binder implements SyncServiceBinder
    {

        @Override
        public List<UploadData> getUploadData() 
        {
            // Returns a copy so the caller can iterate while upload() and checkUploadData change
            // the queue; with no queue it returns an empty list instead of null.
            if (m_uploads == null)
            {
                return new ArrayList<UploadData>();
            }
            else
            {
                return new ArrayList<UploadData>(m_uploads);
            }
        }

        @Override
        public void setListener(UploadData data, UploadListener listener) 
        {
            // Keyed by the item's URL, so a second listener for the same file replaces the first.
            m_uploadListeners.put(data.m_url, listener);
        }

        @Override
        public void cancel(UploadData data)
        {
            // Marks the item under its own lock, the same lock upload() takes before marking an
            // item started. A cancel that arrives first makes upload() skip the item; one that
            // arrives after the item started doesn't stop that transfer.
            synchronized(data)
            {
                // cancelled
                data.m_status = -3L;
            }
            synchronized (m_uploads)
            {
                // While an upload run is pending or active, the item stays in place so the run's
                // index is not shifted. The run skips it and drops it from the queue at its end.
                if (m_uploadTask == null)
                {
                    // With no run pending, the item is removed at once; the status set above still
                    // tells any other holder of this object that it was cancelled.
                    m_uploads.remove(data);
                }
            }
            if (m_uploadServiceListener != null)
            {
                m_uploadServiceListener.uploadsChanged();
            }
        }

        @Override
        public void setUploadServiceListener(UploadServiceListener listener) 
        {
            m_uploadServiceListener = listener;
        }

        @Override
        public void cancel() 
        {
            // Stops the upload loop at its next check. Items not yet succeeded or cancelled stay
            // visible as failed.
            m_cancelUploads = true;
            // E.g. a queue with statuses 2, 1, 0 and -3 becomes two items, both now -2.
            // m_cancelUploads stays true until checkUploadData resets it on the next start intent.
            synchronized (m_uploads)
            {
                List<UploadData> survivors = new ArrayList<UploadData>();
                for (UploadData data: m_uploads)
                {
                    // everything not yet succeeded or cancelled is marked failed
                    if (data.m_status != 2L && data.m_status != -3L)
                    {
                        data.m_status = -2L;
                        survivors.add(data);
                    }
                }
                m_uploads = survivors;
            }
            if (m_uploadServiceListener != null)
            {
                m_uploadServiceListener.uploadsChanged();
            }
        }

        @Override
        public void clear() 
        {
            // Drops the client's listeners without touching the queue or any run in progress.
            m_uploadServiceListener = null;
            m_uploadListeners = new HashMap<String, UploadListener>();
        }

		@Override
		public void setDownloadServiceListener(DownloadServiceListener listener) 
		{
			m_downloadServiceListener = listener;
		}

        @Override
        public void removeDownloadServiceListener() 
        {
            // After this, downloadsChanged becomes a no-op until a client registers again.
            m_downloadServiceListener = null;
        }

        @Override
        public boolean isRunning()
        {
            // True while a StartSync is held, from powerOn scheduling until an exit path of sync,
            // offline or shutdown clears it; the end of autoUpload alone doesn't clear it.
            return m_startTimer != null;
        }
        
        @Override
        public String getLastStatus() {
            // Last status text written by any path, including the static helpers via
            // updateMessage.
            return m_lastMessage;
        }
    }
    
    @Override
    public IBinder onBind(Intent intent) 
    {
        // The same binder object serves every client until onDestroy nulls it.
        return m_serviceBinder;
    }

    /**
     * Runs one autoUpload pass with instant=true. That skips the per-file network check and the
     * failure-level bookkeeping and refreshes the upload album afterwards. The instantuploadWIFI
     * preference (default off) is checked once before the pass instead.
     */
    public class InstantUpload extends TimerTask
    {
        @Override
        public void run()
        {
            // Clears a stop left by an earlier pass, so a new file event after a power disconnect
            // still uploads.
            resetCancel();
            Bravazo.log("Timer task...  instant upload...");
            List<Account> account = null;
            try
            {
                account = AccountFile.read(SDKHelper.openFileInput(SyncService.this, AccountFile.FILENAME));
            }
            catch (Throwable t)
            {
                // The error is kept in m_exception for the next sync pass to log; no notification
                // was started, so none is removed.
                Bravazo.log("Error opening account file '" + AccountFile.FILENAME + "'", t);
                m_exception = t;
                return;
            }
            
            try
            {
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                boolean wifi = preferences.getBoolean("instantuploadWIFI", false);
                if (wifi)
                {
                    boolean isWifi = false;
                    ConnectivityManager manager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo info = manager.getActiveNetworkInfo();
                    if (info != null)
                    {
                        isWifi = info.getType() == ConnectivityManager.TYPE_WIFI;
                    }
                    
                    if (!isWifi)
                    {
                        Bravazo.log("SyncService - network type is not wifi...  skipping instant upload... ");
                        m_lastMessage = "Instant upload didn't start since connection is not WIFI";
                        downloadsChanged();
                        return;
                    }
                }
                
                Bravazo bravazo = Bravazo.getInstance(SyncService.this, account.get(0));
                // Root albums are fetched only so autoUpload can find the target album by id; the
                // offline pass doesn't run for instant uploads.
                SnapAlbum[] allAlbums = bravazo.getRealRootAlbums(SyncService.this, 0, false);
                autoUpload(SyncService.this, SyncService.this, bravazo, allAlbums, true, SyncService.this);
            }
            catch (UserException e)
            {
                Bravazo.log("", e);
            }
            finally
            {
                stopSyncNotification(SyncService.this);
            }
        }
        
    }
    
    
    /**
     * Carries the force flag from powerOn into sync. run executes on the Timer thread, so the
     * whole pass, with its network calls and Thread.sleep pauses, runs off the main thread.
     */
    public class StartSync extends TimerTask
    {
        boolean force = false;
        public StartSync(boolean force)
        {
            this.force = force;
        }
        
        @Override
        public void run()
        {
            Bravazo.log("Timer task...  starting sync...");
            sync(force);
        }
        
    }    

    /**
     * Scheduled by checkUploadData; runs upload() on its own Timer thread, separate from any sync
     * pass.
     */
    public class UploadSync extends TimerTask
    {
        
        @Override
        public void run()
        {
        	upload();
        }
        
    }    

    
    /**
     * Catches every throwable so that an error while deleting doesn't end the Timer thread with an
     * uncaught exception.
     */
    public class SearchDelete extends TimerTask
    {
        
        @Override
        public void run()
        {
            try {
                Bravazo.log("Timer task...  deleting search results...");
                searchDelete();
            }
            catch (Throwable t) {
                Bravazo.log("", t);
            }
        }
        
    }    

    /**
     * Set for the length of a sync pass so a second StartSync that fires meanwhile returns without
     * doing anything; offline and autoUpload called from elsewhere don't check it.
     */
    boolean mRunning = false;

    public void searchDelete()
    {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        String dataDir = SDKHelper.getDataDirectoryProperty(this);
        try
        {
            File storageLocation = new File(dataDir + SDKHelper.getStorageLocation(this));
            File[] children = storageLocation.listFiles();
            if (children != null)
            {
                for (File child: children)
                {
                    if (child.getName().startsWith(".SEARCH"))
                    {
                        Bravazo.log("Delete search cache: " + child);
                        delete(child, null);                    
                    }
                }
            }
        }
        catch (Throwable t)
        {
            Bravazo.log("UserException while deleting search cache", t);
        }
    }
    
    public void sync(boolean force)
    {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        preferences.getString("currentUser", null);
        boolean upload = preferences.getBoolean("autoupload", false);
        
        if (IAP.isEntitled(getApplicationContext()) && !SharedConstants.RUNNING_SLIDESHOW && !mRunning)
        {
            try
            {
                mRunning = true;
                resetCancel();
            
                Bravazo.log("SyncService - running");
                boolean isWifi = false;
                // Reads the m_force field that powerOn set rather than the force parameter, which
                // this check doesn't use.
                if (!m_force && preferences.getBoolean("wifi", true))
                {
                    ConnectivityManager manager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo info = manager.getActiveNetworkInfo();
                    if (info != null)
                    {
                        isWifi = info.getType() == ConnectivityManager.TYPE_WIFI;
                    }
                    
                    if (!isWifi)
                    {
                        Bravazo.log("SyncService - network type is not wifi...  skipping power on... ");
                        // m_startTimer is cleared so isRunning reports false and the next power
                        // event can schedule a new pass.
                        m_lastMessage = correctMessage(upload, "Auto offline and upload didn't start since connection is not WIFI");
                        downloadsChanged();
                        m_startTimer = null;
                        stopSyncNotification(this);
                        return;
                    }
                }
                // Cleared once the check is passed, so the next unforced pass applies the Wi-Fi
                // check again.
                m_force = false;
                m_lastMessage = correctMessage(upload, "Auto offline and upload in progress...");
                downloadsChanged();
                updateSyncNotification(m_lastMessage);
            
                // Takes the wake lock again only when powerOn's lock is missing or released, e.g.
                // when sync is called without a preceding powerOn.
                if (m_wakeLock == null || !m_wakeLock.isHeld())
                {
                    try
                    {
                        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
                        m_wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "FlickFolioWakeLock");
                        if (!m_wakeLock.isHeld())
                        {
                            m_wakeLock.acquire();
                            Bravazo.log("acquired wake lock");
                        }
                    } 
                    catch (Throwable t)
                    {
                        Bravazo.log("unable to acquire wake lock", t);
                    }
                }
                // Unlike powerOn, this takes a Wi-Fi lock whenever the active network is Wi-Fi,
                // regardless of force or the wifi preference.
                if (m_wifiLock == null || !m_wifiLock.isHeld())
                {
                    isWifi = false;
                    ConnectivityManager manager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo info = manager.getActiveNetworkInfo();
                    if (info != null)
                    {
                        isWifi = info.getType() == ConnectivityManager.TYPE_WIFI;
                    }
                    
                    if (isWifi)
                    {
                        try
                        {
                            WifiManager wifimanager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                            m_wifiLock = wifimanager.createWifiLock(WifiManager.WIFI_MODE_FULL, "FlickFolioWifiLock");
                            if (!m_wifiLock.isHeld())
                            {
                                m_wifiLock.acquire();
                                Bravazo.log("acquired wifi lock");
                            } 
                        }
                        catch (Throwable t)
                        {
                            Bravazo.log("unable to acquire wifi lock", t);
                        }
                    }
                }
                
                // An error recorded by the previous pass is logged once here and cleared, so each
                // error is reported at most once.
                if (m_exception != null)
                {
                    Bravazo.log("SyncService - Died on last run due to: " + m_exception, m_exception);
                    m_exception = null;
                }
                List<Account> account = null;
                try
                {
                    account = AccountFile.read(SDKHelper.openFileInput(this, AccountFile.FILENAME));
                }
                catch (Throwable t)
                {
                    Bravazo.log("Error opening account file '" + AccountFile.FILENAME + "'");
                    m_exception  = t;
                    m_startTimer = null;
                    m_lastMessage = correctMessage(upload, "Auto offline and upload failed.  Unable to open account file.");
                    downloadsChanged();
                    stopSyncNotification(this);
                    return;
                }
                
                // First of several cancellation checks; a powerOff during the account read ends
                // the pass before any network work.
                if (isCancelled())
                {
                    m_lastMessage = correctMessage(upload, "Auto offline and upload stopped due to power disconnect or user action.");
                    downloadsChanged();
                    stopSyncNotification(this);
                    return;
                }
                if (account.size() == 0)
                {
                    Bravazo.log("no accounts, so exiting");
                    m_lastMessage = correctMessage(upload, "Auto offline and upload stopped due to no account being defined.");
                    downloadsChanged();
                    stopSyncNotification(this);
                    return;
                }
                // A first account that still has a session token ends the pass with a request to
                // log in again, before any album is fetched.
                if (account.get(0).getSessionToken() != null)
                {
                    m_lastMessage = correctMessage(upload, "You must log in again.");
                    downloadsChanged();
                    stopSyncNotification(this);
                    return;
                }
                Bravazo bravazo = Bravazo.getInstance(this, account.get(0));
                
                if (isCancelled())
                {
                    m_lastMessage = correctMessage(upload, "Auto offline and upload stopped due to power disconnect or user action.");
                    downloadsChanged();
                    stopSyncNotification(this);
                    return;
                }
                try 
                {
                    SnapAlbum[] allAlbums = null;
                    // The upload pass runs before the offline pass. Errors inside autoUpload's
                    // main body are caught and logged there, so this catch mostly sees failures to
                    // fetch the root albums.
                    allAlbums = bravazo.getRealRootAlbums(this, 0, false);
                    final SyncService self = this;
                    autoUpload(self, self, bravazo, allAlbums, false, self);
                    if (isCancelled())
                    {
                        m_lastMessage = correctMessage(upload, "Auto offline and upload stopped due to power disconnect or user action.");
                        downloadsChanged();
                        stopSyncNotification(self);
                        return;
                    }
                } 
                catch (Throwable t)
                {
                    Bravazo.log("", t);
                    m_exception = t;
                    m_startTimer = null;
                    m_lastMessage = correctMessage(upload, "Auto offline and upload failed.  Unable to refresh albums.");
                    downloadsChanged();
                    stopSyncNotification(this);
                    return;
                }
                
                // With offline sync off, the pass ends after uploading and the sync date isn't
                // advanced, since only offline writes it.
                if (!preferences.getBoolean("synchronize", true))
                {
                    m_startTimer = null;
                    m_lastMessage = correctMessage(upload, "Auto upload complete");
                    downloadsChanged();
                    stopSyncNotification(this);
                    return;
                }
                SnapAlbum[] albums = null;
                try {
                    // The album list for offline comes from getStartingAlbums with refresh set,
                    // not from the root albums used for uploading.
                    albums = bravazo.getStartingAlbums(this, true, LocalTabHelper.TYPE_SERVICE);
                }
                catch (Throwable t)
                {
                    Bravazo.log("", t);
                    m_exception = t;
                    m_startTimer = null;
                    m_lastMessage = correctMessage(upload, "Auto offline and upload failed.  Unable to refresh albums.");
                    downloadsChanged();
                    stopSyncNotification(this);
                    return;
                }
                final SyncService self = this;
                // offline reports its own status and removes the notification on all its exits;
                // this method adds nothing after it.
                offline(self, self, bravazo, albums, self);
            }
            catch (Throwable t)
            {
                Bravazo.log("", t);
                m_exception = t;
            }
            finally 
            {
                // Runs for every exit from the guarded block, including the early returns, so
                // locks are never left held by a finished pass.
                cleanupLocks();
                mRunning = false;
            }
        }
        else if (!mRunning)
        {
            // Entry checks failed and no pass is running, so the locks powerOn took are released
            // instead of being held with nothing to do.
            cleanupLocks();
        }
    }

    public static void offline(Context ctx, SyncService service, Bravazo bravazo, SnapAlbum[] albums, ICancellable cancel)
    {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ctx);
        boolean upload = preferences.getBoolean("autoupload", false);
        String cachePrefix = preferences.getString("currentUser", null);
        
        if (cachePrefix == null)
        {
            cachePrefix = "";
        }
        
        // The longer screen side is the size hint for getURLForType, so a 1080x2340 display asks
        // for 2340-pixel images in either orientation.
        WindowManager wm = (WindowManager)(ctx.getSystemService(Context.WINDOW_SERVICE));
        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;
        if (height > width)
        {
            width = height;
        }
        // Cancellation, lost entitlement or the enable_offline switch being off all lead to the
        // stop message in the final else branch.
        if (!cancel.isCancelled() && IAP.isEntitled(ctx) && RemoteConfig.bool("enable_offline"))
        {
            if (!RemoteConfig.bool("enable_offline"))
            {
                updateMessage(service, correctMessage(upload, "Auto offline is no longer supported due to Flickr rate limiting."));
                stopSyncNotification(service);
                return;
            }
            // Comma-separated ids, e.g. "12,34" adds keys 12 and 34; an empty string adds none.
            // Only keys are used, each mapped to itself.
            String synced = preferences.getString("syncAlbums", "");
            Map<String, String> syncedAlbums = new HashMap<String, String>();
            
            if (synced.length() > 0)
            {
                StringTokenizer tok = new StringTokenizer(synced, ",");
                while (tok.hasMoreTokens())
                {
                    String albumID = tok.nextToken();
                    syncedAlbums.put(albumID, albumID);
                }
            }
            Map<String, String> syncedCategories = new HashMap<String, String>();
            synced = preferences.getString("syncCategories", "");
            if (synced.length() > 0)
            {
                StringTokenizer tok = new StringTokenizer(synced, ",");
                while (tok.hasMoreTokens())
                {
                    String albumID = tok.nextToken();
                    syncedCategories.put(albumID, albumID);
                }
            }
            
            // Every preference key starting with "sync" that holds false adds the rest of the key
            // as an album id, so "syncAbc" false (the album's offline switch off) marks album "Abc".
            // This includes unrelated keys such as "synchronize", which adds "hronize" when off.
            Map<String, ?> legacy = preferences.getAll();
            for (String key: legacy.keySet()) 
            {
                if (key.startsWith("sync") && Boolean.FALSE.equals(legacy.get(key)))
                {
                    // Drops the four-character "sync" prefix, so "sync12" adds album id "12".
                    key = key.substring(4);
                    syncedAlbums.put(key, key);
                }
            }
            String dataDir = SDKHelper.getDataDirectoryProperty(ctx);
            int numAlbums = 0;
            int numThumbnails = 0;
            int numPhotos = 0;
            long thumbnailSize = 0;
            long photoSize = 0;
            if (albums != null)
            {
            try
                {
                    // housekeeping: remove local albums that are no longer on the site
                    SharedPreferences.Editor editor = preferences.edit();
                    // Written as true on every pass that has albums, before any folder is
                    // examined.
                    editor.putBoolean("supportsExtraLargeThumbnails", true);
                    SDKHelper.commit(editor);
                    
                    File storageLocation = new File(dataDir + SDKHelper.getStorageLocation(ctx));
                    
                    File[] albumlist = storageLocation.listFiles();
                    if (albumlist != null)
                    {
                        for (File album: albumlist)
                        {
                            String name = album.getName();
                            if (cancel.isCancelled())
                            {
                                updateMessage(service, correctMessage(upload, "Auto offline and upload stopped due to power disconnect or user action."));
                                stopSyncNotification(service);
                                return;
                            }
                            // Only dot-prefixed entries are treated as album folders, and
                            // ".contact..." folders are kept. Any other dot-prefixed entry, such
                            // as a ".SEARCH" cache or ".buddyicons", is deleted when the text
                            // after the dot matches no album id.
                            if (!name.startsWith(".") || name.startsWith(".contact"))
                                continue;
                            String albumID = name.substring(1);
                            boolean found = false;
                            for (SnapAlbum myAlbum: albums)
                            {
                                // Compared through String.valueOf, so an id stored as a number
                                // still matches the folder name's text.
                                if (albumID.equals(String.valueOf(myAlbum.get("id"))))
                                {
                                    found = true;
                                    break;
                                }
                            }
                            if (cancel.isCancelled())
                            {
                                updateMessage(service, correctMessage(upload, "Auto offline and upload stopped due to power disconnect or user action."));
                                stopSyncNotification(service);
                                return;
                            }
                            if (!found)
                            {
                                // A cancel during a large folder's deletion leaves it partly
                                // deleted; the next pass finds it again and resumes.
                                delete(album, cancel);
                            }
                        }
                    }
                }
                catch (Throwable t)
                {
                    Bravazo.log("UserException while deleting photos", t);
                }
    
                // An error in the cleanup above is logged only, and the pass goes on to the
                // albums.
                updateMessage(service, "Auto offline in progress.  Inspecting albums...");
                
                for (SnapAlbum album: albums)
                {
                    if (cancel.isCancelled())
                    {
                        updateMessage(service, correctMessage(upload, "Auto offline and upload stopped due to power disconnect or user action."));
                        stopSyncNotification(service);
                        return;
                    }
    
                    // The cast assumes a String id; any other type throws a ClassCastException
                    // that no catch inside this loop handles.
                    String id = (String)album.get("id");
    
                    // skip CONTACTLIST
                    if ("CONTACTLIST".equals(id))
                        continue;
                    // skip GROUPLIST
                    if ("GROUPLIST".equals(id))
                        continue;
                    // skip RECENTACTIVITY
                    if ("RECENTACTIVITY".equals(id))
                        continue;
    
                    // An album listed in syncAlbums or syncCategories, or switched off by a false
                    // "sync<id>" key, is not downloaded again on this pass. Its folder is only
                    // counted in the else branch below. Every other album is reconciled and
                    // downloaded.
                    boolean sync = syncedAlbums.containsKey(id);
    
                    // An album also counts as excluded when any of its categories is listed in
                    // syncCategories.
                    List<SnapCollection> all = (List<SnapCollection>)album.get("category");
                    if (all != null)
                    {
                        for (SnapCollection collection: all)
                        {
                            if (syncedCategories.containsKey(collection.getId()))
                            {
                                sync = true;
                                break;
                            }
                        }
                    }
    
                    if (sync == false)
                    {
                        // numAlbums counts albums handled in this pass; the progress text shows it
                        // against albums.length, which also includes skipped and excluded albums.
                        numAlbums++;
    
                        if (cancel.isCancelled())
                        {
                            updateMessage(service, correctMessage(upload, "Auto offline and upload stopped due to power disconnect or user action."));
                            stopSyncNotification(service);
                            return;
                        }
                        
                        // Snapshots of the totals so a failure rolls back to this point. Each
                        // successful file moves the snapshot forward, so only a failing file's
                        // partial progress is discarded, not the whole album.
                        int numThumbnailsFailed = numThumbnails;
                        int numPhotosFailed = numPhotos;
                        long thumbnailSizeFailed = thumbnailSize;
                        long photoSizeFailed = photoSize;
    
                        try
                        {
                            // Here purge means the album is skipped, not emptied. It is set when
                            // date_update, in seconds, is not later than the per-user SyncDate in
                            // milliseconds. E.g. date_update "5" gives 5000 ms: a SyncDate of 6000
                            // skips the album, a SyncDate of 4000 downloads it.
                            boolean purge = false;
                            
                            // Albums for which isOtherAlbum is true bypass the date test and are
                            // always reconciled; the string comparisons in this test are made
                            // against the SnapAlbum object.
                            if (!SnapAlbumOperations.isOtherAlbum(album) && !"NOSET".equals(album) && !"PHOTOSTREAM".equals(album) && !"RECENTACTIVITY".equals(album))
                            {
                                String lastUpdate = (String) album.get("date_update");
                                
                                Bravazo.log("SyncService - checking set last update time " + lastUpdate);
                                if (lastUpdate != null)
                                {
                                    long lastSync = preferences.getLong(SYNC_DATE + cachePrefix, 0);
                                    try
                                    {
                                        purge = true;
                                        // Seconds times 1000; a stored update time too large for a
                                        // long would overflow here, and an unparsable one lands in
                                        // the catch with purge still true.
                                        if (Long.valueOf(lastUpdate) * 1000 > lastSync)
                                        {
                                            purge = false;
                                            Bravazo.log("SyncService - Not going to skip album as last update time is newer than last sync time");
                                        }
                                    }
                                    catch (Throwable t)
                                    {
                                        // an update time that can't be parsed skips the album
                                    }
                                }
                                else
                                {
                                    Bravazo.log("SyncService - Not going to skip album lastUpdate: " + lastUpdate);
                                }
                                if (purge)
                                {
                                    Bravazo.log("SyncService - Skipping album because it hasn't changed recently:" + lastUpdate);
                                }
                            }
                            // With video sync on and the redoVideos flag still set (default true),
                            // every album is reconciled. The flag is written false only after the
                            // album loop finishes, so this lasts exactly one completed pass.
                            if (preferences.getBoolean("synchronizeVideos", false) && preferences.getBoolean("redoVideos", true))
                            {
                                Bravazo.log("Morgan - not going to skip album: " + id);
                                purge = false;
                            }

                            if (!purge)
                            {
                                // Both maps go from absolute local path to download URL. Paths
                                // found on disk are removed, so what remains is exactly what must
                                // be fetched.
                                Map<String, String> thumbnails = new HashMap<String, String>();
                                Map<String, String> prints = new HashMap<String, String>();
                                // An album whose image list comes back null gets empty maps, so
                                // every non-empty local file in its folder is deleted below.
                                List<SnapImage> onsite = bravazo.getImages(ctx, album, 0, true, album.getURL(null));
                                if (onsite != null)
                                {
                                    for (SnapImage image: onsite)
                                    {
                                        String thumbnailURL = image.getURLForType(ctx, width, album.getURL((String) image.get("farm")), "thumbnail");
                                        // The local name is the URL's last segment including its
                                        // slash; new File(parent, "/x.jpg") still resolves to
                                        // x.jpg inside the image folder.
                                        String photo = thumbnailURL.substring(thumbnailURL.lastIndexOf('/'));
                                        // E.g. album 12 and image 99 give "<data dir><storage
                                        // location>.12/.99/".
                                        File photoLocation = new File(dataDir + SDKHelper.getStorageLocation(ctx) + "." + id + "/." + image.get("id") + "/");
                                        File thumbnailFile = new File(photoLocation, photo);
                                        thumbnails.put(thumbnailFile.getAbsolutePath(), thumbnailURL);
    
                                        String printURL = image.getURLForType(ctx, width, album.getURL((String) image.get("farm")), "image");
                                        photo = printURL.substring(printURL.lastIndexOf('/'));
                                        File printFile = new File(photoLocation, photo);
                                        prints.put(printFile.getAbsolutePath(), printURL);
                                        
                                        String type = (String) image.get("type");
                                        // For a video, an existing ".mp4" beside the still is
                                        // deleted and the video URL is queued under a "_video.mp4"
                                        // name. getVideoSizes makes one network call per video
                                        // while the maps are built.
                                        if (preferences.getBoolean("synchronizeVideos", false) && "video".equals(type))
                                        {
                                            String thumbnailFallback = printFile.getAbsolutePath().substring(0, printFile.getAbsolutePath().lastIndexOf('.')) + ".mp4";
                                            File video = new File(thumbnailFallback);
                                            if (video.exists())
                                            {
                                                Bravazo.log("Morgan - redownloading video: " + thumbnailFallback);
                                                video.delete();
                                            }
                                            thumbnailFallback = printFile.getAbsolutePath().substring(0, printFile.getAbsolutePath().lastIndexOf('.')) + "_video.mp4";
                                            JSONObject videoMeta = SnapImageOperations.getVideoSizes(ctx, bravazo.getAccount().getOToken(), bravazo.getAccount().getOSecret(), (String)image.get("id"), (String)image.get("secret"));
                                            if (videoMeta != null)
                                            {
                                                prints.put(thumbnailFallback, SnapImageOperations.getVideoURL(ctx, videoMeta));
                                            }
                                        }
                                    }
                                }
                                File albumDir = new File(dataDir + SDKHelper.getStorageLocation(ctx) + "." + id + "/");
                                File[] albumFiles = albumDir.listFiles();
                                // listFiles returns null when the folder is missing or unreadable;
                                // delete then just fails quietly on a missing folder.
                                if (albumFiles == null)
                                {
                                    albumDir.delete();
                                }
                                else
                                {
                                    for (File local: albumFiles)
                                    {
                                        // The ".thumbnail" entry is left untouched and not
                                        // counted.
                                        if (local.getName().equals(".thumbnail"))
                                        {
                                            continue;
                                        }
    
                                        File[] files = local.listFiles();
                                        if (files != null)
                                        {
                                            boolean deleted = false;
                                            boolean exists = false;
                                            for (File file: files)
                                            {
                                                // Zero-length files are neither counted, deleted nor
                                                // removed from the maps, so their paths stay queued
                                                // and are downloaded again.
                                                if (file.length() > 0)
                                                {
                                                    String path = file.getAbsolutePath();
                                                    // A path found in either map is a good existing
                                                    // copy: it is counted and removed from the map so it
                                                    // isn't fetched again. Any other non-empty file is
                                                    // deleted.
                                                    if (thumbnails.get(path) != null)
                                                    {
                                                        numThumbnails++;
                                                        thumbnailSize += file.length();
                                                        thumbnailSizeFailed = thumbnailSize;
                                                        numThumbnailsFailed = numThumbnails;
                                                        thumbnails.remove(path);
                                                        exists = true;
                                                    }
                                                    else if (prints.get(path) != null)
                                                    {
                                                        numPhotos++;
                                                        photoSize += file.length();
                                                        photoSizeFailed = photoSize;
                                                        prints.remove(path);
                                                        numPhotosFailed = numPhotos;
                                                        exists = true;
                                                    }
                                                    else
                                                    {
                                                        Bravazo.log("SyncService - Deleting file: " + file.getAbsolutePath());
                                                        file.delete();
                                                        deleted = true;
                                                    }
                                                }
                                            }
                                            // An image folder is removed only when something was
                                            // deleted and nothing matched. File.delete fails on a
                                            // non-empty folder, e.g. one still holding a
                                            // zero-length file.
                                            if (deleted && exists == false) // just clean it up
                                            {
                                                Bravazo.log("SyncService - Deleting directory: " + local.getAbsolutePath());
    
                                                local.delete();
                                            }
                                            if (cancel.isCancelled())
                                            {
                                                updateMessage(service, correctMessage(upload, "Auto offline and upload stopped due to power disconnect or user action."));
                                                stopSyncNotification(service);
                                                return;
                                            }
                                        }
                                        else
                                        {
                                            // listFiles returned null, so this entry is a plain
                                            // file or unreadable; it sits directly in the album
                                            // folder and is deleted.
                                            Bravazo.log("SyncService - Deleting directory: " + local.getAbsolutePath());
    
                                            local.delete();
                                        }
                                    }
                                }
    
                                // Remaining keys are the files missing locally; HashMap order
                                // means downloads within an album follow no set order.
                                List<String> photos = new ArrayList<String>(prints.keySet());
                                List<String> thumbs = new ArrayList<String>(thumbnails.keySet());
    
                                if (!purge)
                                {
                                    File mediaLocation = new File(dataDir + SDKHelper.getStorageLocation(ctx));
                                    mediaLocation.mkdirs();
                                    StatFs stat = new StatFs(mediaLocation.getPath());
                                    // Free bytes are block size times free blocks, and the reserve
                                    // from Constants.getReserveSpace stays free. E.g. 4096-byte
                                    // blocks with 250000 free give 1024000000 bytes; a
                                    // 100000000-byte reserve leaves spaceLeft at 924000000.
                                    long bytesAvail = stat.getBlockSizeLong() * stat.getAvailableBlocksLong();
                                    Bravazo.log("SD space available: " + (bytesAvail - Constants.getReserveSpace(ctx)));
                                    // At or below the reserve the whole pass stops, not just this
                                    // album; counts are saved but the sync date isn't advanced.
                                    if (bytesAvail <= Constants.getReserveSpace(ctx))
                                    {
                                        updateMessage(service, correctMessage(upload, "Auto offline stopped since free storage is less than the reserve of " + Constants.getReserveSpace(ctx)));
                                        commitCounts(ctx, numAlbums, numThumbnails, numPhotos, thumbnailSize, photoSize, false);
                                        if (service != null)
                                        {
                                            service.m_startTimer = null;
                                        }
                                        stopSyncNotification(service);
                                        return;                                    
                                    }
                                    long spaceLeft = bytesAvail - Constants.getReserveSpace(ctx);

                                    try 
                                    {
                                        // Fresh snapshot after the reconcile step, so its counted
                                        // matches survive a later download failure.
                                        numThumbnailsFailed = numThumbnails;
                                        numPhotosFailed = numPhotos;
                                        photoSizeFailed = photoSize;
                                        thumbnailSizeFailed = thumbnailSize;
                                        
    
                                        // Accounts whose getOToken is null go through
                                        // SnapBasicOperations.convert before any download, since
                                        // every download below passes getOToken and getOSecret.
                                        if (bravazo.getAccount().getOToken() == null)
                                        {
                                            SnapBasicOperations.convert(ctx, bravazo.getAccount());
                                        }
    
                                        if (cancel.isCancelled())
                                        {
                                            updateMessage(service, correctMessage(upload, "Auto offline and upload stopped due to power disconnect or user action."));
                                            stopSyncNotification(service);
                                            return;
                                        }
    
                                        int thumbIndex = 1;
                                        for (String thumb: thumbs)
                                        {
                                            try 
                                            {
                                                if (cancel.isCancelled())
                                                {
                                                    updateMessage(service, correctMessage(upload, "Auto offline and upload stopped due to power disconnect or user action."));
                                                    stopSyncNotification(service);
                                                    return;
                                                }
                                                // The network test runs before every file, so
                                                // dropping off Wi-Fi mid-album stops the pass at the
                                                // next file when the wifi preference is on.
                                                if (!isNetworkAllowed(ctx))
                                                {
                                                    updateMessage(service, correctMessage(upload, "Auto offline and upload stopped since network is not WIFI."));
                                                    stopSyncNotification(service);
                                                    return;
                                                }
                                                Bravazo.log("Downloading thumbnail - " + thumb);
                                                String fileDir = thumb.substring(0, thumb.lastIndexOf('/'));
                                                File fileDirFile = new File(fileDir);
                                                // Creates the image folder first, since a new image
                                                // has no folder yet and downloadBitmap writes
                                                // straight to the file.
                                                fileDirFile.mkdirs();
                                                Bravazo.downloadBitmap(ctx, null, bravazo.getAccount().getOToken(), bravazo.getAccount().getOSecret(), new File(thumb), thumbnails.get(thumb), new SnapImage(), true);
                                                // The size is read back from disk, so a download
                                                // that left no file adds 0 bytes but still counts
                                                // one thumbnail.
                                                long size = new File(thumb).length();
                                                numThumbnailsFailed++;
                                                thumbnailSizeFailed += size;
                                                
                                                spaceLeft -= size;
                                                thumbnailSize += size;
                                                numThumbnails++;
                                                
                                                commitCounts(ctx, numAlbums, numThumbnails, numPhotos, thumbnailSize, photoSize, false);
                                                // The denominator is thumbnails.size(), the count
                                                // still to fetch, because matched entries were
                                                // removed before this loop.
                                                updateMessage(service, "Processing album " + numAlbums + " of " + albums.length + ". Downloaded thumbnail " + thumbIndex++ + " of " + thumbnails.size() + "...");
    
                                                // spaceLeft can go negative by at most one file,
                                                // e.g. 500 bytes left and an 800-byte file gives
                                                // -300 and a break. The photo phase below then
                                                // doesn't run, since it needs spaceLeft above 0.
                                                if (spaceLeft < 0)
                                                {
                                                    break;
                                                }
                                                // Pauses for the remote "flickr_sync_wait" number of
                                                // milliseconds between files, which paces the
                                                // requests a pass makes.
                                                Thread.sleep(RemoteConfig.number("flickr_sync_wait"));
                                            } 
                                            catch (UserException e)
                                            {
                                                // A UserException on one file is logged and the loop
                                                // goes on to the next file; any other throwable ends
                                                // this album's downloads in the catch below.
                                                if (e.getCause() != null)
                                                {
                                                    Bravazo.log("UserException while downloading thumbnails, cause -", e.getCause());
                                                }
                                                else
                                                {
                                                    Bravazo.log("UserException while downloading thumbnails, cause -", e);
                                                }
                                            }
                                        }
                                        
                                        if (spaceLeft > 0)
                                        {
                                            // With thumbnailsOnly set, full images are never
                                            // fetched, though existing ones matched above still
                                            // count.
                                            if (!preferences.getBoolean("thumbnailsOnly", false))
                                            {
                                                int photoIndex1 = 1;
                                                for (String photo: photos)
                                                {
                                                    try 
                                                    {
                                                        if (cancel.isCancelled())
                                                        {
                                                            updateMessage(service, correctMessage(upload, "Auto offline and upload stopped due to power disconnect or user action."));
                                                            stopSyncNotification(service);
                                                            return;
                                                        }
                                                        if (!isNetworkAllowed(ctx))
                                                        {
                                                            updateMessage(service, correctMessage(upload, "Auto offline and upload stopped since network is not WIFI."));
                                                            stopSyncNotification(service);
                                                            return;
                                                        }
                                                        Bravazo.log("Downloading photo - " + photo);
                                                        String fileDir = photo.substring(0, photo.lastIndexOf('/'));
                                                        File fileDirFile = new File(fileDir);
                                                        fileDirFile.mkdirs();
                                                        // ".jpg" files go through downloadBitmap; other
                                                        // suffixes, such as the "_video.mp4" entries, are
                                                        // fetched as raw bytes by HttpHelpers.getImage.
                                                        if (photo.endsWith(".jpg"))
                                                        {
                                                            Bravazo.downloadBitmap(ctx, null, bravazo.getAccount().getOToken(), bravazo.getAccount().getOSecret(), new File(photo), prints.get(photo), new SnapImage(), false);
                                                        }
                                                        else
                                                        {
                                                            HttpHelpers.getImage(null, bravazo.getAccount().getOToken(), bravazo.getAccount().getOSecret(), new File(photo), prints.get(photo));
                                                        }
                                                        long size = new File(photo).length();
                                                        numPhotos++;
                                                        numPhotosFailed = numPhotos;
                                                        photoSize += size;
                                                        photoSizeFailed = photoSize;
                                                        spaceLeft -= size;
    
                                                        commitCounts(ctx, numAlbums, numThumbnails, numPhotos, thumbnailSize, photoSize, false);
                                                        updateMessage(service, "Processing album " + numAlbums + " of " + albums.length + ". Downloaded photo " + photoIndex1++ + " of " + prints.size() + "...");
                                                        
                                                        if (spaceLeft < 0)
                                                        {
                                                            break;
                                                        }
                                                        Thread.sleep(RemoteConfig.number("flickr_sync_wait"));
                                                    }
                                                    catch (UserException e)
                                                    {
                                                        Bravazo.log("UserException while downloading photos, cause -", e.getCause());
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    catch (Throwable t)
                                    {
                                        // Rolls back to the last successful file and goes on with
                                        // the next album, unlike the outer catch, which ends the
                                        // whole pass.
                                        Bravazo.log("Exception while downloading photos", t);
                                        numThumbnails = numThumbnailsFailed;
                                        numPhotos = numPhotosFailed;
                                        photoSize = photoSizeFailed;
                                        thumbnailSize = thumbnailSizeFailed;
                                    }
                                }
                            }
                        }
                        catch (Throwable t)
                        {
                            // An error while listing or reconciling an album ends the pass with
                            // its message as status. Counts are committed without the sync date,
                            // and m_startTimer is cleared so a new power event can start again.
                            Bravazo.log("Exception while processing sync", t);
                            numThumbnails = numThumbnailsFailed;
                            numPhotos = numPhotosFailed;
                            photoSize = photoSizeFailed;
                            thumbnailSize = thumbnailSizeFailed;
                            if (service != null)
                            {
                                service.m_exception = t; 
                            }
                            commitCounts(ctx, numAlbums, numThumbnails, numPhotos, thumbnailSize, photoSize, false);
                            if (service != null)
                            {
                                service.m_startTimer = null;
                            }
                            String message = t.getMessage();
                            if (message == null)
                            {
                                message = t.toString();
                            }
                            updateMessage(service, correctMessage(upload, "Auto offline and upload failed due to error: " + message));
                            stopSyncNotification(service);
                            return;
                        }
                    }
                    else
                    {
                        try
                        {
                            // Excluded albums are not downloaded, but an existing local folder is
                            // still counted, so the totals reflect all offline content.
                            File album2 = new File(dataDir + SDKHelper.getStorageLocation(ctx) + "." + id);
                            if (album2.exists())
                            {
                                Counter counter = new Counter();
                                count(ctx, album2, counter, cancel);
                                // An excluded album adds to numAlbums only when its folder holds
                                // at least one file.
                                if (counter.thumbnails > 0 || counter.photos > 0)
                                {
                                    numAlbums++;
                                    numThumbnails += counter.thumbnails;
                                    thumbnailSize += counter.thumbnailSizes;
                                    numPhotos += counter.photos;
                                    photoSize += counter.photoSizes;
                                }
                            }
                        }
                        catch (Throwable t)
                        {
                            Bravazo.log("Exception while counting photos", t);
                            
                        }
                    }
                }
                SharedPreferences.Editor editor = preferences.edit();
                // Reached only when the album loop completes without returning, so an interrupted
                // pass repeats the video redo next time.
                editor.putBoolean("redoVideos", false);
                editor.apply();
            }
            
            try
            {
                // loadContactIcon is called first. Then every file in ".buddyicons" and every
                // private app file whose name starts with CONTACT_IMAGES or GROUP_IMAGES is
                // deleted.
                bravazo.loadContactIcon(ctx, true);
                
                File location = new File(dataDir + SDKHelper.getStorageLocation(ctx) + ".buddyicons/");
                File[] files = location.listFiles();
                if (files != null)
                {
                    for (File file: files)
                    {
                        if (file != null && file.exists())
                        {
                            file.delete();
                        }
                    }
                }
                String[] fileNames = ctx.fileList();
                if (fileNames != null)
                {
                    for (String file: fileNames)
                    {
                        if (file.startsWith("CONTACT_IMAGES"))
                        {
                            Bravazo.log("Deleting contact image file" + ":" + file);
                            ctx.deleteFile(file);
                        }
                        else if (file.startsWith("GROUP_IMAGES"))
                        {
                            Bravazo.log("Deleting group image file" + ":" + file);
                            ctx.deleteFile(file);
                        }
                    }
                }
            }
            catch (Throwable t)
            {
                Bravazo.log("Exception while processing sync", t);
                if (service != null)
                {
                    service.m_exception = t; 
                }
            }

            // This normal end is the only place SyncDate is written; powerOn and the album date
            // test both read it on the next pass.
            commitCounts(ctx, numAlbums, numThumbnails, numPhotos, thumbnailSize, photoSize, true);

            
            Bravazo.log("Sync Service - Synchronization Finished " + numAlbums + " images: " + numPhotos + " thumbnails: " + numThumbnails);
    	    if (service != null)
    	    {
    	        service.m_startTimer = null;
    	    }
            updateMessage(service, correctMessage(upload, "Auto offline and upload complete"));
            stopSyncNotification(service);
        }
        else
        {
            // Reached on cancellation, lost entitlement or enable_offline off; counts and the sync
            // date stay as they were.
            updateMessage(service, correctMessage(upload, "Auto offline and upload stopped due to power disconnect or user action."));
            stopSyncNotification(service);
        }
    }

    public static void updateMessage(final SyncService service, String message)
    {
        updateMessage(service, message, false);            
    }
    public static void updateMessage(final SyncService service, String message, boolean updateNotification)
    {
        if (service != null) 
    	{
    		service.m_lastMessage = message;
    		service.downloadsChanged();
            if (updateNotification)
            {
                service.updateSyncNotification(service.m_lastMessage);
            }
    	}
    }


    public static synchronized void autoUpload(Context ctx, final SyncService service, Bravazo bravazo, SnapAlbum[] albums, boolean instant, ICancellable cancel)
    {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ctx);
        
        if (!SDKHelper.isDefaultUser(ctx))
        {
            updateMessage(service, "Current logged in user is not default user.  Skipping auto upload.");
            Bravazo.log("Current logged in user is not default user.  Skipping auto upload.");
            return;
        }
        
        if (!IAP.isEntitled(ctx))
        {
            updateMessage(service, "Trial has expired.  Skipping auto upload.");
            Bravazo.log("Trial has expired.  Skipping auto upload.");
            return;
        }
        
        // Both the user's autoupload preference and the enable_auto_upload remote switch must be
        // on; otherwise the method returns without any status message.
        if (preferences.getBoolean("autoupload", false) && RemoteConfig.bool("enable_auto_upload"))
        {
            Bravazo.log("starting autoupload...");
            try
            {
                
                if (!SDKHelper.isConnected(ctx))
                {
                    Bravazo.log("not connected, so exiting auto upload");
                    return;
                }
    
                long autoUploadTime = preferences.getLong("autouploadtime", 0);
                Bravazo.log("using cutoff time: " + autoUploadTime);
    
                boolean autoUploadVideos = preferences.getBoolean("autouploadvideos", false);
                
                boolean foundUploadAlbum = false;
                // When the configured id isn't among albums, PHOTOSTREAM is used instead; the
                // loops don't break, so if several albums share the id the last one wins.
                String uploadAlbumId = preferences.getString("autouploadalbum", "PHOTOSTREAM");
                SnapAlbum uploadAlbum = null;
                for (SnapAlbum album: albums)
                {
                    if (uploadAlbumId.equals(album.get("id")))
                    {
                            uploadAlbum = album;
                            foundUploadAlbum = true;
                    }
                }
                if (!foundUploadAlbum)
                {
                    for (SnapAlbum album: albums)
                    {
                        if ("PHOTOSTREAM".equals(album.get("id")))
                        {
                                uploadAlbum = album;
                                foundUploadAlbum = true;
                        }
                    }
                }

                if (!foundUploadAlbum)
                {
                    updateMessage(service, "Did not find target album for auto upload.  Skipping auto upload.");
                    Bravazo.log("Did not find upload album: " + uploadAlbumId + " in " + albums.length + " albums, aborting auto upload");
                    return;
                }
                updateMessage(service, "Looking for files to auto upload...", true);
                long start = System.currentTimeMillis();
                List<String> files = new ArrayList<String>();
                File location = new File(preferences.getString("uploadLocation", Environment.getExternalStorageDirectory() + "/DCIM"));
    
                scanFiles(ctx, location, files, autoUploadVideos, autoUploadTime);
    
                // Sorted file paths upload in name order within each folder; from Q on the
                // MediaStore order, newest modified first, is kept.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    Collections.sort(files);
                }
                if (cancel.isCancelled())
                {
                    updateMessage(service, "Auto offline and upload stopped due to power disconnect or user action.");
                    return;
                }
                Bravazo.log("scanned files, found " + files.size() + " to possibly upload");
                if (files.size() == 0)
                {
                    // No candidates: autouploadtime is left unchanged, so the next pass scans from
                    // the same cutoff.
                    updateMessage(service, "Auto upload did not find new files to upload.");
                    Bravazo.log("setting last upload time to: " + System.currentTimeMillis());
                    return;
                }
                Map<String, String> uploads = readUploads(ctx);
                List<String> paths = new ArrayList<String>();
                for (String file: files)
                {
                    // The key is the path with the upload root removed, e.g. root /sdcard/DCIM and
                    // /sdcard/DCIM/Camera/a.jpg give /Camera/a.jpg. A MediaStore content URI
                    // doesn't contain the root, so it is stored whole.
                    String hash = getHash(location.getAbsolutePath(), file);
                    if (uploads.containsKey(hash))
                    {
                        continue;
                    }
                    paths.add(file);
                }
                if (paths.size() == 0)
                {
                    updateMessage(service, "Auto upload did not find new files to upload.");
                    Bravazo.log("All potentials already uploaded, setting last upload time to: " + System.currentTimeMillis());
                    return;
                }
    
                if (cancel.isCancelled())
                {
                    updateMessage(service, "Auto offline and upload stopped due to power disconnect or user action.");
                    return;
                }
                updateMessage(service, "Found " + paths.size() + " new files to auto upload...");
                try {Thread.sleep(5000L);} catch (Throwable t) {}
                try {
                    Analytics.logGoogleEvent("api_autouploading");
            
                    // A batch of 100 or more files needs the enable_auto_upload_high remote
                    // switch; without it the pass stops before uploading anything.
                    if (paths.size() >= 100)
                    {
                        if (!RemoteConfig.bool("enable_auto_upload_high")) 
                        {
                            updateMessage(service, "Auto offline and upload stopped due to remote config.");
                            return;
                        }
                    }
                    int uploadIndex = 0;
                    boolean errors = false;
                    
                    // The three failure levels are read once per pass and updated in memory and on
                    // disk as files fail; only their keys are used.
                    Map<String, String> failures = readFailures(ctx, 1);
                    Map<String, String> failures2 = readFailures(ctx, 2);
                    Map<String, String> failures3 = readFailures(ctx, 3);
                    for (String path: paths)
                    {
                        String filename = null;
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                            filename = path.substring(path.lastIndexOf('/') + 1);
                        }
                        else {
                            ContentResolver resolver = ctx.getContentResolver();
                            // From Q on, the display name comes from the content URI's own row; a
                            // failed query leaves filename null and the upload goes ahead without
                            // a caption.
                            Cursor cursor = resolver.query(Uri.parse(path), null, null, null, null);
                            try {
                                cursor.moveToFirst();
                                long filesize = 0L;
                                int index = cursor.getColumnIndex(MediaStore.MediaColumns.SIZE);
                                if (index >= 0) {
                                    filesize = cursor.getLong(index);
                                }
                                index = cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME);
                                if (index >= 0) {
                                    filename = cursor.getString(index);
                                }
                            } catch (Throwable t) {
                                Bravazo.log("", t);
                            } finally {
                                if (cursor != null) {
                                    cursor.close();
                                }
                            }
                        }
                        UploadData data = new UploadData();
                        data.m_album = uploadAlbumId;
                        data.m_caption = filename;
                        // The preference maps to three flags. 0 sets family and friends with
                        // hidden false. 1 sets friends only, 2 family only, 3 both and 4 neither,
                        // all four with hidden true. Other numbers leave UploadData's defaults,
                        // and a non-numeric value throws into the outer catch, ending the pass.
                        int privacy = Integer.valueOf(preferences.getString("autouploadprivacy", "4"));
    
                        if (privacy == 0)
                        {
                            data.m_family = true;
                            data.m_friends = true;
                            data.m_hidden = false;
                        }
                        else if (privacy == 1)
                        {
                            data.m_family = false;
                            data.m_friends = true;
                            data.m_hidden = true;
                        }
                        else if (privacy == 2)
                        {
                            data.m_family = true;
                            data.m_friends = false;
                            data.m_hidden = true;
                        }
                        else if (privacy == 3)
                        {
                            data.m_family = true;
                            data.m_friends = true;
                            data.m_hidden = true;
                        }
                        else if (privacy == 4)
                        {
                            data.m_family = false;
                            data.m_friends = false;
                            data.m_hidden = true;
                        }
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
                        {
                            data.m_url = Uri.fromFile(new File(path)).toString();                        
                        }
                        else
                        {
                            data.m_url = path;
                        }
                        updateMessage(service, "Uploading " + (++uploadIndex) + " of " + paths.size() + "...");
                        try {
                            if (!instant)
                            {
                                // Scheduled passes check the network before every file, so losing
                                // Wi-Fi mid-batch stops the pass there; instant passes skip this
                                // check.
                                if (!isNetworkAllowed(ctx))
                                {
                                    updateMessage(service, "Auto offline and upload stopped since network is not WIFI.");
                                    if (service != null)
                                    {
                                        stopSyncNotification(service);
                                    }
                                    return;
                                }
                            }
                            String photoID = SnapUploadOperations.upload(ctx, bravazo.getAccount().getOToken(), bravazo.getAccount().getOSecret(), data);
                            Bravazo.log("Upload complete for id = " + photoID);
                            if (photoID != null)
                            {
                                
                                try
                                {
                                    String albumId = data.m_album;
                                    // Uploads land in the photostream anyway; only a real set id
                                    // needs the extra addPhoto call.
                                    if (!"NOSET".equals(albumId) && !"PHOTOSTREAM".equals(albumId))
                                    {
                                        SnapImageOperations.addPhoto(bravazo.getAccount().getOToken(), bravazo.getAccount().getOSecret(), albumId, photoID);
                                    }
                                    boolean photostream = "PHOTOSTREAM".equals(albumId);
                                    if (!photostream)
                                    {
                                        // When the target is a set, the photostream's image list
                                        // is fetched again after each upload.
                                        SnapAlbum photoStream = SnapAlbumOperations.getPhotostream(ctx);
                                        String photoStreamURL = photoStream.getURL(null);
                                        bravazo.getImages(ctx, photoStream, 0, true, photoStreamURL);
                                    }
                                    
                                    if (data.m_caption == null || data.m_caption.trim().equals(""))
                                    {
                                        SnapImageOperations.setTitle(bravazo.getAccount().getOToken(), bravazo.getAccount().getOSecret(), photoID, data.m_caption, data.m_description);                                    
                                    }
                                }
                                catch (Throwable t)
                                {
                                    // A failure in these follow-up calls is only logged; the file
                                    // is still recorded below as uploaded and is not retried.
                                    Bravazo.log("", t);
                                }
                            }
                            storeUpload(ctx, location.getAbsolutePath(), path);
                            if (cancel.isCancelled())
                            {
                                updateMessage(service, "Auto offline and upload stopped due to power disconnect or user action.");
                                return;
                            }
                            
                        } catch (Throwable t) 
                        {
                            // Any upload failure stamps last_sync_errors with the current time,
                            // whatever kind of failure it is.
                            SharedPreferences.Editor editor = preferences.edit();
                            editor.putLong("last_sync_errors", System.currentTimeMillis());
                            editor.apply();
                            // Unwraps at most six nested UserException layers to reach the
                            // underlying cause; a UserException with no cause stays as it is.
                            for (int ix = 0; ix < 6 && t instanceof UserException; ix++) {
                                if (t.getCause() != null) {
                                    t = t.getCause();
                                }
                            }
    
                            // Without the retry_upload switch every error counts toward the
                            // failure levels. With it, messages mentioning socket, unknownhost,
                            // connectexception or ioexception count as network errors and are
                            // retried freely on later passes.
                            boolean isFlickrError = true;
                            if (t != null && RemoteConfig.bool("retry_upload")) {
                                String message = t.getMessage();
                                if (message != null) {
                                    message = message.toLowerCase();
                                    if (message.contains("socket") || message.contains("unknownhost") || message.contains("connectexception") || message.contains("ioexception")) {
                                        isFlickrError = false;
                                    }
                                }
                            }
                            if (!instant && SDKHelper.isWIFI(ctx) && isFlickrError)
                            {
                                String hash = getHash(location.getAbsolutePath(), path);
                                // A file failing on four separate passes goes from no level to F1,
                                // F2, F3 and then into the uploads file. After that it is no
                                // longer a candidate, though it never reached the site.
                                if (failures3.containsKey(hash))
                                {
                                    Bravazo.log("File has failed four times to upload: " + hash);
                                    // we are done!
                                    storeUpload(ctx, location.getAbsolutePath(), path);
                                    failures3.remove(hash);
                                    saveFailures(ctx, failures3.keySet(), 3);
                                }
                                else if (failures2.containsKey(hash))
                                {
                                    Bravazo.log("File has failed three times to upload: " + hash);
                                    failures3.put(hash, null);
                                    failures2.remove(hash);
                                    saveFailures(ctx, failures3.keySet(), 3);
                                    saveFailures(ctx, failures2.keySet(), 2);
                                }
                                else if (failures.containsKey(hash))
                                {
                                    Bravazo.log("File has failed two times to upload: " + hash);
                                    failures2.put(hash, null);
                                    failures.remove(hash);
                                    saveFailures(ctx, failures2.keySet(), 2);
                                    saveFailures(ctx, failures.keySet(), 1);
                                }
                                else 
                                {
                                    Bravazo.log("File has failed to upload: " + hash);
                                    failures.put(hash, null);
                                    saveFailures(ctx, failures.keySet(), 1);
                                }
                                
                            }
                            // One failure is enough to keep autouploadtime from advancing, so
                            // every file of this pass is scanned again next time; files already
                            // recorded are filtered out.
                            errors = true;
                            String message = t.getMessage();
                            if (message == null)
                            {
                                message = t.toString();
                            }
                            updateMessage(service, "Upload " + uploadIndex + " failed due to " + message);
                            Bravazo.log("Exception while auto uploading...", t);
                        }
                    }
                    if (!errors)
                    {
                        updateMessage(service, "Auto upload completed.");
                        SharedPreferences.Editor editor = preferences.edit();
                        // Set to the end of the pass, so files modified while it ran but before
                        // this moment are skipped by the next scan unless their timestamp is
                        // later.
                        editor.putLong("autouploadtime", System.currentTimeMillis());
                        SDKHelper.commit(editor);
                        Bravazo.log("Finished auto upload with no failures");
                    }
                    else
                    {
                        updateMessage(service, "Auto upload completed with errors. Try again later.");
                        Bravazo.log("Finished auto upload with failures");
                    }
                    if (instant || !preferences.getBoolean("synchronize", true))
                    {
                        // refresh the albums and the upload album
                        bravazo.getAlbums(ctx, 0, true, LocalTabHelper.TYPE_SERVICE);
                        // For instant passes and upload-only setups, the album list and the target
                        // album are reloaded here, since no offline pass follows to do it.
                        bravazo.getImages(ctx, uploadAlbum, 0, true, uploadAlbum.getURL(null));
                    }
                }
                catch (Throwable t)
                {
                    Bravazo.log("Exception while auto uploading...", t);
                }
            }
            catch (Throwable t)
            {
                Bravazo.log("Exception while auto uploading...", t);
            }
        }
    }
    
    public static void scanFiles(Context ctx, File directory, List<String> files, boolean autoUploadVideos, long autoUploadTime) {
        // Before Q, walks the directory tree, skipping dot-folders. It adds the absolute path of
        // each file modified after autoUploadTime whose lowercased name ends in an image suffix,
        // or a video suffix when autoUploadVideos is set. From Q on it queries MediaStore images,
        // and videos when enabled, and adds content URI strings instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            File[] children = directory.listFiles();
            if (children != null)
            {
                Bravazo.log("scanFiles " + children.length + " files for directory: " + directory.getAbsolutePath());
                for (File child: children)
                {
                    if (child.isDirectory())
                    {
                        if (!child.getName().startsWith("."))
                        {
                            scanFiles(ctx, child, files, autoUploadVideos, autoUploadTime);
                        }
                        continue;
                    }
                    // Strictly later: a file whose lastModified equals the cutoff is skipped.
                    if (child.lastModified() > autoUploadTime)
                    {
                        Bravazo.log("scanFiles " + child.getName() + " last modified: " + child.lastModified() + " > " + autoUploadTime);
    
                        String lname = child.getName().toLowerCase();
                        if (lname.endsWith(".jpg") || lname.endsWith(".png") || lname.endsWith(".jpeg"))
                        {
                            files.add(child.getAbsolutePath());
                        }
                        else if (autoUploadVideos && (lname.endsWith(".3gp") || lname.endsWith(".mp4") || lname.endsWith(".m4v") || lname.endsWith(".mov")))
                        {
                            files.add(child.getAbsolutePath());
                        }
                    }
                    else
                    {
                        Bravazo.log("scanFiles " + child.getName() + " last modified " + child.lastModified() + " < " + autoUploadTime);
    
                        continue;
                    }
                }
    
            }
        } else {
            scanMediaStore(ctx, MediaStore.Images.Media.EXTERNAL_CONTENT_URI,files, autoUploadTime);
            if (autoUploadVideos) {
                scanMediaStore(ctx, MediaStore.Video.Media.EXTERNAL_CONTENT_URI,files, autoUploadTime);
            }
        }
    }

    public static void scanMediaStore(Context ctx, Uri uri, List<String> files, long autoUploadTime)
    {
        Cursor cursor = null;
        try {
            cursor = ctx.getContentResolver().query(uri, null, null, null, MediaStore.Images.ImageColumns.DATE_MODIFIED + " DESC");
            // A null cursor means the query failed, and no files are added.
            if (cursor == null) {
                return;
            }
            cursor.moveToFirst();
            final int idCol = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns._ID);
            final int mimeCol = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.MIME_TYPE);
            final int dateCol = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATE_MODIFIED);
            final int nameCol = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME);
            int count = cursor.getCount();
            // moveToFirst was already called, and the count check keeps an empty result from
            // reading a missing first row.
            if (count > 0) {
                do {
                    final long id = cursor.getLong(idCol);
                    final String type = cursor.getString(mimeCol);
                    if (cursor.getLong(dateCol) * 1000 <= autoUploadTime) {
                        break;
                    }
                    // filter!
                    String filename = cursor.getString(nameCol);
                    // A null RELATIVE_PATH passes; otherwise it must start with the DCIM or
                    // Pictures directory name, so other folders are skipped.
                    String path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.RELATIVE_PATH));
                    // only files in DCIM or Pictures
                    if (path == null || path.startsWith(Environment.DIRECTORY_DCIM) || path.startsWith(Environment.DIRECTORY_PICTURES))
                    {
                    }
                    else
                    {
                        continue;
                    }

                    // but not the app's own DCIM folder
                    if (path == null || !path.contains(Environment.DIRECTORY_DCIM + "/" + ctx.getResources().getString(R.string.app_name)))
                    {
                    }
                    else
                    {
                        // Files under a DCIM subfolder named after the app's own app_name string
                        // are skipped.
                        continue;
                    }
                    // The suffix check here is case-sensitive, unlike scanFiles, and a null
                    // display name is accepted.
                    if (filename == null || (
                            filename.endsWith(".jpg") ||
                                    filename.endsWith(".png") ||
                                    filename.endsWith(".jpeg") ||
                                    filename.endsWith(".3gp") ||
                                    filename.endsWith(".mp4") ||
                                    filename.endsWith(".m4v") ||
                                    filename.endsWith(".mov")
                    ))
                    {
                        Uri contentUri = ContentUris.withAppendedId(uri, id);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                        {
                            // With ACCESS_MEDIA_LOCATION granted, setRequireOriginal asks for the
                            // unredacted original so location metadata stays in the uploaded file.
                            if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_MEDIA_LOCATION) == PackageManager.PERMISSION_GRANTED)
                            {
                                try
                                {
                                    contentUri = MediaStore.setRequireOriginal(contentUri);
                                }
                                catch (Throwable t)
                                {
                                    Bravazo.log("", t);
                                }
                            }
                        }
                        files.add(contentUri.toString());
                    }
                } while (cursor.moveToNext());
            }
        } catch (Throwable t) {
            Bravazo.log("Morgan -", t);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public static String getHash(String root, String path)
    {
        return path.replace(root, "");
    }
    
    public static void storeUpload(Context ctx, String root, String path)
    {
        if (path == null)
        {
            return;
        }
        try
        {
            String hash = getHash(root, path);
            FileOutputStream fos = SDKHelper.openFileOutput(ctx, "U1", Context.MODE_APPEND);
            DataOutputStream dos = new DataOutputStream(fos);
            dos.writeUTF(hash);
            dos.close();
            fos.flush();
            dos.close();
            fos.close();
            Bravazo.log("Stored " + path + " with hash " + hash + " in Uploads");
        }
        catch (Throwable t)
        {
            Bravazo.log("Exception saving upload", t);
        }
    }
    
    public static Map<String, String> readUploads(Context ctx)
    {
        try
        {
            Map<String, String> hashes = new HashMap<String, String>();
            FileInputStream fis = SDKHelper.openFileInput(ctx, "U1");
            DataInputStream dis = new DataInputStream(fis);
            String hash = dis.readUTF();
            while (hash != null)
            {
                try
                {
                    hashes.put(hash, null);
                    hash = dis.readUTF();
                }
                catch (EOFException e) {break;}
            }
            dis.close();
            fis.close();
            return hashes;
        }
        catch(FileNotFoundException e) {}
        catch (Throwable t) 
        {
            Bravazo.log("Exception reading uploads", t);
        }
        return new HashMap<String, String>();
    }

    public static Map<String, String> readFailures(Context ctx, int level)
    {
        try
        {
            Map<String, String> hashes = new HashMap<String, String>();
            FileInputStream fis = SDKHelper.openFileInput(ctx, "F"+level);
            DataInputStream dis = new DataInputStream(fis);
            String hash = dis.readUTF();
            while (hash != null)
            {
                try
                {
                    hashes.put(hash, null);
                    hash = dis.readUTF();
                }
                catch (EOFException e) {break;}
            }
            dis.close();
            fis.close();
            return hashes;
        }
        catch(EOFException e) {}
        catch(FileNotFoundException e) {}
        catch (Throwable t) 
        {
            Bravazo.log("Exception reading failures", t);
        }
        return new HashMap<String, String>();
    }

    public static void saveFailures(Context ctx, Collection<String> hashes, int level)
    {
        try
        {
            FileOutputStream fos = SDKHelper.openFileOutput(ctx, "F"+level, 0);
            DataOutputStream dos = new DataOutputStream(fos);
            for (String hash: hashes)
            {
                dos.writeUTF(hash);
            }
            dos.close();
            fos.flush();
            dos.close();
            fos.close();
        }
        catch (Throwable t)
        {
            Bravazo.log("Exception saving upload", t);
        }
    }

    public static void commitCounts(Context ctx, int numAlbums, int numThumbnails, int numPhotos,long thumbnailSize, long photoSize, boolean updatesyncdate)
    {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ctx);
        String cachePrefix = preferences.getString("currentUser", null);

        if (cachePrefix == null)
        {
            cachePrefix = "";
        }
        SharedPreferences.Editor editor = preferences.edit();
        if (updatesyncdate)
        {
            editor.putLong(SYNC_DATE + cachePrefix, (new Date()).getTime());
        }
        editor.putInt(SYNC_ALBUMS + cachePrefix, numAlbums);
        editor.putInt(SYNC_THUMBNAILS + cachePrefix, numThumbnails);
        editor.putInt(SYNC_PRINTS + cachePrefix, numPhotos);
        editor.putLong(SYNC_THUMBSIZE + cachePrefix, thumbnailSize);
        editor.putLong(SYNC_PRINTSIZE + cachePrefix, photoSize);
        SDKHelper.commit(editor);
    }
    
    private static void delete(File file, ICancellable cancel)
    {
    	if (file != null)
    	{
	        File[] children = file.listFiles();
	        if (children != null)
	        {
		        for (File child : children)
		        {
		        	if (cancel != null && cancel.isCancelled())
		        		return;
		            if (child.isDirectory())
		            {
		                delete(child, cancel);
		            }
		            else
		            {
                        Bravazo.log("SyncService - Deleting file: " + child.getAbsolutePath());

		            	child.delete();
		            }
		        }
	        }
            file.delete();
    	}
    }

    private static void count(Context ctx, File file, Counter counter, ICancellable cancel)
    {
    	if (file != null)
    	{
	        File[] children = file.listFiles();
	        if (children != null)
	        {
		        for (File child : children)
		        {
		        	if (cancel.isCancelled())
		        		return;
		            if (child.isDirectory())
		            {
		                count(ctx, child, counter, cancel);
		            }
		            else
		            {
		            	if (child.getName().indexOf(Constants.getThumbnailExt(ctx)) > 0)
		            	{
		            		counter.thumbnails++;
		            		counter.thumbnailSizes += child.length();
		            	}
		            	else
		            	{
		            		counter.photos++;
		            		counter.photoSizes += child.length();
		            	}
		            }
		        }
	        }
    	}
    }

    @SuppressWarnings("unchecked")
	private void checkUploadData(Intent intent)
    {
        // Cleared for every intent, even one without upload data, so a cancel only lasts until the
        // next start intent.
        m_cancelUploads = false;
        List<UploadData> added = (ArrayList<UploadData>)intent.getSerializableExtra("UploadData");
        boolean reset = intent.getBooleanExtra("reset", false);
        if (added != null)
        {
            if (m_uploads == null || reset)
            {
                m_uploads = new ArrayList<UploadData>(added);
                resetManualUploadFailures();
            }
            else
            {
                Map<String, UploadData> map = new HashMap<String, UploadData>();
                for (UploadData data: added)
                {
                    map.put(data.m_url, data);
                }
                synchronized (m_uploads)
                {
                    // Iterates a copy while removing from the live list, which avoids
                    // ConcurrentModificationException.
                    List<UploadData> list = new ArrayList<UploadData>(m_uploads);
                    for (int ix = 0; ix < list.size(); ix++)
                    {
                        UploadData data = list.get(ix);
                        if (map.get(data.m_url) != null)
                        {
                            m_uploads.remove(data);
                        }
                    }
                    m_uploads.addAll(added);
                }
            }
            Bravazo.log("SyncService - m_uploads is now uploading " + m_uploads.size() + " photos");
            if (m_uploadServiceListener != null)
            {
                m_uploadServiceListener.uploadsChanged();
            }
            // While a run is pending or active, new items are simply appended; that run rereads
            // the queue size on each loop pass and picks them up.
            if (m_uploadTask == null)
            {
            	m_uploadTask = new UploadSync();
            	Timer timer = new Timer();
                timer.schedule(m_uploadTask, 4000L);
            }
        }
    }
    
    private void persistManualUploadFailures(List<UploadData> failures)
    {
        try
        {
            Bravazo.log("Persisting manual upload failures: " + failures.size());
            FileOutputStream fos = SDKHelper.openFileOutput(this, "UploadFailures", 0);
            ObjectOutputStream oos = new ObjectOutputStream(fos);
            for (UploadData data: failures)
            {
                oos.writeObject(data);
            }
            oos.close();
            fos.flush();
            oos.close();
            fos.close();
        }
        catch (Throwable t)
        {
            Bravazo.log("Exception saving manual upload failures", t);
        }
    }
    
    public static List<UploadData> readManualUploadFailures(Context ctx)
    {
        List<UploadData> failures = new ArrayList<>();
        try
        {
            FileInputStream fis = SDKHelper.openFileInput(ctx, "UploadFailures");
            ObjectInputStream ois = new ObjectInputStream(fis);
            while (true)
            {
                UploadData data = (UploadData)ois.readObject();
                if (data == null)
                {
                    break;
                }
                failures.add(data);
            }
        }
        catch (Throwable t)
        {
            // reading stops at the end of the stream or when there is no file
        }
        Bravazo.log("read manual upload failures: " + failures.size());

        return failures;
    }

    private void resetManualUploadFailures()
    {
        // Called when a reset batch arrives and at the start of each upload run, so the file only
        // ever holds the failures of the last completed run.
        SDKHelper.deleteFile(this, "UploadFailures");
    }

    /**
     * Stop flag for the manual upload loop. The binder's cancel and onDestroy set it, and
     * checkUploadData clears it on every start intent.
     */
    private boolean m_cancelUploads = false;
    /**
     * Non-null from checkUploadData scheduling an UploadSync until that run ends. While it is set,
     * new batches are appended to the running queue and binder.cancel(data) leaves items in place.
     */
    private UploadSync m_uploadTask = null;
    
    public void updateSyncNotification(String message)
    {
        updateSyncNotification(this, message);
    }
    public static void updateSyncNotification(Context ctx, String message)
    {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
        {
            return;
        }
        NotificationManager notificationManager = (NotificationManager)ctx.getSystemService(NOTIFICATION_SERVICE);
        notificationManager.cancel(FINISHED);
        Intent notificationIntent = new Intent();
        notificationIntent.setClass(ctx, SyncStatsActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // getImmutable supplies the PendingIntent flags, so the same flags apply on each call.
        PendingIntent intent = PendingIntent.getActivity(ctx, 0, notificationIntent, SDKHelper.getImmutable());
        NotificationCompat.Builder builder = new NotificationCompat.Builder(ctx)
            .setContentIntent(intent)
            .setSmallIcon(R.drawable.ic_menu_upload)
            .setContentTitle("FlickFolio")
            .setContentText("Synchronizing with website. This can take a very long time.")
            .setStyle(new NotificationCompat.BigTextStyle().bigText("Synchronizing with website. This can take a very long time."))
            .setWhen(System.currentTimeMillis())
            .setOngoing(true)
            .setOnlyAlertOnce(true);

        // From API 26 the notice needs a channel. Creating one that already exists doesn't reset
        // its importance, so calling this for every status update is harmless.
        if (Build.VERSION.SDK_INT >= 26)
        {
            String NOTIFICATION_CHANNEL_ID = SyncService.class.getName();
            NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, ctx.getResources().getString(R.string.settings_autostats), NotificationManager.IMPORTANCE_MIN);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
            builder.setChannelId(NOTIFICATION_CHANNEL_ID);
        }
        startForegroundCompat(notificationManager, ctx, SYNC, builder.build(), false);
    }
    private static void stopSyncNotification(SyncService service)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && service != null)
        {
            service.stopForegroundCompat(SYNC, false);
        }
    }
    private void updateUploadNotification(int current, int total, List<UploadData> failures, boolean uploader)
    {
    	m_notificationManager.cancel(FINISHED);
    	CharSequence contentTitle = "FlickFolio Upload";
    	CharSequence contentText = "Starting upload of " + total + (total > 1 ? " photos" : " photo") + " to Flickr";
    	int iconId = R.drawable.ic_menu_upload;
    	
        // Set the icon, text and timestamp
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
        	.setSmallIcon(iconId)
        	.setContentTitle(contentTitle)
        	.setContentText(contentText)
            .setWhen(System.currentTimeMillis());

        Notification notification = builder.build();

        // The PendingIntent to launch our activity if the user selects this notification
        if (notification != null)
        {
	        Intent notificationIntent = new Intent();
	        // With uploader set, tapping opens UploaderActivity with "TAB" set to 1; otherwise it
	        // opens SyncStatsActivity.
	        if (uploader)
	        {
	            notificationIntent.setClass(this, UploaderActivity.class);
	            notificationIntent.putExtra("TAB", 1);
	            notificationIntent.setAction("TAB");
	        }
	        else
	        {
	            notificationIntent.setClass(this, SyncStatsActivity.class);
	            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        }
	        PendingIntent intent = PendingIntent.getActivity(this, 0, notificationIntent, SDKHelper.getImmutable());
	        
	        if (current > total)
	        {
	        	if (failures.isEmpty())
	        	{
	        		m_notificationManager.cancel(FINISHED);
	        	}
	        	else
	        	{
		            builder = new NotificationCompat.Builder(this)
		                .setContentIntent(intent)
		                .setSmallIcon(iconId)
		                .setContentTitle("FlickFolio Upload Failed")
		                .setContentText("Upload failed for " + failures.size() + " photos to Flickr")
		                .setAutoCancel(true)
		                .setWhen(System.currentTimeMillis());
                    if (Build.VERSION.SDK_INT >= 26)
                    {
                        String NOTIFICATION_CHANNEL_ID = getClass().getName();
                        NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, getResources().getString(R.string.menu_upload), NotificationManager.IMPORTANCE_LOW);
                        notificationChannel.enableVibration(false);
                        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                        mNotificationManager.createNotificationChannel(notificationChannel);
                        builder.setChannelId(NOTIFICATION_CHANNEL_ID);
                    }
	
		
	                notification = builder.build();
		            m_notificationManager.notify(FINISHED, notification);
	        	}
	        }
	        else
	        {
	            builder = new NotificationCompat.Builder(this)
	                .setContentIntent(intent)
	                .setSmallIcon(iconId)
	                .setContentTitle(contentTitle)
	                .setContentText("Uploading " + current + " of " + total + " photos to Flickr")
	                .setWhen(System.currentTimeMillis())
	                .setOngoing(true)
                    .setOnlyAlertOnce(true);

                if (Build.VERSION.SDK_INT >= 26)
                {
                    String NOTIFICATION_CHANNEL_ID = getClass().getName();
                    NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, getResources().getString(R.string.menu_upload), NotificationManager.IMPORTANCE_LOW);
                    notificationChannel.enableVibration(false);
                    NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    mNotificationManager.createNotificationChannel(notificationChannel);
                    builder.setChannelId(NOTIFICATION_CHANNEL_ID);
                }
	    
	
	            notification = builder.build();
                startForegroundCompat(UPLOAD, notification, true);
	        }
        }

    }


    private void stopUploadNotification()
    {
    	stopForegroundCompat(UPLOAD, true);
    }
    
    private void upload()
    {
        SelectAlbumActivity.checkLogging(this);
        WakeLock wakeLock = null;
        WifiLock wifiLock = null;
        

        try
        {
            Bravazo.log("SyncService - starting uploads...");
            
            
            try
            {
                PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
                // Separate lock tags from the sync locks, so a manual upload and a sync pass hold
                // and release their locks independently.
                wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "FlickFolioWakeLock2");
                if (!wakeLock.isHeld())
                {
                    wakeLock.acquire();
                    Bravazo.log("acquired wake lock");
                }
            } 
            catch (Throwable t)
            {
                Bravazo.log("unable to acquire wake lock", t);
            }
            boolean isWifi = false;
            ConnectivityManager manager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = manager.getActiveNetworkInfo();
            if (info != null)
            {
                isWifi = info.getType() == ConnectivityManager.TYPE_WIFI;
            }
            
            if (isWifi)
            {
                try
                {
                    WifiManager wifimanager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                    wifiLock = wifimanager.createWifiLock(WifiManager.WIFI_MODE_FULL, "FlickFolioWifiLock2");
                    if (!wifiLock.isHeld())
                    {
                        wifiLock.acquire();
                        Bravazo.log("acquired wifi lock");
                    } 
                }
                catch (Throwable t)
                {
                    Bravazo.log("unable to acquire wifi lock", t);
                }
            }
            
            List<Account> account = null;
            Bravazo bravazo = null;
            UploadData data = null;
            int successIndex = 0;
            boolean finished = false;
            UploadListener listener = null;
            
            
            // Clears the last run's persisted failures before starting; they are written again
            // only when this run reaches the normal end.
            resetManualUploadFailures();

            try
            {
                account = AccountFile.read(SDKHelper.openFileInput(this, AccountFile.FILENAME));
            }
            catch (Throwable t)
            {
                Bravazo.log("Error opening account file '" + AccountFile.FILENAME + "'", t);
                // m_uploadTask is cleared so the next upload batch can schedule a new run.
                m_exception = t;
                m_uploadTask = null;
                return;
            }
            if (m_cancelUploads)
            {
                Bravazo.log("m_cancelUploads is true, so exiting");
                m_uploadListeners = new HashMap<String, UploadListener>();
                m_uploadTask = null;
                return;
            }
            bravazo = Bravazo.getInstance(this, account.get(0));
            Map<String, Integer> albumsToUpdate = new HashMap<String, Integer>();
            List<UploadData> failures = new ArrayList<UploadData>();

            while (!finished)
            {
                synchronized (m_uploads)
                {
                    // The size is reread on every pass, so items appended by checkUploadData
                    // during the run are included.
                    if (m_uploads != null && m_uploads.size() > successIndex)
                    {
                        data = m_uploads.get(successIndex++);
                        // successIndex is already advanced, so the notification counts from 1: the
                        // first item shows "1 of N".
                        updateUploadNotification(successIndex, m_uploads.size(), failures, true);
                    }
                    else
                    {
                        // we are done            
                        Bravazo.log("uploads complete, so exiting after " + successIndex + " with upload size of " + m_uploads.size());
                        updateUploadNotification(successIndex + 1, successIndex, failures, true);
                        finished = true;
                        // From here the queue holds only the failed items; succeeded and cancelled
                        // ones leave it, and the failures are persisted below for the next
                        // onCreate.
                        m_uploads = failures;
                        data = null;
                    }
                }
                if (finished)
                {
                    // Clearing m_uploadTask before the refresh lets a batch arriving during it
                    // schedule a new run instead of being left waiting.
                    Bravazo.log("uploads finished, refreshing and exiting");
                    // done, now refresh albums
                    m_uploadTask = null;
                    m_uploadListeners = new HashMap<String, UploadListener>();
                    try 
                    {
                        refresh(bravazo, albumsToUpdate);
                    } 
                    catch (Throwable t)
                    {
                        Bravazo.log("", t);
                    }
        			if (m_uploadServiceListener != null)
        			{
        				m_uploadServiceListener.uploadsChanged();
        			}
                	persistManualUploadFailures(failures);
                	stopUploadNotification();
                    return;
                }
                
                if (m_cancelUploads)
                {
                	// A cancel mid-run ends without persisting failures; the binder's cancel() has
                	// already rebuilt the queue with unfinished items marked failed.
                	Bravazo.log("m_cancelUploads is true, so exiting");
                	stopUploadNotification();
                    m_uploadListeners = new HashMap<String, UploadListener>();
                	refresh(bravazo, albumsToUpdate);
                	m_uploadTask = null;
                	return;
                }
                
                boolean skip = false;
                // The same per-item lock that binder.cancel(data) takes, so the cancelled test and
                // the start mark happen as one step.
                synchronized (data)
                {
                    // cancelled uploads are skipped, others are marked started
                    if (data.m_status == -3L)
                    {
                        skip = true;
                    }
                    else
                    {
                        data.m_status = 1L;
                    }
                }
                if (!skip)
                {
                    try
                    {
                        // The listener is told before the upload starts, and again after it below.
                        if (m_uploadListeners != null)
                        {
                            listener = m_uploadListeners.get(data.m_url);
                            if (listener != null)
                            {
                                listener.changed(data);
                            }
                        }
                        String photoID = SnapUploadOperations.upload(this, bravazo.getAccount().getOToken(), bravazo.getAccount().getOSecret(), data);
                        Bravazo.log("Upload complete for id = " + photoID);
                        
                        if (photoID != null)
                        {
                            // With an empty caption and filenameCaptions on, the file's display
                            // name becomes the title; if that name can't be found, no title is
                            // set.
                            if (data.m_caption == null || data.m_caption.trim().equals(""))
                            {
                                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
                                if (preferences.getBoolean("filenameCaptions", false))
                                {
                                    String filename = SDKHelper.getFileName(this, Uri.parse(data.m_url));
                                    if (filename != null)
                                    {
                                        SnapImageOperations.setTitle(bravazo.getAccount().getOToken(), bravazo.getAccount().getOSecret(), photoID, filename, data.m_description);        
                                    }                        
                                }
                                else
                                {
                                    SnapImageOperations.setTitle(bravazo.getAccount().getOToken(), bravazo.getAccount().getOSecret(), photoID, data.m_caption, data.m_description);
                                }
                            }
                            // The first item with m_pendingAlbumTitle creates the album with
                            // itself as its first photo. Every later queued item with the same
                            // pending title is then pointed at the new album id, so it goes in
                            // through addPhoto instead of creating another album.
                            if (data.m_pendingAlbumTitle != null)
                            {
                                String photoSet = SnapAlbumOperations.create(bravazo.getAccount().getOToken(), bravazo.getAccount().getOSecret(), data.m_pendingAlbumTitle, data.m_pendingAlbumDescription, photoID);
                                if (photoSet != null)
                                {
                                    for (int ix = successIndex; ix < m_uploads.size(); ix++)
                                    {
                                        UploadData next = m_uploads.get(ix);
                                        if (next != null && data.m_pendingAlbumTitle.equals(next.m_pendingAlbumTitle))
                                        {
                                            next.m_pendingAlbumTitle = null;
                                            next.m_pendingAlbumDescription = null;
                                            next.m_album = photoSet;
                                            next.m_albumTitle = data.m_pendingAlbumTitle;
                                        }
                                    }
                                }
                            }
                            else
                            {
                                String albumId = data.m_album;
                                // NOSET and PHOTOSTREAM items need no set call, since every upload
                                // already lands in the photostream.
                                if (!"NOSET".equals(albumId) && !"PHOTOSTREAM".equals(albumId))
                                {
                                    SnapImageOperations.addPhoto(bravazo.getAccount().getOToken(), bravazo.getAccount().getOSecret(), albumId, photoID);
                                }
                            }
                        }
                    }
                    catch (Throwable t)
                    {
                        Bravazo.log("Exception while uploading, setting status to failed", t);
                        if (data != null) 
                        {
                            // A failed item is marked -2. Its error text is the service's own
                            // when the service could not be reached, else taken first from
                            // PhotoUtils.exceptionMessage, then from a UserException's cause or
                            // resource text, then from the raw message.
                            data.m_status = -2L;
                            // A ConnectException cause gives the notconnectedtohost text;
                            // otherwise PhotoUtils.exceptionMessage is tried first.
                            String message = t.getCause() instanceof ConnectException ? getString(R.string.notconnectedtohost) : PhotoUtils.exceptionMessage(this, t, null);
                            if (message != null)
                            {
                                data.m_error = message;
                            }
                            else if (t instanceof UserException)
                            {
                                if (t.getCause() != null)
                                {
                                    data.m_error = t.getCause().getMessage();
                                }
                                else
                                {                            
                                    data.m_error = getResources().getString(((UserException)t).getResourceText());
                                }
                            }
                            else
                            {
                                data.m_error = t.getMessage();
                            }
                            t.printStackTrace();
                        }
                    }
                }

                // Only items whose status is -2 after the attempt are kept as failures; skipped
                // cancelled items aren't.
                if (data.m_status == -2L) {
                    failures.add(data);
                }

                if (m_uploadListeners != null)
                {
                    listener = m_uploadListeners.get(data.m_url);
                    if (listener != null)
                    {
                        listener.changed(data);
                    }
                }
                // Keyed by album id, so each touched album is refreshed once no matter how many
                // items went to it.
                albumsToUpdate.put(data.m_album, 0);
            }
        }
        catch (Throwable t)
        {
            // an error ends this upload run; the locks are released below
            m_uploadTask = null;
            // The notification is removed and the run is marked ended; failures from this run are
            // not persisted on this path.
            stopUploadNotification();
        }
        finally
        {
            try
            {
                if (wakeLock != null)
                {
                    wakeLock.release();
                }
                if (wifiLock != null)
                {
                    wifiLock.release();
                }
            }
            catch (Throwable t)
            {
                Bravazo.log("Exception releasing locks", t);
            }
        }
    }

    public void refresh(Bravazo bravazo, Map<String, Integer> albumsToUpdate)
    {
        Iterator<String> keys = albumsToUpdate.keySet().iterator();
        try
        {
            SnapAlbum[] allAlbums = bravazo.getRealRootAlbums(this, 0, true);
            Map<String, SnapAlbum> albums = new HashMap<String, SnapAlbum>();
            for (SnapAlbum album: allAlbums)
            {
                albums.put((String)album.get("id"), album);
            }
            while (keys.hasNext())
            {
                try 
                {
                    SnapAlbum album = albums.get(keys.next());
                    if (album == null)
                        continue;
                    String url = album.getURL(null);
                    bravazo.getImages(this, album, 0, true, url);
                }
                catch (UserException e)
                {
                    Bravazo.log(null, e);
                }
            }
        }
        catch (UserException e)
        {
            Bravazo.log(null, e);
        }
    }

	void startForegroundCompat(int id, Notification notification, boolean uploadService)
	{
        startForegroundCompat(m_notificationManager, this, id, notification, uploadService);
    }
	public static void startForegroundCompat(NotificationManager notificationManager, Context context, int id, Notification notification, boolean uploadService)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
		{
		    if (!SyncWorker.api31()) {
                if (uploadService) {
                    UploadForegroundService.startService(context, id, notification);
                } else {
                    ForegroundService.startService(context, id, notification);
                }
            }
		}
		else
		{
		    Service service = (Service)context;
	        service.startForeground(id, notification);
			notificationManager.notify(id, notification);
		}

        notificationManager.notify(id, notification);
	}
	
	void stopForegroundCompat(int id, boolean uploadService)
	{
        try {
            Thread.sleep(1000);
        }
        catch (Throwable t) {}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
		{
		    if (SyncWorker.api31()) {
                m_notificationManager.cancelAll();
            }
		    else {
                if (uploadService) {
                    UploadForegroundService.stopService();
                } else {
                    ForegroundService.stopService();
                }
            }
		}
		else
		{
	        // Fall back on the old API.
	        stopForeground(true);
		}
	}
    
    /**
     * Running totals filled by count for excluded albums; offline adds them to its own totals only
     * when a thumbnail or photo was found.
     */
    static class Counter
    {
    	int thumbnails = 0;
    	int photos = 0;
    	long thumbnailSizes = 0;
    	long photoSizes = 0;
    }    	
}
