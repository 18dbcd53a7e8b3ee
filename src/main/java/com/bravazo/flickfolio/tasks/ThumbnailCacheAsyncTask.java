/*
 * Loads the thumbnails for a fixed array of images from one album in the background. For each
 * image, the thumbnail URL is built from the album URL for the image's farm, and Bravazo.getImage
 * fetches it with this task passed in. There is no result to show: doInBackground returns null and
 * onPostExecute does nothing.
 */
package com.bravazo.flickfolio.tasks;

import android.app.Activity;
import android.graphics.Bitmap;

import com.bravazo.flickfolio.data.SnapAlbum;
import com.bravazo.flickfolio.data.SnapImage;
import com.bravazo.flickfolio.exceptions.UserException;
import com.bravazo.flickfolio.operations.Bravazo;
import com.bravazo.sharedlibrary.tasks.ThumbBaseAsyncTask;

public class ThumbnailCacheAsyncTask extends ThumbBaseAsyncTask<Object, Void, Bitmap>
{
	private Activity						m_activity	= null;
	private Bravazo						m_smugMug		= null;
	private SnapAlbum						m_album			= null;
	private SnapImage						m_images[]	= null;

	public ThumbnailCacheAsyncTask(Activity activity, Bravazo smugMug, SnapAlbum album, SnapImage[] images)
	{
		super();
		m_activity = activity;
		m_smugMug = smugMug;
		m_album = album;
		m_images = images;
	}

	@Override
	protected Bitmap doInBackground(Object... params)
	{
		try
		{
			// m_images must not be null; only UserException is caught, so any other failure ends
			// the task uncaught.
			for (SnapImage image : m_images)
			{
				String id = (String) image.get("id");
				System.out.println("precaching: " + id);
				String sizePath = image.getURLForType(m_activity, m_album.getURL((String) image.get("farm")), "thumbnail");
				m_smugMug.getImage(m_activity, m_activity, this, null, (String) m_album.get("id"), id, image, sizePath, true);
			}
		}
		catch (UserException e)
		{
			Bravazo.log("", e);
		}

		return null;
	}

	@Override
	protected void onPostExecute(Bitmap bitmap)
	{

	}
}
