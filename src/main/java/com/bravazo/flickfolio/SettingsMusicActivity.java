/*
 * Shows the slideshow-music settings screen and hands the preference logic to
 * MusicSettingsController from the shared library. onCreate runs the controller's migration step
 * before inflating the preference XML, then creates and binds the controller; onActivityResult and
 * onResume route results and refreshes through it. Pause and resume also handle the app-lock
 * timestamp and calibrated padding.
 */
package com.bravazo.flickfolio;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import com.github.omadahealth.lollipin.lib.managers.LockManager;
import com.bravazo.sharedlibrary.MusicSettingsController;

public class SettingsMusicActivity extends AppCompatPreferenceActivity {
	private MusicSettingsController musicSettingsController;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Called before setContentView and addPreferencesFromResource, so it stays ahead of
		// inflation.
		MusicSettingsController.migrateBeforePreferenceInflation(this);

		setContentView(R.layout.activity_settings);
		setTitle(R.string.settings_slideshowmusic);
		setSupportActionBar((Toolbar) findViewById(R.id.actionbar));
		enableBackButton();

		addPreferencesFromResource(R.layout.settings_music);

		// Built after inflation with null as its second argument and bound at once; the later
		// callbacks use this instance.
		musicSettingsController = new MusicSettingsController(this, null);
		musicSettingsController.bind();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {
		// Results reach the superclass only when the controller is absent or reports it did not
		// handle them.
		if (musicSettingsController == null || !musicSettingsController.handleActivityResult(requestCode, resultCode, resultIntent))
			super.onActivityResult(requestCode, resultCode, resultIntent);
	}

	@Override
	protected void onDestroy() {
		// SelectAlbumActivity.checkLogging runs before super.onDestroy each time this screen is
		// destroyed.
		SelectAlbumActivity.checkLogging(this);
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause(){
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		if (preferences.getBoolean("lock", false)) {
			LockManager<SnapAppLockActivity> lockManager = LockManager.getInstance();
			if (lockManager != null && lockManager.getAppLock() != null) {
				lockManager.getAppLock().setLastActiveMillis();
			}
		}

		super.onPause();
	}

	@Override
	protected void onResume(){
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		View layout = findViewById(R.id.mainLayout);
		if (layout != null)
			layout.setPadding(SDKHelper.scaleToDPI(this, 4) + preferences.getInt("calibrate", 0), preferences.getInt("calibrate", 0) + (SDKHelper.isTV(this)?SDKHelper.scaleToDPI(this, 8):0), SDKHelper.scaleToDPI(this, 4) + preferences.getInt("calibrate", 0), SDKHelper.scaleToDPI(this, 4) + preferences.getInt("calibrate", 0));

		// The controller refreshes on each return, after the padding is reapplied.
		if (musicSettingsController != null) {
			musicSettingsController.refresh();
		}
		super.onResume();
	}
}
