/*
 * The background half fetches the groups with getGroups(activity, false). The UI half stops the
 * progress indicator, shows any captured error, and only on success hands the images to
 * ThumbnailActivity.addToGroup.
 */
package com.bravazo.flickfolio.tasks;

import android.app.Activity;

import com.bravazo.flickfolio.IProgress;
import com.bravazo.flickfolio.ThumbnailActivity;
import com.bravazo.flickfolio.data.SnapAlbum;
import com.bravazo.flickfolio.data.SnapImage;
import com.bravazo.flickfolio.exceptions.UserException;
import com.bravazo.flickfolio.operations.Bravazo;

import java.util.List;

/**
 * Loads the account's groups, then lets the user choose those to add the photos to (the choice
 * dialog of ThumbnailActivity.addToGroup, which reads the groups loaded here).
 */
public class AddGroupLoadAsyncTask extends CustomAsyncTask<Object, Void, SnapAlbum[]>
{
	private final Activity			m_activity;
	private final Bravazo			m_bravazo;
	private final List<SnapImage>	m_images;
	private UserException			m_exception	= null;

	public AddGroupLoadAsyncTask(Activity activity, Bravazo bravazo, List<SnapImage> images)
	{
		m_activity = activity;
		m_bravazo = bravazo;
		m_images = images;
	}

	@Override
	protected SnapAlbum[] doInBackground(Object... params)
	{
		if (isCancelled())
			return null;
		try
		{
			return m_bravazo.getGroups(m_activity, false);
		}
		catch (Throwable t)
		{
			// Any Throwable is captured rather than thrown, so the error can be shown on the UI
			// thread; the null result then keeps the dialog from opening.
			m_exception = TaskError.unexpected("Exception during AddGroupLoadAsyncTask", t);
		}
		return null;
	}

	@Override
	protected void onPostExecute(SnapAlbum[] groups)
	{
		((IProgress) m_activity).stopProgress();
		// This step needs the activity to implement IProgress. A null result without an error, or
		// an activity that is closing, opens nothing.
		if (m_exception != null)
			TaskError.show(m_activity, m_exception);
		else if (groups != null && !m_activity.isFinishing())
			ThumbnailActivity.addToGroup(m_activity, m_bravazo, m_images);
	}
}
