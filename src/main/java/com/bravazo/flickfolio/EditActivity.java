/*
 * Edits a photo's metadata and sends only what changed. onCreate fills five fields from the intent
 * and from m_image, which must be non-null. It keeps the originals as non-null strings to compare
 * against. On Save, a changed date must parse with DATE_FORMAT, and a changed location must
 * resolve through MapUtils.photoLocation; either failure shows a dialog and sends nothing. save
 * then runs two stages behind one progress dialog. A CustomAsyncTask sets the date and location,
 * then EditAsyncTask takes the text fields and the same dialog.
 */
package com.bravazo.flickfolio;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bravazo.flickfolio.data.SnapAlbum;
import com.bravazo.flickfolio.data.SnapImage;
import com.bravazo.flickfolio.exceptions.UserException;
import com.bravazo.flickfolio.operations.Bravazo;
import com.bravazo.flickfolio.operations.SnapBasicOperations;
import com.bravazo.flickfolio.operations.SnapImageOperations;
import com.bravazo.flickfolio.storage.Account;
import com.bravazo.flickfolio.tasks.CustomAsyncTask;
import com.bravazo.flickfolio.tasks.EditAsyncTask;
import com.bravazo.sharedlibrary.MapUtils;
import com.bravazo.sharedlibrary.PhotoUtils;
import com.google.android.gms.maps.model.LatLng;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;

/**
 * Edits a photo's title, description and tags (prefilled from the "title", "description" and
 * "tags" extras), its date taken ("yyyy-MM-dd HH:mm:ss") and its location ("lat, lon"). Only the
 * fields that changed are sent; EditAsyncTask closes the screen with RESULT_OK.
 */
public class EditActivity extends SnapCompatLockActivity implements IProgress {
	/**
	 * Pattern for both display and parsing, so an unchanged date field never needs parsing.
	 */
	private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

	private Bravazo			m_bravazo			= null;
	private SnapAlbum		m_album				= null;
	private SnapImage		m_image				= null;
	private MaterialDialog	m_progressDialog	= null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit);
		SDKHelper.homeUp(this);
		setTitle(R.string.edittitleandtags);

		final Intent intent = getIntent();
		m_bravazo = Bravazo.getInstance(this, (Account) intent.getSerializableExtra("account"));
		m_album = (SnapAlbum) intent.getSerializableExtra("album");
		m_image = (SnapImage) intent.getSerializableExtra("image");

		final EditText title = (EditText) findViewById(R.id.title);
		final EditText description = (EditText) findViewById(R.id.description);
		final EditText tags = (EditText) findViewById(R.id.tags);
		final EditText date = (EditText) findViewById(R.id.date);
		final EditText location = (EditText) findViewById(R.id.location);
		// The originals go through text(), so a missing extra compares equal to an empty field and
		// counts as unchanged.
		final String oldTitle = text(intent.getStringExtra("title"));
		final String oldDescription = text(intent.getStringExtra("description"));
		final String oldTags = text(intent.getStringExtra("tags"));
		final String oldDate = text((String) m_image.get("date_taken"));
		final String oldLocation = text((String) m_image.get(PhotoUtils.getPROP_GEOLOCATION()));
		title.setText(oldTitle);
		description.setText(oldDescription);
		tags.setText(oldTags);
		date.setText(oldDate);
		location.setText(oldLocation);

		findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String newTitle = title.getText().toString().trim();
				String newDescription = description.getText().toString().trim();
				String newTags = tags.getText().toString().trim();
				String newDate = date.getText().toString().trim();
				String newLocation = location.getText().toString().trim();

				Long taken = null;
				// Only a changed date is parsed. taken stays null otherwise, which tells save to
				// skip setDate.
				if (!newDate.equals(oldDate)) {
					try {
						// getTime gives milliseconds since the epoch in the device's time zone,
						// which is what setDate receives.
						taken = new SimpleDateFormat(DATE_FORMAT).parse(newDate).getTime();
					} catch (ParseException e) {
						Constants.showOKDialog(EditActivity.this, R.string.dialog_error, R.string.error_wrongtime);
						return;
					}
				}
				LatLng latLng = null;
				if (!newLocation.equals(oldLocation)) {
					HashMap<String, Object> place = new HashMap<String, Object>();
					// The text is wrapped in a map under the geolocation key, so
					// MapUtils.photoLocation parses it as it would a stored photo.
					place.put(PhotoUtils.getPROP_GEOLOCATION(), newLocation);
					latLng = MapUtils.photoLocation(place);
					if (latLng == null) {
						Constants.showOKDialog(EditActivity.this, R.string.dialog_error, R.string.enter_location);
						return;
					}
				}
				// Title and description are sent together: if either changes, both are sent. Tags
				// go on their own, and null means unchanged.
				boolean textChanged = !newTitle.equals(oldTitle) || !newDescription.equals(oldDescription);
				save(textChanged ? newTitle : null, textChanged ? newDescription : null, newTags.equals(oldTags) ? null : newTags, taken, latLng);
			}
		});
	}

	/**
	 * Maps null to "", so the comparisons in the click handler never meet null.
	 */
	private static String text(String value) {
		return value != null ? value : "";
	}

	/**
	 * The date and location go first; EditAsyncTask then sends title, description and tags,
	 * reloads the album and closes the screen.
	 */
	private void save(final String title, final String description, final String tags, final Long taken, final LatLng latLng) {
		// The dialog is kept in a local so the same instance can be handed on to EditAsyncTask.
		final MaterialDialog progress = MyProgressDialog.show(this, getString(R.string.app_name), getString(R.string.savingtext), true, false);
		m_progressDialog = progress;
		new CustomAsyncTask<Object, Void, UserException>() {
			@Override
			protected UserException doInBackground(Object... params) {
				try {
					Account account = m_bravazo.getAccount();
					if (account.getOToken() == null)
						SnapBasicOperations.convert(EditActivity.this, account);
					String id = (String) m_image.get("id");
					if (taken != null)
						SnapImageOperations.setDate(account.getOToken(), account.getOSecret(), id, taken);
					if (latLng != null)
						SnapImageOperations.setGeo(account.getOToken(), account.getOSecret(), id, String.valueOf(latLng.latitude), String.valueOf(latLng.longitude));
					return null;
				} catch (UserException e) {
					return e;
				}
			}

			@Override
			protected void onPostExecute(UserException e) {
				if (e != null) {
					// The dialog is closed only on error; on success it stays up and is handed to
					// EditAsyncTask.
					stopProgress();
					Constants.showOKDialog(EditActivity.this, R.string.dialog_error, e.getResourceText());
					return;
				}
				new EditAsyncTask(EditActivity.this, m_bravazo, m_album, m_image, title, description, tags, progress).execute();
			}
		}.execute();
	}

	public void stopProgress() {
		if (m_progressDialog != null) {
			try { m_progressDialog.dismiss(); } catch (Throwable t) { Bravazo.log("", t); }
			m_progressDialog = null;
		}
	}

	public void setProgress(MaterialDialog progress) {
		m_progressDialog = progress;
	}

	@Override
	protected void onPause() {
		stopProgress();
		super.onPause();
	}
}
