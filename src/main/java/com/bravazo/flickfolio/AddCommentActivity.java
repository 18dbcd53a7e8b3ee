/*
 * Builds a Bravazo for the "account" extra and shows the thumbnail file if it decodes. On the add
 * button it trims the text and posts it in a background task. The task first converts an account
 * that has no OAuth token, then adds the comment with the token and secret. A UserException is
 * returned rather than thrown, so onPostExecute, on the UI thread, can show its text. The progress
 * dialog is dismissed when the task ends and when the screen pauses.
 */
package com.bravazo.flickfolio;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bravazo.flickfolio.exceptions.UserException;
import com.bravazo.flickfolio.operations.Bravazo;
import com.bravazo.flickfolio.operations.SnapBasicOperations;
import com.bravazo.flickfolio.operations.SnapCommentOperations;
import com.bravazo.flickfolio.storage.Account;
import com.bravazo.flickfolio.tasks.CustomAsyncTask;

/**
 * Writes a comment on the photo whose id is the "photo" extra ("filename" is its thumbnail). An
 * empty comment is refused; a sent one closes the screen with RESULT_OK, and CommentsActivity
 * then reloads the comments.
 */
public class AddCommentActivity extends SnapCompatLockActivity implements IProgress {
	private Bravazo			m_bravazo			= null;
	private MaterialDialog	m_progressDialog	= null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.addcomment);
		SDKHelper.homeUp(this);

		Intent intent = getIntent();
		m_bravazo = Bravazo.getInstance(this, (Account) intent.getSerializableExtra("account"));
		final String photo = intent.getStringExtra("photo");
		String filename = intent.getStringExtra("filename");
		ImageView image = (ImageView) findViewById(R.id.image);
		// decodeFile gives null for a missing or undecodable file, and the image view is then
		// hidden, the same as when there is no filename.
		Bitmap bitmap = filename != null ? BitmapFactory.decodeFile(filename) : null;
		if (bitmap != null)
			image.setImageBitmap(bitmap);
		else
			image.setVisibility(View.GONE);

		final EditText comment = (EditText) findViewById(R.id.comment);
		findViewById(R.id.add).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The text is trimmed, so whitespace alone counts as empty and gets the no-comment
				// error.
				String text = comment.getText().toString().trim();
				if (text.length() == 0) {
					Constants.showOKDialog(AddCommentActivity.this, R.string.dialog_error, R.string.error_nocomment);
					return;
				}
				send(photo, text);
			}
		});
	}

	private void send(final String photo, final String text) {
		m_progressDialog = MyProgressDialog.show(this, getString(R.string.app_name), getString(R.string.adding), true, false);
		new CustomAsyncTask<Object, Void, UserException>() {
			@Override
			protected UserException doInBackground(Object... params) {
				try {
					Account account = m_bravazo.getAccount();
					// convert runs only for an account without an OAuth token. The token and
					// secret are read from the account again afterwards.
					if (account.getOToken() == null)
						SnapBasicOperations.convert(AddCommentActivity.this, account);
					SnapCommentOperations.addComment(account.getOToken(), account.getOSecret(), photo, text);
					return null;
				} catch (UserException e) {
					// Only UserException is caught. Returning it hands it to onPostExecute, and
					// null there means the comment was added.
					return e;
				}
			}

			@Override
			protected void onPostExecute(UserException e) {
				// The dialog is dismissed before either outcome is shown.
				stopProgress();
				if (e != null) {
					Constants.showOKDialog(AddCommentActivity.this, R.string.dialog_error, e.getResourceText());
					return;
				}
				setResult(Activity.RESULT_OK);
				finish();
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
		// If the task ends after the pause, its stopProgress sees a null field and does nothing.
		stopProgress();
		super.onPause();
	}
}
