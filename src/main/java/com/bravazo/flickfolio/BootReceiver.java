/*
 * On each broadcast it picks the preference key by API level and device, and it only starts the
 * album list when that switch is on. The action of the broadcast is not checked.
 */
package com.bravazo.flickfolio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.preference.PreferenceManager;

/**
 * After the device boots, starts the app from its launcher activity (which then runs its
 * slideshowStart choice) if the start-on-boot switch that SettingsSlideshowActivity shows here is
 * on: "startOnBootNew" on API 29+, "startOnBoot" below 29 and on Constants.AMAZON_DEVICE.
 */
public class BootReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		String key = Build.VERSION.SDK_INT >= 29 && !Constants.AMAZON_DEVICE ? "startOnBootNew" : "startOnBoot";
		if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, false)) {
			Intent i = new Intent(context, SelectAlbumActivity.class);
			// A receiver's context is not an activity, so the new activity needs a task of its
			// own.
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(i);
		}
	}
}
