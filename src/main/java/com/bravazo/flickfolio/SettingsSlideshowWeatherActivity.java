/*
 * Shows the slideshow weather preferences and gates four of them on whether a location string is
 * stored under "weatherLocation". The location entry opens GeolocationLookupActivity, and the
 * slideshowDisplay entry opens SettingsSlideshowDisplayActivity. handleLocation runs in onCreate
 * and again in every onResume, so a location saved on another screen enables the weather options
 * and fills the location summary on return. The slideshow menu item, padding and app-lock stamping
 * match the sibling settings screens.
 */
package com.bravazo.flickfolio;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import com.github.omadahealth.lollipin.lib.managers.LockManager;
import com.bravazo.flickfolio.data.SnapAlbum;
import com.bravazo.flickfolio.operations.Bravazo;

public class SettingsSlideshowWeatherActivity extends AppCompatPreferenceActivity{
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_settings);

		setTitle(R.string.weather);

		// The padding is calibrate on all sides, and the top also gets scaleToDPI(8) on TV.
		// onResume later overwrites this with added margins.
		View layout = findViewById(R.id.mainLayout);
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		boolean tv = SDKHelper.isTV(this);
		int calibrate = sharedPref.getInt("calibrate", 0);
		int paddingDP = tv ? SDKHelper.scaleToDPI(this, 8) : 0;
		layout.setPadding(calibrate, calibrate + paddingDP, calibrate, calibrate);
		Toolbar toolbar = (Toolbar) findViewById(R.id.actionbar);
		setSupportActionBar(toolbar);
		enableBackButton();

		addPreferencesFromResource(R.layout.settings_slideshow_weather);

		// This must run after addPreferencesFromResource, since it looks up preferences by key.
		handleLocation();
	}
	
	/**
	 * Enables weatherCurrent, weatherForecast, weatherHighAndLow and units only when
	 * weatherLocation is non-null, and disables them otherwise. The location summary is replaced
	 * by the stored string only when one exists. With no location, the summary keeps whatever it
	 * already shows.
	 */
	public void handleLocation() {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		String location = sharedPref.getString("weatherLocation", null);

		getPreferenceScreen().getPreferenceManager().findPreference("weatherCurrent").setEnabled(location != null);
		getPreferenceScreen().getPreferenceManager().findPreference("weatherForecast").setEnabled(location != null);
		getPreferenceScreen().getPreferenceManager().findPreference("weatherHighAndLow").setEnabled(location != null);
		getPreferenceScreen().getPreferenceManager().findPreference("units").setEnabled(location != null);

		if (location != null) {
			getPreferenceScreen().getPreferenceManager().findPreference("location").setSummary(location);
		}
	}
	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
		// Both intercepted keys start another activity and return true. Every other key is passed
		// to the superclass.
		if ("slideshowDisplay".equals(preference.getKey())) {
			Intent intent = new Intent();
			intent.setClass(this, SettingsSlideshowDisplayActivity.class);
			startActivity(intent);
			return(true);
		}
		else if ("location".equals(preference.getKey())) {
			Intent intent = new Intent();
			intent.setClass(this, GeolocationLookupActivity.class);
			startActivity(intent);
			return(true);
		}
		return super.onPreferenceTreeClick(preferenceScreen, preference);
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		case R.id.slideshow:
			// A local album holding only the id "slideshow" is sent with the Bravazo account,
			// selection 0, and three true flags.
			SnapAlbum album = new SnapAlbum();
			album.put("id", "slideshow");
			Intent intent = new Intent();
			intent.setClass(this, GalleryActivity.class);
			intent.putExtra("account", Bravazo.INSTANCE.getAccount());
			intent.putExtra("album", album);
			intent.putExtra("selection", 0);
			intent.putExtra("multiSlideshow", true);
			intent.putExtra("testSlideshow", true);
			intent.putExtra("finish", true);
			startActivity(intent);
			return(true);
		default:
			break;
		}

		return super.onOptionsItemSelected(item);
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.slideshowmenu, menu);
		MenuItem slideshow = menu.findItem(R.id.slideshow);
		// The item gets a space-prefixed title and appears with its text in the action bar if room
		// allows.
		slideshow.setTitle(" " + slideshow.getTitle());
		slideshow.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		return super.onCreateOptionsMenu(menu);
	}
	@Override
	protected void onPause() {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		// The app lock is stamped only when "lock" is true and neither LockManager nor its app
		// lock is null.
		boolean lockit = sharedPref.getBoolean("lock", false);

		if (lockit) {
			final LockManager lockManager = LockManager.getInstance();
			if (lockManager != null) {
				if (lockManager.getAppLock() != null) {
					lockManager.getAppLock().setLastActiveMillis();
				}
			}
		}
		super.onPause();
	}
	@Override
	protected void onResume() {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		View layout = findViewById(R.id.mainLayout);
		if (layout != null) {
			// Margins are added to the left, right and bottom but not the top. For example, with
			// margins 8 and calibrate 2 on a phone, the padding is 10, 2, 10, 10.
			int margins = SDKHelper.scaleToDPI(this, 4);
			int calibrate = sharedPref.getInt("calibrate", 0);
			boolean tv = SDKHelper.isTV(this);
			int paddingDP = tv ? SDKHelper.scaleToDPI(this, 8) : 0;
			layout.setPadding(margins + calibrate, calibrate + paddingDP, margins + calibrate, margins + calibrate);
		}
		// Rechecking here picks up a location saved on GeolocationLookupActivity after the user
		// returns to this screen.
		handleLocation();
		super.onResume();
	}
}
