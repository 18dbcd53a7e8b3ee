/*
 * Downloads the full photo at m_url into the photo cache on a background thread, reads the cached
 * file back and streams it to WallpaperManager. The constructor takes one object as both the
 * IProgress and the Activity, so callers must pass an Activity that implements IProgress.
 * onPostExecute ends that progress, then shows either the kept error or a message on success. A
 * cancel after the fetch returns false and leaves the wallpaper untouched.
 */
package com.bravazo.flickfolio.tasks;

import android.app.Activity;

import com.bravazo.flickfolio.Constants;
import com.bravazo.flickfolio.IProgress;
import com.bravazo.flickfolio.R;
import com.bravazo.flickfolio.data.SnapAlbum;
import com.bravazo.flickfolio.data.SnapImage;
import com.bravazo.flickfolio.exceptions.UserException;
import com.bravazo.flickfolio.operations.Bravazo;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

/**
 * Fetches a photo at the given address into the photo cache and makes it the device's wallpaper.
 */
public class SetWallpaperAsyncTask extends CustomAsyncTask<Object, Void, Boolean>
{
	private final Activity	m_activity;
	private final Bravazo	m_bravazo;
	private final SnapAlbum	m_album;
	private final SnapImage	m_image;
	private final String	m_url;
	private UserException	m_exception	= null;

	/** progress is the screen (an Activity) whose progress dialog the task ends. */
	public SetWallpaperAsyncTask(IProgress progress, Bravazo bravazo, SnapAlbum album, SnapImage image, String url)
	{
		// The cast throws ClassCastException at construction when progress is not an Activity.
		m_activity = (Activity) progress;
		m_bravazo = bravazo;
		m_album = album;
		m_image = image;
		m_url = url;
	}

	@Override
	protected Boolean doInBackground(Object... params)
	{
		try
		{
			String albumId = (String) m_album.get("id");
			// The file looked up below must use the same album id, image, url and flag as this
			// fetch, or a different cache entry would be read.
			m_bravazo.getImage(m_activity, m_activity, this, null, albumId, (String) m_image.get("id"), m_image, m_url, false, false);
			if (isCancelled())
				return false;
			File file = new File(m_bravazo.getImageFileURL(m_activity, albumId, m_image, m_url, false));
			// A missing file also reports length 0, so both an empty fetch and no file at all end
			// here.
			if (file.length() == 0)
				throw new UserException(R.string.error_nophoto);
			InputStream in = new FileInputStream(file);
			try
			{
				android.app.WallpaperManager.getInstance(m_activity).setStream(in);
			}
			finally
			{
				in.close();
			}
			return true;
		}
		catch (Throwable t)
		{
			m_exception = TaskError.unexpected("Exception during SetWallpaperAsyncTask", t);
		}
		return false;
	}

	@Override
	protected void onPostExecute(Boolean done)
	{
		((IProgress) m_activity).stopProgress();
		if (m_exception != null)
			TaskError.show(m_activity, m_exception);
		else if (done)
			Constants.showError(m_activity, R.string.menu_wallpaper, Constants.DURATION_ERROR);
	}
}
