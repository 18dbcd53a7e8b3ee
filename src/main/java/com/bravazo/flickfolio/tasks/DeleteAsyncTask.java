/*
 * Deletes one item in the background: a remote album, a local photo or a remote photo. Any error
 * goes to the UI thread, and otherwise the calling activity is refreshed. doInBackground chooses
 * the branch and stores any failure in m_exception, and onPostExecute reads that together with
 * mDeleteDeferred. A local delete that returns false leaves its image in the static mPendingImage.
 * deletePendingImage can later start a new task for it, and hasPendingImage and clearPendingImage
 * read and reset that shared slot. The activity must implement IProgress, and also IRefresh unless
 * it is an album delete from ThumbnailActivity.
 */
package com.bravazo.flickfolio.tasks;

import android.app.Activity;

import com.bravazo.flickfolio.Constants;
import com.bravazo.flickfolio.IProgress;
import com.bravazo.flickfolio.IRefresh;
import com.bravazo.flickfolio.R;
import com.bravazo.flickfolio.ThumbnailActivity;
import com.bravazo.flickfolio.data.SnapImage;
import com.bravazo.flickfolio.exceptions.UserException;
import com.bravazo.flickfolio.operations.SnapAlbumOperations;
import com.bravazo.flickfolio.operations.SnapBasicOperations;
import com.bravazo.flickfolio.operations.SnapImageOperations;
import com.bravazo.flickfolio.operations.Bravazo;
import com.bravazo.sharedlibrary.PhotoUtils;
import com.bravazo.sharedlibrary.SharedConstants;

public class DeleteAsyncTask extends CustomAsyncTask<Object, Void, Object>
{
	private Bravazo		m_smugMug;
	private Activity		m_activity;
	private UserException	m_exception	= null;
	private String			m_id;
	private boolean			m_album;
	private SnapImage       mImage;
	/**
	 * True when the local delete returned false. onPostExecute then skips the refresh.
	 */
	private boolean			mDeleteDeferred = false;
	/**
	 * Static, so it outlives the task and is shared with DeletePhotosAsyncTask, which writes to it
	 * as well.
	 */
	public static SnapImage mPendingImage = null;
	

	public DeleteAsyncTask(Activity activity, Bravazo smugMug, boolean album, String id, SnapImage image)
	{
		m_activity = activity;
		m_smugMug = smugMug;
		m_album = album;
		m_id = id;
		mImage = image;
	}

	@Override
	protected Object doInBackground(Object... params)
	{
		try
		{
			if (isCancelled() == false)
			{
				// When the account has no token, SnapBasicOperations.convert runs before the token
				// and secret are read below.
				if (m_smugMug.getAccount().getOToken() == null)
					SnapBasicOperations.convert(m_activity, m_smugMug.getAccount());
				// The album flag is checked first. Otherwise the image's data decides between
				// local and remote, so mImage must be non-null when m_album is false.
				if (m_album) {
					SnapAlbumOperations.delete(m_smugMug.getAccount().getOToken(), m_smugMug.getAccount().getOSecret(), m_id);
				} else if (PhotoUtils.isLocal(mImage.m_data)) {
					// remembered so the delete can be retried if it has to wait for the user
					mPendingImage = mImage;
					boolean success = PhotoUtils.delete(m_activity, mImage.m_data);
					// A false result leaves mPendingImage set.
					mDeleteDeferred = ! success;
					if (success)
						mPendingImage = null;
				}
				else
					SnapImageOperations.delete(m_smugMug.getAccount().getOToken(), m_smugMug.getAccount().getOSecret(), m_id);
			}
		}
		catch (UserException e)
		{
			m_exception = e;
		}
		catch (Throwable e)
		{
			// Errors other than UserException become a generic error with the original kept as its
			// cause.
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
				// A message from PhotoUtils is preferred, and the resource text of the exception
				// is the fallback.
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
				// A deferred delete changes nothing on screen, because the pending image has not
				// been removed yet.
				if (mDeleteDeferred == false)
				{
					// An album deleted from the thumbnail view returns RESULT_REFRESH to the
					// caller and closes that screen instead of refreshing it.
					if (m_album && (m_activity instanceof ThumbnailActivity))
					{
						m_activity.setResult(Constants.RESULT_REFRESH);
						m_activity.finish();
					}
					else
						((IRefresh) m_activity).refresh();
				}
			}
		}
	}
	
	/**
	 * Reruns the local delete for the stored image. The empty id is not read, because only the
	 * local branch stores a pending image.
	 */
	public static void deletePendingImage(Activity activity, Bravazo smugmug) {
		if (mPendingImage != null)
			new DeleteAsyncTask(activity, smugmug, false, "", mPendingImage).execute();
	}
	
	public static boolean hasPendingImage() {
		return mPendingImage != null;
	}
	
	public static void clearPendingImage() {
		mPendingImage = null;
	}
}
