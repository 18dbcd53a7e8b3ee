/*
 * Sends a new title and description and new tags for one image. When anything was sent, it reloads
 * the images of the album that holds it. A null field means that part is left alone. Errors are
 * shown in a dialog. On success the task shows a refreshing notice and finishes the activity with
 * RESULT_OK.
 */
package com.bravazo.flickfolio.tasks;

import android.app.Activity;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bravazo.flickfolio.Constants;
import com.bravazo.flickfolio.IProgress;
import com.bravazo.flickfolio.R;
import com.bravazo.flickfolio.data.SnapAlbum;
import com.bravazo.flickfolio.data.SnapImage;
import com.bravazo.flickfolio.exceptions.UserException;
import com.bravazo.flickfolio.operations.SnapBasicOperations;
import com.bravazo.flickfolio.operations.SnapImageOperations;
import com.bravazo.flickfolio.operations.Bravazo;

public class EditAsyncTask extends CustomAsyncTask<Object, Void, Object>
{
	private Bravazo		m_smugMug;
	private Activity		m_activity;
	private UserException	m_exception	= null;
	private String			m_newCaption;
	private String			m_newDescription;
	private String 			m_tags;
	private MaterialDialog	m_progress;
	private SnapImage		m_image;
	private SnapAlbum		m_album;

	public EditAsyncTask(Activity activity, Bravazo smugMug, SnapAlbum album, SnapImage image, String newCaption, String newDescription, String tags, MaterialDialog progress)
	{
		m_activity = activity;
		m_smugMug = smugMug;
		m_progress = progress;
		m_image = image;
		m_newDescription = newDescription;
		m_newCaption = newCaption;
		m_album = album;
		m_tags = tags;
	}

	@Override
	protected Object doInBackground(Object... params)
	{
		try
		{
			if (isCancelled() == false) {
				if (m_smugMug.getAccount().getOToken() == null)
					SnapBasicOperations.convert(m_activity, m_smugMug.getAccount());
				boolean changed = false;
				// Either value being non-null sends both in one setTitle call, so the other one
				// may be null.
				if (m_newCaption != null || m_newDescription != null) {
					SnapImageOperations.setTitle(m_smugMug.getAccount().getOToken(), m_smugMug.getAccount().getOSecret(), (String) m_image.get("id"), m_newCaption, m_newDescription);
					changed = true;
				}
				// Tags are sent separately, so an edit can change tags only, text only, or both.
				if (m_tags != null) {
					SnapImageOperations.setTags(m_smugMug.getAccount().getOToken(), m_smugMug.getAccount().getOSecret(), (String) m_image.get("id"), m_tags);
					changed = true;
				}
				// If nothing was sent, the album is not reloaded.
				if (changed) {
					// reload the album's images so the edits show up
					m_smugMug.getImages(m_activity, m_album, 0, true, m_album.getURL(null));
				}
			}
		}
		catch (UserException e)
		{
			m_exception = e;
		}
		catch (Throwable e)
		{
			Bravazo.log("Exception happend during getAlbumsAsyncTask", e);
			m_exception = new UserException(R.string.error_unexpected);
			m_exception.initCause(e);
		}

		return null;
	}

	@Override
	protected void onPostExecute(Object obj)
	{
		((IProgress) m_activity).stopProgress();
		if (isCancelled() == false)
		{
			if (m_exception != null)
			{
				// Unlike the delete tasks, only the exception's resource text is shown here.
				Constants.showOKDialog(m_activity, R.string.dialog_error, m_exception.getResourceText());
			}
			else if (isCancelled() == false)
			{
				// showError is used here for a short refreshing notice, not for a failure.
				Constants.showError(m_activity, R.string.message_refreshing, Constants.DURATION_ERROR);
				m_activity.setResult(Activity.RESULT_OK);
				m_activity.finish();
			}

		}
	}
}
