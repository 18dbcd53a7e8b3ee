/*
 * In the background, fetches the photo's info as a JSON string unless PhotoUtils reports the image
 * data as local, then resolves the thumbnail. onPostExecute hands the account, album, image, JSON
 * and thumbnail path to InfoActivity. Both results live in fields, because the task's own return
 * value is always null. The static thumbnailFile is shared with ShowImageCommentsAsyncTask; it
 * runs on the caller's background thread and takes the caller as its ICancelTask.
 */
package com.bravazo.flickfolio.tasks;

import android.app.Activity;
import android.content.Intent;

import com.bravazo.flickfolio.Constants;
import com.bravazo.flickfolio.IProgress;
import com.bravazo.flickfolio.InfoActivity;
import com.bravazo.flickfolio.data.SnapAlbum;
import com.bravazo.flickfolio.data.SnapImage;
import com.bravazo.flickfolio.exceptions.UserException;
import com.bravazo.flickfolio.operations.Bravazo;
import com.bravazo.sharedlibrary.PhotoUtils;
import com.bravazo.sharedlibrary.tasks.ICancelTask;

import java.io.File;

/**
 * Opens the info screen of a photo: for a photo of the service it first fetches the photo's info
 * (its description); the photo's thumbnail, fetched when not yet here, is the screen's backdrop.
 * A photo on the device or a share needs no call.
 */
public class ShowImageEXIFAsyncTask extends CustomAsyncTask<Object, Void, Object>
{
	private final Activity	m_activity;
	private final Bravazo	m_bravazo;
	private final SnapAlbum	m_album;
	private final SnapImage	m_image;
	private final String	m_id;
	private String			m_json		= null;
	private String			m_filename	= null;
	private UserException	m_exception	= null;

	public ShowImageEXIFAsyncTask(Activity activity, Bravazo bravazo, SnapAlbum album, SnapImage image, String id)
	{
		m_activity = activity;
		m_bravazo = bravazo;
		m_album = album;
		m_image = image;
		m_id = id;
	}

	@Override
	protected Object doInBackground(Object... params)
	{
		if (isCancelled())
			return null;
		try
		{
			// For a local image m_json stays null, and InfoActivity gets a null json extra.
			if (!PhotoUtils.isLocal(m_image.m_data))
				m_json = m_bravazo.getImageInfo(m_activity, m_id);
			// This runs even when the info call is skipped. Its own failures give null rather than
			// reaching the catch below.
			m_filename = thumbnailFile(m_activity, m_bravazo, m_album, m_image, this);
		}
		catch (Throwable t)
		{
			m_exception = TaskError.unexpected("Exception during ShowImageEXIFAsyncTask", t);
		}
		return null;
	}

	@Override
	protected void onPostExecute(Object result)
	{
		((IProgress) m_activity).stopProgress();
		if (m_exception != null)
		{
			TaskError.show(m_activity, m_exception);
			return;
		}
		Intent intent = new Intent(m_activity, InfoActivity.class);
		intent.putExtra(Constants.PROPERTY_ACCOUNT, m_bravazo.getAccount());
		intent.putExtra(Constants.PROPERTY_ALBUM, m_album);
		intent.putExtra(Constants.PROPERTY_IMAGE, m_image);
		intent.putExtra("json", m_json);
		intent.putExtra("filename", m_filename);
		m_activity.startActivity(intent);
	}

	/**
	 * The file of the photo's thumbnail, fetched into the photo cache when not yet there; null
	 * when it can't be had (it only decorates a screen).
	 */
	static String thumbnailFile(Activity activity, Bravazo bravazo, SnapAlbum album, SnapImage image, ICancelTask task)
	{
		try
		{
			String albumId = (String) album.get("id");
			// The address comes from the image's "thumbnail" type, applied to what the album
			// returns for the image's farm value.
			String url = image.getURLForType(activity, album.getURL((String) image.get("farm")), "thumbnail");
			// The true flag here must match the one given to getImageFileURL, so that the file
			// checked is the one just fetched.
			bravazo.getImage(activity, activity, task, null, albumId, (String) image.get("id"), image, url, true, false);
			File file = new File(bravazo.getImageFileURL(activity, albumId, image, url, true));
			// An empty or absent file counts as no thumbnail.
			return file.length() > 0 ? file.getAbsolutePath() : null;
		}
		catch (Throwable t)
		{
			Bravazo.log("No thumbnail for " + image.get("id"), t);
		}
		return null;
	}
}
