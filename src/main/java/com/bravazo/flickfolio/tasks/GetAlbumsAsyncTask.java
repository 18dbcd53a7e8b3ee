/*
 * The foreground constructor takes refresh and showFolder from the caller; the background one
 * fixes both to true and keeps the albums on screen. doInBackground asks Bravazo for page 0 of the
 * tab; onPostExecute checks the screen, tab and errors, then updates or replaces the adapter,
 * keeps the scroll position when asked, and refreshes the options menu.
 */
package com.bravazo.flickfolio.tasks;

import android.widget.ListAdapter;

import com.bravazo.flickfolio.SDKHelper;
import com.bravazo.flickfolio.SelectAlbumActivity;
import com.bravazo.flickfolio.adapters.AlbumListAdapter;
import com.bravazo.flickfolio.adapters.CategoriesListAdapter;
import com.bravazo.flickfolio.data.SnapImage;
import com.bravazo.flickfolio.exceptions.UserException;
import com.bravazo.flickfolio.operations.Bravazo;
import com.bravazo.sharedlibrary.LocalTabHelper;

/**
 * Loads the album list of one tab for the home screen and shows it, as a list of albums or, with
 * the categories view on, grouped by collection. A foreground load may go to the source (refresh)
 * or read the kept list; it ends the screen's progress and shows its error. A background load
 * (built with the albums on screen) always asks the source and replaces the list only when the
 * albums changed; its errors are only logged.
 */
public class GetAlbumsAsyncTask extends CustomAsyncTask<Object, Void, SnapImage[]>
{
	private final SelectAlbumActivity	m_activity;
	private final boolean				m_refresh;
	private final boolean				m_showFolder;
	private final int					m_tab;
	/**
	 * Null for a foreground load; non-null marks a background load and holds what was on screen
	 * when it started.
	 */
	private final SnapImage[]			m_shown;
	/**
	 * Set in doInBackground from the activity, so it is null until then and whenever the activity
	 * had none.
	 */
	private Bravazo						m_bravazo;
	private UserException				m_exception	= null;

	/**
	 * @param showFolder keep the list where the user was (an album hidden, a sort changed, back
	 *                   from an album); otherwise the list starts from its top
	 */
	public GetAlbumsAsyncTask(SelectAlbumActivity activity, boolean refresh, boolean showFolder, int tab)
	{
		m_activity = activity;
		m_refresh = refresh;
		m_showFolder = showFolder;
		m_tab = tab;
		m_shown = null;
	}

	public GetAlbumsAsyncTask(SelectAlbumActivity activity, SnapImage[] shown, int tab)
	{
		m_activity = activity;
		m_refresh = true;
		m_showFolder = true;
		m_tab = tab;
		m_shown = shown;
	}

	@Override
	protected SnapImage[] doInBackground(Object... params)
	{
		m_bravazo = m_activity.getBravazo();
		if (m_bravazo == null || isCancelled())
			return null;
		try
		{
			// Page 0 of the tab; refresh decides whether the source is asked.
			return m_bravazo.getAlbums(m_activity, 0, m_refresh, m_tab);
		}
		catch (Throwable t)
		{
			m_exception = TaskError.unexpected("Exception during GetAlbumsAsyncTask", t);
		}
		return null;
	}

	@Override
	protected void onPostExecute(SnapImage[] albums)
	{
		// Progress and error dialogs belong to foreground loads only, as does checkDialog at the
		// end.
		boolean background = m_shown != null;
		if (!background)
			m_activity.stopProgress();
		if (m_activity.isFinishing())
			return;
		if (m_exception != null)
		{
			if (!background)
				TaskError.show(m_activity, m_exception);
			return;
		}
		// The user moved to another tab meanwhile: this list is no longer wanted.
		if (albums == null || m_tab != LocalTabHelper.activeTab(m_activity))
			return;
		// A background load that found the same albums leaves the list untouched, scroll position
		// included.
		if (background && !changed(m_shown, albums))
			return;
		m_activity.foundNothing = albums.length == 0;
		// Without showFolder the list is moved back to its first row.
		int position = m_showFolder ? m_activity.getListView().getFirstVisiblePosition() : 0;
		ListAdapter adapter = m_activity.getListAdapter();
		if (m_activity.isCategories())
		{
			if (adapter instanceof CategoriesListAdapter)
			{
				((CategoriesListAdapter) adapter).setAlbums(Bravazo.filterAlbums(albums));
				((CategoriesListAdapter) adapter).notifyDataSetChanged();
			}
			else
				m_activity.setListAdapter(new CategoriesListAdapter(m_activity, m_bravazo, Bravazo.filterAlbums(albums)));
		}
		else if (adapter instanceof AlbumListAdapter)
		{
			// notifyDataSetChanged is called here only when setAlbums returns false.
			if (!((AlbumListAdapter) adapter).setAlbums(albums))
				((AlbumListAdapter) adapter).notifyDataSetChanged();
		}
		else
			m_activity.setListAdapter(new AlbumListAdapter(m_activity, m_bravazo, albums));
		// A position past the end of a shorter list is not set.
		if (position < m_activity.getListView().getCount())
			m_activity.getListView().setSelection(position);
		SDKHelper.invalidateOptionsMenu(m_activity);
		if (!background)
			m_activity.checkDialog();
	}

	/** Whether the albums differ from those shown: in number, order, id, title or photo count. */
	static boolean changed(SnapImage[] shown, SnapImage[] albums)
	{
		// Example: the same ids and titles but a photo count of 10 shown against 11 loaded counts
		// as changed; so does the same set of albums in another order, since entries are compared
		// by index.
		if (shown.length != albums.length)
			return true;
		for (int i = 0; i < shown.length; i++)
		{
			String[] keys = { "id", "title", "photos" };
			for (String key : keys)
			{
				Object a = shown[i].get(key), b = albums[i].get(key);
				// Null-safe compare: a key missing on both sides counts as equal.
				if (a == null ? b != null : !a.equals(b))
					return true;
			}
		}
		return false;
	}
}
