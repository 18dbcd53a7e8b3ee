/*
 * doInBackground gets a request token, stores its secret, posts the token to the link server and
 * returns the code from the reply. onPostExecute then shows the device URL and the code, or an
 * error dialog that closes the screen. The stored o-secret is removed again by LoginAsyncTask once
 * an account is stored.
 */
package com.bravazo.flickfolio.tasks;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.bravazo.flickfolio.Constants;
import com.bravazo.flickfolio.R;
import com.bravazo.flickfolio.TVLoginActivity;
import com.bravazo.flickfolio.exceptions.UserException;
import com.bravazo.flickfolio.operations.Bravazo;
import com.bravazo.flickfolio.operations.SnapBasicOperations;
import com.bravazo.sharedlibrary.HttpUtils;
import com.bravazo.sharedlibrary.RemoteConfig;

import java.util.HashMap;
import java.util.Map;

/**
 * Gets the code that TVLoginActivity shows. The TV asks the service for a request token (whose
 * callback is the web page, as the user allows the app on another device) and keeps its secret in
 * pref o-secret for the login that follows; the TV link server (RC tv_login_domain) takes the
 * token at "/code" and answers "code=<code>", the code the user enters on its device page, which
 * sends them to the service's authorize page for that token.
 */
public class LoginTVAsyncTask extends CustomAsyncTask<Object, Void, String>
{
	private TVLoginActivity	m_activity;
	private UserException	m_exception	= null;

	public LoginTVAsyncTask(TVLoginActivity activity)
	{
		m_activity = activity;
	}

	@Override
	protected String doInBackground(Object... params)
	{
		try
		{
			Map<String, String> token = TVLoginActivity.parseParameters(SnapBasicOperations.getRequestToken(true));
			// Both parts are needed: the token goes to the link server and the secret is kept for
			// the login.
			if (token.get("oauth_token") == null || token.get("oauth_token_secret") == null)
				throw new UserException(R.string.error_login);
			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(m_activity).edit();
			editor.putString("o-secret", token.get("oauth_token_secret"));
			// commit writes synchronously, so the secret is saved before the code is requested and
			// shown.
			editor.commit();
			// The body is a single form field with the token appended as it is.
			String reply = HttpUtils.postForm(RemoteConfig.string("tv_login_domain") + "/code", new HashMap<String, String>(), "oauth_token=" + token.get("oauth_token"));
			String code = TVLoginActivity.parseParameters(reply).get("code");
			if (code == null)
				throw new UserException(R.string.error_login);
			return code;
		}
		catch (UserException e)
		{
			m_exception = e;
		}
		catch (Throwable t)
		{
			Bravazo.log("Exception while getting a TV login code", t);
			// Anything other than a UserException, such as a network or parsing failure, is shown
			// as error_json.
			m_exception = new UserException(R.string.error_json, t);
		}
		return null;
	}

	@Override
	protected void onPostExecute(String code)
	{
		m_activity.stopProgress();
		if (isCancelled())
			return;
		if (code != null)
		{
			((TextView) m_activity.findViewById(R.id.message)).setText(TVLoginActivity.DEVICE_URL);
			m_activity.displayDeviceCode(code);
			return;
		}
		// Reached only on failure, when m_exception is always set; tapping OK closes the TV login
		// screen.
		Constants.showOKDialog(m_activity, R.string.dialog_error, m_exception.getResourceText(), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				m_activity.finish();
			}
		});
	}
}
