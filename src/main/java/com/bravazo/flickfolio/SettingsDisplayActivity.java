/*
 * Shows the display preferences from R.layout.settings_display and, while open, listens to the
 * default shared preferences. Any change there sets the result Constants.RESULT_REFRESH for
 * whoever started the activity, and the toolbar's home button closes it.
 */
package com.bravazo.flickfolio;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;

/**
 * Look of the app: the theme of the lists ("theme") and of the photo viewer ("theme_photos"),
 * full brightness in the viewer ("maxBrightness"), large grid thumbnails ("largeThumbnails") and
 * album covers as thumbnails ("albumThumbnails"). Any change makes the screens that opened
 * settings reload (Constants.RESULT_REFRESH).
 */
public class SettingsDisplayActivity extends AppCompatPreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);
		setTitle(R.string.settings_display);
		Toolbar actionbar = (Toolbar) findViewById(R.id.actionbar);
		setSupportActionBar(actionbar);
		enableBackButton();
		addPreferencesFromResource(R.layout.settings_display);
		// The listener is on the whole default preference file, so a change to any key sets the
		// refresh result, even a key that is not on this screen; onDestroy removes the listener.
		PreferenceManager.getDefaultSharedPreferences(getBaseContext()).registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		// Only a result code is set, with no data, and setting it again on later changes changes
		// nothing.
		setResult(Constants.RESULT_REFRESH);
	}

	@Override
	protected void onDestroy() {
		PreferenceManager.getDefaultSharedPreferences(getBaseContext()).unregisterOnSharedPreferenceChangeListener(this);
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
}
