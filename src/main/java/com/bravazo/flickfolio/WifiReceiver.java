/*
 * Starts SyncService when it receives a broadcast, choosing the message by the active network
 * type. On Wi-Fi with instant auto-upload enabled it asks for an instant upload. With no active
 * network or a non-Wi-Fi network, it sends a Wi-Fi-off notice unless the "wifi" preference is
 * false.
 */
package com.bravazo.flickfolio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

public class WifiReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		ConnectivityManager conMan = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = conMan.getActiveNetworkInfo();
		// A null active network counts as not Wi-Fi and goes to the else branch.
		if (networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
			if (networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
				SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
				// Off unless the user enabled it, since the default is false.
				if (preferences.getBoolean("autouploadInstantly", false)) {
					Intent i = new Intent();
					i.setClass(context, SyncService.class);
					i.putExtra("instantupload", true);
					try {
						// startService can throw IllegalStateException when the app may not start
						// services, for example from the background; the request is then dropped.
						context.startService(i);
					} catch (IllegalStateException ex) {
					}
				}
			}
		} else {
			// Defaults to true, so the wifioff notice is sent when the preference was never set.
			if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("wifi", true)) {
				Intent i = new Intent(context, SyncService.class);
				i.putExtra("wifioff", true);
				try {
					context.startService(i);
				} catch (IllegalStateException ex) {
				}
			}
		}
	}
}
