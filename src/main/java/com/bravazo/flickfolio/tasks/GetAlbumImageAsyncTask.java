/*
 * The public constructors turn an album, or a collection plus an album id, into one album and one
 * cache key. doInBackground finds the cover file with coverFile, reads the bitmap from memory or
 * from the file, rounds it when asked, and stores it under the key with the generation taken at
 * construction. onPostExecute only sets a loaded bitmap into the view.
 */
package com.bravazo.flickfolio.tasks;

import android.app.Activity;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.bravazo.flickfolio.SDKHelper;
import com.bravazo.flickfolio.data.SnapAlbum;
import com.bravazo.flickfolio.data.SnapCollection;
import com.bravazo.flickfolio.data.SnapImage;
import com.bravazo.flickfolio.operations.Bravazo;
import com.bravazo.sharedlibrary.PhotoUtils;
import com.bravazo.sharedlibrary.tasks.ThumbBaseAsyncTask;

import java.io.File;
import java.util.List;

/**
 * Loads the cover of an album (or of a collection: the cover of its first album) into a cell,
 * on the thumbnail pool. The cover is a thumbnail of the album already on the device, kept for
 * the session under the album id plus "RANDOM" so it stays the same; an album with none yet gets
 * the thumbnail of its first photo. The cover goes into Bravazo's album cache under the album's
 * (or collection's) cache key, so the lists find it there next time.
 */
public class GetAlbumImageAsyncTask extends ThumbBaseAsyncTask<Object, Void, Bitmap>
{
	private final Activity			m_activity;
	private final Bravazo			m_bravazo;
	private final ImageView			m_view;
	private final SnapAlbum			m_album;
	private final SnapCollection	m_collection;
	private final String			m_cacheKey;
	private final boolean			m_rounded;
	/**
	 * Taken when the task is built, not when it runs, and handed to putAlbumCache with the bitmap.
	 */
	private final long				m_generation;

	public GetAlbumImageAsyncTask(Activity activity, Bravazo bravazo, ImageView view, SnapAlbum album)
	{
		this(activity, bravazo, view, album, false);
	}

	public GetAlbumImageAsyncTask(Activity activity, Bravazo bravazo, ImageView view, SnapAlbum album, boolean rounded)
	{
		this(activity, bravazo, view, album, null, getAlbumCacheKey(album), rounded);
	}

	public GetAlbumImageAsyncTask(Activity activity, Bravazo bravazo, ImageView view, SnapCollection collection, String albumKey)
	{
		// The album here has only its id set, from albumKey; that id is enough for coverFile.
		this(activity, bravazo, view, idAlbum(albumKey), collection, getCollectionCacheKey(collection, albumKey), false);
	}

	private GetAlbumImageAsyncTask(Activity activity, Bravazo bravazo, ImageView view, SnapAlbum album, SnapCollection collection, String cacheKey, boolean rounded)
	{
		m_activity = activity;
		m_bravazo = bravazo;
		m_view = view;
		m_album = album;
		m_collection = collection;
		m_cacheKey = cacheKey;
		m_rounded = rounded;
		m_generation = Bravazo.getAlbumBitmapCacheGeneration();
	}

	private static SnapAlbum idAlbum(String id)
	{
		SnapAlbum album = new SnapAlbum();
		album.put("id", id);
		return album;
	}

	/** The album cache key of an album or folder: its type and id. */
	public static String getAlbumCacheKey(SnapImage album)
	{
		// For an album of id 12345 this is "album:" + its PhotoUtils type + ":12345".
		return "album:" + PhotoUtils.getType(album.m_data) + ":" + album.get("id");
	}

	/** The album cache key of a collection shown with the cover of the album albumKey. */
	public static String getCollectionCacheKey(SnapCollection collection, String albumKey)
	{
		// Collection 72 shown with album 999 gives "collection:72:999".
		return "collection:" + collection.getId() + ":" + albumKey;
	}

	@Override
	protected Bitmap doInBackground(Object... params)
	{
		// m_album is null only when the album constructor got a null album; then nothing loads.
		if (isCancelled() || m_album == null)
			return null;
		try
		{
			String file = coverFile();
			if (file == null || isCancelled())
				return null;
			// The memory cache comes first; a missing or recycled bitmap is read from the file
			// again.
			Bitmap bitmap = m_bravazo.checkCache(file);
			if (bitmap == null || bitmap.isRecycled())
				bitmap = Bravazo.readBitmap(new File(file), true);
			if (bitmap == null)
				return null;
			// Rounding comes after the lookup, so the rounded bitmap is what is cached under
			// m_cacheKey.
			if (m_rounded)
				bitmap = Bravazo.getRoundedCornerBitmap(m_activity, bitmap);
			// The collection remembers the cover's file path.
			if (m_collection != null)
				m_collection.setIcon(file);
			m_bravazo.putAlbumCache(m_cacheKey, file, bitmap, m_generation, this);
			return bitmap;
		}
		catch (Throwable t)
		{
			Bravazo.log("Unable to load the cover of " + m_album.get("id"), t);
		}
		return null;
	}

	/** The file of the album's cover, fetching the first photo's thumbnail when none is here. */
	private String coverFile() throws Exception
	{
		String id = (String) m_album.get("id");
		String key = id + "RANDOM";
		// A file remembered for this session is reused while it still exists, so the cover stays
		// the same.
		String file = SDKHelper.getSessionString(m_activity, key);
		if (file != null && new File(file).exists())
			return file;
		// The flag tells getRandomThumbnailFilename whether the album is on the device.
		file = m_bravazo.getRandomThumbnailFilename(m_activity, id, PhotoUtils.isLocal(m_album.m_data));
		if (file == null)
		{
			// When no thumbnail is on the device yet, the album's list is loaded; sub-albums are
			// skipped and only the first photo is fetched, then the loop ends.
			List<SnapImage> images = GetImagesAsyncTask.loadImages(m_activity, m_bravazo, m_album, false);
			for (SnapImage image : images)
			{
				if (isCancelled())
					return null;
				if (image.isAlbum())
					continue;
				String url = image.getURLForType(m_activity, m_album.getURL((String) image.get("farm")), "thumbnail");
				// The download uses this task as its cancel handle; the next line only works out
				// the path where the file was put.
				m_bravazo.getImage(m_activity, m_activity, this, null, id, (String) image.get("id"), image, url, true);
				file = m_bravazo.getImageFileURL(m_activity, id, image, url, true);
				break;
			}
		}
		// The path is remembered only when the file is really there, so a failed download is tried
		// again next time.
		if (file != null && new File(file).exists())
		{
			SDKHelper.setSessionString(m_activity, key, file);
			return file;
		}
		return null;
	}

	@Override
	protected void onPostExecute(Bitmap bitmap)
	{
		// A null result (cancel, no cover, failure) leaves the view as it was.
		if (bitmap != null && m_view != null)
			m_view.setImageBitmap(bitmap);
	}
}
