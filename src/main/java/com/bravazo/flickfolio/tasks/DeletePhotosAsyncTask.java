/*
 * Deletes a list of photos in the background and updates the content of the progress dialog for
 * each one. On Android R and later, when the first image is local, all the images go to
 * LoadLocalPhotos.deleteMultiple in one call. Otherwise each image is deleted in turn: local ones
 * through LoadLocalPhotos.delete, remote ones through SnapImageOperations.delete. A failed local
 * delete is recorded in DeleteAsyncTask.mPendingImage so it can be retried later. onPostExecute
 * reports errors the same way DeleteAsyncTask does, and refreshes only when no delete was
 * deferred.
 */
package com.bravazo.flickfolio.tasks;

import android.app.Activity;
import android.os.Build;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bravazo.flickfolio.Constants;
import com.bravazo.flickfolio.IProgress;
import com.bravazo.flickfolio.IRefresh;
import com.bravazo.flickfolio.R;
import com.bravazo.flickfolio.data.SnapImage;
import com.bravazo.flickfolio.exceptions.UserException;
import com.bravazo.flickfolio.operations.SnapBasicOperations;
import com.bravazo.flickfolio.operations.SnapImageOperations;
import com.bravazo.flickfolio.operations.Bravazo;
import com.bravazo.sharedlibrary.LoadLocalPhotos;
import com.bravazo.sharedlibrary.PhotoUtils;
import com.bravazo.sharedlibrary.SharedConstants;

import java.util.ArrayList;
import java.util.List;

public class DeletePhotosAsyncTask extends CustomAsyncTask<Object, Void, Object>
{
	private Bravazo		m_smugMug;
	private Activity		m_activity;
	private UserException	m_exception	= null;
	private List<SnapImage> m_images;
	private boolean			m_album		= false;
	private MaterialDialog	m_progress;
	/**
	 * The 1-based number of the photo being deleted, shown in the progress text.
	 */
	private int				m_count		= 1;
	private boolean			mDeleteDeferred = false;

	public DeletePhotosAsyncTask(Activity activity, Bravazo smugMug, List<SnapImage> images, MaterialDialog progress)
	{
		m_activity = activity;
		m_smugMug = smugMug;
		m_images = images;
		m_progress = progress;
	}

	@Override
	protected Object doInBackground(Object... params)
	{
		try
		{
			if (isCancelled() == false) {
				// Only the first image's type decides the branch for the whole list.
				if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) && m_images.size() > 0 && PhotoUtils.getType(m_images.get(0).m_data) == PhotoUtils.TYPE_LOCAL) {
					// local photos on newer Android are deleted together in a single request
					ArrayList data = new ArrayList<>();
					for (SnapImage image : m_images) {
						data.add(image.m_data);
					}
					// A false result marks the whole batch as deferred, which suppresses the
					// refresh.
					mDeleteDeferred = ! LoadLocalPhotos.deleteMultiple(m_activity, data);
				}
				else {
					if (m_smugMug.getAccount().getOToken() == null)
						SnapBasicOperations.convert(m_activity, m_smugMug.getAccount());
					m_count = 1;
					for (final SnapImage image : m_images)
					{
						// Dialog content is set on the UI thread, because this loop runs in the
						// background.
						m_activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								m_progress.setContent("Deleting photo " + m_count + " of " + m_images.size() + " from Flickr...");
							}
						});
						if (PhotoUtils.isLocal(image.m_data)) {
							// Stored before the delete so that the image remains pending if the
							// delete returns false.
							DeleteAsyncTask.mPendingImage = image;
							boolean success = LoadLocalPhotos.delete(m_activity, image.m_data);
							mDeleteDeferred = ! success;
							if (! success) {
								// Stops at the first local delete that fails. Images after it are
								// not attempted, and the failed one stays in mPendingImage.
								return(null);
							}
							DeleteAsyncTask.mPendingImage = null;
						} else {
							SnapImageOperations.delete(m_smugMug.getAccount().getOToken(), m_smugMug.getAccount().getOSecret(), (String) image.get("id"));
						}
						m_count++;
					}
				}
			}
		}
		catch (UserException e)
		{
			m_exception = e;
		}
		catch (Throwable e)
		{
			Bravazo.log("Exception happend during getAlbumsAsyncTask", e);
			m_exception = new UserException(R.string.error_unexpected);
			m_exception.initCause(e);
		}

		return null;
	}

	@Override
	protected void onPostExecute(Object obj)
	{
		((IProgress) m_activity).stopProgress();
		if (isCancelled() == false)
		{
			if (m_exception != null)
			{
				String msg = PhotoUtils.exceptionMessage(m_activity, m_exception, null);
				if (msg != null)
				{
					SharedConstants.okDialog(m_activity, m_activity.getResources().getString(R.string.dialog_error), msg);
				}
				else
				{
					Constants.showOKDialog(m_activity, R.string.dialog_error, m_exception.getResourceText());
				}
			}
			else if (isCancelled() == false)
			{
				// A deferred delete leaves the list unrefreshed.
				if (mDeleteDeferred == false) {
					((IRefresh) m_activity).refresh();
				}
			}
		}
	}
}
