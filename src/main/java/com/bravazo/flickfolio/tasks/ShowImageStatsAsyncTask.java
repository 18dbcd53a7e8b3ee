/*
 * Fetches statistics for an album or an item off the UI thread, then either shows an error dialog
 * or opens StatsActivity with the result. doInBackground calls Flickr.getStats and stores any
 * failure in m_exception, turning unexpected throwables into a generic UserException.
 * onPostExecute runs on the UI thread and stops the activity's progress indicator, so the activity
 * must implement IProgress.
 */
package com.bravazo.flickfolio.tasks;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.bravazo.flickfolio.Constants;
import com.bravazo.flickfolio.IProgress;
import com.bravazo.flickfolio.R;
import com.bravazo.flickfolio.StatsActivity;
import com.bravazo.flickfolio.data.SnapStatistics;
import com.bravazo.flickfolio.exceptions.UserException;
import com.bravazo.flickfolio.operations.Flickr;

public class ShowImageStatsAsyncTask extends CustomAsyncTask<Object, Void, SnapStatistics> {
	private Activity m_activity = null;
	private String m_id = null;
	private Flickr m_smugMug = null;
	private boolean m_album = false;
	private UserException m_exception = null;

	/**
	 * okey is stored as m_id and passed, together with isAlbum, to getStats.
	 */
	public ShowImageStatsAsyncTask(Activity activity, boolean isAlbum, Flickr smugMug, String okey) {
		super();
		m_activity = activity;
		m_id = okey;
		m_smugMug = smugMug;
		m_album = isAlbum;
	}
	
	@Override
	protected SnapStatistics doInBackground(Object... dummies) {
		SnapStatistics retval = null;
		
		try {
			Log.w("flickfolio","doInBackground for getImageAsyncTask for " + m_id);
			// A task that is cancelled before this point skips the fetch and returns null.
			if (!isCancelled()) {
				retval = m_smugMug.getStats(m_activity, m_album, m_id);
			}
		} catch (UserException e) {
			m_exception = e;
		} catch (Throwable t) {
			Flickr.log("Exception happend during getAlbumsAsyncTask", t);
			m_exception = new UserException(R.string.error_unexpected);
		}
		return retval;
	}

	@Override
	protected void onPostExecute(SnapStatistics stats) {
		if (!isCancelled()) {
			// The error dialog appears only when the result is null and an exception was recorded;
			// otherwise the result goes to StatsActivity.
			if (stats == null && m_exception != null) {
				((IProgress)m_activity).stopProgress();
				Constants.showOKDialog(m_activity, R.string.dialog_error, m_exception.getResourceText());
			} else {
				if (!this.isCancelled()) {
					IProgress progress = (IProgress)m_activity;
					progress.stopProgress();
					Intent i = new Intent();
					i.setClass(m_activity, StatsActivity.class);
					// The statistics travel as a Serializable extra, which StatsActivity reads
					// back under the same "stats" key.
					i.putExtra("stats", stats);
					m_activity.startActivity(i);
				}
			}
		}
	}
}
