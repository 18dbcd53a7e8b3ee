/*
 * Wraps the photo-comment calls of the Flickr REST API: getComments fetches the raw comment array
 * of a photo or photoset, fromJSON turns that array into SnapComment objects, and addComment posts
 * new text. Both network methods build a parameter map, log an analytics event, send it signed
 * with the caller's OAuth token and secret through JSONHelpers.callJSON, and map a stat other than
 * "ok" to a UserException. They check their own error codes before passing the rest to
 * processError, and any malformed reply becomes error_json.
 */
package com.bravazo.flickfolio.operations;

import com.bravazo.flickfolio.Constants;
import com.bravazo.flickfolio.R;
import com.bravazo.flickfolio.data.SnapComment;
import com.bravazo.flickfolio.exceptions.UserException;
import com.bravazo.flickfolio.http.JSONHelpers;
import com.bravazo.sharedlibrary.Analytics;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Flickr REST calls for the comments of a photo or a photoset.
 */
public class SnapCommentOperations extends SnapBasicOperations {

	/**
	 * The comments of a photoset (isAlbum) or a photo, oldest first. updatedIn limits a photo's
	 * comments to those of the last that many days; 0 gives all. Code 1 (no such photo or set)
	 * surfaces as error_noset or error_nophoto.
	 */
	public static JSONArray getComments(String oauthToken, String oauthSecret, boolean isAlbum, String id, int updatedIn) throws UserException {
		// A TreeMap keeps the parameters in key order; every value goes through encode except the
		// computed date.
		TreeMap<String, String> params = new TreeMap<String, String>();
		params.put("api_key", SnapAlbumOperations.encode(Constants.FLICKR_APIKEY));
		params.put("format", SnapAlbumOperations.encode("json"));
		if (isAlbum) {
			params.put("photoset_id", SnapAlbumOperations.encode(id));
			params.put("method", SnapAlbumOperations.encode("flickr.photosets.comments.getList"));
		}
		else {
			params.put("photo_id", SnapAlbumOperations.encode(id));
			if (updatedIn > 0)
				params.put("min_comment_date", "" + (System.currentTimeMillis() / 1000L - updatedIn * 86400L));
			params.put("method", SnapAlbumOperations.encode("flickr.photos.comments.getList"));
		}

		Analytics.logGoogleEvent("api_getcomments");

		// The call gets a fresh copy of the map, so params itself is never changed by it.
		JSONObject json = JSONHelpers.callJSON(getURL(), new TreeMap<String, String>(params), oauthToken, oauthSecret);
		try {
			if (!"ok".equals(json.getString("stat"))) {
				Bravazo.log("getComments error: " + json.toString(3));
				int code = json.getInt("code");
				if (code == 1)
					throw new UserException(isAlbum ? R.string.error_noset : R.string.error_nophoto);
				// All other codes go to processError; if it returns, the reply is still read
				// below, and a missing comments object then ends as error_json.
				processError(code);
			}
			// A comments object with no comment array gives an empty JSONArray rather than null,
			// so callers can pass the result straight to fromJSON.
			JSONArray comments = json.getJSONObject("comments").optJSONArray("comment");
			return comments != null ? comments : new JSONArray();
		} catch (JSONException e) {
			Bravazo.log("JSONException", e);
			throw new UserException(R.string.error_json, e);
		}
	}

	/**
	 * A comment's date is its creation time in seconds since 1970, as the service sends it; the
	 * user is the author's name, userId the author's id.
	 */
	public static List<SnapComment> fromJSON(JSONArray json) throws UserException {
		try {
			List<SnapComment> comments = new ArrayList<SnapComment>(json.length());
			for (int idx = 0; idx < json.length(); idx++) {
				JSONObject comment = json.getJSONObject(idx);
				// id and author are required, so one entry that lacks either aborts the whole list
				// with error_json; the other three fields fall back to an empty string.
				comments.add(new SnapComment(comment.getString("id"), comment.optString("datecreate"), comment.optString("_content"),
						comment.getString("author"), comment.optString("authorname")));
			}
			return comments;
		} catch (JSONException e) {
			Bravazo.log("JSONException", e);
			throw new UserException(R.string.error_json, e);
		}
	}

	/**
	 * Adds a comment to a photo and returns its id. Code 1 surfaces as error_nophoto and code 2
	 * (empty text) as error_nocomment.
	 */
	public static String addComment(String oauthToken, String oauthSecret, String photoId, String text) throws UserException {
		TreeMap<String, String> params = new TreeMap<String, String>();
		params.put("api_key", SnapAlbumOperations.encode(Constants.FLICKR_APIKEY));
		params.put("format", SnapAlbumOperations.encode("json"));
		params.put("photo_id", SnapAlbumOperations.encode(photoId));
		params.put("comment_text", SnapAlbumOperations.encode(text));
		params.put("method", SnapAlbumOperations.encode("flickr.photos.comments.addComment"));

		Analytics.logGoogleEvent("api_addcomment");

		JSONObject json = JSONHelpers.callJSON(getURL(), new TreeMap<String, String>(params), oauthToken, oauthSecret);
		try {
			if (!"ok".equals(json.getString("stat"))) {
				Bravazo.log("addComment error: " + json.toString(3));
				int code = json.getInt("code");
				if (code == 1)
					throw new UserException(R.string.error_nophoto);
				else if (code == 2)
					throw new UserException(R.string.error_nocomment);
				processError(code);
			}
			// The new id is read from the reply's comment object; a reply without it ends as
			// error_json.
			return json.getJSONObject("comment").getString("id");
		} catch (JSONException e) {
			Bravazo.log("JSONException", e);
			throw new UserException(R.string.error_json, e);
		}
	}
}
