/*
 * Collects, on a background thread, the albums that hold photos by walking each given album and
 * recursing into its folder entries, adding each album with at least one photo to
 * m_slideshowAlbums. On the UI thread, onPostExecute stores that list with
 * GalleryActivity.storeSlideshowAlbums. It then either swaps a new pager adapter into the current
 * gallery (refresh) or starts GalleryActivity in multi-slideshow mode. Dream mode only stores the
 * list. An exception caught inside inspectAlbum is kept in mException, and onPostExecute then
 * calls doLastConfig instead of storing anything.
 */
package com.bravazo.flickfolio.tasks;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.bravazo.flickfolio.GalleryActivity;
import com.bravazo.flickfolio.IProgress;
import com.bravazo.flickfolio.adapters.SlideshowGalleryPagerAdapter;
import com.bravazo.flickfolio.data.SnapAlbum;
import com.bravazo.flickfolio.data.SnapImage;
import com.bravazo.flickfolio.operations.SnapAlbumOperations;
import com.bravazo.flickfolio.operations.Bravazo;
import com.bravazo.sharedlibrary.PhotoUtils;
import com.bravazo.sharedlibrary.RemoteConfig;

import java.util.ArrayList;
import java.util.List;

public class StartSlideshowTask extends AsyncTask<Object, Void, Object>
{
	private Context m_activity 			= null;
	private Bravazo m_bravazo				= null;
	private List<SnapAlbum> m_albums				= null;
	private List<SnapAlbum> m_slideshowAlbums		= new ArrayList<SnapAlbum>();
	private boolean		m_refresh		= false;
	public boolean		mDream			= false;
	public long			mStartTime		= 0;
	public long			mMaxEmptyPeers	= 5;	// If there are at least this many empty sibling folders, then quit this entire album tree
	public long			mMaxEmptyDepth	= 2;	// This many levels into the tree before we quit for empty albums
	public boolean		mIgnoreOtherCheck = false;
	/**
	 * Cleared at the end of doInBackground, even after a caught error.
	 */
	public static boolean m_active			= false;
	
	/**
	 * Saved gallery positions; on refresh they go to SlideshowGalleryPagerAdapter and gate
	 * captureAndShowBitmap.
	 */
	private List<Integer> mLastPositions = null;
	
	/**
	 * Set only by inspectAlbum's catch block; any non-null value makes onPostExecute skip storing
	 * and launching.
	 */
	private Throwable		mException;

	public StartSlideshowTask(Context context, Bravazo bravazo, List<SnapAlbum> albums, boolean ignoreOtherCheck)
	{
		super();
		m_activity = context;
		m_bravazo = bravazo;
		m_albums = albums;
		mIgnoreOtherCheck = ignoreOtherCheck;
		// These remote values replace the field defaults of 5 and 2; every constructor chains
		// here, so they always apply.
		mMaxEmptyPeers = RemoteConfig.number("slideshow_empty_peers");
		mMaxEmptyDepth = RemoteConfig.number("slideshow_empty_depth");
	}

	public StartSlideshowTask(Context context, Bravazo bravazo, List<SnapAlbum> albums)
	{
		this(context, bravazo, albums, false);
	}

	public StartSlideshowTask(Context context, Bravazo bravazo, List<SnapAlbum> albums, boolean refresh, boolean daydream)
	{
		// lastPositions is null here, so a refresh through this constructor never calls
		// captureAndShowBitmap; mDream is set after chaining because the target constructor has no
		// such parameter.
		this(context, bravazo, albums, refresh, null, false);
		mDream = daydream;
	}

	public StartSlideshowTask(Context context, Bravazo bravazo, List<SnapAlbum> albums, boolean refresh, List<Integer> lastPositions, boolean ignoreOtherCheck)
	{
		// The three-argument chain resets mIgnoreOtherCheck to false, so it is set again below.
		this(context, bravazo, albums);
		m_refresh = refresh;
		mLastPositions = lastPositions;
		mIgnoreOtherCheck = ignoreOtherCheck;
	}

	@Override
	public Object doInBackground(Object... params) 
	{
		try
		{
			mStartTime = System.currentTimeMillis();
			// A null m_albums throws here and is caught below; mException stays null, so
			// onPostExecute still stores an empty list.
			for (SnapAlbum album : m_albums)
				inspectAlbum(album, 0);
		}
		catch (Throwable e)
		{
			Bravazo.log("", e);
		}
		
		m_active = false;
		return null;
	}
	
	/**
	 * Returns the photo count of this album plus all inspected subfolders; 0 for skipped, failed
	 * or "other" albums.
	 */
	private int	inspectAlbum(SnapAlbum album, int level)
	{
		int count = 0;
		try
		{
			// Local albums are inspected only when typed "folder"; any other local album counts as
			// 0.
			if (!PhotoUtils.isLocal(album.m_data) || "folder".equals((String) album.get("type")))
			{
				Bravazo.log("Brian - inspect album: "+album.get("title"));
				long start = System.currentTimeMillis();
				if (!mIgnoreOtherCheck && SnapAlbumOperations.isOtherAlbum(album))
					return 0;
				List<SnapImage> images = m_bravazo.getImages(m_activity, album, 0, m_refresh, null);
				if (images != null)
				{
					int folders = 0;
					int photos = 0;
					for (SnapImage image : images)
					{
						if ("folder".equals((String) image.get("type")))
						{
							folders++;
							// Each folder entry becomes a new SnapAlbum sharing the entry's data,
							// titled by its name, and is inspected one level deeper.
							SnapAlbum subAlbum = new SnapAlbum();
							subAlbum.m_data = image.m_data;
							subAlbum.put("title", image.get("name"));
							count += inspectAlbum(subAlbum, level+1);
						}
						else
						{
							photos++;
						}
						// With 5 peers and depth 2: at level 2 or deeper, once five folders have
						// been seen with no photos and all of them counted 0, the rest of the
						// entries are not examined; at levels 0 and 1 this never stops the loop.
						if (folders >= mMaxEmptyPeers && photos == 0 && count == 0 && level >= mMaxEmptyDepth)
						{
							// Quick abort if a bunch of empty folders
							Bravazo.log("Empty peers for "+album.get("title"));
							break;
						}
					}
					// An album holding only subfolders is not added itself; its subfolders that
					// hold photos are added on their own.
					if (photos > 0)
					{
						album.put("sphotos", photos);
						album.put("sfolders", folders);
						album.put("photos", photos);
						if (!m_slideshowAlbums.contains(album))
							m_slideshowAlbums.add(album);
					}
					count += photos;
				}
			}
		}
		catch (Throwable e)
		{
			// Returning 0 lets the parent loop go on with its next entry.
			Bravazo.log("", mException=e);
			return 0;
		}
		return count;
	}
	
	@Override
	public void onPostExecute(Object result)
	{
		// Progress stops first, so it also ends on the error path.
		if (m_activity instanceof IProgress)
			((IProgress)m_activity).stopProgress();
		if (mException != null)
		{
			if (m_activity instanceof GalleryActivity)
			{
				((GalleryActivity)m_activity).doLastConfig();
			}
			return;
		}
		SnapAlbum[] albums = new SnapAlbum[m_slideshowAlbums.size()];
		m_slideshowAlbums.toArray(albums);
		// A refresh that found nothing leaves the current gallery as it is; a first start with
		// nothing found still stores an empty list and launches.
		if (m_refresh && albums.length == 0)
		{
			Bravazo.log("Exiting StartSlideshowTask - no albums");
		}
		else
		{
			SnapAlbum[] allAlbums = null;
			if (m_albums != null)
			{
				allAlbums = new SnapAlbum[m_albums.size()];
				m_albums.toArray(allAlbums);
			}
			GalleryActivity.storeSlideshowAlbums(m_activity, albums);
			if (m_refresh && null != mLastPositions && ((GalleryActivity)m_activity).getGallery().getAdapter() != null)
			{
				((GalleryActivity)m_activity).captureAndShowBitmap();
			}
			if (m_refresh && null != mLastPositions && ((GalleryActivity)m_activity).getGallery().getAdapter() != null)
			{
				((GalleryActivity)m_activity).captureAndShowBitmap();
			}
			// In dream mode the stored list is the only effect.
			if (!mDream)
			{
				if (m_refresh)
				{
					try
					{
						if (m_activity instanceof GalleryActivity)
						{
							// The selection is read before the adapter is replaced and restored
							// only if it is still in range, e.g. position 7 with a new count of 5
							// is not restored.
							int position = ((GalleryActivity)m_activity).getGallery().getSelectedItemPosition();
		
							((GalleryActivity)m_activity).getGallery().setAdapter(new SlideshowGalleryPagerAdapter((GalleryActivity)m_activity, albums, mLastPositions));
							((GalleryActivity)m_activity).getGallery().getAdapter().notifyDataSetChanged();
							if (position < ((GalleryActivity)m_activity).getGallery().getAdapter().getCount())
								((GalleryActivity)m_activity).getGallery().setSelection(position);
						}
					}
					catch (Throwable e)
					{
						Bravazo.log("", e);
					}
				}
				else
				{
					// The album id "slideshow" and the extras tell GalleryActivity to play the
					// stored album list.
					SnapAlbum album = new SnapAlbum();
					album.put("id", "slideshow");
					Intent intent = new Intent();
					intent.setClass(m_activity, GalleryActivity.class);
					intent.putExtra("album", album);
					intent.putExtra("selection", 0);
					intent.putExtra("multiSlideshow", true);
					intent.putExtra("multislidshow_storedalbums", true);
					boolean daydream = false;
					if (m_activity instanceof GalleryActivity)
						daydream = ((GalleryActivity)m_activity).getIntent().getBooleanExtra("daydream", false);
					// A normal Activity starts the gallery for result with request code 202; a
					// non-Activity context needs FLAG_ACTIVITY_NEW_TASK, and daydream also clears
					// the task and passes "finish".
					if (!daydream && m_activity instanceof Activity)
						((Activity)m_activity).startActivityForResult(intent, 202);
					else
					{
						if (daydream)
						{
							intent.putExtra("finish", true);
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
						}
						else
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						m_activity.startActivity(intent);
					}
				}
			}
		}
	}
}
