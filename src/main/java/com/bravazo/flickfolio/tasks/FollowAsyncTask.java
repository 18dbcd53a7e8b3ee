/*
 * On a worker thread it makes sure the account has an OAuth token, makes the signed contacts call
 * and drops the cached image lists; the main thread then ends the progress and shows either the
 * failure or a short message. Errors reported by the service become UserExceptions inside follow.
 */
package com.bravazo.flickfolio.tasks;

import android.app.Activity;

import com.bravazo.flickfolio.Constants;
import com.bravazo.flickfolio.IProgress;
import com.bravazo.flickfolio.R;
import com.bravazo.flickfolio.exceptions.UserException;
import com.bravazo.flickfolio.http.JSONHelpers;
import com.bravazo.flickfolio.operations.Bravazo;
import com.bravazo.flickfolio.operations.SnapAlbumOperations;
import com.bravazo.flickfolio.operations.SnapBasicOperations;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.TreeMap;

/**
 * Follows a user of the photo service (adds them to the account's contacts), or stops following
 * them. The contact lists kept on the device are dropped, so they are fetched again.
 */
public class FollowAsyncTask extends CustomAsyncTask<Object, Void, Object>
{
	private final Activity	m_activity;
	private final Bravazo	m_bravazo;
	private final String	m_user;
	private final boolean	m_follow;
	private UserException	m_exception	= null;

	public FollowAsyncTask(Activity activity, Bravazo bravazo, String user, boolean follow)
	{
		m_activity = activity;
		m_bravazo = bravazo;
		m_user = user;
		m_follow = follow;
	}

	@Override
	protected Object doInBackground(Object... params)
	{
		if (isCancelled())
			return null;
		try
		{
			// An account without an OAuth token is converted first; the token and secret are then
			// read again from the account.
			if (m_bravazo.getAccount().getOToken() == null)
				SnapBasicOperations.convert(m_activity, m_bravazo.getAccount());
			follow(m_bravazo.getAccount().getOToken(), m_bravazo.getAccount().getOSecret(), m_user, m_follow);
			// Reached only when follow returned without throwing.
			m_bravazo.clearImageListCache();
		}
		catch (Throwable t)
		{
			m_exception = TaskError.unexpected("Exception during FollowAsyncTask", t);
		}
		return null;
	}

	/** The service call: flickr.contacts.add or flickr.contacts.remove with the user's id. */
	static void follow(String oauthToken, String oauthSecret, String user, boolean follow) throws UserException
	{
		// Parameters are kept sorted by key in a TreeMap, and each value is passed through
		// SnapAlbumOperations.encode.
		TreeMap<String, String> params = new TreeMap<String, String>();
		params.put("api_key", SnapAlbumOperations.encode(Constants.FLICKR_APIKEY));
		params.put("format", SnapAlbumOperations.encode("json"));
		params.put("user_id", SnapAlbumOperations.encode(user));
		params.put("method", SnapAlbumOperations.encode(follow ? "flickr.contacts.add" : "flickr.contacts.remove"));
		JSONObject json = JSONHelpers.callJSON(SnapBasicOperations.getURL(), new TreeMap<String, String>(params), oauthToken, oauthSecret);
		try
		{
			// A reply whose stat is not "ok" is logged with indent 3; a missing "code" then throws
			// a JSONException, which becomes error_json below.
			if (!"ok".equals(json.getString("stat")))
			{
				Bravazo.log("follow error: " + json.toString(3));
				int code = json.getInt("code");
				// Code 1 has its own message; every other code goes to processError.
				if (code == 1)
					throw new UserException(R.string.error_nouser);
				SnapBasicOperations.processError(code);
			}
		}
		catch (JSONException e)
		{
			throw new UserException(R.string.error_json, e);
		}
	}

	@Override
	protected void onPostExecute(Object result)
	{
		((IProgress) m_activity).stopProgress();
		if (m_exception != null)
			TaskError.show(m_activity, m_exception);
		else
			Constants.showError(m_activity, R.string.follow, Constants.DURATION_ERROR);
	}
}
