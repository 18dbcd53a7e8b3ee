/*
 * Only narrows the activity type, so the inherited instanceof check selects the contacts list.
 */
package com.bravazo.flickfolio.tasks;

import com.bravazo.flickfolio.ContactListActivity;

/**
 * The contacts screen's load: GetGroupsAsyncTask, which gets the contacts for a ContactListActivity.
 */
public class GetContactsAsyncTask extends GetGroupsAsyncTask
{
	public GetContactsAsyncTask(ContactListActivity activity, boolean refresh)
	{
		super(activity, refresh);
	}
}
