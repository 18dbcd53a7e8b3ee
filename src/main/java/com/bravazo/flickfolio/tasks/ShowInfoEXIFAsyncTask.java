/*
 * Calls getEXIF for m_id in the background. When done, it stops InfoActivity's progress and either
 * shows the kept error or passes the result to popuplateExif. It takes InfoActivity directly, so
 * no IProgress cast is needed; album and image are not kept.
 */
package com.bravazo.flickfolio.tasks;

import com.bravazo.flickfolio.InfoActivity;
import com.bravazo.flickfolio.data.SnapAlbum;
import com.bravazo.flickfolio.data.SnapEXIF;
import com.bravazo.flickfolio.data.SnapImage;
import com.bravazo.flickfolio.exceptions.UserException;
import com.bravazo.flickfolio.operations.Bravazo;

/**
 * Fetches the EXIF data of the photo on the info screen and fills the screen's EXIF table.
 */
public class ShowInfoEXIFAsyncTask extends CustomAsyncTask<Object, Void, SnapEXIF>
{
	private final InfoActivity	m_activity;
	private final Bravazo		m_bravazo;
	private final String		m_id;
	private UserException		m_exception	= null;

	public ShowInfoEXIFAsyncTask(InfoActivity activity, Bravazo bravazo, SnapAlbum album, SnapImage image, String id)
	{
		m_activity = activity;
		m_bravazo = bravazo;
		m_id = id;
	}

	@Override
	protected SnapEXIF doInBackground(Object... params)
	{
		if (isCancelled())
			return null;
		try
		{
			return m_bravazo.getEXIF(m_activity, m_id);
		}
		catch (Throwable t)
		{
			m_exception = TaskError.unexpected("Exception during ShowInfoEXIFAsyncTask", t);
		}
		return null;
	}

	@Override
	protected void onPostExecute(SnapEXIF exif)
	{
		m_activity.stopProgress();
		if (m_exception != null)
			TaskError.show(m_activity, m_exception);
		else if (exif != null && !m_activity.isFinishing())
			m_activity.popuplateExif(exif);
	}
}
