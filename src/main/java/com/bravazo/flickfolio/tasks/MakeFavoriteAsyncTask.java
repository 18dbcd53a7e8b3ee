/*
 * Marks or unmarks one image as a favorite on the server in the background, then mirrors the
 * change in the local data held by the Bravazo object. It sets the image's isfavorite field and
 * inserts the image into, or removes it from, the root album whose id is "FAVORITES" when such an
 * album is found. Any failure is kept in m_exception: a UserException as thrown, anything else
 * wrapped in error_unexpected. onPostExecute is empty, so nothing is reported back on the UI
 * thread.
 */
package com.bravazo.flickfolio.tasks;

import android.app.Activity;

import com.bravazo.flickfolio.R;
import com.bravazo.flickfolio.data.SnapAlbum;
import com.bravazo.flickfolio.data.SnapImage;
import com.bravazo.flickfolio.exceptions.UserException;
import com.bravazo.flickfolio.operations.SnapImageOperations;
import com.bravazo.flickfolio.operations.Bravazo;

public class MakeFavoriteAsyncTask extends CustomAsyncTask<Object, Void, Object>
{
	private SnapImage				m_image;
	private boolean					m_make;
	private SnapAlbum   			m_album;
	private UserException 			m_exception	        = null;
	private Activity 				m_activity	        = null;
	private Bravazo		        m_smugMug	        = null;
	
	public MakeFavoriteAsyncTask(Activity activity, Bravazo smugMug, SnapAlbum album, SnapImage image, boolean make)
	{
		m_activity = activity;
		m_smugMug = smugMug;
		m_image = image;
		m_album = album;
		m_make = make;
	}
	
	@Override
	protected Object doInBackground(Object... params)
	{
		try
		{
			// The id is read before the cancel check; if the stored value is not a String, the
			// cast throws and the Throwable branch wraps it.
			String imageid = (String)m_image.get("id");
			if (!isCancelled())
			{
				if (m_make)
				{
					// The server call comes first, so if it throws, the local steps below are
					// skipped and the cached data is left unchanged.
					SnapImageOperations.makeFavorite(m_smugMug.getAccount().getOToken(), m_smugMug.getAccount().getOSecret(), imageid);
					SnapAlbum realRoot[] = m_smugMug.getRealRootAlbums(m_activity, 0, false);
					SnapAlbum favorites = null;
					for (SnapAlbum r : realRoot)
					{
						if ("FAVORITES".equals(r.get("id")))
						{
							favorites = r;
							break;
						}
					}

					m_smugMug.modifyImage(m_activity, m_album, m_image, "isfavorite", 1);
					// The cache update passes the integer 1, while the in-memory image gets the
					// Boolean true.
					m_image.put("isfavorite", true);
					// When no root album has the id "FAVORITES", only the isfavorite flag changes
					// locally.
					if (favorites != null)
					{
						m_smugMug.insertImage(m_activity, favorites, m_image);
					}
				}
				else
				{
					SnapImageOperations.removeFavorite(m_smugMug.getAccount().getOToken(), m_smugMug.getAccount().getOSecret(), imageid);
					// In the removal branch the flag is cleared before the favorites album is
					// looked up, which is the reverse of the add branch's order.
					m_smugMug.modifyImage(m_activity, m_album, m_image, "isfavorite", 0);
					SnapAlbum realRoot[] = m_smugMug.getRealRootAlbums(m_activity, 0, false);
					SnapAlbum favorites = null;
					for (SnapAlbum r : realRoot)
					{
						if ("FAVORITES".equals(r.get("id")))
						{
							favorites = r;
							break;
						}
					}
					if (favorites != null)
					{
						m_smugMug.removeImage(m_activity, favorites, m_image);
					}
				}
			}
		} catch (UserException e) {
			m_exception = e;
		} catch (Throwable e) {
			Bravazo.log(null, e);
			m_exception = new UserException(R.string.error_unexpected);
			m_exception.initCause(e);
		}

		return null;
	}

	@Override
	protected void onPostExecute(Object obj)
	{
	}
}
