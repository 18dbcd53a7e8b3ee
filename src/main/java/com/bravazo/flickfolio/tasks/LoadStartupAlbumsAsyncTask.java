/*
 * Counts the returned albums on the UI thread, in onPostExecute, and writes whether none of them
 * are the account's own to the screen's public foundNothing field. The load itself uses the shared
 * Bravazo instance of the screen.
 */
package com.bravazo.flickfolio.tasks;

import com.bravazo.flickfolio.SelectAlbumActivity;
import com.bravazo.flickfolio.data.SnapAlbum;
import com.bravazo.flickfolio.operations.Bravazo;

/**
 * On the first start, fetches the account's own albums from the photo service (whatever starting
 * folder is set), so that the set-up wizard can tell whether there is anything to choose from:
 * an account without albums sets the screen's foundNothing. It runs quietly beside the screen's
 * own album load, and a failure is only logged.
 */
public class LoadStartupAlbumsAsyncTask extends CustomAsyncTask<Object, Void, SnapAlbum[]>
{
	private final SelectAlbumActivity m_activity;

	public LoadStartupAlbumsAsyncTask(SelectAlbumActivity activity)
	{
		m_activity = activity;
	}

	@Override
	protected SnapAlbum[] doInBackground(Object... params)
	{
		Bravazo bravazo = m_activity.getBravazo();
		// With no account instance yet, or after a cancel, the result is null and foundNothing
		// keeps its value.
		if (bravazo == null || isCancelled())
			return null;
		try
		{
			return bravazo.getRealRootAlbums(m_activity, 0, true);
		}
		catch (Throwable t)
		{
			Bravazo.log("Exception during LoadStartupAlbumsAsyncTask", t);
		}
		return null;
	}

	@Override
	protected void onPostExecute(SnapAlbum[] albums)
	{
		// A failure also gives null, so an error never marks the account as empty.
		if (albums == null)
			return;
		int own = 0;
		for (SnapAlbum album : albums)
		{
			// the pseudo-albums (photostream, favorites, ...) are there for every account
			Integer sequence = (Integer) album.get("sequence");
			// Example: sequences 1, 2 and 150 give own = 1; an album with no sequence at all
			// counts too.
			if (sequence == null || sequence >= 100)
				own++;
		}
		m_activity.foundNothing = own == 0;
	}
}
