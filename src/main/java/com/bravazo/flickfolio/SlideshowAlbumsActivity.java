/*
 * Screen where the user picks which albums a slideshow uses for the active tab. onCreate loads the
 * first saved account and its root albums, and closes the screen if the album fetch raises a user
 * error. Two radio buttons switch between all albums and a chosen subset. They store 0 or 1 under
 * a per-tab preference key and show the album list only in subset mode. Taps and the select and
 * deselect buttons change the selection through AlbumListAdapter, which loads the saved selection
 * through slideshowLoad.
 */
package com.bravazo.flickfolio;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.TextView;

import com.bravazo.flickfolio.adapters.AlbumListAdapter;
import com.bravazo.flickfolio.data.SnapAlbum;
import com.bravazo.flickfolio.exceptions.UserException;
import com.bravazo.flickfolio.operations.Bravazo;
import com.bravazo.flickfolio.storage.Account;
import com.bravazo.flickfolio.storage.AccountFile;
import com.bravazo.sharedlibrary.LocalTabHelper;

import java.io.FileNotFoundException;

public class SlideshowAlbumsActivity extends AppCompatListActivity implements AdapterView.OnItemClickListener {
	private Bravazo m_smugMug = null;
	private SnapAlbum[] m_albums = null;
	private boolean m_galleries = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.slideshowalbums);

		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		View mainLayout = findViewById(R.id.mainLayout);
		// The calibrate preference adds the same padding on all four sides and defaults to 0.
		int calibrate = prefs.getInt("calibrate", 0);
		// TV devices get extra top padding
		mainLayout.setPadding(calibrate, (SDKHelper.isTV(this) ? SDKHelper.scaleToDPI(this, 8) : 0) + calibrate, calibrate, calibrate);

		setTitle(com.bravazo.sharedlibrary.R.string.select_folders);
		SDKHelper.homeUp(this);

		getIntent();
		Account acct = null;
		try {
			// Only the first account is used. An empty list throws, which the Throwable catch
			// below logs, leaving acct null.
			acct = AccountFile.read(SDKHelper.openFileInput(this, AccountFile.FILENAME)).get(0);
		}
		catch (FileNotFoundException x) {
			Bravazo.log("Account file " + AccountFile.FILENAME + " was not found.");
		}
		catch (Throwable t) {
			Bravazo.log("Error opening account file '" + AccountFile.FILENAME + "'", t);
		}

		// acct may still be null here and is passed on unchanged.
		m_smugMug = Bravazo.getInstance(this, acct);
		try {
			m_albums = m_smugMug.getRootAlbums(this, 0, false, LocalTabHelper.activeTab(this));
		}
		catch (UserException u) {
			Constants.showError(this, u.getResourceText(), Constants.DURATION_ERROR);
			finish();
			return;
		}

		RadioButton allAlbums = (RadioButton) findViewById(R.id.allAlbums);
		allAlbums.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				findViewById(R.id.selectButtons).setVisibility(View.GONE);
				getListView().setVisibility(View.GONE);
				{
					SharedPreferences.Editor e = prefs.edit();
					// The key depends on the active tab, so each tab remembers its own mode.
					e.putInt(LocalTabHelper.selectAlbumVariable(SlideshowAlbumsActivity.this, LocalTabHelper.activeTab(SlideshowAlbumsActivity.this)), 0);
					SDKHelper.commit(e);
				}
			}
		});
		RadioButton singleAlbum = (RadioButton) findViewById(R.id.singleAlbum);
		singleAlbum.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				findViewById(R.id.selectButtons).setVisibility(View.VISIBLE);
				getListView().setVisibility(View.VISIBLE);
				{
					SharedPreferences.Editor e = prefs.edit();
					e.putInt(LocalTabHelper.selectAlbumVariable(SlideshowAlbumsActivity.this, LocalTabHelper.activeTab(SlideshowAlbumsActivity.this)), 1);
					SDKHelper.commit(e);
				}
			}
		});
		// Restores the saved mode by clicking the matching button, which also sets visibility and
		// writes the same value back.
		if (prefs.getInt(LocalTabHelper.selectAlbumVariable(this, LocalTabHelper.activeTab(this)), 0) == 0) {
			allAlbums.performClick();
		}
		else {
			singleAlbum.performClick();
		}

		Button selectall = (Button) findViewById(R.id.selectall);
		selectall.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectAll(true);
			}
		});
		Button deselectall = (Button) findViewById(R.id.deselectall);
		deselectall.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectAll(false);
			}
		});

		// With nothing to select, the heading changes, the mode and select buttons are hidden, and
		// no adapter or item click handler is set.
		if (m_albums == null || m_albums.length == 0) {
			((TextView) findViewById(R.id.slideshowalbums_heading)).setText(com.bravazo.sharedlibrary.R.string.no_folders_to_select);
			allAlbums.setVisibility(View.GONE);
			singleAlbum.setVisibility(View.GONE);
			findViewById(R.id.selectButtons).setVisibility(View.GONE);
		}
		else {
			getListView().setOnItemClickListener(this);
			// slideshowLoad is called only after the adapter is attached to the list.
			getListView().setAdapter(new AlbumListAdapter(this, m_smugMug, m_albums, true, false));
			((AlbumListAdapter) getListView().getAdapter()).slideshowLoad();
		}
	}

	/**
	 * Toggles the tapped album, then redraws the list so the new state shows.
	 */
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		((AlbumListAdapter) getListView().getAdapter()).slideshowToggleSelection(position);
		((AlbumListAdapter) getListView().getAdapter()).notifyDataSetChanged();
	}

	private void selectAll(boolean select) {
		if (select) {
			((AlbumListAdapter) getListView().getAdapter()).slideshowSelectAll(true);
			((AlbumListAdapter) getListView().getAdapter()).notifyDataSetChanged();
		}
		else {
			((AlbumListAdapter) getListView().getAdapter()).slideshowDeselectAll(true);
			((AlbumListAdapter) getListView().getAdapter()).notifyDataSetChanged();
		}
	}

	@Override
	/**
	 * Handle Up button press by finishing the activity.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only the Up (home) item is handled here; all others go to the superclass.
		switch (item.getItemId()) {
			case android.R.id.home: {
				finish();
				return true;
			}
		}
		return super.onOptionsItemSelected(item);
	}

}
