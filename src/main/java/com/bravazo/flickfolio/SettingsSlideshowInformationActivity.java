/*
 * Shows the slideshow information preferences, loaded from an XML resource, inside a toolbar
 * layout padded by a stored "calibrate" offset. Tapping the slideshowDisplay entry opens
 * SettingsSlideshowDisplayActivity, and the slideshow menu item starts GalleryActivity with an
 * album whose id is "slideshow". Padding is set in onCreate and then replaced in onResume with a
 * version that adds margins. onPause stamps the app lock's last-active time when locking is
 * enabled.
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

public class SettingsSlideshowInformationActivity extends AppCompatPreferenceActivity{
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_settings);

		setTitle(R.string.information);

		// The first padding uses calibrate pixels on every side, plus the scaled 8 on top only on
		// TV.
		View layout = findViewById(R.id.mainLayout);
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		boolean tv = SDKHelper.isTV(this);
		int calibrate = sharedPref.getInt("calibrate", 0);
		int paddingDP = tv ? SDKHelper.scaleToDPI(this, 8) : 0;
		layout.setPadding(calibrate, calibrate + paddingDP, calibrate, calibrate);
		Toolbar toolbar = (Toolbar) findViewById(R.id.actionbar);
		setSupportActionBar(toolbar);
		enableBackButton();

		addPreferencesFromResource(R.layout.settings_slideshow_information);
	}

	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
		// Only this key is intercepted; returning true stops default handling, and any other key
		// goes to the superclass.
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
			// The album is built locally with nothing but its id. It is sent with the current
			// account from the Bravazo singleton, selection 0, and three boolean flags.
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
		// The item is shown in the action bar with its text when there is room.
		slideshow.setTitle(" " + slideshow.getTitle());
		slideshow.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		return super.onCreateOptionsMenu(menu);
	}
	@Override
	protected void onPause() {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		// The last-active time is updated only when the "lock" preference is true. The manager and
		// its app lock are each null-checked first.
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
			// Unlike onCreate, 4 scaled units are added on the left, right and bottom but not the
			// top. For example, if scaleToDPI gives 8 and calibrate is 10 on a phone, the padding
			// becomes 18, 10, 18, 18.
			int margins = SDKHelper.scaleToDPI(this, 4);
			int calibrate = sharedPref.getInt("calibrate", 0);
			boolean tv = SDKHelper.isTV(this);
			int paddingDP = tv ? SDKHelper.scaleToDPI(this, 8) : 0;
			layout.setPadding(margins + calibrate, calibrate + paddingDP, margins + calibrate, margins + calibrate);
		}
		super.onResume();
	}
}
