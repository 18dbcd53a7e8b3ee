/*
 * Builds the icon address from the user id on a worker thread, lets Bravazo return the icon with
 * this task as the cancel handle, and sets it into the row's view on the main thread.
 */
package com.bravazo.flickfolio.tasks;

import android.app.Activity;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.bravazo.flickfolio.operations.Bravazo;
import com.bravazo.sharedlibrary.tasks.ThumbBaseAsyncTask;

/**
 * Loads a user's buddy icon into a list row, on the thumbnail pool: from the icon cache of the
 * device, else from the service (contact icons and others are kept apart).
 */
public class GetBuddyIconAsyncTask extends ThumbBaseAsyncTask<Object, Void, Bitmap>
{
	private final Activity	m_activity;
	private final Bravazo	m_bravazo;
	private final ImageView	m_view;
	private final String	m_user;
	private final boolean	m_contact;

	public GetBuddyIconAsyncTask(Activity activity, Bravazo bravazo, ImageView view, String user, boolean contact)
	{
		m_activity = activity;
		m_bravazo = bravazo;
		m_view = view;
		m_user = user;
		m_contact = contact;
	}

	@Override
	protected Bitmap doInBackground(Object... params)
	{
		// Without a user id there is no address to build.
		if (isCancelled() || m_user == null)
			return null;
		try
		{
			// The contact flag is passed on to getBuddyIcon, which keeps contact icons apart from
			// others.
			return m_bravazo.getBuddyIcon(m_activity, this, "https://www.flickr.com/buddyicons/" + m_user + ".jpg", m_contact);
		}
		catch (Throwable t)
		{
			Bravazo.log("No buddy icon for " + m_user, t);
		}
		return null;
	}

	@Override
	protected void onPostExecute(Bitmap bitmap)
	{
		// A missing icon leaves whatever the view already shows.
		if (bitmap != null && m_view != null)
			m_view.setImageBitmap(bitmap);
	}
}
