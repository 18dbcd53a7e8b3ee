/*
 * Adds a batch of images to a target album, or moves them by also removing each one from the
 * original album, on a background thread. A partial wake lock is held throughout, plus a Wi-Fi
 * lock when the active network is Wi-Fi, and both are released in finally. For each image, a
 * progress line is posted to the dialog on the UI thread before the add and optional remove
 * requests, and afterwards the target's image list is fetched again. onPostExecute stops progress
 * through the activity, which must implement IProgress, then either shows the error or finishes
 * the activity with RESULT_OK.
 */
package com.bravazo.flickfolio.tasks;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.PowerManager;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bravazo.flickfolio.Constants;
import com.bravazo.flickfolio.IProgress;
import com.bravazo.flickfolio.R;
import com.bravazo.flickfolio.data.SnapAlbum;
import com.bravazo.flickfolio.data.SnapImage;
import com.bravazo.flickfolio.exceptions.UserException;
import com.bravazo.flickfolio.operations.SnapBasicOperations;
import com.bravazo.flickfolio.operations.SnapImageOperations;
import com.bravazo.flickfolio.operations.Bravazo;
import com.bravazo.sharedlibrary.PhotoUtils;
import com.bravazo.sharedlibrary.SharedConstants;

public class MoveAsyncTask extends CustomAsyncTask<Object, Void, Object>
{
	private Activity		m_activity	        = null;
	/**
	 * Shared by the background loop and the posted Runnables; a Runnable reads it when it runs,
	 * not when it is posted, so the number shown can be higher than the photo being sent.
	 */
	private int				m_count				= 1;
	private SnapAlbum		m_original			= null;
	private SnapAlbum		m_target			= null;
	private SnapImage		m_images[]			= null;
	private boolean			m_move				= false;
	private UserException   m_exception		    = null;
	private MaterialDialog  m_progress          = null;
	private WifiManager.WifiLock m_wifiLock     = null;
	private PowerManager.WakeLock m_wakeLock    = null;
	private Bravazo		m_smugMug	        = null;
	
	public MoveAsyncTask(Activity activity, Bravazo smugMug, SnapAlbum original, SnapAlbum target, SnapImage images[], boolean move, MaterialDialog progress)
	{
		m_activity = activity;
		m_smugMug = smugMug;
		m_original = original;
		m_target = target;
		m_images = images;
		m_move = move;
		m_progress = progress;
	}
	
	@Override
	protected Object doInBackground(Object... params)
	{
		try
		{
			if (!isCancelled())
			{
				try
				{
					final PowerManager pm = (PowerManager) m_activity.getSystemService(Context.POWER_SERVICE);
					// A fresh lock is created on every run, so isHeld is false here and acquire
					// always runs unless creation itself throws.
					m_wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName() + "WakeLock");
					if (!m_wakeLock.isHeld())
					{
						m_wakeLock.acquire();
						Bravazo.log("acquired wake lock");
					}
					
					if (m_wifiLock == null || !m_wifiLock.isHeld())
					{
						ConnectivityManager connManager = (ConnectivityManager) m_activity.getSystemService(Context.CONNECTIVITY_SERVICE);
						NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
						if (networkInfo != null)
						{
							// Only a Wi-Fi connection gets a Wi-Fi lock; mobile data or no active
							// network skips it.
							if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI)
							{
								// if on wifi
								try
								{
									WifiManager wm = (WifiManager) m_activity.getSystemService(Context.WIFI_SERVICE);
									m_wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, getClass().getName() + "WifiLock");
									if (!m_wifiLock.isHeld())
									{
										m_wifiLock.acquire();
										Bravazo.log("acquired wifi lock");
									}
								} catch (Throwable t) {
									Bravazo.log("unable to get wifi lock");
								}
							}
						}
					}
				} catch (Throwable t) {
					Bravazo.log("unable to get wake lock");
				}
				// Every request below reads the token, so an account without one is passed to
				// convert first.
				if(m_smugMug.getAccount().getOToken() == null)
					SnapBasicOperations.convert(m_activity, m_smugMug.getAccount());
				
				m_count = 1;
				for (SnapImage i : m_images)
				{
					if (m_move)
					{
						m_activity.runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								String message = "Moving photo " + m_count + " of " + m_images.length + "...";
								m_progress.setContent(message);
								Bravazo.log(message);
							}
						});
					}
					else
					{
						m_activity.runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								String message = "Adding photo " + m_count + " of " + m_images.length + "...";
								m_progress.setContent(message);
								Bravazo.log(message);
							}
						});
					}
					// The add happens before the remove, so a failure between them leaves the
					// photo in both albums. Any exception ends the loop, and photos already
					// handled stay moved.
					SnapImageOperations.addPhoto(m_smugMug.getAccount().getOToken(), m_smugMug.getAccount().getOSecret(), (String)m_target.get("id"), (String)i.get("id"));
					if (m_move)
					{
						SnapImageOperations.removePhoto(m_smugMug.getAccount().getOToken(), m_smugMug.getAccount().getOSecret(), (String)m_original.get("id"), (String)i.get("id"));
					}
					m_count += 1;
				}
				// This runs only after every image has succeeded, since an exception jumps past
				// it.
				m_smugMug.getImages(m_activity, m_target, 0, true, m_target.getURL(null));
			}
		} catch (UserException e) {
			m_exception = e;
		} catch (Throwable e) {
			Bravazo.log("Exception happend during move", e);
			m_exception = new UserException(R.string.error_unexpected);
			m_exception.initCause(e);
		} finally {
			// Both releases share one try, so if the wake lock release throws, the Wi-Fi lock is
			// not released.
			try
			{
				if (m_wakeLock != null)
				{
					m_wakeLock.release();
					m_wakeLock = null;
				}
				if (m_wifiLock != null)
				{
					m_wifiLock.release();
					m_wifiLock = null;
				}
			}
			catch (Throwable t) {
				Bravazo.log("unable to release wifi lock");
			}
		}

		return null;
	}

	@Override
	protected void onPostExecute(Object obj)
	{
		((IProgress) m_activity).stopProgress();
		// A cancelled task only stops progress and shows nothing.
		if (!isCancelled())
		{
			if (m_exception != null)
			{
				// A message from PhotoUtils is preferred; when it returns null, the exception's
				// own resource text is shown instead.
				String message = PhotoUtils.exceptionMessage(m_activity, m_exception, null);
				if (message != null)
					SharedConstants.okDialog(m_activity, m_activity.getResources().getString(R.string.dialog_error), message);
				else
					Constants.showOKDialog(m_activity, R.string.dialog_error, m_exception.getResourceText());
			}
			else
			{
				if (!isCancelled())
				{
					// On success the calling activity receives RESULT_OK and this activity closes.
					Constants.showError(m_activity, R.string.message_refreshing, Constants.DURATION_ERROR);
					m_activity.setResult(Activity.RESULT_OK);
					m_activity.finish();
				}
			}
		}
	}
}
