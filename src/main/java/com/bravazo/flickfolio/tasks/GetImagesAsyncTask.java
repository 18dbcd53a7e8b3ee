/*
 * Loads an album off the UI thread and hands the filtered photo list to
 * ThumbnailActivity.populate. doInBackground reads the album and the filters from the activity,
 * loads through loadImages and narrows through filter. onPostExecute then uses m_shown to tell a
 * foreground run from a background one. The static loadImages and filter hold no task state, so
 * other tasks and screens load and narrow photos the same way.
 */
package com.bravazo.flickfolio.tasks;

import android.content.Context;

import com.bravazo.flickfolio.MyProgressDialog;
import com.bravazo.flickfolio.R;
import com.bravazo.flickfolio.ThumbnailActivity;
import com.bravazo.flickfolio.data.SnapAlbum;
import com.bravazo.flickfolio.data.SnapImage;
import com.bravazo.flickfolio.exceptions.UserException;
import com.bravazo.flickfolio.operations.Bravazo;
import com.bravazo.sharedlibrary.RefreshUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Loads the photos of the album grid's album, keeps those the grid's favorite and tag filters
 * let through, and hands them to the grid. A foreground load may show a progress dialog of its
 * own and shows its error; a background load (built with the photos on screen) asks the source
 * again and hands the list over only when it changed, logging any error.
 */
public class GetImagesAsyncTask extends CustomAsyncTask<Object, Void, List<SnapImage>>
{
	/** Reports whether a photo is marked as a favorite of the album. */
	public interface Favorites
	{
		/**
		 * Called on the background thread during filter, once for each photo that is not a folder,
		 * and only while the favorite filter is on.
		 */
		boolean isFavorite(String id);
	}

	private final ThumbnailActivity	m_activity;
	/**
	 * True asks the source again instead of using the kept copy, and also reports a foreground
	 * refresh for the album once the load succeeds.
	 */
	private final boolean			m_refresh;
	private final boolean			m_progress;
	/**
	 * Set only by the background constructor; non-null marks the run as background and is the list
	 * the new result is compared with.
	 */
	private final List<SnapImage>	m_shown;
	private UserException			m_exception	= null;

	public GetImagesAsyncTask(ThumbnailActivity activity, boolean refresh, boolean progress)
	{
		m_activity = activity;
		m_refresh = refresh;
		m_progress = progress;
		m_shown = null;
	}

	public GetImagesAsyncTask(ThumbnailActivity activity, List<SnapImage> shown)
	{
		m_activity = activity;
		m_refresh = true;
		m_progress = false;
		m_shown = shown;
	}

	@Override
	protected void onPreExecute()
	{
		if (m_progress)
			m_activity.setProgress(MyProgressDialog.show(m_activity, m_activity.getString(R.string.app_name), m_activity.getString(R.string.loading), true, false));
	}

	@Override
	protected List<SnapImage> doInBackground(Object... params)
	{
		SnapAlbum album = m_activity.getSmugAlbum();
		// With no album yet, or after a cancel, the result is null, which onPostExecute treats as
		// nothing to show.
		if (album == null || isCancelled())
			return null;
		try
		{
			List<SnapImage> images = loadImages(m_activity, m_activity.getBravazo(), album, m_refresh);
			// Reported only after loadImages returned, so a load that throws is never recorded as
			// a refresh.
			if (m_refresh)
				RefreshUtils.doingForegroundRefresh(m_activity, (String) album.get("id"));
			// The grid passes no search text, so it filters only by favorites and tags.
			return filter(images, m_activity.getRatingFilter(), new Favorites()
			{
				@Override
				public boolean isFavorite(String id)
				{
					return m_activity.isFavorite(id);
				}
			}, m_activity.getTagFilter(), null);
		}
		catch (Throwable t)
		{
			m_exception = TaskError.unexpected("Exception during GetImagesAsyncTask", t);
		}
		return null;
	}

	@Override
	protected void onPostExecute(List<SnapImage> images)
	{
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
		// List equality compares element by element, so an unchanged background result leaves the
		// grid as it is.
		if (images == null || (background && images.equals(m_shown)))
			return;
		m_activity.populate(images);
	}

	/**
	 * The photos of an album from the photo service, the device or a share: a search, a contact's
	 * or a group's photos each come through their own call, any other album through getImages.
	 * Refresh asks the source again instead of the kept copy.
	 */
	public static List<SnapImage> loadImages(Context context, Bravazo bravazo, SnapAlbum album, boolean refresh) throws UserException
	{
		List<SnapImage> images;
		if (album.isSearch())
			images = bravazo.search(context, album, refresh);
		else if (album.isContact())
			images = bravazo.getContactImages(context, album, refresh, true);
		else if (album.isGroup())
			images = bravazo.getGroupImages(context, album, refresh);
		else
			images = bravazo.getImages(context, album, 0, refresh, null);
		// Callers never get null: a source returning nothing gives an empty list.
		return images == null ? new ArrayList<SnapImage>() : images;
	}

	/**
	 * The photos a grid or viewer shows under its filters, in their order: with the favorite
	 * filter on, only favorites (folders stay); with a tag filter (tags split by spaces), only
	 * photos carrying one of its tags; with a search text, only photos whose title or tags
	 * contain it, case aside. Null or empty filters let everything through.
	 */
	public static List<SnapImage> filter(List<SnapImage> images, int ratingFilter, Favorites favorites, String tagFilter, String search)
	{
		// Example: the tag filter " Beach  Sunset " becomes the list [beach, sunset].
		List<String> wanted = tagFilter == null || tagFilter.trim().isEmpty() ? null : Arrays.asList(tagFilter.trim().toLowerCase(Locale.ROOT).split("\\s+"));
		String text = search == null || search.trim().isEmpty() ? null : search.trim().toLowerCase(Locale.ROOT);
		List<SnapImage> result = new ArrayList<SnapImage>(images.size());
		for (SnapImage image : images)
		{
			// Folders pass every filter and keep their place in the order.
			if (image.isAlbum())
			{
				result.add(image);
				continue;
			}
			// Any positive rating filter means favorites only; with no Favorites given, every
			// photo fails it.
			if (ratingFilter > 0 && (favorites == null || !favorites.isFavorite((String) image.get("id"))))
				continue;
			String tags = image.get("tags") == null ? "" : image.get("tags").toString().toLowerCase(Locale.ROOT);
			if (wanted != null)
			{
				boolean found = false;
				// Photo tags are split at spaces and commas, so "sea,Beach" yields sea and beach
				// and matches a filter of beach. A tag must match whole here, while the search
				// text below matches any substring of the title or tags.
				for (String tag : tags.split("[\\s,]+"))
					found |= wanted.contains(tag);
				if (!found)
					continue;
			}
			if (text != null)
			{
				String title = image.get("title") == null ? "" : image.get("title").toString().toLowerCase(Locale.ROOT);
				if (!title.contains(text) && !tags.contains(text))
					continue;
			}
			result.add(image);
		}
		return result;
	}
}
