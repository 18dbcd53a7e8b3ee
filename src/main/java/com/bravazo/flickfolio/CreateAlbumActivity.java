/*
 * Creates or edits an album. onCreate reads the account, the album or image and a thumbnail path
 * from the intent, then prefills the form. The Save button trims the title and rejects it if it is
 * empty. save then runs the server call on a CustomAsyncTask behind a progress dialog. The
 * background step refreshes the album list before returning. onPostExecute shows any
 * UserException, or finishes with the new title. stopProgress is shared by onPostExecute and
 * onPause, so the dialog is dismissed exactly once.
 */
package com.bravazo.flickfolio;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bravazo.flickfolio.data.SnapAlbum;
import com.bravazo.flickfolio.data.SnapImage;
import com.bravazo.flickfolio.exceptions.UserException;
import com.bravazo.flickfolio.operations.Bravazo;
import com.bravazo.flickfolio.operations.SnapAlbumOperations;
import com.bravazo.flickfolio.operations.SnapBasicOperations;
import com.bravazo.flickfolio.storage.Account;
import com.bravazo.flickfolio.tasks.CustomAsyncTask;
import com.bravazo.sharedlibrary.LocalTabHelper;

/**
 * Creates an album whose first photo is the "image" extra (its thumbnail file is "filename"), or,
 * given an "album" extra, edits that album's title and description. A title is required. On
 * success the screen closes with Constants.RESULT_CREATED and the album's "title".
 */
public class CreateAlbumActivity extends SnapCompatLockActivity implements IProgress {
	private Bravazo			m_bravazo			= null;
	/**
	 * Non-null selects edit mode; when it is null, m_image must be set, because its "id" becomes
	 * the new album's first photo.
	 */
	private SnapAlbum		m_album				= null;
	private SnapImage		m_image				= null;
	/**
	 * The progress dialog shown while saving. It is null whenever no dialog is up.
	 */
	private MaterialDialog	m_progressDialog	= null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.createalbum);
		SDKHelper.homeUp(this);

		Intent intent = getIntent();
		m_bravazo = Bravazo.getInstance(this, (Account) intent.getSerializableExtra("account"));
		m_album = (SnapAlbum) intent.getSerializableExtra("album");
		m_image = (SnapImage) intent.getSerializableExtra("image");
		String filename = intent.getStringExtra("filename");

		final EditText title = (EditText) findViewById(R.id.title);
		final EditText description = (EditText) findViewById(R.id.description);
		ImageView image = (ImageView) findViewById(R.id.image);
		// A missing path, or a file that fails to decode, hides the preview instead of showing an
		// empty frame.
		Bitmap bitmap = filename != null ? BitmapFactory.decodeFile(filename) : null;
		if (bitmap != null)
			image.setImageBitmap(bitmap);
		else
			image.setVisibility(View.GONE);

		if (m_album != null) {
			setTitle(R.string.editalbum);
			title.setText((String) m_album.get(SnapAlbum.PROP_TITLE));
			Object text = m_album.get(SnapAlbum.PROP_DESCRIPTION);
			// A missing or non-string description becomes "", so the field never shows "null".
			description.setText(text instanceof String ? (String) text : "");
		}
		else
			setTitle(R.string.createalbum);

		findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String newTitle = title.getText().toString().trim();
				if (newTitle.length() == 0) {
					Constants.showOKDialog(CreateAlbumActivity.this, R.string.dialog_error, R.string.error_notitle);
					return;
				}
				save(newTitle, description.getText().toString().trim());
			}
		});
	}

	private void save(final String title, final String description) {
		// The dialog text follows the mode: savingtext when editing, creating when creating.
		m_progressDialog = MyProgressDialog.show(this, getString(R.string.app_name), getString(m_album != null ? R.string.savingtext : R.string.creating), true, false);
		new CustomAsyncTask<Object, Void, UserException>() {
			@Override
			protected UserException doInBackground(Object... params) {
				try {
					Account account = m_bravazo.getAccount();
					// An account without an OAuth token is converted first; the calls below need
					// getOToken and getOSecret.
					if (account.getOToken() == null)
						SnapBasicOperations.convert(CreateAlbumActivity.this, account);
					if (m_album != null) {
						SnapAlbumOperations.editMeta(account.getOToken(), account.getOSecret(), (String) m_album.get(SnapAlbum.PROP_ID), title, description);
						// The passed-in album is also updated locally, so the object holds the new
						// title and description.
						m_album.put(SnapAlbum.PROP_TITLE, title);
						m_album.put(SnapAlbum.PROP_DESCRIPTION, description);
					}
					else
						SnapAlbumOperations.create(account.getOToken(), account.getOSecret(), title, description, (String) m_image.get("id"));
					// The album list is fetched again, so the new or renamed album shows there.
					m_bravazo.getAlbums(CreateAlbumActivity.this, 0, true, LocalTabHelper.TYPE_SERVICE);
					return null;
				} catch (UserException e) {
					return e;
				} catch (Throwable t) {
					Bravazo.log("Exception during create album", t);
					UserException e = new UserException(R.string.error_unexpected);
					e.initCause(t);
					return e;
				}
			}

			@Override
			protected void onPostExecute(UserException e) {
				// The dialog is closed before either branch, so the error dialog never sits under
				// the progress dialog.
				stopProgress();
				if (e != null) {
					Constants.showOKDialog(CreateAlbumActivity.this, R.string.dialog_error, e.getResourceText());
					return;
				}
				Intent data = new Intent();
				data.putExtra("title", title);
				setResult(Constants.RESULT_CREATED, data);
				finish();
			}
		}.execute();
	}

	/**
	 * Safe to call repeatedly: the field is cleared after dismissal, and an error from dismiss,
	 * such as a window already gone, is only logged.
	 */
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
		// The dialog is dismissed when the screen pauses, so it does not outlive the activity's
		// window.
		stopProgress();
		super.onPause();
	}
}
