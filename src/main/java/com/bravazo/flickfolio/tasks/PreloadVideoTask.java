/*
 * doInBackground looks up the video's stream URL through getVideoSizes and getVideoURL.
 * onPostExecute, back on the UI thread, hands that URL to ExoUtils.startPreload under the photo's
 * id, with the photo's video cache key. It relies on the shared Bravazo.INSTANCE and its account,
 * not on an instance passed in.
 */
package com.bravazo.flickfolio.tasks;

import android.app.Activity;

import com.bravazo.flickfolio.data.SnapImage;
import com.bravazo.flickfolio.operations.Bravazo;
import com.bravazo.flickfolio.operations.SnapImageOperations;
import com.bravazo.sharedlibrary.ExoUtils;
import com.bravazo.sharedlibrary.PhotoUtils;

import org.json.JSONObject;

/**
 * Starts loading a video of the photo service before it is played (the one tapped, or the next
 * one of a slideshow), so that the player finds it ready under the photo's id. It asks the
 * service for the video's stream address the way playing does; videos on the device or a share
 * are read straight from there and are not preloaded. Best effort: failures are only logged.
 */
public class PreloadVideoTask extends CustomAsyncTask<Object, Void, String>
{
	private final Activity	m_activity;
	private final SnapImage	m_image;

	public PreloadVideoTask(Activity activity, SnapImage image)
	{
		m_activity = activity;
		m_image = image;
	}

	@Override
	protected String doInBackground(Object... params)
	{
		Bravazo bravazo = Bravazo.INSTANCE;
		String key = (String) m_image.get("id");
		if (isCancelled() || bravazo == null || key == null || !PhotoUtils.isService(m_image.m_data))
			return null;
		// A preload already running, or already kept, for this id is not started again, so
		// repeated requests do not ask the service twice.
		if (ExoUtils.isPreloadHappening(key) || ExoUtils.getPreload(key) != null)
			return null;
		try
		{
			JSONObject sizes = SnapImageOperations.getVideoSizes(m_activity, bravazo.getAccount().getOToken(), bravazo.getAccount().getOSecret(), key, (String) m_image.get("secret"));
			// Cancellation is checked again after the network call, so a task cancelled in the
			// meantime skips the URL lookup.
			if (sizes != null && !isCancelled())
				return SnapImageOperations.getVideoURL(m_activity, sizes);
		}
		catch (Throwable t)
		{
			Bravazo.log("Exception during PreloadVideoTask", t);
		}
		return null;
	}

	@Override
	protected void onPostExecute(String url)
	{
		if (url != null && !m_activity.isFinishing())
			ExoUtils.startPreload(m_activity, (String) m_image.get("id"), url, m_image.getVideoCacheKey(url));
	}
}
