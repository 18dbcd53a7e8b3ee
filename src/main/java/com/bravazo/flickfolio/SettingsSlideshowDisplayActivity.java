/*
 * Plugs the shared slideshow display settings screen into this app by opening
 * GeolocationLookupActivity whenever location settings are requested.
 */
package com.bravazo.flickfolio;

import android.content.Intent;

import com.bravazo.sharedlibrary.settings.SlideshowDisplaySettingsActivity;

public class SettingsSlideshowDisplayActivity extends SlideshowDisplaySettingsActivity {
	@Override
	protected void openLocationSettings() {
		Intent intent = new Intent();
		intent.setClass(this, GeolocationLookupActivity.class);
		startActivity(intent);
	}
}
