/*
 * Lets the user choose a starting album folder and saves that choice. onCreate reads the stored
 * starting location and label, loads the first account from the account file to get a Bravazo
 * instance, and shows a spinner holding a single entry for that folder. Tapping the spinner
 * launches AlbumSelector for a result, and onActivityResult swaps the spinner's adapter for the
 * album that comes back. Save writes the selected album's id and title to the session strings,
 * resets the active tab's selected-album preference to 0, and closes the screen.
 */
package com.bravazo.flickfolio;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Spinner;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bravazo.flickfolio.adapters.AlbumListAdapter;
import com.bravazo.flickfolio.data.SnapAlbum;
import com.bravazo.flickfolio.operations.Bravazo;
import com.bravazo.flickfolio.storage.Account;
import com.bravazo.flickfolio.storage.AccountFile;
import com.bravazo.sharedlibrary.Analytics;
import com.bravazo.sharedlibrary.LocalTabHelper;

import java.io.FileNotFoundException;
import java.util.List;

public class StartingLocationActivity extends SnapCompatLockActivity implements IProgress {
	/**
	 * Stored starting location id, read in onCreate; it is "root" when no session value exists.
	 */
	private String						m_startingLocation			= null;
	private MaterialDialog				m_progressDialog			= null;
	/**
	 * Id of the album now in the spinner; it starts equal to m_startingLocation, is replaced in
	 * onActivityResult, and is passed to AlbumSelector as "path" unless skipPath is set.
	 */
	private String						m_selectedId				= null;
	private Bravazo					m_bravazo					= null;
	/**
	 * Request code used to launch AlbumSelector; onActivityResult only updates the spinner for
	 * results carrying this code.
	 */
	int									ACTIVITY_SELECT				= 1;

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.startinglocation);

		SDKHelper.homeUp(this);
		Analytics.logEvent("location_start");

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		m_startingLocation = SDKHelper.getSessionString(StartingLocationActivity.this, "startingLocation", "root");
		Account account = null;
		try {
			List<Account> accounts = AccountFile.read(SDKHelper.openFileInput(this, AccountFile.FILENAME));
			// Only the first account is used; an empty list throws from get(0), which the
			// Throwable catch below logs.
			account = accounts.get(0);
		}
		catch (FileNotFoundException f) {
			Bravazo.log("Account file " + AccountFile.FILENAME + " was not found.");
		}
		catch (Throwable t) {
			Bravazo.log("Error opening account file '" + AccountFile.FILENAME + "'", t);
		}
		// account is still null here when the file was missing, empty or unreadable.
		m_bravazo = Bravazo.getInstance(this, account);

		// skipPath decides whether AlbumSelector receives the current id as "path" or only a
		// skipPath flag.
		final boolean skipPath = getIntent().getBooleanExtra("skipPath", false);

		View view = findViewById(R.id.mainLayout);
		int calibrate = prefs.getInt("calibrate", 0);
		// Example: with calibrate 10 on a TV, top is 10 plus 8 dp scaled to the screen density and
		// the other sides are 10; on other devices all four sides are 10.
		int top = calibrate + (SDKHelper.isTV(this) ? SDKHelper.scaleToDPI(this, 8) : 0);
		int left = calibrate;
		int right = calibrate;
		int bottom = calibrate;
		view.setPadding(left, top, right, bottom);

		final TVSpinner galleries = (TVSpinner) findViewById(R.id.galleries);
		// The spinner's click handler launches AlbumSelector with ACTIVITY_SELECT, and the choice
		// comes back through onActivityResult.
		galleries.setMyOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(StartingLocationActivity.this, AlbumSelector.class);
				if (!skipPath)
					intent.putExtra("path", m_selectedId);
				else
					intent.putExtra("skipPath", true);
				StartingLocationActivity.this.startActivityForResult(intent, ACTIVITY_SELECT);
			}
		});

		// The spinner is seeded with one folder entry built from the stored location, using "All
		// Albums" as its title when no label is stored, so it shows the current choice until
		// another is picked.
		SnapAlbum album = new SnapAlbum();
		album.put("id", m_startingLocation);
		album.put("path", m_startingLocation);
		album.put("type", "folder");
		album.put("title", SDKHelper.getSessionString(StartingLocationActivity.this, "startingLocationLabel", "All Albums"));
		SnapAlbum[] albums = { album };
		galleries.setAdapter(new AlbumListAdapter(this, m_bravazo, albums, false, true));
		m_selectedId = m_startingLocation;

		if (SDKHelper.isTV(this)) {
			// On TV, both the Save button and the spinner get the focused drawable as their
			// background.
			findViewById(R.id.save).setBackgroundDrawable(getResources().getDrawable(R.drawable.focused));
			galleries.setBackgroundDrawable(getResources().getDrawable(R.drawable.focused));
		}

		findViewById(R.id.save).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				// The spinner only ever holds one album, so this is either the seeded entry or the
				// one returned by AlbumSelector.
				SnapAlbum spinnerAlbum = (SnapAlbum) galleries.getSelectedItem();
				SDKHelper.setSessionString(StartingLocationActivity.this, "startingLocation", (String) spinnerAlbum.get("id"));
				SDKHelper.setSessionString(StartingLocationActivity.this, "startingLocationLabel", (String) spinnerAlbum.get("title"));
				SharedPreferences.Editor editor = prefs.edit();
				// Resets to 0 the active tab's selected-album value, under the key that
				// LocalTabHelper builds for that tab.
				editor.putInt(LocalTabHelper.selectAlbumVariable(StartingLocationActivity.this, LocalTabHelper.activeTab(StartingLocationActivity.this)), 0);
				SDKHelper.commit(editor);
				Analytics.logEvent("location_success");
				finish();

			}
		});

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// An OK result for request code 98 closes this screen as well.
		if (requestCode == 98 && resultCode == RESULT_OK) {
			finish();
		}
		else if (requestCode == ACTIVITY_SELECT && resultCode == RESULT_OK) {
			// A null "id" leaves both the spinner and m_selectedId unchanged.
			String selectedId = data.getStringExtra("id");
			if (selectedId != null) {
				SnapAlbum album = new SnapAlbum();
				album.put("id", selectedId);
				album.put("type", "folder");
				album.put("title", data.getStringExtra("title"));
				// Unlike the entry seeded in onCreate, this replacement entry has no "path" key.
				SnapAlbum[] albums = { album };
				Spinner spinner = (Spinner) findViewById(R.id.galleries);
				spinner.setAdapter(new AlbumListAdapter(this, m_bravazo, albums, false, true));
				spinner.setSelection(0);
				m_selectedId = selectedId;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void stopProgress() {
		// A failed dismiss is logged and the field is cleared anyway, so a second call does
		// nothing.
		if (m_progressDialog != null) {
			try {
				m_progressDialog.dismiss();
			}
			catch (Exception e) {
				Bravazo.log("", e);
			}
			m_progressDialog = null;
		}
	}

	@Override
	public void setProgress(MaterialDialog progress) {
		m_progressDialog = progress;
	}

	@Override
	protected void onPause() {
		stopProgress();
		super.onPause();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onResume() {
		// Recomputes the padding the same way onCreate does, so a changed "calibrate" value takes
		// effect on return; it is skipped if the layout view is missing.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		View view = findViewById(R.id.mainLayout);
		if (view != null) {
			int calibrate = prefs.getInt("calibrate", 0);
			int top = calibrate + (SDKHelper.isTV(this) ? SDKHelper.scaleToDPI(this, 8) : 0);
			int left = calibrate;
			int right = calibrate;
			int bottom = calibrate;
			view.setPadding(left, top, right, bottom);
		}
		super.onResume();
	}

}
