/*
 * Schedules and runs background synchronization through Android's JobScheduler. schedule registers
 * a main job that needs charging and a suitable network and waits at least a minute. When the
 * instant-upload preference is on, it also registers a second job that fires on changes under the
 * external image URI, and optionally the video URI. reschedule cancels this app's jobs and calls
 * schedule again. onStartJob rechecks charging, Wi-Fi and the sync preferences, then starts
 * SyncService with an extra that names which job fired.
 */
package com.bravazo.flickfolio;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import androidx.annotation.RequiresApi;

import com.bravazo.flickfolio.operations.Bravazo;

@RequiresApi(api = Build.VERSION_CODES.N)
public class SyncServiceJob extends JobService {
	/**
	 * Identifies the main charging-bound job; JOB_INSTANT_ID identifies the media-triggered job,
	 * and onStartJob tells the two apart by these values.
	 */
	static final int JOB_ID=100;
	static final int JOB_INSTANT_ID=101;
	/**
	 * Used as the package name of the ComponentName, so it must match the package that holds this
	 * service.
	 */
	private static final String CONTENT_AUTHORITY = "com.bravazo.flickfolio";

	public static void reschedule(Context context) {
		JobScheduler jobScheduler = (JobScheduler) context.getSystemService(JOB_SCHEDULER_SERVICE);
		// cancelAll removes every job this app scheduled, so the pending check in schedule passes
		// and both jobs are rebuilt from the current preferences.
		jobScheduler.cancelAll();
		schedule(context);
	}
	public static void schedule(Context context) {
		JobScheduler jobScheduler = (JobScheduler) context.getSystemService(JOB_SCHEDULER_SERVICE);

		// Only the main job is checked: while it is still pending, nothing is scheduled, not even
		// the instant job.
		if (jobScheduler.getPendingJob(JOB_ID) == null) {

			JobInfo.Builder builder = new JobInfo.Builder(JOB_ID, new ComponentName(CONTENT_AUTHORITY, SyncServiceJob.class.getName()));

			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

			// wifi defaults to true, which requires an unmetered network; when it is off, any
			// non-roaming network is enough.
			if (prefs.getBoolean("wifi", true)) {
				builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_UNMETERED);
			} else {
				builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_NOT_ROAMING);
			}

			builder.setRequiresCharging(true);
			// 60000 ms sets a start delay of at least one minute.
			builder.setMinimumLatency(60000);

			JobInfo jobInfo = builder.build();
			jobScheduler.schedule(jobInfo);

			if (prefs.getBoolean("autouploadInstantly", false)) {
				builder = new JobInfo.Builder(JOB_INSTANT_ID, new ComponentName(CONTENT_AUTHORITY, SyncServiceJob.class.getName()));

				if (prefs.getBoolean("instantuploadWIFI", true)) {
					builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_UNMETERED);
				} else {
					builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_NOT_ROAMING);
				}

				// 8000 ms delays the start by at least eight seconds after a trigger.
				// FLAG_NOTIFY_FOR_DESCENDANTS makes changes to any item beneath the collection URI
				// fire the job.
				builder.setMinimumLatency(8000);
				builder.addTriggerContentUri(new JobInfo.TriggerContentUri(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
						JobInfo.TriggerContentUri.FLAG_NOTIFY_FOR_DESCENDANTS));
				if (prefs.getBoolean("autouploadvideos", false)) {
					builder.addTriggerContentUri(new JobInfo.TriggerContentUri(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
							JobInfo.TriggerContentUri.FLAG_NOTIFY_FOR_DESCENDANTS));
				}
				jobScheduler.schedule(builder.build());
			}
		}
	}

	@Override
	public boolean onStartJob(JobParameters params) {
		Bravazo.log("SyncServiceJob onStartJob " + params.getJobId());
		// A null receiver only reads the sticky battery intent. EXTRA_PLUGGED of 0 means on
		// battery. A missing intent skips this check, and it applies only to the main job.
		Intent batteryStatus = registerReceiver(null, new IntentFilter(android.content.Intent.ACTION_BATTERY_CHANGED));
		if (batteryStatus != null && params.getJobId() != JOB_INSTANT_ID) {
			int plugged = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
			if (plugged <= 0) {
				Bravazo.log("SyncServiceJob onStartJob, exiting because device is not charging");
				return false;
			}
		}
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Each job checks its own Wi-Fi preference, both defaulting to true, and repeats the
        // network constraint at run time through SDKHelper.isWIFI.
        String wifiKey = params.getJobId() == JOB_INSTANT_ID ? "instantuploadWIFI" : "wifi";
        if (prefs.getBoolean(wifiKey, true) && !SDKHelper.isWIFI(this)) {
			Bravazo.log("SyncServiceJob onStartJob, exiting because device is not on wifi");
            return false;
        }
		// Returning false reports the job done with nothing to do; this happens when synchronize
		// (default true) and autoupload (default false) are both off.
		if (!prefs.getBoolean("synchronize", true) && !prefs.getBoolean("autoupload", false)) {
			return false;
		}
		SyncService.updateSyncNotification(this,"Synchronizing with website. This can take a very long time.");
		try {
			Thread.sleep(1000);
			Intent i = new Intent();
			i.setClass(this, SyncService.class);
			// SyncService learns which job fired from a boolean extra: instantupload for the
			// media-triggered job, schedule for the main one.
			if (params.getJobId() == JOB_INSTANT_ID) {
				i.putExtra("instantupload", true);
			} else {
				i.putExtra("schedule", true);
			}
			this.startService(i);
		} catch (Throwable t) {
			// Any failure while starting the service is logged and ForegroundService is stopped,
			// yet the method still returns true below.
			Bravazo.log("", t);
			ForegroundService.stopService();
		}

		// Returning true tells JobScheduler the work continues after this method returns.
		return true;
	}

	@Override
	public boolean onStopJob(JobParameters params) {
		Bravazo.log("SyncServiceJob onStopJob");
		// Returning true asks JobScheduler to reschedule the job when it is stopped early.
		return true;
	}
}
