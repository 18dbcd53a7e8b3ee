/*
 * Shows the per-album photo limit lists from R.layout.settings_sets and keeps each list's summary
 * equal to the label of its chosen value. One shared change listener writes the summary. onCreate
 * attaches it to every key in LIMITS and calls it once with the stored value, so the summaries are
 * right before the user changes anything.
 */
package com.bravazo.flickfolio;

import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;

/**
 * The most photos fetched for each kind of album ("maxInteresting", "maxPhotostream", "maxSet",
 * "maxGroups", "maxFavorites", "maxContacts"), each shown with its current value.
 */
public class SettingsSetsActivity extends AppCompatPreferenceActivity {
	/**
	 * Each key must name a ListPreference in R.layout.settings_sets, because onCreate casts
	 * findPreference's result without a check.
	 */
	static final String[] LIMITS = { "maxInteresting", "maxPhotostream", "maxSet", "maxGroups", "maxFavorites", "maxContacts" };

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);
		setTitle(R.string.settings_photolimits);
		Toolbar actionbar = (Toolbar) findViewById(R.id.actionbar);
		setSupportActionBar(actionbar);
		enableBackButton();
		addPreferencesFromResource(R.layout.settings_sets);

		Preference.OnPreferenceChangeListener summary = new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object value) {
				ListPreference list = (ListPreference) preference;
				int index = list.findIndexOfValue((String) value);
				// A value missing from the list's values is shown raw instead of as an entry
				// label.
				list.setSummary(index >= 0 ? list.getEntries()[index] : (String) value);
				// Returning true lets the new value be saved.
				return true;
			}
		};
		for (String key : LIMITS) {
			ListPreference pref = (ListPreference) findPreference(key);
			pref.setOnPreferenceChangeListener(summary);
			summary.onPreferenceChange(pref, pref.getValue());
		}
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
