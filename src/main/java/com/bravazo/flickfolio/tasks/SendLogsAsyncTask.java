/*
 * Builds the mail body off the UI thread and opens the mail in onPostExecute, through
 * Constants.sendEmail, once the progress stops.
 */
package com.bravazo.flickfolio.tasks;

import android.app.Activity;
import android.os.Build;

import com.bravazo.flickfolio.Constants;
import com.bravazo.flickfolio.IProgress;
import com.bravazo.sharedlibrary.Logger;

/**
 * Mails the app's log to support: the device and app versions, then the lines the shared log
 * kept (kept while debugging is on), through the e-mail app the user picks.
 */
public class SendLogsAsyncTask extends CustomAsyncTask<Object, Void, String>
{
	private final Activity m_activity;

	public SendLogsAsyncTask(Activity activity)
	{
		m_activity = activity;
	}

	@Override
	protected String doInBackground(Object... params)
	{
		StringBuilder data = new StringBuilder();
		data.append("Device: ").append(Build.MANUFACTURER).append(' ').append(Build.MODEL).append('\n');
		data.append("Android: ").append(Build.VERSION.RELEASE).append(" (").append(Build.VERSION.SDK_INT).append(")\n");
		try
		{
			// If the package info cannot be read, the App line is left out and the rest of the
			// report still goes out.
			data.append("App: ").append(m_activity.getPackageManager().getPackageInfo(m_activity.getPackageName(), 0).versionName).append('\n');
		}
		catch (Throwable t)
		{
		}
		data.append('\n');
		// The copy is made while holding the lock of Logger.Companion, which keeps other code
		// synchronizing on that object out during the append.
		synchronized (Logger.Companion)
		{
			data.append(Logger.logBuilder);
		}
		return data.toString();
	}

	@Override
	protected void onPostExecute(String data)
	{
		((IProgress) m_activity).stopProgress();
		// No mail is started for a finishing activity, and the collected text is then dropped.
		if (!m_activity.isFinishing())
			Constants.sendEmail(m_activity, data);
	}
}
