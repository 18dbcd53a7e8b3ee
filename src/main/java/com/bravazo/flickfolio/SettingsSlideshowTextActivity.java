/*
 * Shows the slideshow text-appearance preferences and keeps two summaries in step with stored
 * values: the chosen font name and a label for the text size. Font selection opens a
 * MaterialDialog listing FontListAdapter entries, and a tap writes the chosen font name to
 * "slideshowFont". Size changes go through a change listener that stores the value and then calls
 * assignSize to relabel it. The toolbar, padding, slideshow menu item and app-lock handling match
 * the other slideshow settings screens.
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
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;

import com.afollestad.materialdialogs.MaterialDialog;
import com.github.omadahealth.lollipin.lib.managers.LockManager;
import com.bravazo.flickfolio.data.SnapAlbum;
import com.bravazo.flickfolio.operations.Bravazo;
import com.bravazo.sharedlibrary.FontListAdapter;

public class SettingsSlideshowTextActivity extends AppCompatPreferenceActivity{
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_settings);

		setTitle(R.string.text_appearance);

		// The initial padding is calibrate on every side, with scaleToDPI(8) added to the top on
		// TV; onResume replaces it and adds margins.
		View layout = findViewById(R.id.mainLayout);
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		boolean tv = SDKHelper.isTV(this);
		int calibrate = sharedPref.getInt("calibrate", 0);
		int paddingDP = tv ? SDKHelper.scaleToDPI(this, 8) : 0;
		layout.setPadding(calibrate, calibrate + paddingDP, calibrate, calibrate);
		Toolbar toolbar = (Toolbar) findViewById(R.id.actionbar);
		setSupportActionBar(toolbar);
		enableBackButton();

		addPreferencesFromResource(R.layout.settings_slideshow_text);

		// With no font stored, the summary reads "Default".
		String fontName = sharedPref.getString("slideshowFont", "Default");
		findPreference("font").setSummary(fontName);
		assignSize();
		// The listener stores the new value itself before calling assignSize, because the
		// preference framework persists a change only after the listener returns true. Without
		// that write, assignSize would read and label the old size.
		findPreference("slideshowTextSize").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object value) {
				SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
				SharedPreferences.Editor editor = sharedPref.edit();
				editor.putString("slideshowTextSize", value.toString());
				editor.apply();
				assignSize();
				return(true);
			}
		});
	}

	/**
	 * Maps the stored size string to a label: 24 is tiny, 36 small, 48 medium, 60 large, and 72
	 * extra large. A missing value counts as "48", so it shows medium. Any other string leaves the
	 * summary unchanged.
	 */
	private void assignSize() {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		// For example, picking 60 makes the listener store "60", and this read then selects the
		// large label.
		String value = sharedPref.getString("slideshowTextSize", "48");
		Preference pref = findPreference("slideshowTextSize");
		if (value.equals("48")) {
			pref.setSummary(com.bravazo.sharedlibrary.R.string.medium);
		}
		else if (value.equals("36")) {
			pref.setSummary(com.bravazo.sharedlibrary.R.string.small);
		}
		else if (value.equals("24")) {
			pref.setSummary(com.bravazo.sharedlibrary.R.string.tiny);
		}
		else if (value.equals("60")) {
			pref.setSummary(com.bravazo.sharedlibrary.R.string.large);
		}
		else if (value.equals("72")) {
			pref.setSummary(com.bravazo.sharedlibrary.R.string.extralarge);
		}
	}

	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
		if ("font".equals(preference.getKey())) {
			// The dialog uses a custom list view whose adapter supplies the font entries.
			final MaterialDialog dialog = new MaterialDialog.Builder(this).title(R.string.text_font).customView(R.layout.listview, false).build();
			dialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog_corners);
			((ListView) dialog.findViewById(R.id.listview)).setSelector(R.drawable.focused);

			((ListView) dialog.findViewById(R.id.listview)).setAdapter(new FontListAdapter(this));
			((ListView) dialog.findViewById(R.id.listview)).setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// The list position is turned into a font name by FontListAdapter. That name
					// is stored, shown as the font summary, and the dialog is closed.
					SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
					SharedPreferences.Editor editor = sharedPref.edit();
					String fontName = FontListAdapter.getFontName(position);
					editor.putString("slideshowFont", fontName);
					editor.apply();
					findPreference("font").setSummary(fontName);
					dialog.dismiss();
				}
			});
			dialog.show();
			// Returning true keeps the superclass from also handling the font click.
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
			// A locally built album whose only field is its id is sent with the Bravazo account,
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
		// A space is prepended to the title, and the item shows with text in the action bar when
		// there is room.
		slideshow.setTitle(" " + slideshow.getTitle());
		slideshow.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		return super.onCreateOptionsMenu(menu);
	}
	@Override
	protected void onPause() {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		// The lock's last-active time is touched only when "lock" is true and both the manager and
		// its app lock are non-null.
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
			// Four scaled units are added on the left, right and bottom only. For example, with
			// margins 8 and calibrate 0 on a phone, the padding is 8, 0, 8, 8.
			int margins = SDKHelper.scaleToDPI(this, 4);
			int calibrate = sharedPref.getInt("calibrate", 0);
			boolean tv = SDKHelper.isTV(this);
			int paddingDP = tv ? SDKHelper.scaleToDPI(this, 8) : 0;
			layout.setPadding(margins + calibrate, calibrate + paddingDP, margins + calibrate, margins + calibrate);
		}
		super.onResume();
	}
}
