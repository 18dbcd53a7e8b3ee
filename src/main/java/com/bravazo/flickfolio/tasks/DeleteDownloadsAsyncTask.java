/*
 * Deletes the downloaded storage directory and recreates it empty. When asked, it also removes
 * every file beside the app's "IMAGES" stream file whose name starts with "IMAGES". It then
 * recounts what is left and writes the album count, the thumbnail and photo counts and their byte
 * totals into default shared preferences, with keys suffixed by the current user. onPostExecute
 * stops the progress indicator and repopulates SyncStatsActivity when that is the caller. Failures
 * in the background are only printed.
 */
package com.bravazo.flickfolio.tasks;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.bravazo.flickfolio.Constants;
import com.bravazo.flickfolio.IProgress;
import com.bravazo.flickfolio.SDKHelper;
import com.bravazo.flickfolio.SyncStatsActivity;

import java.io.File;

public class DeleteDownloadsAsyncTask extends CustomAsyncTask<Object, Void, Object>
{
	private Activity				m_activity;
	/**
	 * Set only by the two-argument constructor.
	 */
	private boolean					mDeleteImageData = false;
	/**
	 * A single instance collects totals across the recursive calls to count.
	 */
	class Counter
	{
		int	thumbnails	= 0;
		int	photos		= 0;
		long	thumbnailSizes	= 0;
		long	photoSizes	= 0;
	}

	public DeleteDownloadsAsyncTask(Activity activity)
	{
		m_activity = activity;
	}

	public DeleteDownloadsAsyncTask(Activity activity, boolean deleteImageData)
	{
		m_activity = activity;
		mDeleteImageData= deleteImageData;
	}

	@Override
	protected Object doInBackground(Object... params)
	{
		try
		{
		    SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(m_activity);
			if (mDeleteImageData)
			{
				// The stream path is used only to find its parent directory. Any entry there whose
				// name begins with "IMAGES" is deleted, for example "IMAGES" and "IMAGES2".
				File file = SDKHelper.getFileStreamPath(m_activity, "IMAGES");
				if (file != null)
				{
					File parent = file.getParentFile();
					if (parent != null)
					{
						String[] imageFiles = parent.list();
						if (imageFiles != null)
						{
							for (String found : imageFiles)
							{
								if (found.startsWith("IMAGES"))
									new File(parent, found).delete();
							}
						}
					}
				}
			}
			
	    	String dataDir = SDKHelper.getDataDirectoryProperty(m_activity);
			File storage = new File(dataDir + SDKHelper.getStorageLocation(m_activity));
			// delete also removes the root directory, so mkdir is needed to recreate it.
			delete(storage);
			storage.mkdir();
			// Counts the top-level entries. This is normally 0 after a full delete, but a
			// cancelled delete can leave entries behind.
			int albums = -1;
			String[] children = storage.list();
			if (children == null || children.length == 0)
				albums = 0;
			else
				albums = children.length;
						
			Counter counter = new Counter();
			count(storage, counter);

			// Without a current user the keys have no suffix, for example "SyncAlbums".
			String currentUser = mPrefs.getString("currentUser", null);
			if (currentUser == null)
				currentUser = "";
			SharedPreferences.Editor editor = mPrefs.edit();
			editor.putInt("SyncAlbums" + currentUser, albums);
			editor.putInt("SyncThumbnails" + currentUser, counter.thumbnails);
			editor.putInt("SyncPrints" + currentUser, counter.photos);
			editor.putLong("SyncThumbSize" + currentUser, counter.thumbnailSizes);
			editor.putLong("SyncPrintSize" + currentUser, counter.photoSizes);
			SDKHelper.commit(editor);
		}
		catch (Throwable t)
		{
			t.printStackTrace();
		}

		return null;
	}

	@Override
	protected void onPostExecute(Object obj)
	{
		((IProgress) m_activity).stopProgress();

		if (m_activity instanceof SyncStatsActivity)
			((SyncStatsActivity) m_activity).populate();
	}

	private void delete(File file)
	{
		if (file != null)
		{
			File[] children = file.listFiles();
			if (children != null)
			{
				for (File child : children)
				{
					// Cancellation returns partway through the tree, leaving the remaining files
					// and this directory in place.
					if (isCancelled() == true)
						return;
					if (child.isDirectory())
						delete(child);
					else
					{
						Log.i("flickfolio", "SyncService - Deleting file: " + child.getAbsolutePath());
						child.delete();
					}
				}
			}

			// A directory is removed only once it is empty, so a cancelled pass leaves it.
			file.delete();
		}
	}

	private void count(File file, Counter counter)
	{
		if (file == null)
			return;
		File[] children = file.listFiles();
		if (children != null)
		{
			for (File child : children)
			{
				if (isCancelled() == true)
					break;
				if (child.isDirectory())
					count(child, counter);
				else
				{
					// A name counts as a thumbnail only if it contains the thumbnail extension
					// after its first character. Any other file, including one whose name starts
					// with the extension, counts as a photo.
					if (child.getName().indexOf(Constants.getThumbnailExt(m_activity)) > 0)
					{
						counter.thumbnails++;
						counter.thumbnailSizes += child.length();
					}
					else
					{
						counter.photos++;
						counter.photoSizes += child.length();
					}
				}
			}
		}
	}
}
