/*
 * Builds a send intent on a background thread for one or more photos, then opens the system
 * chooser with it. Each entry that is not a folder gets its own grant from
 * FlickfolioShareMediaSource, and m_type is passed to every grant unchanged. A single grant gives
 * a single-item send intent and several give a multiple send. Any failure is kept in m_exception
 * and shown from onPostExecute, on the UI thread, after the progress stops.
 */
package com.bravazo.flickfolio.tasks;

import android.app.Activity;
import android.content.Intent;

import com.bravazo.flickfolio.IProgress;
import com.bravazo.flickfolio.R;
import com.bravazo.flickfolio.ShareMediaProvider;
import com.bravazo.flickfolio.data.SnapAlbum;
import com.bravazo.flickfolio.data.SnapImage;
import com.bravazo.flickfolio.exceptions.UserException;
import com.bravazo.flickfolio.operations.Bravazo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Shares one photo (or video) as a file with the app the user picks: the share provider hands
 * the receiver a link to it, and the photo is fetched only when the receiver reads it.
 */
public class GetImageSendAsyncTask extends CustomAsyncTask<Object, Void, Intent>
{
	private final Activity			m_activity;
	private final Bravazo			m_bravazo;
	private final SnapAlbum			m_album;
	private final List<SnapImage>	m_images;
	private final String			m_type;
	private UserException			m_exception	= null;

	public GetImageSendAsyncTask(Activity activity, Bravazo bravazo, SnapAlbum album, SnapImage image, String type)
	{
		this(activity, bravazo, album, Collections.singletonList(image), type);
	}

	/**
	 * Package-private, so only code in this package, such as the multiple-photo send, passes a
	 * list; the list may hold folders, which doInBackground skips.
	 */
	GetImageSendAsyncTask(Activity activity, Bravazo bravazo, SnapAlbum album, List<SnapImage> images, String type)
	{
		m_activity = activity;
		m_bravazo = bravazo;
		m_album = album;
		m_images = images;
		m_type = type;
	}

	@Override
	protected Intent doInBackground(Object... params)
	{
		try
		{
			ArrayList<ShareMediaProvider.Grant> grants = new ArrayList<ShareMediaProvider.Grant>();
			for (SnapImage image : m_images)
				if (!image.isAlbum())
					grants.add(FlickfolioShareMediaSource.grant(m_activity, m_bravazo, m_album, image, m_type));
			// When every entry is a folder, no intent is built, so onPostExecute opens nothing and
			// shows no error.
			if (grants.isEmpty())
				return null;
			if (grants.size() == 1)
				return ShareMediaProvider.buildSendIntent(m_activity, grants.get(0));
			return ShareMediaProvider.buildSendMultipleIntent(m_activity, grants);
		}
		catch (Throwable t)
		{
			m_exception = TaskError.unexpected("Exception during GetImageSendAsyncTask", t);
		}
		return null;
	}

	@Override
	protected void onPostExecute(Intent intent)
	{
		((IProgress) m_activity).stopProgress();
		// The error takes precedence over the intent; the chooser is not started for a finishing
		// activity.
		if (m_exception != null)
			TaskError.show(m_activity, m_exception);
		else if (intent != null && !m_activity.isFinishing())
			m_activity.startActivity(Intent.createChooser(intent, m_activity.getString(R.string.menu_send)));
	}
}
