/*
 * The constructor picks contacts or groups from the activity's type and gets the Bravazo for the
 * account in the intent extras. The worker thread loads that list; the main thread ends the
 * progress, then either shows the error or puts a fresh adapter of the matching kind on the list
 * view.
 */
package com.bravazo.flickfolio.tasks;

import com.bravazo.flickfolio.BaseGroupActivity;
import com.bravazo.flickfolio.Constants;
import com.bravazo.flickfolio.ContactListActivity;
import com.bravazo.flickfolio.adapters.ContactListAdapter;
import com.bravazo.flickfolio.adapters.GroupListAdapter;
import com.bravazo.flickfolio.data.SnapAlbum;
import com.bravazo.flickfolio.exceptions.UserException;
import com.bravazo.flickfolio.operations.Bravazo;
import com.bravazo.flickfolio.storage.Account;

/**
 * Loads the list of a BaseGroupActivity screen (from the service on refresh, else the kept list)
 * and shows it: the account's contacts on the contacts screen, each opening that contact's
 * photos, or the groups the account belongs to, each opening the group's pool of photos.
 */
public class GetGroupsAsyncTask extends CustomAsyncTask<Object, Void, SnapAlbum[]>
{
	private final BaseGroupActivity	m_activity;
	private final boolean				m_refresh;
	private final boolean				m_contacts;
	private final Bravazo				m_bravazo;
	private UserException				m_exception	= null;

	public GetGroupsAsyncTask(BaseGroupActivity activity, boolean refresh)
	{
		m_activity = activity;
		m_refresh = refresh;
		// Contacts only for a ContactListActivity or a subclass; every other screen gets groups.
		m_contacts = activity instanceof ContactListActivity;
		// The Bravazo is looked up on the thread that builds the task, from the account serialized
		// into the activity's intent.
		m_bravazo = Bravazo.getInstance(activity, (Account) activity.getIntent().getSerializableExtra(Constants.PROPERTY_ACCOUNT));
	}

	@Override
	protected SnapAlbum[] doInBackground(Object... params)
	{
		if (isCancelled())
			return null;
		try
		{
			return m_contacts ? m_bravazo.getContacts(m_activity, m_refresh) : m_bravazo.getGroups(m_activity, m_refresh);
		}
		catch (Throwable t)
		{
			m_exception = TaskError.unexpected("Exception during GetGroupsAsyncTask", t);
		}
		return null;
	}

	@Override
	protected void onPostExecute(SnapAlbum[] list)
	{
		m_activity.stopProgress();
		// A closing screen gets no dialog and no adapter.
		if (m_activity.isFinishing())
			return;
		if (m_exception != null)
		{
			TaskError.show(m_activity, m_exception);
			return;
		}
		// A cancelled load returns null and is shown as an empty list.
		if (list == null)
			list = new SnapAlbum[0];
		// A new adapter replaces the old one on every load.
		m_activity.getListView().setAdapter(m_contacts ? new ContactListAdapter(m_activity, m_bravazo, list) : new GroupListAdapter(m_activity, m_bravazo, list));
		m_activity.checkDialog();
	}
}
