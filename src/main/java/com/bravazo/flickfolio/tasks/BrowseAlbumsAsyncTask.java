/*
 * Runs the folder fetch in the background, keeping only album entries through folders. On the UI
 * thread it then records which folder is now chosen and shows the subfolders in an
 * AlbumListAdapter. Top-level entries come from getAlbums for the active tab, and entries inside
 * an album come from getImages.
 */
package com.bravazo.flickfolio.tasks;

import com.bravazo.flickfolio.AlbumSelector;
import com.bravazo.flickfolio.adapters.AlbumListAdapter;
import com.bravazo.flickfolio.data.SnapAlbum;
import com.bravazo.flickfolio.data.SnapImage;
import com.bravazo.flickfolio.exceptions.UserException;
import com.bravazo.flickfolio.operations.Bravazo;
import com.bravazo.sharedlibrary.LocalTabHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the folders the folder chooser can enter and pick: with no album, the active tab's top
 * level (whatever starting folder is set now); else the folders inside the album. The album
 * listed becomes the chooser's pick ("root" at the top level).
 */
public class BrowseAlbumsAsyncTask extends CustomAsyncTask<Object, Void, SnapImage[]>
{
	private final AlbumSelector	m_activity;
	private final SnapAlbum		m_album;
	private final Bravazo		m_bravazo;
	private UserException		m_exception	= null;

	public BrowseAlbumsAsyncTask(AlbumSelector activity, SnapAlbum album)
	{
		m_activity = activity;
		m_album = album;
		// The shared Bravazo instance may be null; doInBackground then returns null with no error,
		// and an empty list is shown.
		m_bravazo = Bravazo.INSTANCE;
	}

	@Override
	protected SnapImage[] doInBackground(Object... params)
	{
		if (m_bravazo == null || isCancelled())
			return null;
		try
		{
			SnapImage[] items;
			if (m_album == null)
				items = m_bravazo.getAlbums(m_activity, 0, false, true, true, LocalTabHelper.activeTab(m_activity));
			else
			{
				List<SnapImage> images = m_bravazo.getImages(m_activity, m_album, 0, false, null);
				// A null image list is treated as an empty folder.
				items = images == null ? new SnapImage[0] : images.toArray(new SnapImage[images.size()]);
			}
			return folders(items);
		}
		catch (Throwable t)
		{
			m_exception = TaskError.unexpected("Exception during BrowseAlbumsAsyncTask", t);
		}
		return null;
	}

	/** The entries that are albums or folders, in their order. */
	static SnapImage[] folders(SnapImage[] items)
	{
		List<SnapImage> list = new ArrayList<SnapImage>();
		// A null input gives an empty array, never null.
		if (items != null)
			for (SnapImage item : items)
				if (item.isAlbum())
					list.add(item);
		return list.toArray(new SnapImage[list.size()]);
	}

	@Override
	protected void onPostExecute(SnapImage[] folders)
	{
		m_activity.stopProgress();
		// Nothing is changed once the chooser is closing, and an error is not shown either.
		if (m_activity.isFinishing())
			return;
		if (m_exception != null)
		{
			TaskError.show(m_activity, m_exception);
			return;
		}
		if (m_album == null)
		{
			// At the top level the pick is the literal "root" with no label or path, which clears
			// any earlier subfolder choice.
			m_activity.m_newFolder = "root";
			m_activity.m_newFolderLabel = null;
			m_activity.m_newFolderPath = null;
		}
		else
		{
			// The casts require these album entries to be strings or null.
			m_activity.m_newFolder = (String) m_album.get("id");
			m_activity.m_newFolderLabel = (String) m_album.get("title");
			m_activity.m_newFolderPath = (String) m_album.get("path");
		}
		m_activity.setListAdapter(new AlbumListAdapter(m_activity, m_bravazo, folders == null ? new SnapImage[0] : folders));
	}
}
