/*
 * Finds a playable URL for a video image in the background and hands it to whichever screen
 * started the task. On the first run after the preference flag is unset, the app cache directory
 * is emptied. Then the video sizes are fetched using the image id and secret, and a URL is chosen
 * from them. onPostExecute sends the URL to the gallery adapter, or back to the slideshow when
 * none was found, or to ThumbnailActivity.playVideo for the thumbnail and album-picker screens.
 * The static mActiveTask holds a task started during a gallery slideshow and is cleared on each
 * way the task ends, including cancellation.
 */
package com.bravazo.flickfolio.tasks;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;

import com.bravazo.flickfolio.CastActivity;
import com.bravazo.flickfolio.Constants;
import com.bravazo.flickfolio.GalleryActivity;
import com.bravazo.flickfolio.IProgress;
import com.bravazo.flickfolio.R;
import com.bravazo.flickfolio.SelectAlbumActivity;
import com.bravazo.flickfolio.ThumbnailActivity;
import com.bravazo.flickfolio.adapters.GalleryListAdapter;
import com.bravazo.flickfolio.data.SnapAlbum;
import com.bravazo.flickfolio.data.SnapImage;
import com.bravazo.flickfolio.exceptions.UserException;
import com.bravazo.flickfolio.operations.SnapImageOperations;
import com.bravazo.flickfolio.operations.Bravazo;
import com.bravazo.sharedlibrary.PhotoUtils;
import com.bravazo.sharedlibrary.SharedConstants;

import java.io.File;

import org.json.JSONObject;

public class PlayVideoTask extends CustomAsyncTask<Object, Void, String>
{
	private CastActivity    m_activity      = null;
	private GalleryListAdapter m_adapter 	= null;
	private View            m_view			= null;
	private SnapImage   	m_image         = null;
	private SnapAlbum   	m_album         = null;
	private UserException   m_exception     = null;
	private Bravazo        m_bravazo      = null;
	/**
	 * Set only by the gallery constructor in slideshow mode. It is cleared in doInBackground on a
	 * null result, in onPostExecute and in onCancelled.
	 */
	public static PlayVideoTask	mActiveTask;

	public PlayVideoTask(CastActivity activity, SnapAlbum album, SnapImage image)
	{
		m_activity = activity;
		m_image = image;
		m_album = album;
		// This constructor leaves m_adapter null, so onPostExecute never takes the adapter branch
		// for it.
		m_bravazo = Bravazo.INSTANCE;
	}

	public PlayVideoTask(GalleryActivity activity, GalleryListAdapter adapter, View view, SnapAlbum album, SnapImage image)
	{
		m_activity = activity;
		m_adapter = adapter;
		m_view = view;
		m_image = image;
		m_album = album;
		m_bravazo = activity.getBravazo();
		
		if (activity.isSlideshow())
			mActiveTask = this;
	}

	@Override
	protected String doInBackground(Object... params)
	{
		try
		{
			if (!isCancelled())
			{
				// The preference flag makes this delete run at most once.
				deleteCache(m_activity);
				JSONObject object = SnapImageOperations.getVideoSizes(m_activity, m_bravazo.getAccount().getOToken(), m_bravazo.getAccount().getOSecret(), (String)m_image.get("id"), (String)m_image.get("secret"));
				if (object != null)
				{
					// Returning here skips the clearing below; onPostExecute clears mActiveTask
					// instead.
					return SnapImageOperations.getVideoURL(m_activity, object);
				}
			}
		} catch (UserException e) {
			Bravazo.log("Exception happened during PlayVideoTask", e);
			m_exception = e;
			// A UserException returns at once, while other Throwables fall through to the clearing
			// below.
			return null;
		} catch (Throwable e) {
			Bravazo.log("Exception happened during PlayVideoTask", e);
			m_exception = new UserException(R.string.error_unexpected);
			m_exception.initCause(e);
		}
		mActiveTask = null;
		return null;
	}

	@Override
	protected void onPostExecute(String videoURL)
	{
		// The adapter's request flag is reset before any other step, even when the task was
		// cancelled.
		if (m_adapter != null)
			m_adapter.m_videoRequestActive = false;
		((IProgress) m_activity).stopProgress();

		if (isCancelled())
		{
			Bravazo.log("Dana - play video task cancelled");
			mActiveTask = null;
			// In a gallery slideshow, both cancellation and errors hand control back to
			// videoSlideShow instead of showing a dialog.
			if ((m_activity instanceof GalleryActivity) && ((GalleryActivity)m_activity).isSlideshow())
			{
				((GalleryActivity)m_activity).videoSlideShow();
			}
			return;
		}
		else if (m_exception != null)
		{
			mActiveTask = null;
			View progressView = m_activity.findViewById(R.id.progresslayout);
			if (progressView != null)
				progressView.setVisibility(View.GONE);
			if ((m_activity instanceof GalleryActivity) && ((GalleryActivity)m_activity).isSlideshow())
			{
				((GalleryActivity)m_activity).videoSlideShow();
			}
			else
			{
				String message = PhotoUtils.exceptionMessage(m_activity, m_exception, null);
				if (message != null)
					SharedConstants.okDialog(m_activity, m_activity.getResources().getString(R.string.dialog_error), message);
				else
					Constants.showOKDialog(m_activity, R.string.dialog_error, m_exception.getResourceText());
			}
		}
		else
		{
			if (m_adapter != null)
			{
				// videoURL is null when getVideoSizes returned null; the adapter is only set by
				// the GalleryActivity constructor, so the cast in the else branch matches.
				if (videoURL != null)
					m_adapter.playVideo(m_view, videoURL);
				else
					((GalleryActivity)m_activity).videoSlideShow();
			}
			else if (m_activity instanceof ThumbnailActivity || m_activity instanceof SelectAlbumActivity)
			{
				// This call is made even when videoURL is null.
				ThumbnailActivity.playVideo(m_activity, videoURL, m_album, m_image);
			}
		}
		mActiveTask = null;
	}

	/**
	 * The flag is saved before the delete, so a deletion that fails partway is not retried. Every
	 * error is swallowed. Preferences come from m_activity, while the cache directory comes from
	 * the context argument.
	 */
	public void deleteCache(Context context)
	{
		try
		{
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(m_activity);
			if (!prefs.getBoolean("clearedVideoCache", false))
			{
				SharedPreferences.Editor edit = prefs.edit();
				edit.putBoolean("clearedVideoCache", true);
				edit.apply();
				deleteDir(context.getCacheDir());
			}
		} catch (Throwable t) {

		}
	}

	/**
	 * Deletes depth-first: each child, recursively, then the directory itself. The first child
	 * that fails stops the walk and returns false, leaving the rest in place. A null path, or one
	 * that is neither a file nor a directory, returns false.
	 */
	public static boolean deleteDir(File dir)
	{
		if (dir != null && dir.isDirectory())
		{
			String[] children = dir.list();
			for (int i = 0; i < children.length; i++)
			{
				boolean success = deleteDir(new File(dir, children[i]));
				if (!success)
				{
					return false;
				}
			}
			return dir.delete();
		}
		else if (dir != null && dir.isFile())
		{
			return dir.delete();
		}
		else
		{
			return false;
		}
	}

	@Override
	public void onCancelled()
	{
		// Clears the static reference so a cancelled slideshow task is not kept as active.
		mActiveTask = null;
		super.onCancelled();
	}
}
