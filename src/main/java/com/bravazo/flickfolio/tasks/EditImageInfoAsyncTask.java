/*
 * Fetches an image's info JSON in the background, then opens EditActivity prefilled with the
 * account, image, album, title, tags and a description taken from that JSON. The declared SnapEXIF
 * result is always null. onPostExecute ignores it and reads the m_json field, which doInBackground
 * fills. Fetch errors are shown in a dialog instead of opening the editor.
 */
package com.bravazo.flickfolio.tasks;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.bravazo.flickfolio.Constants;
import com.bravazo.flickfolio.EditActivity;
import com.bravazo.flickfolio.IProgress;
import com.bravazo.flickfolio.R;
import com.bravazo.flickfolio.data.SnapAlbum;
import com.bravazo.flickfolio.data.SnapEXIF;
import com.bravazo.flickfolio.data.SnapImage;
import com.bravazo.flickfolio.exceptions.UserException;
import com.bravazo.flickfolio.operations.Bravazo;

import org.json.JSONObject;

public class EditImageInfoAsyncTask extends CustomAsyncTask<Object, Void, SnapEXIF>
{
	private Bravazo		m_smugMug;
	private Activity		m_activity;
	/**
	 * Raw JSON from getImageInfo. It stays null if the task was cancelled before the fetch.
	 */
	private String			m_json		= null;
	private UserException	m_exception	= null;
	private String			m_id;
	private SnapAlbum		m_album;
	private SnapImage		m_image;

	public EditImageInfoAsyncTask(Activity activity, Bravazo smugMug, SnapAlbum album, SnapImage image, String id)
	{
		m_activity = activity;
		m_id = id;
		m_album = album;
		m_image = image;
		m_smugMug = smugMug;
	}

	@Override
	protected SnapEXIF doInBackground(Object... params)
	{
		try
		{
			Log.w("flickfolio", "doInBackground for getImageAsyncTask for " + m_id);
			if (isCancelled() == false) {
				m_json = m_smugMug.getImageInfo(m_activity, m_id);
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

		// The result is not used, and the data travels through m_json.
		return null;
	}

	@Override
	protected void onPostExecute(SnapEXIF exif)
	{
		((IProgress) m_activity).stopProgress();
		if (isCancelled() == false)
		{
			if (m_exception != null)
			{
				Constants.showOKDialog(m_activity, R.string.dialog_error, m_exception.getResourceText());
			}
			else if (isCancelled() == false)
			{
				// Even with nothing sent and the album not reloaded, the task still finishes with
				// RESULT_OK.
				Intent intent = new Intent();
				intent.setClass(m_activity, EditActivity.class);
				intent.putExtra("account", m_smugMug.getAccount());
				intent.putExtra("image", m_image);
				intent.putExtra("album", m_album);
				String title = (String) m_image.get("title");
				intent.putExtra("title", title);
				String tags = (String) m_image.get("tags");
				// Missing tags become an empty string.
				intent.putExtra("tags", tags != null ? tags : "");
				String description = null;
				// The description is read from description._content. For example,
				// {"description":{"_content":"Sunset"}} gives "Sunset". Any parse failure is
				// caught and leaves the description empty.
				try
				{
					JSONObject json = new JSONObject(m_json);
					if (json.has("description"))
					{
						JSONObject desc = json.getJSONObject("description");
						description = desc.getString("_content");
					}

				}
				catch (Throwable t)
				{
					t.printStackTrace();
				}
				// A description that is missing or failed to parse is sent as an empty string.
				intent.putExtra("description", description != null ? description : "");

				m_activity.startActivity(intent);

			}

		}
	}
}
