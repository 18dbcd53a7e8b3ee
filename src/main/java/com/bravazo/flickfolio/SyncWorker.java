/*
 * Schedules and runs background work that synchronizes and auto-uploads media for the first stored
 * account. Three unique periodic WorkManager jobs, "sync", "auto" and "instant", all run this same
 * worker class, and doWork tells them apart by their tags. doWork reads the account file and
 * checks preferences, charging, Wi-Fi and a recent-error window. On API 31 and later it then calls
 * SyncService in-process; below that it scans for files and starts SyncService with an Intent. The
 * worker passes itself to SyncService as the ICancellable, whose isCancelled reports WorkManager's
 * stopped state.
 */
package com.bravazo.flickfolio;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;

import androidx.annotation.NonNull;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.bravazo.flickfolio.data.SnapAlbum;
import com.bravazo.flickfolio.operations.Bravazo;
import com.bravazo.flickfolio.storage.Account;
import com.bravazo.flickfolio.storage.AccountFile;
import com.bravazo.sharedlibrary.IAP;
import com.bravazo.sharedlibrary.LocalTabHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class SyncWorker extends Worker implements ICancellable {
	/**
	 * True on Android 12 (API 31, S) and later; this gates both the "auto" job and the in-process
	 * sync path in doWork.
	 */
	public static boolean api31() {
		return android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.S;
	}

	public static void cancel(Context context) {
		cancelSync(context);
		cancelInstant(context);
		cancelAuto(context);
	}

	/**
	 * TV devices get no background jobs. Each scheduler uses ExistingPeriodicWorkPolicy.KEEP, so
	 * calling schedule again leaves an already enqueued job and its timing unchanged; changed
	 * preferences only take effect after cancel followed by schedule.
	 */
	public static void schedule(Context context) {
		if (!SDKHelper.isTV(context)) {
			scheduleSync(context);
			scheduleInstant(context);
			scheduleAuto(context);
		}
	}

	public static void cancelAuto(Context context) {
		WorkManager.getInstance(context).cancelUniqueWork("auto");
	}

	/**
	 * Enqueues only on API 31 and later; on older devices auto upload is instead handled inside
	 * the "sync" job through scanFiles in doWork.
	 */
	public static void scheduleAuto(Context context) {
		if (api31()) {
			WorkManager workManager = WorkManager.getInstance(context);
			SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
			// A true "wifi" preference (the default) requires an unmetered network; false only
			// requires not roaming.
			boolean autoUploadWIFI = sharedPreferences.getBoolean("wifi", true);


			// Runs every 4 hours and only while charging.
			PeriodicWorkRequest.Builder builder = new PeriodicWorkRequest.Builder(SyncWorker.class, 4, TimeUnit.HOURS);
			builder.addTag("auto");
			Constraints.Builder constraints = new Constraints.Builder();
			constraints.setRequiresCharging(true);
			if (autoUploadWIFI)
				constraints.setRequiredNetworkType(NetworkType.UNMETERED);
			else
				constraints.setRequiredNetworkType(NetworkType.NOT_ROAMING);
			builder.setConstraints(constraints.build());
			PeriodicWorkRequest offline = builder.build();
			workManager.enqueueUniquePeriodicWork("auto", ExistingPeriodicWorkPolicy.KEEP, offline);
		}

	}

	public static void cancelSync(Context context) {
		WorkManager.getInstance(context).cancelUniqueWork("sync");
	}

	public static void scheduleSync(Context context) {
		WorkManager workManager = WorkManager.getInstance(context);
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		boolean wifi = sharedPreferences.getBoolean("wifi", true);
		// Runs every 6 hours, starting after a 2 minute initial delay, and only while charging
		// with storage not low.
		PeriodicWorkRequest.Builder builder = new PeriodicWorkRequest.Builder(SyncWorker.class, 6, TimeUnit.HOURS);
		builder.addTag("sync");
		Constraints.Builder constraints = new Constraints.Builder();
		constraints.setRequiresCharging(true);
		constraints.setRequiresStorageNotLow(true);
		if (wifi)
			constraints.setRequiredNetworkType(NetworkType.UNMETERED);
		else
			constraints.setRequiredNetworkType(NetworkType.NOT_ROAMING);

		builder.setConstraints(constraints.build());
		builder.setInitialDelay(2, TimeUnit.MINUTES );
		PeriodicWorkRequest offline = builder.build();

		workManager.enqueueUniquePeriodicWork("sync", ExistingPeriodicWorkPolicy.KEEP, offline);
	}

	public static void cancelInstant(Context context) {
		WorkManager.getInstance(context).cancelUniqueWork("instant");
	}

	/**
	 * Enqueues only when "autouploadInstantly" is on; when it is off nothing is enqueued here, and
	 * an existing instant job is not cancelled.
	 */
	public static void scheduleInstant(Context context) {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		boolean autoUpload = sharedPreferences.getBoolean("autouploadInstantly", false);
		if (autoUpload) {
			WorkManager workManager = WorkManager.getInstance(context);
			boolean instantWIFI = sharedPreferences.getBoolean("instantuploadWIFI", true);
			Constraints.Builder constraints = new Constraints.Builder();
			constraints.setRequiresCharging(false);
			constraints.setRequiresDeviceIdle(false);
			constraints.setTriggerContentUpdateDelay(10, TimeUnit.SECONDS);
			if (instantWIFI)
				constraints.setRequiredNetworkType(NetworkType.UNMETERED);
			else
				constraints.setRequiredNetworkType(NetworkType.NOT_ROAMING);
			// Registers the external images collection as a content trigger, including descendant
			// URIs, plus the video collection when "autouploadvideos" is set.
			constraints.addContentUriTrigger(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true);
			if (sharedPreferences.getBoolean("autouploadvideos", false)) {
				constraints.addContentUriTrigger(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, true);
			}
			// The instant job has a 20 minute period and no charging or idle requirement.
			PeriodicWorkRequest.Builder builder = new PeriodicWorkRequest.Builder(SyncWorker.class, 20, TimeUnit.MINUTES);
			builder.addTag("instant");
			builder.setConstraints(constraints.build());
			PeriodicWorkRequest instant = builder.build();
			workManager.enqueueUniquePeriodicWork("instant", ExistingPeriodicWorkPolicy.KEEP, instant);
		}
	}

	public SyncWorker(Context context, WorkerParameters params) {
		super(context, params);
	}

	/**
	 * Exposes WorkManager's stopped flag through the ICancellable interface that doWork hands to
	 * SyncService.
	 */
	@Override
	public boolean isCancelled() {
		return isStopped();
	}

	/**
	 * Does nothing, because the stopped state belongs to WorkManager and cannot be cleared from
	 * here.
	 */
	@Override
	public void resetCancel() {

	}

	/**
	 * Returns success on every path except an instant run off Wi-Fi, which returns retry. Thrown
	 * errors are logged and also end in success, so a failing run waits for its next period rather
	 * than being retried.
	 */
	@Override
	public @NonNull
	Result doWork() {
		try {
			Bravazo.log("SyncWorker doWork " + getId());
			// When the device is offline or not entitled, the run falls through to success without
			// doing anything.
			if (SDKHelper.isConnected(getApplicationContext()) && IAP.isEntitled(getApplicationContext())) {
				Bravazo instance = null;
				try {
					// Only the first account is used. A null or empty list returns success, and a
					// missing file counts as having no account, so it returns success without
					// logging.
					List<Account> accounts = AccountFile.read(SDKHelper.openFileInput(getApplicationContext(), AccountFile.FILENAME));
					if (accounts != null) {
						if (accounts.size() == 0)
							return Result.success();
						instance = Bravazo.getInstance(getApplicationContext(), accounts.get(0));
					}
					else
						return Result.success();
				}
				catch (Throwable t) {
					if (!(t instanceof FileNotFoundException))
						Bravazo.log("Error opening account file '" + AccountFile.FILENAME + "'", t);
					return Result.success();
				}

				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
				boolean sync = prefs.getBoolean("synchronize", true);
				boolean auto = prefs.getBoolean("autoupload", false);
				// Work continues if either synchronization or auto-upload is enabled.
				if (!sync && !auto) {
					Bravazo.log("SyncWorker doWork, exiting because synchronize and autoupload are false");
					return Result.success();
				}

				boolean instant = getTags().contains("instant");
				if (!instant) {
					// Non-instant runs back off while a ForegroundService instance exists.
					if (ForegroundService.sInstance != null) {
						Bravazo.log("SyncWorker doWork, exiting because ForegroundService exists");
						return Result.success();
					}
					// Passing a null receiver returns the last sticky ACTION_BATTERY_CHANGED
					// intent without registering anything. An EXTRA_PLUGGED of 0 means the device
					// is on battery, and a null intent skips the check.
					Intent batteryStatus = getApplicationContext().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
					if (batteryStatus != null) {
						int chargePlug = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
						if (chargePlug <= 0) {
							Bravazo.log("SyncWorker doWork, exiting because device is not charging");
							return Result.success();
						}
					}
					boolean wifi = prefs.getBoolean("wifi", true);
					if (wifi && !SDKHelper.isWIFI(getApplicationContext())) {
						Bravazo.log("SyncWorker doWork, exiting because device is not on wifi");
						return Result.success();
					}

					// Skips runs within 4 hours (14,400,000 ms) of the last recorded sync errors.
					// With errors at 10:00, a run at 13:00 gives a cutoff of 09:00 < 10:00, so it
					// exits; a run at 14:30 gives 10:30, which is not less than 10:00, so it
					// proceeds.
					long errorTime = prefs.getLong("last_sync_errors", 0);
					long now = System.currentTimeMillis();
					long fourHours = 4 * 60 * 60 * 1000;
					if (now - fourHours < errorTime) {
						Bravazo.log("SyncWorker doWork, exiting because device had recent sync errors");
						return Result.success();
					}
				}
				else {
					boolean wifi = prefs.getBoolean("instantuploadWIFI", true);
					if (wifi && !SDKHelper.isWIFI(getApplicationContext())) {
						Bravazo.log("SyncWorker doWork for instant upload, exiting because device is not on wifi");
						// Retry instead of success, so WorkManager reschedules this run with its
						// backoff rather than waiting a full period.
						return Result.retry();
					}
				}
				// The job's tag picks offline sync or upload. "sync" is checked first, and an
				// instant run takes the upload branch.
				if (api31()) {
					boolean sync2 = getTags().contains("sync");
					boolean auto2 = getTags().contains("auto");
					if (sync2) {
						Bravazo.log("SyncWorker - Offline - Start");
						SnapAlbum[] albums = instance.getStartingAlbums(getApplicationContext(), true, LocalTabHelper.TYPE_SERVICE);
						SyncService.offline(getApplicationContext(), null, instance, albums, this);
						Bravazo.log("SyncWorker - Offline - End");
					}
					else if (auto2 || instant) {
						Bravazo.log("SyncWorker - Auto - Start");
						SnapAlbum[] albums = instance.getRealRootAlbums(getApplicationContext(), 0, false);
						SyncService.autoUpload(getApplicationContext(), null, instance, albums, instant, this);
						// After uploading, the album list is fetched again with the service type.
						instance.getAlbums(getApplicationContext(), 0, true, LocalTabHelper.TYPE_SERVICE);
						Bravazo.log("SyncWorker - Auto - End");
					}
				}
				else {
					// paths is filled by scanFiles only when auto-upload is on, from the
					// "uploadLocation" preference (default DCIM on external storage) with the
					// videos flag and stored auto-upload time.
					List<String> paths = new ArrayList<String>();
					if (auto) {
						long autoUploadTime = prefs.getLong("autouploadtime", 0);
						boolean autoUploadVideos = prefs.getBoolean("autouploadvideos", false);
						File uploadLocation = new File(prefs.getString("uploadLocation", Environment.getExternalStorageDirectory() + "/DCIM"));
						SyncService.scanFiles(getApplicationContext(), uploadLocation, paths, autoUploadVideos, autoUploadTime);
					}

					Intent serviceIntent = new Intent();
					serviceIntent.setClass(getApplicationContext(), SyncService.class);
					if (instant) {
						Bravazo.log("SyncWorker doWork instant running because paths: " + paths.size());
						serviceIntent.putExtra("instantupload", true);
					}
					else {

						// The last sync time is stored per user under "SyncDate" followed by
						// "currentUser", or under bare "SyncDate" when no user is set.
						String currentNotification = prefs.getString("currentUser", null);
						if (currentNotification == null)
							currentNotification = "";
						long lastSync = prefs.getLong("SyncDate" + currentNotification, 0);

						long now = (new Date()).getTime();
						long difference = now - lastSync;
						long downloadFrequency = SyncService.getDownloadFrequency(prefs, false);


						// Before the download frequency has elapsed, the run goes ahead only if
						// auto-upload found files. Example: with a 6 hour frequency and a sync 2
						// hours ago, auto on with 3 paths runs, and 0 paths exits. Once the
						// frequency has elapsed, it runs when sync is on, otherwise only with
						// pending paths.
						if (difference < downloadFrequency) {
							if (auto && paths.size() != 0) {
								Bravazo.log("SyncWorker doWork sync running because paths: " + paths.size());
							}
							else {
								Bravazo.log("SyncWorker doWork exiting because not enough time since last sync");
								return Result.success();
							}
						}
						else if (sync) {
							Bravazo.log("SyncWorker doWork sync running because download frequency");
						}
						else if (auto && paths.size() != 0) {
							Bravazo.log("SyncWorker doWork sync running because paths: " + paths.size());
						}
						else {
							Bravazo.log("SyncWorker doWork exiting because download not enabled and nothing to upload");
							return Result.success();
						}

						serviceIntent.putExtra("schedule", true);
					}
					// The notification is updated, and short sleeps before and after startService
					// keep the worker running briefly around the service start.
					SyncService.updateSyncNotification(getApplicationContext(), "Synchronizing with website. This can take a very long time.");
					Thread.sleep(500);
					getApplicationContext().startService(serviceIntent);

					Thread.sleep(2000);
				}
			}
		}
		catch (Throwable t) {
			// Below API 31, the foreground service is stopped after any failure in this run.
			Bravazo.log("", t);
			if (!api31())
				ForegroundService.stopService();
		}
		return Result.success();
	}
}
