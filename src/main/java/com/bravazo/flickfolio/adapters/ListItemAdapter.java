/*
 * Shows a list of SnapImage rows with a text filter and loads each row's thumbnail.
 * m_originalImages holds every item and m_images holds the rows on screen. filter(String) swaps
 * m_images for a matching subset, or back to the full array, and calls notifyDataSetChanged so
 * that getCount, getItem and getView read the new array. getView fills a row and either sets a
 * cached bitmap at once or starts a cancellable task. It records that task in m_viewTaskMap under
 * the row view, so a recycled row stops its earlier load. cancel() stops every recorded task at
 * once.
 */
package com.bravazo.flickfolio.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravazo.flickfolio.R;
import com.bravazo.flickfolio.data.SnapAlbum;
import com.bravazo.flickfolio.data.SnapImage;
import com.bravazo.flickfolio.operations.Bravazo;
import com.bravazo.flickfolio.tasks.GetAlbumImageAsyncTask;
import com.bravazo.flickfolio.tasks.ThumbGetImageAsyncTask;
import com.bravazo.sharedlibrary.PhotoUtils;
import com.bravazo.sharedlibrary.tasks.ICancelTask;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * The album grid in list mode: one row per photo, video or folder with its thumbnail, its title
 * (a folder's name) and its date taken. The search text narrows the rows (see filter).
 */
public class ListItemAdapter extends BaseAdapter
{
	private Activity	m_parent = null;
	private Bravazo		m_bravazo = null;
	private SnapAlbum	m_album = null;
	private SnapImage[]	m_images = null;
	private SnapImage[]	m_originalImages = null;
	private String		m_filter = "";
	/**
	 * Keyed by the row view's hashCode, not the position, because the list reuses one view for
	 * many positions. Each value is the last task started for that view, or a reference to null
	 * when the bitmap came from the cache.
	 */
	private HashMap<Integer, SoftReference<ICancelTask>> m_viewTaskMap = new HashMap<Integer, SoftReference<ICancelTask>>();

	public ListItemAdapter(Activity parent, Bravazo bravazo, SnapAlbum album, SnapImage[] images)
	{
		m_parent = parent;
		m_bravazo = bravazo;
		m_album = album;
		// Both fields start as the same array. While no filter is set, m_images is that array
		// itself, so filtering never alters the full list.
		m_images = m_originalImages = images;
	}

	/**
	 * The images whose title, name or tags contain text (lower case), in their order.
	 */
	public static List<SnapImage> filter(List<SnapImage> images, String text)
	{
		List<SnapImage> result = new ArrayList<SnapImage>();
		for (SnapImage image : images)
		{
			String words = image.get("title") + " " + image.get("name") + " " + image.get("tags");
			// text is matched as given, so the caller passes it in lower case. An empty text
			// matches every image, since any string contains it.
			if (words.toLowerCase().contains(text))
				result.add(image);
		}
		return result;
	}

	/**
	 * Text equal to the current filter does nothing; blank text restores every row.
	 */
	public void filter(String text)
	{
		// Lower-cased before the comparison, so "Cat" after "cat" counts as the same filter and
		// does nothing.
		text = text.toLowerCase();
		if (!text.equals(m_filter))
		{
			// Text of spaces only counts as no filter: every row comes back and m_filter is stored
			// as empty, not as the spaces.
			if (text.trim().equals(""))
			{
				m_filter = "";
				m_images = m_originalImages;
			}
			else
			{
				m_filter = text;
				// Always searched against the full list, so narrowing from "ca" to "cat" and
				// widening back both give the right rows.
				List<SnapImage> list = filter(Arrays.asList(m_originalImages), text);
				m_images = list.toArray(new SnapImage[list.size()]);
			}
			notifyDataSetChanged();
		}
	}

	public String getFilter()
	{
		return m_filter;
	}

	public SnapImage[] getImages()
	{
		return m_images;
	}

	@Override
	public int getCount()
	{
		return m_images.length;
	}

	@Override
	public Object getItem(int position)
	{
		return m_images[position];
	}

	@Override
	public long getItemId(int position)
	{
		// The item's own hashCode serves as the id instead of the position, so an id follows its
		// item when filtering moves it to another row.
		return m_images[position].hashCode();
	}

	/** Cancels every thumbnail load still pending for a row. */
	public void cancel()
	{
		for (SoftReference<ICancelTask> task : m_viewTaskMap.values())
		{
			// An entry can hold a reference to null for a row served from cache, and the collector
			// can clear a soft reference, so both cases are skipped.
			ICancelTask taskObject = task == null ? null : task.get();
			if (taskObject != null)
				taskObject.cancel(true);
		}
		// Emptied so that the next getView on a recycled row finds no earlier task to cancel.
		m_viewTaskMap.clear();
	}

	@Override
	public View getView(int position, View view, ViewGroup parent)
	{
		// A recycled view is refilled in place; only a null view inflates a new listitem row.
		if (view == null)
			view = ((LayoutInflater) m_parent.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.listitem, null);
		// Reset on every bind, so the view's id always names the position it shows now.
		view.setId(position);
		SnapImage image = m_images[position];
		// Folders show their name and an album cover; photos and videos show their title and a
		// thumbnail.
		boolean folder = "folder".equals(image.get("type"));
		TextView tv = (TextView) view.findViewById(R.id.albumtext);
		tv.setText((String) image.get(folder ? "name" : "title"));
		tv = (TextView) view.findViewById(R.id.albumsubtext);
		tv.setTextColor(Color.GRAY);
		Object date = image.get("date_taken");
		// A missing date_taken leaves the subtitle blank rather than showing the text "null".
		tv.setText(date == null ? "" : date.toString());

		ImageView iv = (ImageView) view.findViewById(R.id.albumimage);
		// Cleared first so a recycled row does not keep the previous item's picture while its own
		// one loads.
		iv.setImageBitmap(null);
		ICancelTask task = null;
		if (folder)
		{
			// A folder's cover is looked up by its album cache key together with its RANDOM value.
			// On a miss the folder icon shows until GetAlbumImageAsyncTask replaces it.
			Bitmap bitmap = m_bravazo.checkAlbumCache(GetAlbumImageAsyncTask.getAlbumCacheKey(image), (String) image.get("RANDOM"));
			if (bitmap != null)
				iv.setImageBitmap(bitmap);
			else
			{
				iv.setImageResource(R.drawable.folder);
				task = new GetAlbumImageAsyncTask(m_parent, m_bravazo, iv, image.toAlbum());
			}
		}
		else
		{
			// The thumbnail's cache key is its file name, built from the album id, the item id and
			// whether the item is a local type.
			String file = m_bravazo.getImageFilename(m_parent, (String) m_album.get("id"), (String) image.get("id"), PhotoUtils.isLocalType(image.m_data));
			Bitmap bitmap = m_bravazo.checkCache("" + file);
			if (bitmap != null)
				iv.setImageBitmap(bitmap);
			else
				task = new ThumbGetImageAsyncTask(m_parent, m_bravazo, iv, m_album, image, "thumbnail", false);
		}
		// A recycled row's earlier load is cancelled so it can't set its bitmap here.
		SoftReference<ICancelTask> old = m_viewTaskMap.put(view.hashCode(), new SoftReference<ICancelTask>(task));
		// put returns the entry this view held before. The new entry replaces it even when it
		// holds null for a cached bitmap, so a row served from cache still stops an older load
		// aimed at it.
		ICancelTask oldTask = old == null ? null : old.get();
		if (oldTask != null)
			oldTask.cancel(true);
		if (task != null)
		{
			try
			{
				// A failure to start the task is only logged, so the row keeps its empty or folder
				// image instead of breaking the list.
				task.execute();
			}
			catch (Throwable t)
			{
				Bravazo.log("exception on task.execute", t);
			}
		}
		return view;
	}
}
