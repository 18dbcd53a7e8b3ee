/*
 * Reads usage statistics for one album or image and copies them into a SnapStatistics. getStats
 * picks the smugmug.albums or smugmug.images getStats method from isAlbum, sends it signed with
 * the given token and secret, and returns the reply object named after that kind. fromJSON then
 * copies each known counter it finds, and both methods report a malformed reply as error_json.
 */
package com.bravazo.flickfolio.operations;

import android.net.Uri;

import com.bravazo.flickfolio.R;
import com.bravazo.flickfolio.data.SnapStatistics;
import com.bravazo.flickfolio.exceptions.UserException;
import com.bravazo.flickfolio.http.JSONHelpers;

import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

public class SnapStatOperations extends FlickrBasicOperations {

	/**
	 * Builds an album or image stats call by isAlbum and returns the "Album" or "Image" object of
	 * the reply. A stat other than "ok" passes the reply's code to processError.
	 */
	public static JSONObject getStats(String oToken, String oSecret, boolean isAlbum, String id) throws UserException {
		TreeMap<String, String> values = new TreeMap<String, String>();
		if (isAlbum)
			values.put("AlbumID", id);
		else
			values.put("ImageID", "" + id);
		// result names the reply object to return and must match the method chosen with it: Image
		// goes with images.getStats, Album with albums.getStats.
		String result = "Image";
		String method = "smugmug.images.getStats";
		if (isAlbum) {
			result = "Album";
			method = "smugmug.albums.getStats";
		}
		values.put("method", Uri.encode(method));

		JSONObject json = JSONHelpers.callJSON(getURL(), new TreeMap<String, String>(values), oToken, oSecret);
		try {
			String stat = json.getString("stat");
			// No code gets its own message here; every failure code goes straight to processError.
			if (!"ok".equals(stat)) {
				int code = json.getInt("code");
				processError(code);
			}
			return json.getJSONObject(result);
		} catch (JSONException e) {
			Bravazo.log("JSONException", e);
			throw new UserException(R.string.error_json, e);
		}
	}

	/**
	 * Keys absent from obj leave their fields at the defaults of a new SnapStatistics. A present
	 * value that is not an integer throws and is reported as error_json.
	 */
	public static SnapStatistics fromJSON(JSONObject obj) throws UserException {
		try {
			SnapStatistics stats = new SnapStatistics();
			// Each counter is read only when present, because getInt throws on a missing key and
			// one absent size would otherwise fail the whole object.
			if (obj.has("Bytes"))
				stats.m_bytes = obj.getInt("Bytes");
			if (obj.has("Hits"))
				stats.m_hits = obj.getInt("Hits");
			if (obj.has("Large"))
				stats.m_large = obj.getInt("Large");
			if (obj.has("Medium"))
				stats.m_medium = obj.getInt("Medium");
			if (obj.has("Original"))
				stats.m_original = obj.getInt("Original");
			if (obj.has("Small"))
				stats.m_small = obj.getInt("Small");

			if (obj.has("Video1280"))
				stats.m_video1280 = obj.getInt("Video1280");
			if (obj.has("Video1920"))
				stats.m_video1920 = obj.getInt("Video1920");
			if (obj.has("Video320"))
				stats.m_video320 = obj.getInt("Video320");
			if (obj.has("Video640"))
				stats.m_video640 = obj.getInt("Video640");
			if (obj.has("Video960"))
				stats.m_video960 = obj.getInt("Video960");

			if (obj.has("X2Large"))
				stats.m_X2Large = obj.getInt("X2Large");
			if (obj.has("X3Large"))
				stats.m_X3Large = obj.getInt("X3Large");
			if (obj.has("XLarge"))
				stats.m_XLarge = obj.getInt("XLarge");

			return stats;
		} catch (JSONException e) {
			Bravazo.log("JSONException", e);
			throw new UserException(R.string.error_json, e);
		}
	}

}
