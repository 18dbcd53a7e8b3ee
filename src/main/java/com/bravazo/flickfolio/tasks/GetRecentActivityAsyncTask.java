/*
 * Runs getRecentActivity off the UI thread, then on the UI thread either sets an
 * ActivityViewHolder adapter over the entries or shows the error. The Bravazo instance is resolved
 * once, in the constructor, from the account the screen was started with, and the same instance
 * goes to the adapter.
 */
package com.bravazo.flickfolio.tasks;

import android.preference.PreferenceManager;

import com.bravazo.flickfolio.ActivityViewHolder;
import com.bravazo.flickfolio.Constants;
import com.bravazo.flickfolio.RecentActivityActivity;
import com.bravazo.flickfolio.data.SnapAlbumType;
import com.bravazo.flickfolio.exceptions.UserException;
import com.bravazo.flickfolio.operations.Bravazo;
import com.bravazo.flickfolio.storage.Account;

/**
 * Loads the recent activity on the account's photos (comments, favorites) and shows it on the
 * recent activity screen. A load from the service (refresh) is remembered as "lastRecentActivity",
 * which the screen reads to decide when the kept list is too old.
 */
public class GetRecentActivityAsyncTask extends CustomAsyncTask<Object, Void, SnapAlbumType[]>
{
	private final RecentActivityActivity	m_activity;
	private final boolean					m_refresh;
	private final Bravazo					m_bravazo;
	private UserException					m_exception	= null;

	public GetRecentActivityAsyncTask(RecentActivityActivity activity, boolean refresh)
	{
		m_activity = activity;
		m_refresh = refresh;
		// Read at construction, on the thread creating the task, from the
		// Constants.PROPERTY_ACCOUNT extra of the screen's intent.
		m_bravazo = Bravazo.getInstance(activity, (Account) activity.getIntent().getSerializableExtra(Constants.PROPERTY_ACCOUNT));
	}

	@Override
	protected SnapAlbumType[] doInBackground(Object... params)
	{
		if (isCancelled())
			return null;
		try
		{
			SnapAlbumType[] entries = m_bravazo.getRecentActivity(m_activity, m_refresh);
			// The time is stored only after a successful refresh; a failed one throws first, so
			// the old time stays and the kept list still counts as old.
			if (m_refresh)
				PreferenceManager.getDefaultSharedPreferences(m_activity).edit().putLong("lastRecentActivity", System.currentTimeMillis()).apply();
			// A null result becomes an empty array so the screen still gets an empty adapter; null
			// is left to mean cancel or error.
			return entries != null ? entries : new SnapAlbumType[0];
		}
		catch (Throwable t)
		{
			m_exception = TaskError.unexpected("Exception during GetRecentActivityAsyncTask", t);
		}
		return null;
	}

	@Override
	protected void onPostExecute(SnapAlbumType[] entries)
	{
		m_activity.stopProgress();
		if (m_activity.isFinishing())
			return;
		if (m_exception != null)
			TaskError.show(m_activity, m_exception);
		else if (entries != null)
			m_activity.setAdapter(new ActivityViewHolder.Adapter(m_activity, m_bravazo, entries));
	}
}
