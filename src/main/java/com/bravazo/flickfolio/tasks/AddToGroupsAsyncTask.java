/*
 * Adds every selected image to every selected group on a background thread and shows progress in a
 * dialog on the UI thread. A partial wake lock, plus a Wi-Fi lock when the active network is
 * Wi-Fi, is held for the whole run and released in the finally block. Three known group-limit
 * errors are shown in the dialog and skipped. Any other error ends the run and is stored in
 * m_exception, and onPostExecute shows it after stopping the activity's progress.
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

import java.util.List;

public class AddToGroupsAsyncTask extends CustomAsyncTask<Object, Void, Object>{
	
	private Activity m_activity;
	private UserException m_exception = null;
	private Object[] m_images;
	private List<SnapAlbum> m_groups;
	private Bravazo m_smugMug;
	/**
	 * 1-based number of the image being processed, shown in the progress text.
	 */
	private int m_count = 1;
	private MaterialDialog m_progress;

	private WifiManager.WifiLock m_wifiLock = null;
	private PowerManager.WakeLock m_wakeLock = null;

	public AddToGroupsAsyncTask(Activity activity, Bravazo smugMug, Object[] images, List<SnapAlbum> groups, MaterialDialog progress) {
		m_activity = activity;
		m_smugMug = smugMug;
		m_images = images;
		m_groups = groups;
		m_progress = progress;
	}
	
    protected Object doInBackground(Object... params) {
        try {
        	if (!isCancelled()) {
        		PowerManager wm = (PowerManager) m_activity.getSystemService(Context.POWER_SERVICE);
        		m_wakeLock = wm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName() + "WakeLock");
        		// The lock is acquired only if it is not already held, so a single release in
        		// finally balances it.
        		if (!m_wakeLock.isHeld())	{
        			m_wakeLock.acquire();
        			Bravazo.log("acquired wake lock");
    			}

        		// The Wi-Fi lock is taken only when the active network is Wi-Fi. A failure here is
        		// logged and the run continues without it.
        		if (m_wifiLock == null || !m_wifiLock.isHeld()) {
    		    	ConnectivityManager conn = (ConnectivityManager)m_activity.getSystemService(Context.CONNECTIVITY_SERVICE);
    		    	NetworkInfo activeInfo = conn.getActiveNetworkInfo();
    		    	if (activeInfo != null && activeInfo.getType() == ConnectivityManager.TYPE_WIFI) {
    		    		try {
					    	WifiManager wiFiManager = (WifiManager)m_activity.getSystemService(Context.WIFI_SERVICE);
					    	m_wifiLock = wiFiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, getClass().getName() + "WifiLock");
					    	if (!m_wifiLock.isHeld()) {
					    		m_wifiLock.acquire();
					    		Bravazo.log("acquired wifi lock");
				    		}
    		    		}
    		    		catch (Throwable t) {
    		    			Bravazo.log("unable to get wifi lock");
    		    		}
		    		}
        		}
        		// The group calls below pass the OAuth token and secret, so an account without a
        		// token is handed to SnapBasicOperations.convert first.
        		if (m_smugMug.getAccount().getOToken() == null) {
        			SnapBasicOperations.convert(m_activity, m_smugMug.getAccount());
        		}
	            m_count = 1;
        		// Each element must be a SnapImage. Any other type throws ClassCastException,
        		// which the outer catch turns into the unexpected-error message.
        		for (Object o : m_images) {
        			final SnapImage image = (SnapImage)o;
        			m_activity.runOnUiThread(new Runnable() {
        				@Override
        				public void run() {
        					// Runs on the UI thread. Example text: "Adding photo 2 of 5 to 3
        					// groups...".
        					m_progress.setContent("Adding photo " + m_count + " of " + m_images.length + " to " + m_groups.size() + " groups...");
        				}
        			});
        			for (SnapAlbum group : m_groups) {
        				try {
        					SnapImageOperations.addToGroup(m_smugMug.getAccount().getOToken(), m_smugMug.getAccount().getOSecret(), (String)image.get("id"), (String)group.get("id"));
        				}
        				catch (UserException ui) {
        					// The max-pools, pool-limit and moderated errors only update the
        					// dialog text, and the loop moves on to the next group. Any other
        					// UserException is rethrown and ends the whole run.
        					if (ui.getResourceText() == R.string.error_maxpools) {
    		        			m_activity.runOnUiThread(new Runnable() {
    		        				@Override
    		        				public void run() {
    		        					m_progress.setContent(m_activity.getResources().getString(R.string.error_maxpools));
    		        				}
    		        			});
        					}
        					else if (ui.getResourceText() == R.string.error_poollimit) {
    		        			m_activity.runOnUiThread(new Runnable() {
    		        				@Override
    		        				public void run() {
    		        					m_progress.setContent(m_activity.getResources().getString(R.string.error_poollimit));
    		        				}
    		        			});
        					}
        					else if (ui.getResourceText() == R.string.error_moderated) {
    		        			m_activity.runOnUiThread(new Runnable() {
    		        				@Override
    		        				public void run() {
    		        					m_progress.setContent(m_activity.getResources().getString(R.string.error_moderated));
    		        				}
    		        			});
        					}
        					else {
        						throw ui;
        					}
        					// The one-second pause keeps the error message on screen before the
        					// next update can replace it.
        					Thread.sleep(1000);
        				}
        			}
        			m_count++;
    	        }
        	}
        }
        catch (UserException ex) {
        	// A UserException is kept so onPostExecute can show its message resource.
        	m_exception = ex;
        }
        catch (Throwable t) {
            Bravazo.log("Exception happend during getAlbumsAsyncTask", t);
            // Unexpected failures are wrapped in a generic UserException, with the original kept
            // as its cause.
            m_exception = new UserException(R.string.error_unexpected);
            m_exception.initCause(t);
        }
        finally {
        	// Each lock is nulled after release so it cannot be released twice.
        	try {
				if (m_wakeLock != null) {
					m_wakeLock.release();
					m_wakeLock = null;
				}
				if (m_wifiLock != null) {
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

    /**
     * Runs on the UI thread. m_activity must implement IProgress, because the cast is unchecked.
     */
    protected void onPostExecute(Object result) {
    	((IProgress)m_activity).stopProgress();
    	if (m_exception != null) {
    		Constants.showOKDialog(m_activity,  R.string.dialog_error, m_exception.getResourceText());
    	}
    }

}
