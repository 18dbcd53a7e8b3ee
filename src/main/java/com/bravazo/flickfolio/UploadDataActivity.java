/*
 * Lets the user edit the upload details for a list of queued photos in one form and returns them
 * to the caller. onCreate reads the account and the list from the intent, fills the form from the
 * first item, and starts loadAlbums. loadAlbums fetches the account's root albums in the
 * background behind a progress dialog and fills the album spinner after a leading "no album"
 * entry. Done copies the same form values onto every item, so any values that differed among the
 * items are overwritten.
 */
package com.bravazo.flickfolio;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bravazo.flickfolio.data.SnapAlbum;
import com.bravazo.flickfolio.data.UploadData;
import com.bravazo.flickfolio.exceptions.UserException;
import com.bravazo.flickfolio.operations.Bravazo;
import com.bravazo.flickfolio.storage.Account;
import com.bravazo.flickfolio.tasks.CustomAsyncTask;

import java.util.ArrayList;
import java.util.List;

/**
 * Sets the title, description, tags, privacy (private, with friends and family) and album of the photos in the "UploadData" extra
 * before they are uploaded, prefilled from the first of them. A new album title makes the upload
 * create that album. Done returns the edited list under "UploadData" with RESULT_OK.
 */
public class UploadDataActivity extends SnapCompatLockActivity implements IProgress {
	private Bravazo					m_bravazo			= null;
	private ArrayList<UploadData>	m_data				= null;
	/**
	 * Albums shown in the spinner, in spinner order but without the leading "no album" row, so
	 * spinner position p maps to index p - 1 here.
	 */
	private List<SnapAlbum>			m_albums			= new ArrayList<SnapAlbum>();
	/**
	 * The loading dialog; stopProgress dismisses it and resets it to null, so a second dismissal
	 * does nothing.
	 */
	private MaterialDialog			m_progressDialog	= null;

	@SuppressWarnings("unchecked")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.uploaddata);
		SDKHelper.homeUp(this);
		setTitle(R.string.editupload);

		Intent intent = getIntent();
		m_bravazo = Bravazo.getInstance(this, (Account) intent.getSerializableExtra("account"));
		m_data = (ArrayList<UploadData>) intent.getSerializableExtra("UploadData");

		final EditText title = (EditText) findViewById(R.id.caption);
		final EditText description = (EditText) findViewById(R.id.description);
		final EditText tags = (EditText) findViewById(R.id.keywords);
		final EditText newAlbum = (EditText) findViewById(R.id.createset);
		final CheckBox isPrivate = (CheckBox) findViewById(R.id.isPrivate);
		final CheckBox isFriends = (CheckBox) findViewById(R.id.isFriends);
		final CheckBox isFamily = (CheckBox) findViewById(R.id.isFamily);
		// Friends and family only matter for a photo that is not public.
		isPrivate.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton button, boolean checked) {
				findViewById(R.id.friendsLayout).setVisibility(checked ? View.VISIBLE : View.GONE);
				findViewById(R.id.familyLayout).setVisibility(checked ? View.VISIBLE : View.GONE);
			}
		});
		// The listener is attached before prefilling, so checking isPrivate here already shows the
		// friends and family rows; with an empty list the form stays blank.
		if (!m_data.isEmpty()) {
			UploadData first = m_data.get(0);
			title.setText(first.m_caption);
			description.setText(first.m_description);
			tags.setText(first.m_keywords);
			newAlbum.setText(first.m_pendingAlbumTitle);
			isFriends.setChecked(first.m_friends);
			isFamily.setChecked(first.m_family);
			isPrivate.setChecked(first.m_hidden);
		}
		// This also sets the rows when isPrivate stays unchecked, because setChecked(false) on an
		// unchecked box fires no change and the listener never runs.
		findViewById(R.id.friendsLayout).setVisibility(isPrivate.isChecked() ? View.VISIBLE : View.GONE);
		findViewById(R.id.familyLayout).setVisibility(isPrivate.isChecked() ? View.VISIBLE : View.GONE);

		findViewById(R.id.done).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Spinner album = (Spinner) findViewById(R.id.spinner);
				// Position 0 is "no album"; the others follow m_albums.
				int position = album.getSelectedItemPosition();
				// Before the albums have loaded, or after a load error, only "no album" exists, so
				// the position is 0 and no album is set.
				SnapAlbum target = position > 0 ? m_albums.get(position - 1) : null;
				String pending = newAlbum.getText().toString().trim();
				for (UploadData data : m_data) {
					data.m_caption = title.getText().toString().trim();
					data.m_description = description.getText().toString().trim();
					data.m_keywords = tags.getText().toString().trim();
					data.m_hidden = isPrivate.isChecked();
					// Friends and family are stored only for a private photo; with isPrivate
					// unchecked both become false, whatever their boxes show.
					data.m_friends = isPrivate.isChecked() && isFriends.isChecked();
					data.m_family = isPrivate.isChecked() && isFamily.isChecked();
					data.m_album = target != null ? (String) target.get(SnapAlbum.PROP_ID) : null;
					data.m_albumTitle = target != null ? (String) target.get(SnapAlbum.PROP_TITLE) : null;
					// Blank or whitespace-only text means no new album; a chosen existing album is
					// kept alongside a pending one.
					data.m_pendingAlbumTitle = pending.length() > 0 ? pending : null;
					// Any pending album description carried in is dropped, since this form has no
					// field for it.
					data.m_pendingAlbumDescription = null;
				}
				Intent result = new Intent();
				result.putExtra("UploadData", m_data);
				setResult(Activity.RESULT_OK, result);
				finish();
			}
		});
		loadAlbums();
	}

	private void loadAlbums() {
		m_progressDialog = MyProgressDialog.show(this, getString(R.string.app_name), getString(R.string.loading), true, false);
		new CustomAsyncTask<Object, Void, Object>() {
			@Override
			protected Object doInBackground(Object... params) {
				try {
					// An error comes back as the UserException object rather than being thrown, so
					// onPostExecute on the main thread can tell the two results apart by type.
					return m_bravazo.getRealRootAlbums(UploadDataActivity.this, 0, false);
				} catch (UserException e) {
					return e;
				}
			}

			@Override
			protected void onPostExecute(Object result) {
				stopProgress();
				List<String> titles = new ArrayList<String>();
				titles.add(getString(R.string.noalbum));
				int selected = 0;
				if (result instanceof UserException)
					Constants.showOKDialog(UploadDataActivity.this, R.string.dialog_error, ((UserException) result).getResourceText());
				else {
					String current = m_data.isEmpty() ? null : m_data.get(0).m_album;
					for (SnapAlbum album : (SnapAlbum[]) result) {
						// Only albums that MoveActivity.isTarget accepts with a null second
						// argument are offered.
						if (!MoveActivity.isTarget(album, null))
							continue;
						m_albums.add(album);
						titles.add((String) album.get(SnapAlbum.PROP_TITLE));
						// The size is read after the add, and it equals the album's spinner
						// position because "no album" sits at 0: a match on the third accepted
						// album selects 3.
						if (current != null && current.equals(album.get(SnapAlbum.PROP_ID)))
							selected = m_albums.size();
					}
				}
				Spinner album = (Spinner) findViewById(R.id.spinner);
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(UploadDataActivity.this, android.R.layout.simple_spinner_item, titles);
				adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				album.setAdapter(adapter);
				// With no match, or after an error, the selection stays at 0, "no album".
				album.setSelection(selected);
			}
		}.execute();
	}

	public void stopProgress() {
		if (m_progressDialog != null) {
			// A failed dismissal is logged, and the field is still cleared.
			try { m_progressDialog.dismiss(); } catch (Throwable t) { Bravazo.log("", t); }
			m_progressDialog = null;
		}
	}

	/**
	 * Lets another caller supply the dialog that stopProgress will later dismiss.
	 */
	public void setProgress(MaterialDialog progress) {
		m_progressDialog = progress;
	}

	@Override
	protected void onPause() {
		// Dismisses the dialog when the activity leaves the foreground; a later onPostExecute then
		// finds the field null and skips the dismissal.
		stopProgress();
		super.onPause();
	}
}
