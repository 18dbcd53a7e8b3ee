package com.bravazo.flickfolio.tasks;

import com.bravazo.flickfolio.Constants;
import com.bravazo.flickfolio.ContactListActivity;
import com.bravazo.flickfolio.adapters.ContactListAdapter;
import com.bravazo.flickfolio.data.SnapAlbum;
import com.bravazo.flickfolio.exceptions.UserException;
import com.bravazo.flickfolio.operations.Bravazo;
import com.bravazo.flickfolio.storage.Account;

/**
 * Loads the account's contacts (from the service on refresh, else the kept list) and lists them
 * on the contacts screen, each opening that contact's photos.
 */
public class GetContactsAsyncTask extends CustomAsyncTask<Object, Void, SnapAlbum[]>
{
	private final ContactListActivity	m_activity;
	private final boolean				m_refresh;
	private final Bravazo				m_bravazo;
	private UserException				m_exception	= null;

	public GetContactsAsyncTask(ContactListActivity activity, boolean refresh)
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
			return m_bravazo.getContacts(m_activity, m_refresh);
		}
		catch (Throwable t)
		{
			m_exception = TaskError.unexpected("Exception during GetContactsAsyncTask", t);
		}
		return null;
	}

	@Override
	protected void onPostExecute(SnapAlbum[] contacts)
	{
		m_activity.stopProgress();
		if (m_activity.isFinishing())
			return;
		if (m_exception != null)
		{
			TaskError.show(m_activity, m_exception);
			return;
		}
		if (contacts == null)
			contacts = new SnapAlbum[0];
		m_activity.getListView().setAdapter(new ContactListAdapter(m_activity, m_bravazo, contacts));
		m_activity.checkDialog();
	}
}
