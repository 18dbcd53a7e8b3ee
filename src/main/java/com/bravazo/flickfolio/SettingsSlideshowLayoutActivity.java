/*
 * Shows the slideshow layout preferences from an XML resource under a toolbar, with padding
 * derived from the stored "calibrate" value and, on TV, extra top space. The slideshowDisplay
 * entry leads to SettingsSlideshowDisplayActivity, and the slideshow menu item opens
 * GalleryActivity with an album whose id is "slideshow". onCreate applies calibration-only
 * padding, which onResume overwrites with added margins. onPause records app-lock activity when
 * the "lock" preference is on.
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

public class SettingsSlideshowLayoutActivity extends AppCompatPreferenceActivity{
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_settings);

		setTitle(com.bravazo.sharedlibrary.R.string.layout);

		// Before onResume runs, the padding is calibrate on all sides, and the top also gets
		// scaleToDPI(8) on TV.
		View layout = findViewById(R.id.mainLayout);
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		boolean tv = SDKHelper.isTV(this);
		int calibrate = sharedPref.getInt("calibrate", 0);
		int paddingDP = tv ? SDKHelper.scaleToDPI(this, 8) : 0;
		layout.setPadding(calibrate, calibrate + paddingDP, calibrate, calibrate);
		Toolbar toolbar = (Toolbar) findViewById(R.id.actionbar);
		setSupportActionBar(toolbar);
		enableBackButton();

		addPreferencesFromResource(R.layout.settings_slideshow_layout);
	}

	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
		// Other preference keys fall through to the superclass. Returning true marks this click as
		// consumed.
		if ("slideshowDisplay".equals(preference.getKey())) {
			Intent intent = new Intent();
			intent.setClass(this, SettingsSlideshowDisplayActivity.class);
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
			// The album is built locally with only an id. It travels with the Bravazo account,
			// selection 0, and three boolean flags.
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
		// A leading space is prepended to the title, and the item shows with its text in the
		// action bar if space allows.
		slideshow.setTitle(" " + slideshow.getTitle());
		slideshow.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		return super.onCreateOptionsMenu(menu);
	}
	@Override
	protected void onPause() {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		// The app lock is touched only when the "lock" preference is true, after checking both
		// LockManager and its app lock for null.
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
			// Here margins are added to the left, right and bottom, while the top stays calibrate
			// plus the TV padding. For example, with margins 8 and calibrate 5 on TV with an extra
			// 16, the padding is 13, 21, 13, 13.
			int margins = SDKHelper.scaleToDPI(this, 4);
			int calibrate = sharedPref.getInt("calibrate", 0);
			boolean tv = SDKHelper.isTV(this);
			int paddingDP = tv ? SDKHelper.scaleToDPI(this, 8) : 0;
			layout.setPadding(margins + calibrate, calibrate + paddingDP, margins + calibrate, margins + calibrate);
		}
		super.onResume();
	}
}
