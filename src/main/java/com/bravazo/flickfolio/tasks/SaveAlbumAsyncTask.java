/*
 * doInBackground loads the album only when no list was passed in, drops folders, and saves each
 * photo through GetImageSaveAsyncTask.save, passing itself as the task. The last file saved is the
 * result. Progress text and media scans are posted to the UI thread, because the loop runs in the
 * background. onPostExecute shows the error, or else a saved notice when at least one file was
 * written; onCancelled only stops the progress.
 */
package com.bravazo.flickfolio.tasks;

import android.app.Activity;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bravazo.flickfolio.Constants;
import com.bravazo.flickfolio.IMediaScanner;
import com.bravazo.flickfolio.IProgress;
import com.bravazo.flickfolio.R;
import com.bravazo.flickfolio.data.SnapAlbum;
import com.bravazo.flickfolio.data.SnapImage;
import com.bravazo.flickfolio.exceptions.UserException;
import com.bravazo.flickfolio.operations.Bravazo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Saves every photo of an album into a folder of the device, one after the other, counting them
 * on the progress dialog ("3 / 20"). Cancelling (the dialog's cancel) stops after the photo being
 * saved; the first error stops the save and is shown.
 */
public class SaveAlbumAsyncTask extends CustomAsyncTask<Object, Integer, File>
{
	private final Activity			m_activity;
	private final Bravazo			m_bravazo;
	private final SnapAlbum			m_album;
	private final File				m_dir;
	private final MaterialDialog	m_progress;
	/**
	 * Not final: doInBackground fills it in when the constructor was given null.
	 */
	private List<SnapImage>			m_images;
	private UserException			m_exception	= null;

	public SaveAlbumAsyncTask(Activity activity, Bravazo bravazo, SnapAlbum album, File dir, MaterialDialog progress)
	{
		this(activity, bravazo, album, dir, progress, null);
	}

	SaveAlbumAsyncTask(Activity activity, Bravazo bravazo, SnapAlbum album, File dir, MaterialDialog progress, List<SnapImage> images)
	{
		m_activity = activity;
		m_bravazo = bravazo;
		m_album = album;
		m_dir = dir;
		m_progress = progress;
		m_images = images;
	}

	@Override
	protected File doInBackground(Object... params)
	{
		File last = null;
		try
		{
			if (m_images == null)
				m_images = GetImagesAsyncTask.loadImages(m_activity, m_bravazo, m_album, false);
			List<SnapImage> photos = new ArrayList<SnapImage>();
			for (SnapImage image : m_images)
				if (!image.isAlbum())
					photos.add(image);
			for (int i = 0; i < photos.size() && !isCancelled(); i++)
			{
				// The count is posted before the save, so "1 / 20" is shown while the first photo
				// is being saved.
				showCount(i + 1, photos.size());
				File file = GetImageSaveAsyncTask.save(m_activity, m_bravazo, m_album, photos.get(i), "image", m_dir, this);
				// A null file counts as not saved but does not stop the loop.
				if (file != null)
				{
					last = file;
					if (m_activity instanceof IMediaScanner)
						scan(file);
				}
			}
		}
		catch (Throwable t)
		{
			m_exception = TaskError.unexpected("Exception during SaveAlbumAsyncTask", t);
		}
		// After an error, last still holds the latest file saved, but onPostExecute shows only the
		// error.
		return last;
	}

	private void showCount(final int count, final int total)
	{
		if (m_progress != null)
			m_activity.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					m_progress.setContent(count + " / " + total);
				}
			});
	}

	private void scan(final File file)
	{
		m_activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				((IMediaScanner) m_activity).scan(file.getAbsolutePath());
			}
		});
	}

	@Override
	protected void onPostExecute(File last)
	{
		((IProgress) m_activity).stopProgress();
		if (m_exception != null)
			TaskError.show(m_activity, m_exception);
		else if (last != null)
			Constants.showError(m_activity, R.string.saved, Constants.DURATION_ERROR);
	}

	@Override
	protected void onCancelled()
	{
		((IProgress) m_activity).stopProgress();
	}
}
