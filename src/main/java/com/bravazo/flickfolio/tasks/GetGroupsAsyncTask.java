package com.bravazo.flickfolio.tasks;

import com.bravazo.flickfolio.Constants;
import com.bravazo.flickfolio.GroupListActivity;
import com.bravazo.flickfolio.adapters.GroupListAdapter;
import com.bravazo.flickfolio.data.SnapAlbum;
import com.bravazo.flickfolio.exceptions.UserException;
import com.bravazo.flickfolio.operations.Bravazo;
import com.bravazo.flickfolio.storage.Account;

/**
 * Loads the groups the account belongs to (from the service on refresh, else the kept list) and
 * lists them on the groups screen, each opening the group's pool of photos.
 */
public class GetGroupsAsyncTask extends CustomAsyncTask<Object, Void, SnapAlbum[]>
{
	private final GroupListActivity	m_activity;
	private final boolean				m_refresh;
	private final Bravazo				m_bravazo;
	private UserException				m_exception	= null;

	public GetGroupsAsyncTask(GroupListActivity activity, boolean refresh)
	{
		m_activity = activity;
		m_refresh = refresh;
		m_bravazo = Bravazo.getInstance(activity, (Account) activity.getIntent().getSerializableExtra(Constants.PROPERTY_ACCOUNT));
	}

	@Override
	protected SnapAlbum[] doInBackground(Object... params)
	{
		if (isCancelled())
			return null;
		try
		{
			return m_bravazo.getGroups(m_activity, m_refresh);
		}
		catch (Throwable t)
		{
			m_exception = TaskError.unexpected("Exception during GetGroupsAsyncTask", t);
		}
		return null;
	}

	@Override
	protected void onPostExecute(SnapAlbum[] groups)
	{
		m_activity.stopProgress();
		if (m_activity.isFinishing())
			return;
		if (m_exception != null)
		{
			TaskError.show(m_activity, m_exception);
			return;
		}
		if (groups == null)
			groups = new SnapAlbum[0];
		m_activity.getListView().setAdapter(new GroupListAdapter(m_activity, m_bravazo, groups));
		m_activity.checkDialog();
	}
}
