/*
 * Wraps the remote photo API for one signed-in user. It fetches pages of photos from albums,
 * groups, photostreams, searches and special lists, edits photo metadata and set or group
 * membership, and converts between raw JSON photo records and SnapImage maps. Each remote call
 * fills a key-sorted TreeMap of parameters, logs an analytics event, and passes a copy of the map
 * with the OAuth token and secret to JSONHelpers.callJSON. It then checks the response's stat
 * field before reading anything else. Most page fetchers strip unneeded fields and write the total
 * page count into the first photo, which the multi-page getImages reads back to decide how many
 * more pages to fetch on a thread pool. Video stream sizes are cached, gzip-compressed, in the
 * external cache directory.
 */
package com.bravazo.flickfolio.operations;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.bravazo.flickfolio.Constants;
import com.bravazo.flickfolio.R;
import com.bravazo.flickfolio.data.SnapAlbum;
import com.bravazo.flickfolio.data.SnapImage;
import com.bravazo.flickfolio.exceptions.UserException;
import com.bravazo.flickfolio.http.JSONHelpers;
import com.bravazo.sharedlibrary.Analytics;
import com.bravazo.sharedlibrary.PhotoUtils;
import com.bravazo.sharedlibrary.RemoteConfig;
import com.bravazo.sharedlibrary.SystemUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static helpers; getURL, processError and Bravazo come from outside this class and are
 * used by every remote call below.
 */
public class SnapImageOperations extends SnapBasicOperations {

	private static final int _4K_SIZE = 3400;
	
	public static String shorten(String url) {
		return url;
	}
	/**
	 * Runnable that fetches one page and keeps either the page's photo array in results or the
	 * failure in exception. The caller reads those fields only after run returns or its Future
	 * completes, because Future.get makes the task's writes visible to the waiting thread.
	 */
	public static class RequestThread implements Runnable {
		JSONArray results;
		UserException exception;
		String oauthToken, oauthSecret, user;
		SnapAlbum album;
		Context context;
		Bravazo bravazo;
		int page;
		boolean group;
		
		public RequestThread(Context context, Bravazo bravazo, String oauthToken, String oauthSecret, SnapAlbum album, int page, boolean group, String user) {
			// results stays null until a fetch succeeds, so a null here with a null exception
			// means run has not completed.
			results = null;
			this.context = context;
			this.bravazo = bravazo;
			this.oauthToken = oauthToken;
			this.oauthSecret = oauthSecret;
			this.album = album;
			this.group = group;
			this.page = page;
			this.user = user;
		}
		
		@Override
		public void run() {
			// The source is chosen in priority order: a non-null user means that user's
			// photostream, then the group flag means the group pool keyed by the album's id, and
			// otherwise the album's own page at 500 photos per page.
			try {
				if (this.user != null)
					results = getPhotoStream(context, bravazo, oauthToken, oauthSecret, this.album, this.page, this.user);
				else if (group)
					results = getGroupPhotos(context, bravazo, oauthToken, oauthSecret, page, (String) this.album.get("id"));
				else
					results = getImages(context, bravazo, oauthToken, oauthSecret, this.album, page, 500);
			} catch (UserException e) {
				exception = e;
			}
			catch (Throwable t) {
				// Any other failure, such as a cast or runtime error, is converted so callers only
				// have to check the single UserException field, with the original kept as the
				// cause.
				exception = new UserException(R.string.error_json);
				exception.initCause(t);
			}
		}
		
	}
	/**
	 * Builds the "lat, lng" display string, or null when either coordinate is missing or both are
	 * exactly zero. For example (48.5, 0.0) gives "48.5, 0.0", while (0.0, 0.0) gives null and so
	 * counts as having no location.
	 */
	private static String geolocation(Double latitude, Double longitude) {
		String location = null;
		if (latitude != null && longitude != null && (latitude != 0 || longitude != 0))
			location = latitude + ", " + longitude;
		return location;
	}
	/**
	 * Writes both coordinates and the combined location string together, or none of them, so this
	 * path never leaves only some of the three keys set.
	 */
	private static void putLocation(SnapImage image, Double latitude, Double longitude) {
		String location = geolocation(latitude, longitude);
		if (location == null)
			return;
		image.put("longitude", longitude);
		image.put("latitude", latitude);
		image.put(PhotoUtils.getPROP_GEOLOCATION(), location);
	}

	/**
	 * Same rule as the SnapImage overload but for a raw JSON record; toJson uses it, so a record
	 * with 0,0 coordinates gets no location keys.
	 */
	private static void putLocation(JSONObject image, Double latitude, Double longitude) throws JSONException {
		String location = geolocation(latitude, longitude);
		if (location == null)
			return;
		image.put("longitude", longitude);
		image.put("latitude", latitude);
		image.put(PhotoUtils.getPROP_GEOLOCATION(), location);
	}
	
	/**
	 * Adds a photo to a group pool. A non-ok response is logged, and only error codes of 300 or
	 * more reach processError; lower codes, such as 3, return from this method without an
	 * exception.
	 */
	public static void addToGroup(String oauthToken, String oauthSecret, String photoId, String groupId) throws UserException {
		
		// The TreeMap keeps parameters in key order; photo_id is put as given while the other
		// values go through encode.
		TreeMap<String, String> params = new TreeMap<String, String>();
		params.put("api_key", SnapAlbumOperations.encode(Constants.FLICKR_APIKEY));
		params.put("format", SnapAlbumOperations.encode("json"));
		params.put("photo_id", photoId);
		params.put("group_id", SnapAlbumOperations.encode(groupId));
		params.put("method", SnapAlbumOperations.encode("flickr.groups.pools.add"));

		// The event is logged before the request is made, so it counts attempts rather than
		// successful calls.
		Analytics.logGoogleEvent("api_addgroup");
		
		// A copy of params is passed, so any change callJSON makes to its map does not reach this
		// one.
		JSONObject json = JSONHelpers.callJSON(getURL(), new TreeMap<String, String>(params), oauthToken, oauthSecret);
		
		try {
			// getString throws JSONException when stat is absent, which the catch below turns into
			// error_json.
			if (!"ok".equals(json.getString("stat"))) {
				Bravazo.log("addToGroup error: " + json.toString(3));
				int code = json.getInt("code");
				if (code >= 300) {
					processError(code);
				}
			}
		} catch (JSONException e) {
			Bravazo.log("", e);
			throw new UserException(R.string.error_json, e);
		}
	}
	
	/**
	 * Marks the photo as a favorite. Error codes 1 and 2 both become error_nophoto, code 3 passes
	 * through, and any other failing code goes to processError.
	 */
	public static void makeFavorite(String oauthToken, String oauthSecret, String photoId) throws UserException {
		
		TreeMap<String, String> params = new TreeMap<String, String>();
		params.put("api_key", SnapAlbumOperations.encode(Constants.FLICKR_APIKEY));
		params.put("format", SnapAlbumOperations.encode("json"));
		params.put("photo_id", photoId);
		params.put("method", SnapAlbumOperations.encode("flickr.favorites.add"));

		Analytics.logGoogleEvent("api_addfavorite");

		JSONObject json = JSONHelpers.callJSON(getURL(), new TreeMap<String, String>(params), oauthToken, oauthSecret);
		
		try {
			if (!"ok".equals(json.getString("stat"))) {
				Bravazo.log("makeFavorite error: " + json.toString(3));
				int code = json.getInt("code");
				if (code == 1) {
					throw new UserException(R.string.error_nophoto);
              	}
				else if (code == 2) {
					throw new UserException(R.string.error_nophoto);
              	}
				else if (code == 3) { // code 3 is not treated as an error
					;
				}
				else {
					processError(code);
				}
			}
		} catch (JSONException e) {
			Bravazo.log(null, e);
			throw new UserException(R.string.error_json, e);
		}
	}

	/**
	 * Unlike makeFavorite, no code is let through here: codes 1 and 2 become error_nophoto and
	 * every other failing code goes to processError.
	 */
	public static void removeFavorite(String oauthToken, String oauthSecret, String photoId) throws UserException {
		
		TreeMap<String, String> params = new TreeMap<String, String>();
		params.put("api_key", SnapAlbumOperations.encode(Constants.FLICKR_APIKEY));
		params.put("format", SnapAlbumOperations.encode("json"));
		params.put("photo_id", photoId);
		params.put("method", SnapAlbumOperations.encode("flickr.favorites.remove"));

		Analytics.logGoogleEvent("api_removefavorite");
		
		JSONObject json = JSONHelpers.callJSON(getURL(), new TreeMap<String, String>(params), oauthToken, oauthSecret);
		
		try {
			if (!"ok".equals(json.getString("stat"))) {
				Bravazo.log("removeFavorite error: " + json.toString(3));
				int code = json.getInt("code");
				if (code == 1) {
					throw new UserException(R.string.error_nophoto);
              	}
				else if (code == 2) {
					throw new UserException(R.string.error_nophoto);
              	}
				else {
					processError(code);
				}
			}
		} catch (JSONException e) {
			Bravazo.log(null, e);
			throw new UserException(R.string.error_json, e);
		}
	}
	
	/**
	 * Adds a photo to a photoset. Code 1 maps to error_noset, code 2 to error_nophoto, code 3
	 * passes without error, and the rest go to processError.
	 */
	public static void addPhoto(String oauthToken, String oauthSecret, String photosetId, String photoId) throws UserException {
		
		TreeMap<String, String> params = new TreeMap<String, String>();
		params.put("api_key", SnapAlbumOperations.encode(Constants.FLICKR_APIKEY));
		params.put("format", SnapAlbumOperations.encode("json"));
		params.put("photoset_id", photosetId);
		params.put("photo_id", photoId);
		params.put("method", SnapAlbumOperations.encode("flickr.photosets.addPhoto"));

		Analytics.logGoogleEvent("api_setadd");
		
		JSONObject json = JSONHelpers.callJSON(getURL(), new TreeMap<String, String>(params), oauthToken, oauthSecret);
		
		try {
			if (!"ok".equals(json.getString("stat"))) {
				Bravazo.log("addPhoto error: " + json.toString(3));
				int code = json.getInt("code");
				if (code == 1) {
					throw new UserException(R.string.error_noset);
              	}
				else if (code == 2) {
					throw new UserException(R.string.error_nophoto);
              	}
				else if (code == 3) { // code 3 is not treated as an error
					;
				}
				else {
					processError(code);
				}
			}
		} catch (JSONException e) {
			Bravazo.log("JSONException", e);
			throw new UserException(R.string.error_json, e);
		}
	}

	/**
	 * Removal counterpart of addPhoto, except that no code is skipped: 1 maps to the set error, 2
	 * to the photo error, and others go to processError.
	 */
	public static void removePhoto(String oauthToken, String oauthSecret, String photosetId, String photoId) throws UserException {
		
		TreeMap<String, String> params = new TreeMap<String, String>();
		params.put("api_key", SnapAlbumOperations.encode(Constants.FLICKR_APIKEY));
		params.put("format", SnapAlbumOperations.encode("json"));
		params.put("photoset_id", photosetId);
		params.put("photo_id", photoId);
		params.put("method", SnapAlbumOperations.encode("flickr.photosets.removePhoto"));

		Analytics.logGoogleEvent("api_setremove");
		
		JSONObject json = JSONHelpers.callJSON(getURL(), new TreeMap<String, String>(params), oauthToken, oauthSecret);
		
		try {
			if (!"ok".equals(json.getString("stat"))) {
				Bravazo.log("removePhoto error: " + json.toString(3));
				int code = json.getInt("code");
				if (code == 1) {
					throw new UserException(R.string.error_noset);
              	}
				else if (code == 2) {
					throw new UserException(R.string.error_nophoto);
              	}
				else {
					processError(code);
				}
			}
		} catch (JSONException e) {
			Bravazo.log("", e);
			throw new UserException(R.string.error_json, e);
		}
	}
	
	/**
	 * Deletes the photo; code 1 becomes error_nophoto and any other failing code goes to
	 * processError.
	 */
	public static void delete(String oauthToken, String oauthSecret, String photoId) throws UserException {
		
		TreeMap<String, String> params = new TreeMap<String, String>();
		params.put("api_key", SnapAlbumOperations.encode(Constants.FLICKR_APIKEY));
		params.put("format", SnapAlbumOperations.encode("json"));
		params.put("photo_id", photoId);
		params.put("method", SnapAlbumOperations.encode("flickr.photos.delete"));

		Analytics.logGoogleEvent("api_delete");
		
		JSONObject json = JSONHelpers.callJSON(getURL(), new TreeMap<String, String>(params), oauthToken, oauthSecret);
		
		try {
			if (!"ok".equals(json.getString("stat"))) {
				Bravazo.log("delete error: " + json.toString(3));
				int code = json.getInt("code");
				if (code == 1) {
					throw new UserException(R.string.error_nophoto);
              	}
				else {
					processError(code);
				}
			}
		} catch (JSONException e) {
			Bravazo.log("", e);
			throw new UserException(R.string.error_json, e);
		}
	}
		
	/**
	 * Shortcut for a fetch of all wanted pages of an album, not a group and not another user's
	 * stream.
	 */
	public static JSONArray getImages(Context context, Bravazo bravazo, String oauthToken, String oauthSecret, SnapAlbum album) throws UserException {
		return getImages(context, bravazo, oauthToken, oauthSecret, album, false);
	}
		
	public static JSONArray getImages(Context context, Bravazo bravazo, String oauthToken, String oauthSecret, SnapAlbum album, boolean group) throws UserException {
		// A null user makes RequestThread choose between the group pool and the album path by the
		// flag alone.
		return getImages(context, bravazo, oauthToken, oauthSecret, album, group, null);
	}
		
	/**
	 * Fetches page 1 on the calling thread, reads the total page count that the page fetchers
	 * store in the first photo, then fetches a capped number of further pages in parallel and
	 * appends them in page order. Any failure, including a UserException from a page, is caught
	 * below and rethrown as a new error_json UserException with the original as its cause.
	 */
	public static JSONArray getImages(Context context, Bravazo bravazo, String oauthToken, String oauthSecret, SnapAlbum album, boolean group, String user) throws UserException {
		
		// The pool size comes from the flickr_requests remote config number; the pool is created
		// before the try, so the finally block shuts it down on every path through the try.
		ThreadPoolExecutor executor = (ThreadPoolExecutor) Executors.newFixedThreadPool((int) RemoteConfig.number("flickr_requests")); 
		JSONArray results = null;
		try {
			results = new JSONArray();
			RequestThread r = new RequestThread(context, bravazo, oauthToken,
					oauthSecret, album, 1, group, user);
			// run is called directly rather than submitted, so page 1 blocks the caller and its
			// result decides whether any more pages are requested.
			r.run();
			if (r.exception != null)
				throw r.exception;
			else if (r.results.length() > 0) {
				// Defaults to 1 when the first photo carries no pages field, which also skips the
				// extra fetches.
				int pages = r.results.getJSONObject(0).optInt("pages", 1);
				for (int idx = 0; idx < r.results.length(); idx++) {
					results.put(r.results.get(idx));
				}
				// remaining counts the pages after the first; for example pages=5 gives
				// remaining=4.
				int remaining = pages-1;
				if (pages != 1) {
					int count = 0;
					// How many extra pages are fetched depends on the source. With pages=5 and
					// album_pages=2, a standard album gets min(2, 4)=2 extra pages, so pages 2 and
					// 3 are fetched and pages 4 and 5 are not.
					if (!group) {
						// A non-null photos entry marks a standard album; the cast throws if the
						// value is not an Integer, and that lands in the catch below.
						if ((Integer)album.get("photos") != null) // standard album
							count = Math.min((int)RemoteConfig.number("album_pages"), remaining);
						else if ("PHOTOSTREAM".equals((String) album.get("id"))) {
							// Another user's photostream is capped at 3 extra pages, while the
							// signed-in user's own stream uses the photostream_pages remote config
							// value.
							if (user != null)
								count = Math.min(3, remaining);
							else 
								count = Math.min((int)RemoteConfig.number("photostream_pages"), remaining);
						}
						else
							count = Math.min(3, remaining);
					}
					else {
						// Group pools submit 3 extra pages without comparing against remaining, so
						// pages 2 to 4 are requested even when pages is 2.
						count = 3;
					}

					List<RequestThread> threads = new ArrayList<RequestThread>();
					List<Future<?>> futures = new ArrayList<Future<?>>();
					// Page numbers start at 2 because page 1 was fetched above; count=3 submits
					// pages 2, 3 and 4.
					for (int idx=0; idx<count; idx++) {
						RequestThread nt = new RequestThread(context, bravazo, oauthToken, oauthSecret, album, idx+2, group, user);
						threads.add(nt);
						futures.add(executor.submit(nt));
					}
					// Waits for each submitted page to finish. An interrupt here ends up in the catch
					// below.
					for (Future<?> f : futures)
						f.get();
					// Threads are read in submission order, not completion order, so the results
					// keep page order. The first failing page in that order is rethrown and the
					// pages after it are dropped.
					for (RequestThread nr : threads) {
						if (nr.exception != null)
							throw nr.exception;
						else if (nr.results != null) {
							for (int idx = 0; idx < nr.results.length(); idx++) {
								results.put(nr.results.get(idx));
							}
						}
					}
				}
			}
		}
		
		catch (Throwable t) {
			// Everything thrown inside the try, including a page's own UserException, is replaced
			// here by error_json with the original as the cause, so the caller sees error_json
			// rather than the page's specific message.
			Bravazo.log("", t);
			throw new UserException(R.string.error_json, t);
		} finally {
			try {
				// shutdownNow releases the pool's threads and interrupts any page task still
				// running, for example after an earlier Future.get threw.
				executor.shutdownNow();
			} catch (Throwable t) {
				Bravazo.log("", t);
			}
		}
		return results;
	}
		
	/**
	 * Passes 490, but the per_page check below only tells 1 apart from every other value, so this
	 * requests 500 photos per page.
	 */
	public static JSONArray getImages(Context context, Bravazo bravazo, String oauthToken, String oauthSecret, SnapAlbum album, int page) throws UserException {
		return getImages(context, bravazo, oauthToken, oauthSecret, album, page, 490);
	}
	
	/**
	 * Fetches one page for the album. Local albums are read from the device, root gives an empty
	 * list, PHOTOSTREAM delegates to getPhotoStream, and any other id picks a remote method below.
	 */
	public static JSONArray getImages(Context context, Bravazo bravazo, String oauthToken, String oauthSecret, SnapAlbum album, int page, int per_page) throws UserException {
		
		if (PhotoUtils.isLocal(album.m_data)) {
			try {
				return PhotoUtils.getChildren(context, album.m_data);
			} catch (Throwable t) {
				// Interrupted failures, such as those caused by shutdownNow on a pool worker, are
				// not logged but still become error_json.
				if (!SystemUtils.exceptionContains(t, "interrupted"))
					Bravazo.log("Dana -", t);
				throw new UserException(R.string.error_json, t);
			}
		}
		
		String albumId = (String)album.get("id");
		if ("root".equals(albumId))
			return new JSONArray();
		else if ("PHOTOSTREAM".equals(albumId))
			return getPhotoStream(context, bravazo, oauthToken, oauthSecret, new SnapAlbum(), page, null);

		TreeMap<String, String> params = new TreeMap<String, String>();
		params.put("api_key", SnapAlbumOperations.encode(Constants.FLICKR_APIKEY));
		params.put("format", SnapAlbumOperations.encode("json"));
		// Only per_page 1 is honored exactly; any other value is sent as 500.
		if (per_page == 1)
			params.put("per_page", "1");
		else
			params.put("per_page", "500");

		// Every id except NOSET is sent as photoset_id, including POPULAR, INTERESTINGNESS,
		// CONTACTS and FAVORITES.
		if (!"NOSET".equals(albumId) && !"PHOTOSTREAM".equals(albumId))
			params.put("photoset_id", albumId);
		
	    final WindowManager w = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
	    DisplayMetrics display = new DisplayMetrics();
	    w.getDefaultDisplay().getMetrics(display);
	    // Despite its name, minScreenSize ends up holding the larger of width and height, so
	    // rotating the device does not change the chosen sizes.
	    int minScreenSize = display.widthPixels;
	    if (display.heightPixels > minScreenSize)
	    	minScreenSize = display.heightPixels;
	    
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
	    // Request larger image URLs for larger screens
	    String imageSize = "";
	    // Chooses which larger URL extras to request from that dimension. A 1080x2340 screen gives
	    // 2340, which selects ",url_k", and then ",url_l" is appended for ",url_k,url_l". A
	    // 720x1280 screen gives ",url_h,url_l", and an 800x480 screen requests none of these
	    // extras.
	    if (minScreenSize >= 5600)
	    	imageSize = ",url_k,url_6k";
	    else if (minScreenSize >= 4600)
	    	imageSize = ",url_k,url_5k";
	    else if (minScreenSize >= 3600)
	    	imageSize = ",url_k,url_4k";
	    else if (minScreenSize >= 2600)
	    	imageSize = ",url_k,url_3k";
	    else if (minScreenSize >= 1880)
	    	imageSize = ",url_k";
	    else if (minScreenSize >= 1180)
	    	imageSize = ",url_h";
	    Bravazo.log("Dana - screen size " + display.widthPixels + "x" + display.heightPixels + " so url " + imageSize);
	    // url_l is added on top of any larger size whenever the dimension exceeds 900, so fromJSON
	    // also gets a mid-size URL.
	    if (minScreenSize > 900)
	    	imageSize += ",url_l";

	    if (Constants.DEBUG)
	    	Bravazo.log("getImages - Screen resolution: " + display.widthPixels + " x " + display.heightPixels + ", large=" + imageSize);

	    // The NOSET list leaves owner_name out of the extras.
	    String extra = "NOSET".equals(albumId) ? "" : ",owner_name";
		params.put("extras", SnapAlbumOperations.encode("tags,title,description,media,views,geo,url_sq" + imageSize + extra + ",views,count_faves,count_comments,isfavorite,date_upload,date_taken,last_update"));
		
		// NOSET and POPULAR send no page parameter, so their methods return only their first page
		// whatever page is passed in.
		if ("NOSET".equals(albumId)) {
			params.put("method", SnapAlbumOperations.encode("flickr.photos.getNotInSet"));

			Analytics.logGoogleEvent("api_getnotinset");
		}
		else if ("POPULAR".equals(albumId)) {
			params.put("method", SnapAlbumOperations.encode("flickr.stats.getPopularPhotos"));

			Analytics.logGoogleEvent("api_popular");
		}
		else if ("INTERESTINGNESS".equals(albumId)) {
			params.put("method", SnapAlbumOperations.encode("flickr.interestingness.getList"));
			params.put("page", "" + page);

			Analytics.logGoogleEvent("api_interesting");
		}
		else if ("CONTACTS".equals(albumId)) {
			params.put("method", SnapAlbumOperations.encode("flickr.photos.getContactsPhotos"));

			Analytics.logGoogleEvent("api_contactsphotos");
			
			// Defaults to true when the preference was never set. Both branches ask for 50 photos;
			// only the false branch adds single_photo.
			boolean mostRecentContactPhotos = pref.getBoolean("mostRecentContactPhotos", true);

			if (mostRecentContactPhotos) {
				params.put("count", "50");
			}
			else {
				params.put("count", "50");
				params.put("single_photo", "true");
			}
			// A one-photo request overrides the count of 50.
			if (per_page == 1)
				params.put("count", "1");
			params.put("page", "" + page);
		}
		else if ("FAVORITES".equals(albumId)) {
			params.put("method", SnapAlbumOperations.encode("flickr.favorites.getList"));
			params.put("page", "" + page);

			Analytics.logGoogleEvent("api_favorites");
		}
		else {
			params.put("method", SnapAlbumOperations.encode("flickr.photosets.getPhotos"));
			params.put("page", "" + page);

			Analytics.logGoogleEvent("api_setphotos");
		}
		JSONObject json = JSONHelpers.callJSON(getURL(), new TreeMap<String, String>(params), oauthToken, oauthSecret);
		
		try {
			if (Constants.DEBUG_HTTP)
				Bravazo.log("JSON: " + json.toString(3));
			// Code 1 becomes error_noset and any other failing code goes to processError.
			if (!"ok".equals(json.getString("stat"))) {
				Bravazo.log("getImages error: " + json.toString(3));
				int code = json.getInt("code");
				if (code == 1) {
					throw new UserException(R.string.error_noset);
              	}
				else {
					processError(code);
				}
			}
			
			int pages;
			JSONArray photo;
			// These list ids answer with a photos object; photoset ids answer with a photoset
			// object, which the else branch handles.
			if ("NOSET".equals(albumId) || "POPULAR".equals(albumId) || "INTERESTINGNESS".equals(albumId) || "CONTACTS".equals(albumId) || "FAVORITES".equals(albumId)) {
				JSONObject tmp = json.getJSONObject("photos");
				pages = 1;
				if (tmp.has("pages"))
					pages = tmp.getInt("pages");
				
				photo = tmp.getJSONArray("photo");
				// Only NOSET and POPULAR reach this block. They record the first photo's owner on
				// bravazo and reverse the list.
				if (!"INTERESTINGNESS".equals(albumId) && !"CONTACTS".equals(albumId) && !"FAVORITES".equals(albumId)) {
					if (photo.length() > 0) {
						String owner = photo.getJSONObject(0).getString("owner");
						bravazo.setOwner(owner);
					}
			    	JSONArray tmp1 = new JSONArray();
			    	for (int idx=0; idx<photo.length(); idx++) {
			    		// Reverses the list by writing each item to its mirrored index. For [a, b,
			    		// c], a lands at 2, b at 1 and c at 0, giving [c, b, a]. JSONArray.put
			    		// with an index past the end pads with nulls, which the later writes fill.
			    		tmp1.put(photo.length()-1-idx, photo.get(idx));
			    	}
			    	photo = tmp1;
				}
			}
			else {
				JSONObject photoset = json.getJSONObject("photoset");
				pages = 1;
				if (photoset.has("pages"))
					pages = photoset.getInt("pages");
				
				// Photoset items may lack an owner, so the set's owner is copied onto each photo
				// that has none, which keeps owner available to fromJSON.
				if (photoset.has("owner")) {
					String owner = photoset.getString("owner");
					bravazo.setOwner(owner);
					photo = photoset.getJSONArray("photo");
					for (int idx=0; idx<photo.length(); idx++) {
						JSONObject pt = photo.getJSONObject(idx);
						if (pt != null)
							if (!pt.has("owner"))
								pt.put("owner", owner);
					}
				}
				else
					photo = photoset.getJSONArray("photo");
			}
			// Strip fields that are not needed
			for (int idx=0; idx<photo.length(); idx++) {
				JSONObject photoPart = photo.getJSONObject(idx);
				photoPart.remove("geo_is_contact");
				photoPart.remove("height_sq");
				photoPart.remove("geo_is_public");
				photoPart.remove("place_id");
				photoPart.remove("woeid");
				photoPart.remove("geo_is_family");
				photoPart.remove("width_sq");
				photoPart.remove("media_status");
				photoPart.remove("accuracy");
				photoPart.remove("geo_is_friend");
				photoPart.remove("context");
			}
			// Store the page count in the first photo
			if (photo.length() > 0)
				photo.getJSONObject(0).put("pages", pages);
			// The pages value put on the first photo is what the multi-page getImages reads back
			// with optInt("pages", 1).
			return photo;
		} catch (JSONException e) {
			Bravazo.log("", e);
			throw new UserException(R.string.error_json, e);
		}		
	}

	/**
	 * Runs a text search using the album's tags, sort and scope. A call for page 1 keeps fetching
	 * later pages recursively until at least 490 photos are gathered or the pages run out.
	 * Recursive calls with a higher page return only their own page.
	 */
	public static JSONArray search(Context context, Bravazo bravazo, String oauthToken, String oauthSecret, SnapAlbum album, int page) throws UserException {
		TreeMap<String, String> params = new TreeMap<String, String>();
		params.put("api_key", SnapAlbumOperations.encode(Constants.FLICKR_APIKEY));
		params.put("format", SnapAlbumOperations.encode("json"));
		params.put("per_page", "500");
		
	    final WindowManager w = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
	    DisplayMetrics display = new DisplayMetrics();
	    w.getDefaultDisplay().getMetrics(display);
	    int minScreenSize = display.widthPixels;
	    if (display.heightPixels > minScreenSize)
	    	minScreenSize = display.heightPixels;
	    
		PreferenceManager.getDefaultSharedPreferences(context);
	    String imageSize = "";
	    if (minScreenSize >= 5600)
	    	imageSize = ",url_k,url_6k";
	    else if (minScreenSize >= 4600)
	    	imageSize = ",url_k,url_5k";
	    else if (minScreenSize >= 3600)
	    	imageSize = ",url_k,url_4k";
	    else if (minScreenSize >= 2600)
	    	imageSize = ",url_k,url_3k";
	    else if (minScreenSize >= 1880)
	    	imageSize = ",url_k";
	    else if (minScreenSize >= 1180)
	    	imageSize = ",url_h";
	    if (minScreenSize > 900)
	    	imageSize += ",url_l";
	    	
	    String extras = "";
	    // The switch unboxes scope, so the album must carry an Integer scope. Scope 1 limits the
	    // search to the signed-in user and omits owner_name, and scope 2 searches contacts. Scope
	    // 0 and any other value search everywhere with owner_name.
	    Integer scope = (Integer) album.get("scope");
	    switch (scope) {
	    case 0:
	    	extras = ",owner_name";
	    	break;
	    case 1:
	    	params.put("user_id", "me");
	    	break;
        case 2: // contacts
	    	params.put("contacts", "all");
	    	extras = ",owner_name";
        	break;
        default:
        	extras = ",owner_name";
        }
	    
		// tags must be a String. Surrounding whitespace is trimmed before encoding, and tag_mode
		// all is sent with it.
		params.put("text", SnapAlbumOperations.encode(((String)album.get("tags")).trim()));
		params.put("tag_mode", "all");
		// sort is passed as stored, without encode.
		params.put("sort", (String) album.get("sort"));
		params.put("content_type", "1");

		params.put("extras", SnapAlbumOperations.encode("tags,title,description,media,geo,url_sq" + imageSize + extras + ",views,count_faves,count_comments,isfavorite,date_upload,date_taken,last_update"));
		
		params.put("method", SnapAlbumOperations.encode("flickr.photos.search"));
		params.put("page", "" + page);

		Analytics.logGoogleEvent("api_search");
		
		JSONObject json = JSONHelpers.callJSON(getURL(), new TreeMap<String, String>(params), oauthToken, oauthSecret);
		
		try {
			if (Constants.DEBUG_HTTP)
				Bravazo.log("JSON: " + json.toString(3));
			if (!"ok".equals(json.getString("stat"))) {
				int code = json.getInt("code");
				if (code == 1) {
					throw new UserException(R.string.error_noset);
              	}
				else {
					processError(code);
				}
			}

			int pages;
			JSONObject tmp = json.getJSONObject("photos");
			pages = 1;
			if (tmp.has("pages"))
				pages = tmp.getInt("pages");
			
			JSONArray photo = tmp.getJSONArray("photo");
			
		    // only the first page fetches the following pages
		    if (page == 1) {
		    	//load more if necessary
		    	while (page < pages && photo.length() < 490) {
		    		// With pages=4 and 200 photos per page, page 1 gives 200, page 2 brings the
		    		// total to 400, page 3 brings it to 600, and the loop stops before page 4.
		    		// Since per_page is 500, a full first page already exceeds 490 and no extra
		    		// request is made.
		    		page++;
					JSONArray tmp1 = search(context, bravazo, oauthToken, oauthSecret, album, page);
					for (int idx=0; idx<tmp1.length(); idx++)
						photo.put(tmp1.get(idx));
		    	}
		    }

			// Strip fields that are not needed
		    for (int idx=0; idx<photo.length(); idx++) {
				JSONObject photoPart = photo.getJSONObject(idx);
				photoPart.remove("geo_is_contact");
				photoPart.remove("height_sq");
				photoPart.remove("geo_is_public");
				photoPart.remove("place_id");
				photoPart.remove("woeid");
				photoPart.remove("geo_is_family");
				photoPart.remove("width_sq");
				photoPart.remove("media_status");
				photoPart.remove("accuracy");
				photoPart.remove("geo_is_friend");
				photoPart.remove("context");
			}
			// Unlike the other page fetchers, this one writes no pages value into the first photo.
			return photo;
		} catch (JSONException e) {
			Bravazo.log("JSONException", e);
			throw new UserException(R.string.error_json, e);
		}		
	}
	
	/**
	 * Defaults to 500 photos per page.
	 */
	public static JSONArray getPhotoStream(Context context, Bravazo bravazo, String oauthToken, String oauthSecret, SnapAlbum album, int page, String owner) throws UserException {

		return getPhotoStream(context, bravazo, oauthToken, oauthSecret, album, page, owner, 500);
		
	}
	/**
	 * Fetches one page of a user's photos, or of their favorites when the album says so. A null
	 * owner means the signed-in user ("me") and records that user's id on bravazo from the first
	 * photo. A given owner adds owner_name to the extras.
	 */
	public static JSONArray getPhotoStream(Context context, Bravazo bravazo, String oauthToken, String oauthSecret, SnapAlbum album, int page, String owner, int per_page) throws UserException {
		
		TreeMap<String, String> params = new TreeMap<String, String>();
		params.put("api_key", SnapAlbumOperations.encode(Constants.FLICKR_APIKEY));
		params.put("format", SnapAlbumOperations.encode("json"));
		String extra = "";
		String method;
		if (owner == null) {
			params.put("user_id", "me");
			params.put("per_page", "" + per_page);
		}
		else {
			Bravazo.log("Getting photos for user: " + owner);
			params.put("user_id", owner);
			params.put("per_page", "" + per_page);
			extra = ",owner_name";
		}
		params.put("page", "" + page);
		
	    final WindowManager w = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
	    DisplayMetrics display = new DisplayMetrics();
	    w.getDefaultDisplay().getMetrics(display);
	    int minScreenSize = display.widthPixels;
	    if (display.heightPixels > minScreenSize)
	    	minScreenSize = display.heightPixels;
	    
		PreferenceManager.getDefaultSharedPreferences(context);
	    String imageSize = "";
	    if (minScreenSize >= 5600)
	    	imageSize = ",url_k,url_6k";
	    else if (minScreenSize >= 4600)
	    	imageSize = ",url_k,url_5k";
	    else if (minScreenSize >= 3600)
	    	imageSize = ",url_k,url_4k";
	    else if (minScreenSize >= 2600)
	    	imageSize = ",url_k,url_3k";
	    else if (minScreenSize >= 1880)
	    	imageSize = ",url_k";
	    else if (minScreenSize >= 1180)
	    	imageSize = ",url_h";
	    if (minScreenSize > 900)
	    	imageSize += ",url_l";

		// The favorites method is sent the same user_id, page and per_page parameters as the photo
		// list.
		if (album.isFavorites()) {
			method = "flickr.favorites.getList";

			Analytics.logGoogleEvent("api_getfavorites");
		}
		else {
			method = "flickr.people.getPhotos";

			Analytics.logGoogleEvent("api_getphotos");
		}
		params.put("extras", SnapAlbumOperations.encode("tags,title,description,media,geo,url_sq" + imageSize + extra + ",views,count_faves,count_comments,isfavorite,date_upload,date_taken,last_update"));
		params.put("method", SnapAlbumOperations.encode(method));
		
		JSONObject json = JSONHelpers.callJSON(getURL(), new TreeMap<String, String>(params), oauthToken, oauthSecret);
		
		try {
			if (Constants.DEBUG_HTTP)
				Bravazo.log("JSON: " + json.toString(3));
			if (!"ok".equals(json.getString("stat"))) {
				int code = json.getInt("code");
				if (code == 1) {
					throw new UserException(R.string.error_noset);
              	}
				else {
					processError(code);
				}
			}

			JSONObject tmp = json.getJSONObject("photos");
			JSONArray photo = tmp.getJSONArray("photo");
			// Another user's stream leaves bravazo's owner unchanged.
			if (owner == null && photo.length() > 0) {
				String user = photo.getJSONObject(0).getString("owner");
				bravazo.setOwner(user);
			}

			int pages = 1;
			if (tmp.has("pages"))
				pages = tmp.getInt("pages");

			for (int idx=0; idx<photo.length(); idx++) {
				JSONObject photoPart = photo.getJSONObject(idx);
				photoPart.remove("geo_is_contact");
				photoPart.remove("height_sq");
				photoPart.remove("geo_is_public");
				photoPart.remove("place_id");
				photoPart.remove("woeid");
				photoPart.remove("geo_is_family");
				photoPart.remove("width_sq");
				photoPart.remove("media_status");
				photoPart.remove("accuracy");
				photoPart.remove("geo_is_friend");
				photoPart.remove("context");
			}
			// Store the page count in the first photo
			if (photo.length() > 0)
				photo.getJSONObject(0).put("pages", pages);
			return photo;
		} catch (JSONException e) {
			Bravazo.log("JSONException", e);
			throw new UserException(R.string.error_json, e);
		}		
	}
		
		
	/**
	 * Fetches one page of a group pool at 500 photos per page, always with owner_name. It does not
	 * set bravazo's owner, and it writes the page count into the first photo as getImages does.
	 */
	public static JSONArray getGroupPhotos(Context context, Bravazo bravazo, String oauthToken, String oauthSecret, int page, String groupId) throws UserException {

		TreeMap<String, String> params = new TreeMap<String, String>();
		params.put("api_key", SnapAlbumOperations.encode(Constants.FLICKR_APIKEY));
		params.put("format", SnapAlbumOperations.encode("json"));
		params.put("group_id", SnapAlbumOperations.encode(groupId));
		
		PreferenceManager.getDefaultSharedPreferences(context);
		params.put("per_page", "500");
		params.put("page", "" + page);
		
	    final WindowManager w = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
	    DisplayMetrics display = new DisplayMetrics();
	    w.getDefaultDisplay().getMetrics(display);
	    int minScreenSize = display.widthPixels;
	    if (display.heightPixels > minScreenSize)
	    	minScreenSize = display.heightPixels;
	    
	    String imageSize = "";
	    if (minScreenSize >= 5600)
	    	imageSize = ",url_k,url_6k";
	    else if (minScreenSize >= 4600)
	    	imageSize = ",url_k,url_5k";
	    else if (minScreenSize >= 3600)
	    	imageSize = ",url_k,url_4k";
	    else if (minScreenSize >= 2600)
	    	imageSize = ",url_k,url_3k";
	    else if (minScreenSize >= 1880)
	    	imageSize = ",url_k";
	    else if (minScreenSize >= 1180)
	    	imageSize = ",url_h";
	    if (minScreenSize > 900)
	    	imageSize += ",url_l";

	    params.put("extras", SnapAlbumOperations.encode("tags,title,description,media,geo,owner_name,url_sq" + imageSize + ",views,count_faves,count_comments,isfavorite,date_upload,date_taken,last_update"));
		params.put("method", SnapAlbumOperations.encode("flickr.groups.pools.getPhotos"));

		Analytics.logGoogleEvent("api_groupphotos");
		
		JSONObject json = JSONHelpers.callJSON(getURL(), new TreeMap<String, String>(params), oauthToken, oauthSecret);
		
		try {
			if (Constants.DEBUG_HTTP)
				Bravazo.log("JSON: " + json.toString(3));
			if (!"ok".equals(json.getString("stat"))) {
				int code = json.getInt("code");
				if (code == 1) {
					throw new UserException(R.string.error_noset);
              	}
				else {
					processError(code);
				}
			}

			JSONObject tmp = json.getJSONObject("photos");
			JSONArray photo = tmp.getJSONArray("photo");
			int pages = 1;
			if (tmp.has("pages"))
				pages = tmp.getInt("pages");

			for (int idx=0; idx<photo.length(); idx++) {
				JSONObject photoPart = photo.getJSONObject(idx);
				photoPart.remove("geo_is_contact");
				photoPart.remove("height_sq");
				photoPart.remove("geo_is_public");
				photoPart.remove("place_id");
				photoPart.remove("woeid");
				photoPart.remove("geo_is_family");
				photoPart.remove("width_sq");
				photoPart.remove("media_status");
				photoPart.remove("accuracy");
				photoPart.remove("geo_is_friend");
				photoPart.remove("context");
			}
			// Store the page count in the first photo
			if (photo.length() > 0)
				photo.getJSONObject(0).put("pages", pages);
			return photo;
			
		} catch (JSONException e) {
			Bravazo.log("JSONException", e);
			throw new UserException(R.string.error_json, e);
		}		
	}
	/**
	 * Returns the photo's info object. When stat is not ok, nothing is thrown and callers get an
	 * object with no keys.
	 */
	public static JSONObject getImageInfo(String oauthToken, String oauthSecret, String photoId) throws UserException {
		
		TreeMap<String, String> params = new TreeMap<String, String>();
		params.put("api_key", SnapAlbumOperations.encode(Constants.FLICKR_APIKEY));
		params.put("format", SnapAlbumOperations.encode("json"));
		params.put("photo_id", SnapAlbumOperations.encode(photoId));
		params.put("method", SnapAlbumOperations.encode("flickr.photos.getInfo"));
		
		Analytics.logGoogleEvent("api_photoinfo");
		
		JSONObject json = JSONHelpers.callJSON(getURL(), new TreeMap<String, String>(params), oauthToken, oauthSecret);
		
		try {
			if (Constants.DEBUG_HTTP)
				Bravazo.log("JSON: " + json.toString(3));
			if (!"ok".equals(json.getString("stat"))) {
				return new JSONObject();
			}
			return json.getJSONObject("photo");
		} catch (JSONException e) {
			Bravazo.log("JSONException", e);
			throw new UserException(R.string.error_json, e);
		}		
	}
	/**
	 * Reads the cached stream info for one video from the external cache. It returns null when no
	 * cache directory exists, when the file is missing, or when reading or parsing fails. The file
	 * name is "video.size." plus the Uri-encoded concatenation of id and secret, the same name
	 * saveVideoSizeToDisk writes.
	 */
	public static JSONObject loadVideoSizeFromDisk(Context context, String photoId, String photoSecret) {
		JSONObject ret = null;
		String photoName = "video.size." + Uri.encode(photoId + photoSecret);
    	try {
            File file = context.getExternalCacheDir();
            if (file != null && file.exists()) {
        		// The file is gunzipped as it is read and copied in 4096-byte chunks into memory.
        		// It is then parsed as JSON in the platform default charset, the same charset
        		// getBytes uses when saving.
        		FileInputStream fis = new FileInputStream(new File(file, photoName));
        		BufferedInputStream bis = new BufferedInputStream(new GZIPInputStream(fis), 8192);
        
        		byte[] buffer = new byte[4096];
              	int count;
        
        		ByteArrayOutputStream bs = new ByteArrayOutputStream();
        		BufferedOutputStream os = new BufferedOutputStream(bs, 8192);
        
        		while ((count = bis.read(buffer)) != -1) {
        			os.write(buffer, 0, count);
        		}
        		os.flush();
        		String s = bs.toString();
        		ret = new JSONObject(s);
    
        		bis.close();
        		fis.close();
        		os.close();
        		bs.close();
            }
    	}
		catch (FileNotFoundException fnfe) {
    	}
    	catch (Throwable t) {
    		Bravazo.log("", t);
    	}
    	return ret;
	}
	/**
	 * Gzips the stream info JSON into the external cache under the same naming scheme as
	 * loadVideoSizeFromDisk. Failures are only logged, so a failed write just means the next
	 * getVideoSizes asks the server again.
	 */
	public static void saveVideoSizeToDisk(Context context, String photoId, String photoSecret, JSONObject map) {
    	try {
    		String photoName = "video.size." + Uri.encode(photoId + photoSecret);
            File file = context.getExternalCacheDir();
            if (file != null && file.exists()) {
            	FileOutputStream fos = new FileOutputStream(new File(file, photoName));
            	BufferedOutputStream bos = new BufferedOutputStream(new GZIPOutputStream(fos), 8192);
            	bos.write(map.toString().getBytes());
              	bos.flush();
            	fos.flush();
            	// Closing the buffered stream finishes the GZIP stream, writing its trailer and
            	// closing fos; without that close the reader would fail and fall back to the
            	// network.
            	bos.close();
            	fos.close();
            }
    	}
		catch (FileNotFoundException fnfe) {
    		Bravazo.log("FileNotFound while writing albums file?", fnfe);
    	}
    	catch (Throwable t) {
    		Bravazo.log("Problem while writing albums file?", t);
    	}
	}

	/**
	 * Checks the disk cache first, then the network. Only the streams object of an ok response is
	 * cached, so a failure returns an empty object and is retried on the next call.
	 */
	public static JSONObject getVideoSizes(Context context, String oauthToken, String oauthSecret, String photoId, String photoSecret) throws UserException {
		JSONObject loaded = loadVideoSizeFromDisk(context, photoId, photoSecret);
		if (loaded != null) {
			Bravazo.log("Dana - loaded video sizes from disk");
			return loaded;
		}
		
		TreeMap<String, String> params = new TreeMap<String, String>();
		params.put("api_key", SnapAlbumOperations.encode(Constants.FLICKR_APIKEY));
		params.put("format", SnapAlbumOperations.encode("json"));
		params.put("photo_id", SnapAlbumOperations.encode(photoId));
		params.put("secret", SnapAlbumOperations.encode(photoSecret));
		params.put("method", SnapAlbumOperations.encode("flickr.video.getStreamInfo"));
		
		Analytics.logGoogleEvent("api_videosizes");
		
		JSONObject json = JSONHelpers.callJSON(getURL(), new TreeMap<String, String>(params), oauthToken, oauthSecret);
		
		try {
			if (!"ok".equals(json.getString("stat"))) {
				return new JSONObject();
			}
			json = json.getJSONObject("streams");
			saveVideoSizeToDisk(context, photoId, photoSecret, json);
			return json;
		} catch (JSONException e) {
			Bravazo.log("JSONException", e);
			throw new UserException(R.string.error_json, e);
		}		
	}
	/**
	 * Returns the people who favorited the photo, limited to the first 50, or an empty array when
	 * stat is not ok.
	 */
	public static JSONArray getFavorited(String oauthToken, String oauthSecret, String photoId) throws UserException {
		
		TreeMap<String, String> params = new TreeMap<String, String>();
		params.put("api_key", SnapAlbumOperations.encode(Constants.FLICKR_APIKEY));
		params.put("format", SnapAlbumOperations.encode("json"));
		params.put("photo_id", SnapAlbumOperations.encode(photoId));
		//change this per_page to get more than the first 50 favorites
		params.put("per_page", "50");
		params.put("method", SnapAlbumOperations.encode("flickr.photos.getFavorites"));
		
		Analytics.logGoogleEvent("api_getfavorites");
		
		JSONObject json = JSONHelpers.callJSON(getURL(), new TreeMap<String, String>(params), oauthToken, oauthSecret);
		
		try {
			if (Constants.DEBUG_HTTP)
				Bravazo.log("JSON: " + json.toString(3));
			if (!"ok".equals(json.getString("stat"))) {
				return new JSONArray();
			}
			json = json.getJSONObject("photo");
			return json.getJSONArray("person");
		} catch (JSONException e) {
			Bravazo.log("JSONException", e);
			throw new UserException(R.string.error_json, e);
		}		
	}
	/**
	 * Picks a stream URL for playback. If a type appears more than once, its last entry wins.
	 * 1080p is chosen only on a large screen; otherwise the best of 720p, 360p and 288p that is
	 * present is used. The result is null when the stream array is missing, when no known type is
	 * present, or when any error occurs.
	 */
	public static String getVideoURL(Context context, JSONObject json) {
		String result = null;
		try {
			JSONArray array = json.optJSONArray("stream");
			if (array != null) {
				String p1080 = null, p720 = null, p360 = null, p288 = null;
				for (int idx=0; idx<array.length(); idx++) {
					JSONObject obj = array.getJSONObject(idx);
					String type = obj.optString("type");
					if ("1080p".equalsIgnoreCase(type))
						p1080 = obj.getString("_content");
					else if ("720p".equalsIgnoreCase(type))
						p720 = obj.getString("_content");
					else if ("360p".equalsIgnoreCase(type))
						p360 = obj.getString("_content");
					else if ("288p".equalsIgnoreCase(type))
						p288 = obj.getString("_content");
				}
			    final WindowManager w = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
			    DisplayMetrics display = new DisplayMetrics();
			    w.getDefaultDisplay().getMetrics(display);

			    // On a 1080x1920 screen, 1920 > 1600 selects 1080p when it is present, while on a
			    // 720x1280 screen the 720p URL is used even if 1080p exists.
			    boolean greaterThan1080p = display.widthPixels > 1600 || display.heightPixels > 1600;
			    if (p1080 != null && greaterThan1080p)
			    	result = p1080;
			    else if (p720 != null)
			    	result = p720;
			    else if (p360 != null)
			    	result = p360;
			    else if (p288 != null)
			    	result = p288;
			}
			else {
				Bravazo.log("Error: No sizes for video: " + json.toString(3));
			}
		} catch (Throwable t) {
			Bravazo.log("", t);
		}
		return result;
	}
	/**
	 * Turns raw photo records into SnapImage objects, giving each image a sequence equal to its
	 * index in the input array.
	 */
	public static List<SnapImage> fromJSON(SnapAlbum album, JSONArray json) throws UserException {
		try {
			// Local albums keep the PhotoUtils representation. Records without the local type key
			// are skipped and only the first such record is logged, so sequence numbers can have
			// gaps: if index 1 is skipped, the kept images have sequences 0 and 2.
			if (PhotoUtils.isLocal(album.m_data)) {
				try {
					List<SnapImage> images = new ArrayList<SnapImage>();
					boolean missingKey = false;
					for (int where=0; where<json.length(); where++) {
						JSONObject jsonimage = json.getJSONObject(where);
						if (!jsonimage.has(PhotoUtils.getPROP_LOCAL_TYPE())) {
							if (!missingKey)
								Bravazo.log("Unable to get local type for image: " + jsonimage.optString(PhotoUtils.getPROP_ID()) + " in album: " + album.m_data.get(PhotoUtils.getPROP_TITLE()) + " " + album.m_data.get(PhotoUtils.getPROP_LOCAL_TYPE()), new JSONException("No value for local_type"));
							missingKey = true;
							continue;
						}
						SnapImage image = new SnapImage();
						// sequence is put after the PhotoUtils data is copied in, so it replaces
						// any sequence key the record already had.
						image.m_data = PhotoUtils.fromJSON(jsonimage);
						image.put("sequence", where);
						images.add(image);
					}
					return images;
				} catch (Throwable t) {
					Bravazo.log("Dana -", t);
					throw new UserException(R.string.error_json, t);
				}
			}
			// Read once per call; when it is false, no farm value is stored.
			boolean usefarm = RemoteConfig.bool("flickr_usefarm");
			List<SnapImage> images = new ArrayList<SnapImage>(json.length());
			for (int where=0; where<json.length(); where++) {
				JSONObject jsonimage = json.getJSONObject(where);
				
				SnapImage image = new SnapImage();
				image.put("sequence", where);
		        // id, title, media and secret are required. getString throws if any of them is
		        // missing, and the catch at the end then fails the whole list with error_json.
		        image.put("id", jsonimage.getString("id"));
				image.put("title", jsonimage.getString("title"));
				image.put("type", jsonimage.getString("media"));
				if (jsonimage.has("url_sq") && !jsonimage.isNull("url_sq"))
					image.put("url_sq", jsonimage.getString("url_sq"));
				if (jsonimage.has("url_l") && !jsonimage.isNull("url_l"))
					image.put("url_l", jsonimage.getString("url_l"));
				if (jsonimage.has("url_h") && !jsonimage.isNull("url_h"))
					image.put("url_h", jsonimage.getString("url_h"));
				// Larger sizes overwrite url_h in ascending order, so url_h ends up holding the
				// largest URL present. A record with url_h, url_k and url_4k leaves url_h holding
				// the url_4k value; with RESTRICT_TO_K_SIZE set, the overwriting stops at url_k.
				if (jsonimage.has("url_k") && !jsonimage.isNull("url_k"))
					image.put("url_h", jsonimage.getString("url_k"));
				if (!Constants.RESTRICT_TO_K_SIZE) {
					if (jsonimage.has("url_3k") && !jsonimage.isNull("url_3k"))
						image.put("url_h", jsonimage.getString("url_3k"));
					if (jsonimage.has("url_4k") && !jsonimage.isNull("url_4k"))
						image.put("url_h", jsonimage.getString("url_4k"));
					if (jsonimage.has("url_5k") && !jsonimage.isNull("url_5k"))
						image.put("url_h", jsonimage.getString("url_5k"));
					if (jsonimage.has("url_6k") && !jsonimage.isNull("url_6k"))
						image.put("url_h", jsonimage.getString("url_6k"));
				}

				image.put("secret", jsonimage.getString("secret"));
				if (!jsonimage.isNull("tags")) {
					image.put("tags", jsonimage.getString("tags"));
				}
				// A description that is not an object with _content is ignored rather than failing
				// the image.
				if (jsonimage.has("description")) {
					try {
						JSONObject tmp = jsonimage.getJSONObject("description");
						image.put("description", tmp.getString("_content"));
					}
					catch (Throwable t) {
					}
				}
				// public is true only when ispublic is present and equals the string "1".
				image.put("public", jsonimage.has("ispublic") && jsonimage.getString("ispublic").equals("1"));
				if (usefarm && !jsonimage.isNull("farm"))
					image.put("farm", jsonimage.getString("farm"));
				if (jsonimage.has("owner"))
		        	image.put("owner", jsonimage.getString("owner"));
	        	if (jsonimage.has("ownername"))
		        	image.put("ownername", jsonimage.getString("ownername"));
				// Counts arrive as strings. A value that is not an integer is logged and its key
				// is left unset, without dropping the image.
				if (jsonimage.has("views")) {
					try {
						image.put("views", Integer.valueOf(jsonimage.getString("views")));
					}
					catch (Throwable t) {
						Bravazo.log("", t);
					}
				}
				if (jsonimage.has("count_faves")) {
					try {
						image.put("count_faves", Integer.valueOf(jsonimage.getString("count_faves")));
					}
					catch (Throwable t) {
						Bravazo.log("", t);
					}
				}
				if (jsonimage.has("count_comments")) {
					try {
						image.put("count_comments", Integer.valueOf(jsonimage.getString("count_comments")));
					}
					catch (Throwable t) {
						Bravazo.log("", t);
					}
				}
				if (jsonimage.has("isfavorite")) {
					try {
						// optInt accepts either 1 or "1"; any other value, including a missing
						// one, gives false.
						boolean isfavorite = jsonimage.optInt("isfavorite", 0) == 1;
						image.put("isfavorite", isfavorite);
					}
					catch (Throwable t) {
						Bravazo.log("", t);
					}
				}
				
				// Coordinates are stored only when putLocation accepts them, so records at 0,0 get
				// no location.
				if (jsonimage.has("latitude") && jsonimage.has("longitude")) {
					double longitude = jsonimage.getDouble("longitude");
					double latitude = jsonimage.getDouble("latitude");
					putLocation(image, latitude, longitude);
				}
				// Response keys are renamed to the underscore form used on SnapImage, and toJson
				// renames them back.
				if (jsonimage.has("dateupload"))
					image.put("date_upload", jsonimage.getString("dateupload"));
            	if (jsonimage.has("datetaken"))
                    image.put("date_taken", jsonimage.getString("datetaken"));
            	if (jsonimage.has("lastupdate"))
                    image.put("last_update", jsonimage.getString("lastupdate"));

				images.add(image);
			}
			return images;
		} catch (JSONException e) {
			Bravazo.log("JSONException", e);
			throw new UserException(R.string.error_json, e);
		}
	}
	/**
	 * Rebuilds a raw-style record from a SnapImage, the inverse of the remote branch of fromJSON,
	 * and returns null if any JSON put fails. sequence and public are not written.
	 */
	public static JSONObject toJson(SnapImage image) {
		try {
			JSONObject json = new JSONObject();
			json.put("id", image.get("id"));
	        json.put("title", image.get("title"));
			json.put("media", image.get("type"));
			// url_sq is put without a null check; JSONObject.put with a null value removes the key
			// instead of storing null.
			json.put("url_sq", image.get("url_sq"));
			if (image.get("url_l") != null)
				json.put("url_l", image.get("url_l"));
			if (image.get("url_h") != null)
				json.put("url_h", image.get("url_h"));
			// fromJSON stores the larger sizes under url_h and never sets url_k or url_3k through
			// url_6k, so for images it built these branches find nothing and url_h carries the
			// largest URL.
			if (image.get("url_k") != null)
				json.put("url_h", image.get("url_k"));
			if (!Constants.RESTRICT_TO_K_SIZE) {
				if (image.get("url_3k") != null)
					json.put("url_h", image.get("url_3k"));
				if (image.get("url_4k") != null)
					json.put("url_h", image.get("url_4k"));
				if (image.get("url_5k") != null)
					json.put("url_h", image.get("url_5k"));
				if (image.get("url_6k") != null)
					json.put("url_h", image.get("url_6k"));
			}

			json.put("secret", image.get("secret"));
			if (image.get("tags") != null) {
				json.put("tags", image.get("tags"));
			}
			if (image.get("description") != null) {
				try {
					JSONObject description = new JSONObject();
					description.put("_content", image.get("description"));
					json.put("description", description);
				}
				catch (Throwable t) {
				}
			}
			if (image.get("farm") != null)
				json.put("farm", image.get("farm"));
			if (image.get("owner") != null)
	        	json.put("owner", image.get("owner"));
        	if (image.get("ownername") != null)
	        	json.put("ownername", image.get("ownername"));
			// Counts go back out as strings, matching how fromJSON reads them with getString and
			// Integer.valueOf.
			if (image.get("views") != null) {
				try {
					json.put("views", "" + image.get("views"));
				}
				catch (Throwable t) {
					Bravazo.log("", t);
				}
			}
			if (image.get("count_faves") != null) {
				try {
					json.put("count_faves", String.valueOf(image.get("count_faves")));
				}
				catch (Throwable t) {
					Bravazo.log("", t);
				}
			}
			if (image.get("count_comments") != null) {
				try {
					json.put("count_comments", String.valueOf(image.get("count_comments")));
				}
				catch (Throwable t) {
					Bravazo.log("", t);
				}
			}
			if (image.get("isfavorite") != null) {
				try {
					// isfavorite must be a Boolean here, as fromJSON stores it. It goes back out
					// as 1 or 0 to suit the optInt read.
					if ((Boolean)image.get("isfavorite"))
						json.put("isfavorite", 1);
					else
						json.put("isfavorite", 0);
				}
				catch (Throwable t) {
					Bravazo.log("", t);
				}
			}
			
			// Both coordinates must be Double values; putLocation again drops 0,0.
			if (image.get("latitude") != null && image.get("longitude") != null) {
				Double longitude = (Double) image.get("longitude");
				Double latitude = (Double) image.get("latitude");
				putLocation(json, latitude, longitude);
			}
			if (image.get("date_upload") != null)
				json.put("dateupload", image.get("date_upload"));
        	if (image.get("date_taken") != null)
                json.put("datetaken", image.get("date_taken"));
        	if (image.get("last_update") != null)
                json.put("lastupdate", image.get("last_update"));

			return json;
		} catch (JSONException e) {
			Bravazo.log("JSONException", e);
		}
		return null;
	}
	/**
	 * Builds one SnapAlbum per person who favorited a photo. username and nsid are required, and
	 * the optional fields default to empty strings. Any error fails the whole list with
	 * error_json.
	 */
	public static List<SnapAlbum> fromFavoritedJSON(JSONArray json) throws UserException {
		try {
			List<SnapAlbum> people = new ArrayList<SnapAlbum>(json.length());
			for (int where=0; where<json.length(); where++) {
				JSONObject jsonimage = json.getJSONObject(where);
				SnapAlbum person = new SnapAlbum();

				person.put("username", jsonimage.getString("username"));
				person.put("realname", jsonimage.optString("realname"));
				person.put("iconserver", jsonimage.optString("iconserver"));
				person.put("nsid", jsonimage.getString("nsid"));
				person.put("iconfarm", jsonimage.optString("iconfarm"));
				person.put("favedate", jsonimage.optString("favedate"));
				
				people.add(person);
			}
			return people;
		} catch (Throwable t) {
			Bravazo.log("", t);
			throw new UserException(R.string.error_json, t);
		}
	}

	/**
	 * Sets the title and description together. A null for either one is sent as an empty string,
	 * so both fields are included in every request. Code 1 becomes error_nophoto.
	 */
	public static void setTitle(String oauthToken, String oauthSecret, String photoId, String newtitle, String newdescription) throws UserException {

		TreeMap<String, String> params = new TreeMap<String, String>();
		params.put("api_key", SnapAlbumOperations.encode(Constants.FLICKR_APIKEY));
		params.put("format", SnapAlbumOperations.encode("json"));
		if (newdescription == null)
			newdescription = "";
		if (newtitle == null)
			newtitle = "";
		params.put("title", SnapAlbumOperations.encode(newtitle));
		params.put("description", SnapAlbumOperations.encode(newdescription));
		params.put("photo_id", photoId);
		params.put("method", SnapAlbumOperations.encode("flickr.photos.setMeta"));
		
		Analytics.logGoogleEvent("api_setmeta");
		
		JSONObject json = JSONHelpers.callJSON(getURL(), new TreeMap<String, String>(params), oauthToken, oauthSecret);
		
		try {
			if (!"ok".equals(json.getString("stat"))) {
				int code = json.getInt("code");
				if (code == 1) {
					throw new UserException(R.string.error_nophoto);
              	}
				else {
					processError(code);
				}
			}
		} catch (JSONException e) {
			Bravazo.log("JSONException", e);
			throw new UserException(R.string.error_json, e);
		}
	}
	/**
	 * Replaces the photo's tags with newtags, sending a null as an empty string.
	 */
	public static void setTags(String oauthToken, String oauthSecret, String photoId, String newtags) throws UserException {

		TreeMap<String, String> params = new TreeMap<String, String>();
		params.put("api_key", SnapAlbumOperations.encode(Constants.FLICKR_APIKEY));
		params.put("format", SnapAlbumOperations.encode("json"));
		if (newtags == null)
			newtags = "";
		params.put("tags", SnapAlbumOperations.encode(newtags));
		params.put("photo_id", photoId);
		params.put("method", SnapAlbumOperations.encode("flickr.photos.setTags"));
		
		Analytics.logGoogleEvent("api_settags");
		
		JSONObject json = JSONHelpers.callJSON(getURL(), new TreeMap<String, String>(params), oauthToken, oauthSecret);
		
		try {
			if (!"ok".equals(json.getString("stat"))) {
				int code = json.getInt("code");
				if (code == 1) {
					throw new UserException(R.string.error_nophoto);
              	}
				else {
					processError(code);
				}
			}
		} catch (JSONException e) {
			Bravazo.log("JSONException", e);
			throw new UserException(R.string.error_json, e);
		}
	}

	/**
	 * Sends the taken time formatted as yyyy-MM-dd HH:mm:ss in the device's default time zone. A
	 * non-ok response or an unparseable one is only logged, so the method returns normally when
	 * the server rejects the change.
	 */
	public static void setDate(String oauthToken, String oauthSecret, String photoId, long taken) throws UserException {
		
		TreeMap<String, String> params = new TreeMap<String, String>();
		params.put("api_key", SnapAlbumOperations.encode(Constants.FLICKR_APIKEY));
		params.put("format", SnapAlbumOperations.encode("json"));
		Date date = new Date(taken);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		params.put("date_taken", SnapAlbumOperations.encode(sdf.format(date)));
		params.put("photo_id", photoId);
		params.put("method", SnapAlbumOperations.encode("flickr.photos.setDates"));
		
		Analytics.logGoogleEvent("api_setdates");
		
		JSONObject json = JSONHelpers.callJSON(getURL(), new TreeMap<String, String>(params), oauthToken, oauthSecret);
		
		try {
			if (!"ok".equals(json.getString("stat"))) {
				Bravazo.log("setGeo Error code= " + json.getInt("code"));
			}
		} catch (JSONException e) {
			Bravazo.log("JSONException", e);
		}
	}
	
	/**
	 * Sends the latitude and longitude strings encoded as given. As in setDate, a non-ok response
	 * or a parse error is only logged.
	 */
	public static void setGeo(String oauthToken, String oauthSecret, String photoId, String lat, String lng) throws UserException {
		
		TreeMap<String, String> params = new TreeMap<String, String>();
		params.put("api_key", SnapAlbumOperations.encode(Constants.FLICKR_APIKEY));
		params.put("format", SnapAlbumOperations.encode("json"));
		params.put("lat", SnapAlbumOperations.encode(lat));
		params.put("lon", SnapAlbumOperations.encode(lng));
		params.put("photo_id", photoId);
		params.put("method", SnapAlbumOperations.encode("flickr.photos.geo.setLocation"));
		
		Analytics.logGoogleEvent("api_setgeo");
		
		JSONObject json = JSONHelpers.callJSON(getURL(), new TreeMap<String, String>(params), oauthToken, oauthSecret);
		
		try {
			if (!"ok".equals(json.getString("stat"))) {
				Bravazo.log("setGeo Error code= " + json.getInt("code"));
			}
		} catch (JSONException e) {
			Bravazo.log("JSONException", e);
		}
	}
}
