/*
 * Fetches the account's upload status in the background through a signed JSON API call. It then
 * passes the bandwidth figures to UploadActivity.setLimit on the UI thread. A failed call, a
 * non-"ok" status or a response without the expected fields becomes a UserException. That
 * exception is stored in m_exception and shown as an error message instead.
 */
package com.bravazo.flickfolio.tasks;

import android.net.Uri;

import com.bravazo.flickfolio.Constants;
import com.bravazo.flickfolio.R;
import com.bravazo.flickfolio.UploadActivity;
import com.bravazo.flickfolio.exceptions.UserException;
import com.bravazo.flickfolio.http.JSONHelpers;
import com.bravazo.flickfolio.operations.SnapBasicOperations;
import com.bravazo.flickfolio.operations.Bravazo;
import com.bravazo.sharedlibrary.Analytics;

import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadStatAsyncTask extends CustomAsyncTask<Object, Void, JSONObject>
{
	private UploadActivity m_activity  = null;
	private Bravazo		m_bravazo = null;
	/**
	 * Set only in doInBackground; onPostExecute reads it to choose between the error message and
	 * the limits.
	 */
	private UserException m_exception = null;

	public UploadStatAsyncTask(UploadActivity activity, Bravazo bravazo)
	{
		super();
		m_activity = activity;
		m_bravazo = bravazo;
	}
	
	@Override
	protected JSONObject doInBackground(Object... params)
	{
		JSONObject jsonObj = null;
		try 
		{
			// The TreeMap keeps the request parameters sorted by key, and each value is
			// Uri-encoded before it is added.
			TreeMap<String, String> parms = new TreeMap<String, String>();
			parms.put("api_key", Uri.encode(Constants.FLICKR_APIKEY));
			parms.put("format", Uri.encode("json"));
			parms.put("method", Uri.encode("flickr.people.getUploadStatus"));
			Analytics.logGoogleEvent("api_uploadstatus");

			// The call is signed with the token and secret of the current account.
			jsonObj = JSONHelpers.callJSON(SnapBasicOperations.getURL(), new TreeMap<String, String>(parms), m_bravazo.getAccount().getOToken(), m_bravazo.getAccount().getOSecret());

			try
			{
				String stat= jsonObj.getString("stat"); 
				// Any stat other than "ok" passes its numeric code to
				// SnapBasicOperations.processError; a missing "code" becomes the error_json
				// UserException below.
				if (!"ok".equals(stat))
				{
					int code = jsonObj.getInt("code"); 
					SnapBasicOperations.processError(code);				
				}
			}
			catch (JSONException e)
			{
				Bravazo.log("JSONException", e);
				throw new UserException(R.string.error_json, e);
			}
		}
		catch (UserException e) 
		{
			m_exception  = e;
			return null;
		}
		return jsonObj;
	}

	@Override
	protected void onPostExecute(JSONObject jsonObj)
	{
		// Progress stops before the cancel check, so a cancelled task also clears it.
		m_activity.stopProgress();
		if (isCancelled())
			return;

		if (m_exception  != null)
		{
			Constants.showError(m_activity, m_exception.getResourceText(), Constants.DURATION_ERROR);
		}
		else
		{
			if (isCancelled())
				return;
			try
			{
				JSONObject user = jsonObj.getJSONObject("user");
				JSONObject bw = user.getJSONObject("bandwidth");
				// Both values are in kilobytes; note that setLimit takes max first, then
				// remaining.
				long remaining = bw.getLong("remainingkb");
				long max = bw.getLong("maxkb");
				m_activity.setLimit(max, remaining);
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
	}
}
