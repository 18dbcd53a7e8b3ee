/*
 * Produces the photo list for GalleryActivity's pager. The list is either the one passed in, or
 * the album reloaded through GetImagesAsyncTask.loadImages and narrowed by the activity's rating,
 * favorite, tag and search filters. On the main thread it replaces the pager adapter, moves to
 * m_selection when that index is inside the list, calls doLastConfig and may start the slideshow.
 */
package com.bravazo.flickfolio.tasks;

import com.bravazo.flickfolio.GalleryActivity;
import com.bravazo.flickfolio.adapters.GalleryPagerAdapter;
import com.bravazo.flickfolio.data.SnapAlbum;
import com.bravazo.flickfolio.data.SnapImage;
import com.bravazo.flickfolio.exceptions.UserException;
import com.bravazo.sharedlibrary.RefreshUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Fills the full-screen viewer with the photos of its album, under the same favorite, tag and
 * search filters as the grid it was opened from, shows the selected one and, when asked, starts
 * the slideshow. Folders are left out of the viewer: on the first load the selection counts the
 * grid's entries, so the folders ahead of it are taken off. A slideshow's own refresh changes
 * nothing on screen unless the album changed, and stays quiet about errors.
 */
public class StartGalleryAsyncTask extends CustomAsyncTask<Object, Void, List<SnapImage>>
{
	private final GalleryActivity	m_activity;
	/**
	 * This is not final: doInBackground lowers it while dropping folders, and onPostExecute reads
	 * the adjusted value.
	 */
	private int						m_selection;
	private final boolean			m_refresh;
	private final boolean			m_slideshow;
	private final boolean			m_slideshowRefresh;
	private final List<SnapImage>	m_images;
	private final boolean			m_gridSelection;
	private UserException			m_exception	= null;

	/**
	 * @param images the photos to show, already loaded (kept across a restart), or null to load
	 */
	public StartGalleryAsyncTask(GalleryActivity activity, int selection, boolean refresh, boolean slideshow, boolean slideshowRefresh, List<SnapImage> images)
	{
		m_activity = activity;
		m_selection = selection;
		m_refresh = refresh;
		m_slideshow = slideshow;
		m_slideshowRefresh = slideshowRefresh;
		m_images = images;
		// True only for a first load from the grid, meaning no refresh, no slideshow refresh and
		// no list given. Only then does the index count folders.
		m_gridSelection = !refresh && !slideshowRefresh && images == null;
	}

	/** Loads again after a filter change or a refresh, keeping the viewer's own position. */
	public StartGalleryAsyncTask(GalleryActivity activity, int selection, boolean refresh, boolean slideshow)
	{
		this(activity, selection, refresh, slideshow, false, null);
	}

	@Override
	protected List<SnapImage> doInBackground(Object... params)
	{
		// A given list skips loading and filtering, and m_selection is used unchanged.
		if (m_images != null)
			return m_images;
		SnapAlbum album = m_activity.getAlbum();
		if (album == null || isCancelled())
			return null;
		try
		{
			List<SnapImage> all = GetImagesAsyncTask.loadImages(m_activity, m_activity.getBravazo(), album, m_refresh);
			if (m_refresh)
				RefreshUtils.doingForegroundRefresh(m_activity, (String) album.get("id"));
			all = GetImagesAsyncTask.filter(all, m_activity.getRatingFilter(), new GetImagesAsyncTask.Favorites()
			{
				@Override
				public boolean isFavorite(String id)
				{
					return m_activity.isFavorite(id);
				}
			}, m_activity.getTagFilter(), m_activity.getSearchFilter());
			List<SnapImage> photos = new ArrayList<SnapImage>(all.size());
			// Folders are compared against the original index, because m_selection changes during
			// the loop. Example: grid entries [folder, folder, p2, p3] with selection 3 give
			// photos [p2, p3] and m_selection 1, which is the same photo p3.
			int gridSelection = m_selection;
			for (int i = 0; i < all.size(); i++)
			{
				if (!all.get(i).isAlbum())
					photos.add(all.get(i));
				else if (m_gridSelection && i < gridSelection)
					m_selection--;
			}
			return photos;
		}
		catch (Throwable t)
		{
			m_exception = TaskError.unexpected("Exception during StartGalleryAsyncTask", t);
		}
		return null;
	}

	@Override
	protected void onPostExecute(List<SnapImage> images)
	{
		if (!m_slideshowRefresh)
			m_activity.stopProgress();
		if (m_activity.isFinishing())
			return;
		if (m_exception != null)
		{
			if (!m_slideshowRefresh)
				TaskError.show(m_activity, m_exception);
			return;
		}
		if (images == null)
			return;
		GalleryPagerAdapter shown = m_activity.getGallery().getGalleryPagerAdapter();
		// List equality compares element by element, so an unchanged album keeps the current
		// adapter and page.
		if (m_slideshowRefresh && shown != null && shown.getListAdapter() != null && images.equals(shown.getListAdapter().getImages()))
			return;
		m_activity.getGallery().setAdapter(new GalleryPagerAdapter(m_activity, images));
		// Selection 0 and indexes outside the new list make no setSelection call.
		if (m_selection > 0 && m_selection < images.size())
			m_activity.getGallery().setSelection(m_selection);
		m_activity.doLastConfig();
		// A slideshow refresh never restarts the slideshow, and an empty list never starts one.
		if (m_slideshow && !m_slideshowRefresh && images.size() > 0)
			m_activity.startSlideshow(false, null);
	}
}
