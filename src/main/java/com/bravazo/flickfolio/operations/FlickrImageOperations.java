/*
 * Wraps Flickr REST calls for photos. Most methods fill a sorted parameter map with the API key,
 * the JSON format and a method name, pass a copy of it with the OAuth token and secret to
 * JSONHelpers.callJSON against getURL(), and then check the reply's "stat" field. The write calls
 * (favorites, set and group membership, delete, metadata, tags, date and geo) return nothing and
 * map selected error codes to UserException messages. The list fetchers choose image-size extras
 * from the screen, follow later pages by calling themselves, record the owner on the shared Flickr
 * object and strip keys the app does not read. fromJSON and toJson convert between these photo
 * objects and SnapImage maps, and shorten asks Bitly for a short link.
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
import com.bravazo.flickfolio.SDKHelper;
import com.bravazo.flickfolio.data.FlickrAlbum;
import com.bravazo.flickfolio.data.SnapImage;
import com.bravazo.flickfolio.exceptions.UserException;
import com.bravazo.flickfolio.http.JSONHelpers;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TreeMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static methods; getURL and processError are inherited from FlickrBasicOperations.
 */
public class FlickrImageOperations extends FlickrBasicOperations
{
	/**
	 * Returns a Bitly short link for url. It returns url unchanged when the status is not 200,
	 * when the reply lacks data.url, or when anything throws, because every Throwable is caught
	 * and logged.
	 */
	public static String shorten(String url)
	{
		try
		{
			// The long URL is percent-encoded with Uri.encode so that its own ? and & characters
			// stay inside the longUrl value.
			String call = "https://api-ssl.bitly.com/v3/shorten?access_token=YOUR_BITLY_ACCESS_TOKEN&longUrl=" + Uri.encode(url); 
			HttpClient httpclient = new DefaultHttpClient();
			HttpUriRequest request = new HttpGet(call);
			request.setHeader("Content-Type", "text/plain; charset=UTF-8");
			HttpResponse response = httpclient.execute(request);
			StatusLine status = response.getStatusLine();
			if (status.getStatusCode() == 200)
			{
				HttpEntity entity = response.getEntity();
				InputStream inputStream = entity.getContent();
				ByteArrayOutputStream content = new ByteArrayOutputStream();
				// Read response into a buffered stream
				int readBytes = 0;
				// Copies the body in 512-byte chunks until read returns -1, so a reply of any
				// length is held whole in content before it is decoded as UTF-8.
				byte[] sBuffer = new byte[512];
				while ((readBytes = inputStream.read(sBuffer)) != -1)
				{
					content.write(sBuffer, 0, readBytes);
				}
				inputStream.close();
				// Releases the entity once its bytes are copied; the JSON below is parsed from the
				// buffered copy.
				entity.consumeContent();
				response.setEntity(null);
				
				// Return result from buffered stream
				String result = new String(content.toByteArray(), "UTF-8");
				JSONObject jresult = new JSONObject(result);
				Flickr.log("bitly response: " + jresult.toString(3));
				if (jresult.has("data"))
				{
					JSONObject jdata = jresult.getJSONObject("data");
					// The parameter url is reassigned only here, so the return gives the short
					// link only after a complete success.
					if (jdata.has("url"))
						url = jdata.getString("url");
				}
			}
			else
			{
				Flickr.log("error calling bitly: " + status.getStatusCode());
			}
		}
		catch (Throwable t)
		{
			Flickr.log("Error calling bitly", t);
		}
		return url;
	}
	
	/**
	 * Adds a photo to a group pool. A failing stat with a code below 300 is only logged and the
	 * method returns normally; codes of 300 and up go to processError, and a reply missing stat or
	 * code becomes error_json.
	 */
	public static void addToGroup(String oauthToken, String oauthSecret, String photoId, String gid) throws UserException
	{
		TreeMap<String, String> parameters = new TreeMap<String, String>();
		parameters.put("api_key", Uri.encode(Constants.FLICKR_APIKEY));
		parameters.put("format", Uri.encode("json"));
		parameters.put("photo_id", photoId);
		parameters.put("group_id", Uri.encode(gid));
		parameters.put("method", Uri.encode("flickr.groups.pools.add"));
		
		// callJSON receives a fresh copy of the sorted map; the TreeMap orders the parameters by
		// name.
		JSONObject jroot = JSONHelpers.callJSON(getURL(), new TreeMap<String, String>(parameters), oauthToken, oauthSecret);
		try
		{
			String status = jroot.getString("stat");
			if (!"ok".equals(status))
			{
				Flickr.log("addToGroup error: " + jroot.toString(3));
				int code = jroot.getInt("code");
				if (code >= 300)
				{
					processError(code);
				}
			}
		}
		catch (JSONException e)
		{
			Flickr.log("", e);
			throw new UserException(R.string.error_json, e);
		}

	}
	/**
	 * Marks a photo as a favorite. Codes 1 and 2 both raise error_nophoto, code 3 is accepted
	 * silently so the call counts as success, and any other failing code goes to processError.
	 */
	public static void makeFavorite(String oauthToken, String oauthSecret, String photoId) throws UserException
	{
		TreeMap<String, String> parameters = new TreeMap<String, String>();
		parameters.put("api_key", Uri.encode(Constants.FLICKR_APIKEY));
		parameters.put("format", Uri.encode("json"));
		parameters.put("photo_id", photoId);
		parameters.put("method", Uri.encode("flickr.favorites.add"));
		
		JSONObject jroot = JSONHelpers.callJSON(getURL(), new TreeMap<String, String>(parameters), oauthToken, oauthSecret);
		try
		{
			String status = jroot.getString("stat");
			if (!"ok".equals(status))
			{
				Flickr.log("makeFavorite error: " + jroot.toString(3));
				int code = jroot.getInt("code");
				if (code == 1)
				{
					throw new UserException(R.string.error_nophoto);
				}
				else if (code == 2)
				{
					throw new UserException(R.string.error_nophoto);
				}
				else if (code == 3)
				{
					// ignored
				}
				else
				{
					processError(code);
				}
			}
		}
		catch (JSONException e)
		{
			Flickr.log(null, e);
			throw new UserException(R.string.error_json, e);
		}
	}
	
	/**
	 * Handled like makeFavorite, except that code 3 is not exempt and reaches processError.
	 */
	public static void removeFavorite(String oauthToken, String oauthSecret, String photoId) throws UserException
	{
		TreeMap<String, String> parameters = new TreeMap<String, String>();
		parameters.put("api_key", Uri.encode(Constants.FLICKR_APIKEY));
		parameters.put("format", Uri.encode("json"));
		parameters.put("photo_id", photoId);
		parameters.put("method", Uri.encode("flickr.favorites.remove"));
		
		JSONObject jroot = JSONHelpers.callJSON(getURL(), new TreeMap<String, String>(parameters), oauthToken, oauthSecret);
		try
		{
			String status = jroot.getString("stat");
			if (!"ok".equals(status))
			{
				Flickr.log("removeFavorite error: " + jroot.toString(3));
				int code = jroot.getInt("code");
				if (code == 1)
				{
					throw new UserException(R.string.error_nophoto);
				}
				else if (code == 2)
				{
					throw new UserException(R.string.error_nophoto);
				}
				else
				{
					processError(code);
				}
			}
		}
		catch (JSONException e)
		{
			Flickr.log(null, e);
			throw new UserException(R.string.error_json, e);
		}
	}
	
	/**
	 * Adds imageId to the photoset setId. Code 1 maps to error_noset, code 2 to error_nophoto,
	 * code 3 passes without error, and other codes go to processError.
	 */
	public static void addPhoto(String oauthToken, String oauthSecret, String setId, String imageId) throws UserException
	{
		TreeMap<String, String> parameters = new TreeMap<String, String>();
		parameters.put("api_key", Uri.encode(Constants.FLICKR_APIKEY));
		parameters.put("format", Uri.encode("json"));
		parameters.put("photoset_id", setId);
		parameters.put("photo_id", imageId);
		parameters.put("method", Uri.encode("flickr.photosets.addPhoto"));
		
		JSONObject jroot = JSONHelpers.callJSON(getURL(), new TreeMap<String, String>(parameters), oauthToken, oauthSecret);
		try
		{
			String status = jroot.getString("stat");
			if (!"ok".equals(status))
			{
				Flickr.log("addPhoto error: " + jroot.toString(3));
				int code = jroot.getInt("code");
				if (code == 1)
				{
					throw new UserException(R.string.error_noset);
				}
				else if (code == 2)
				{
					throw new UserException(R.string.error_nophoto);
				}
				else if (code == 3)
				{
					// ignored
				}
				else
				{
					processError(code);
				}
			}
		}
		catch (JSONException e)
		{
			Flickr.log("JSONException", e);
			throw new UserException(R.string.error_json, e);
		}
	}
	
	/**
	 * Removal counterpart of addPhoto. Only codes 1 and 2 get their own messages, and code 3 falls
	 * through to processError.
	 */
	public static void removePhoto(String oauthToken, String oauthSecret, String setId, String imageId) throws UserException
	{
		TreeMap<String, String> parameters = new TreeMap<String, String>();
		parameters.put("api_key", Uri.encode(Constants.FLICKR_APIKEY));
		parameters.put("format", Uri.encode("json"));
		parameters.put("photoset_id", setId);
		parameters.put("photo_id", imageId);
		parameters.put("method", Uri.encode("flickr.photosets.removePhoto"));
		
		JSONObject jroot = JSONHelpers.callJSON(getURL(), new TreeMap<String, String>(parameters), oauthToken, oauthSecret);
		try
		{
			String status = jroot.getString("stat");
			if (!"ok".equals(status))
			{
				Flickr.log("removePhoto error: " + jroot.toString(3));
				int code = jroot.getInt("code");
				if (code == 1)
				{
					throw new UserException(R.string.error_noset);
				}
				else if (code == 2)
				{
					throw new UserException(R.string.error_nophoto);
				}
				else
				{
					processError(code);
				}
			}
		}
		catch (JSONException e)
		{
			Flickr.log("", e);
			throw new UserException(R.string.error_json, e);
		}
	}
	
	/**
	 * Deletes a photo. Code 1 gives error_nophoto and every other failing code goes to
	 * processError.
	 */
	public static void delete(String oauthToken, String oauthSecret, String imageId) throws UserException
	{
		TreeMap<String, String> parameters = new TreeMap<String, String>();
		parameters.put("api_key", Uri.encode(Constants.FLICKR_APIKEY));
		parameters.put("format", Uri.encode("json"));
		parameters.put("photo_id", imageId);
		parameters.put("method", Uri.encode("flickr.photos.delete"));
		
		JSONObject jroot = JSONHelpers.callJSON(getURL(), new TreeMap<String, String>(parameters), oauthToken, oauthSecret);
		try
		{
			String status = jroot.getString("stat");
			if (!"ok".equals(status))
			{
				Flickr.log("delete error: " + jroot.toString(3));
				int code = jroot.getInt("code");
				if (code == 1)
				{
					throw new UserException(R.string.error_nophoto);
				}
				else
				{
					processError(code);
				}
			}
		}
		catch (JSONException e)
		{
			Flickr.log("", e);
			throw new UserException(R.string.error_json, e);
		}
	}
	
	/**
	 * Passes a limit of 490, which also becomes the page-following target for NOSET and POPULAR;
	 * the recursive page fetches below go through this overload.
	 */
	public static JSONArray getImages(Context context, Flickr flickr, String oauthToken, String oauthSecret, String albumName, int page) throws UserException
	{
		return getImages(context, flickr, oauthToken, oauthSecret, albumName, page, 490);
	}

	/**
	 * Fetches one album's photos. albumName is either a photoset id or one of PHOTOSTREAM, NOSET,
	 * POPULAR, INTERESTINGNESS, CONTACTS or FAVORITES, and each keyword picks its own Flickr
	 * method and page-size rule. A limit of 1 asks for a single photo and skips page following. On
	 * page 1 the method calls itself for later pages and appends them; the photos it returns have
	 * the unused geo and size keys removed.
	 */
	public static JSONArray getImages(Context context, Flickr flickr, String oauthToken, String oauthSecret, String albumName, int page, int limit) throws UserException
	{
		JSONArray jarray;

		if ("PHOTOSTREAM".equals(albumName))
		{
			// PHOTOSTREAM hands off entirely to getPhotoStream with page 1 and no NSID, which
			// fetches the signed-in user's stream and does its own paging; page and limit are not
			// passed on.
			jarray = getPhotoStream(context, flickr, oauthToken, oauthSecret, new FlickrAlbum(), 1, null);
		}
		else
		{
			TreeMap<String, String> parameters = new TreeMap<String, String>();
			parameters.put("api_key", Uri.encode(Constants.FLICKR_APIKEY));
			parameters.put("format", Uri.encode("json"));
			// Default page size. INTERESTINGNESS, FAVORITES and plain photosets overwrite it from
			// their preferences below, and CONTACTS additionally sends count.
			if (limit == 1)
				parameters.put("per_page", "1");
			else
				parameters.put("per_page", "500");
			
			if (!"NOSET".equals(albumName) && !"PHOTOSTREAM".equals(albumName))
				parameters.put("photoset_id", albumName);
			WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
			DisplayMetrics metrics = new DisplayMetrics();
			wm.getDefaultDisplay().getMetrics(metrics);
			// largeSize is the longer screen edge, so the size choice is the same in either
			// orientation.
			int largeSize = metrics.widthPixels > metrics.heightPixels ? metrics.widthPixels : metrics.heightPixels;
			String extraLarge = "";
			// The soft-button height is added only for the url_k test. A reported long edge of
			// 1920 plus 96 button pixels is 2016, above 1920, which gives ",url_k,url_l"; with 0
			// button pixels it gives ",url_h,url_l".
			int softButtonsHeight = SDKHelper.getSoftButtonsHeight(context);;
			// request larger image sizes for bigger screens
			if ((softButtonsHeight + largeSize) > 1920)
				extraLarge += ",url_k";
			else if (largeSize >= 1180)
				extraLarge += ",url_h";
			// url_l is added independently of the k/h choice, so a 1280 edge yields
			// ",url_h,url_l", a 1000 edge yields ",url_l" alone, and 900 or less adds nothing
			// beyond url_sq.
			if (largeSize > 900)
				extraLarge += ",url_l";
			
			if (Constants.DEBUG) Flickr.log("getImages - Screen resolution: " + metrics.widthPixels + " x " + metrics.heightPixels + ", large=" + extraLarge);
			String ownerExtra = ",owner_name";
			if ("NOSET".equals(albumName))
				ownerExtra = "";
			// maxImages is the page-following target. It stays at limit for NOSET and POPULAR and
			// is replaced by a preference or by a fixed 200 in the other branches.
			int maxImages = limit;
			// The whole extras list is encoded as one value, so its commas are sent inside the
			// single extras parameter.
			parameters.put("extras", Uri.encode("tags,description,media,views,geo,url_sq" + extraLarge + ownerExtra + ",views,count_faves,count_comments,isfavorite,date_upload,date_taken,last_update"));
			if ("NOSET".equals(albumName))
			{
				parameters.put("method", Uri.encode("flickr.photos.getNotInSet"));
			}
			else if ("POPULAR".equals(albumName))
			{
				parameters.put("method", Uri.encode("flickr.stats.getPopularPhotos"));
			}
			else if ("INTERESTINGNESS".equals(albumName))
			{
				parameters.put("method", Uri.encode("flickr.interestingness.getList"));
				// maxInteresting is stored as a string with default "150" and is sent unchanged as
				// per_page. A non-numeric value makes Integer.valueOf throw NumberFormatException,
				// which is not caught here.
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
				String temp = prefs.getString("maxInteresting", "150");
				maxImages = Integer.valueOf(temp);
				if (limit == 1)
					parameters.put("per_page", "1");
				else
					parameters.put("per_page", temp);
				parameters.put("page", "" + page);
			}
			else if ("CONTACTS".equals(albumName))
			{
				parameters.put("method", Uri.encode("flickr.photos.getContactsPhotos"));
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
				// Contacts use a fixed target of 200 and a count of 50 whichever way
				// mostRecentContactPhotos is set; the setting only decides whether single_photo is
				// added.
				maxImages = 200;
				if (prefs.getBoolean("mostRecentContactPhotos", true))
				{
					parameters.put("count", "50");
				}
				else
				{
					parameters.put("count", "50");
					parameters.put("single_photo", "true");
				}
				// A limit of 1 overwrites the count chosen above.
				if (limit == 1)
					parameters.put("count", "1");
				parameters.put("page", "" + page);
			}
			else if ("FAVORITES".equals(albumName))
			{
				parameters.put("method", Uri.encode("flickr.favorites.getList"));
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
				String temp = prefs.getString("maxFavorites", "150");
				maxImages = Integer.valueOf(temp);
				if (limit == 1)
					parameters.put("per_page", "1");
				else
					parameters.put("per_page", temp);
				parameters.put("page", "" + page);
			}
			else
			{
				// Any other albumName is treated as a photoset id and sized by the maxSet
				// preference, default "500".
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
				String temp = prefs.getString("maxSet", "500");
				maxImages = Integer.valueOf(temp);
				if (limit == 1)
					parameters.put("per_page", "1");
				else
					parameters.put("per_page", temp);
				parameters.put("page", "" + page);
				parameters.put("method", Uri.encode("flickr.photosets.getPhotos"));
			}
	
			JSONObject jroot = JSONHelpers.callJSON(getURL(), new TreeMap<String, String>(parameters), oauthToken, oauthSecret);
			try
			{
				if (Constants.DEBUG_HTTP)
					Flickr.log("JSON: " + jroot.toString(3));
				String status = jroot.getString("stat");
				// Code 1 becomes error_noset, and every other failing code is handed to
				// processError.
				if (!"ok".equals(status))
				{
					Flickr.log("getImages error: " + jroot.toString(3));
					int code = jroot.getInt("code");
					if (code == 1)
					{
						throw new UserException(R.string.error_noset);
					}
					else
					{
						processError(code);
					}
				}
				// pages stays 1 when the reply omits it, which stops any page following.
				int pages = 1;
				// The keyword albums answer with a "photos" object, while a photoset id answers
				// with "photoset"; both hold the list under "photo" and may give a page count
				// under "pages".
				if ("NOSET".equals(albumName) || "POPULAR".equals(albumName) || "INTERESTINGNESS".equals(albumName) || "CONTACTS".equals(albumName) || "FAVORITES".equals(albumName))
				{
					JSONObject collection = jroot.getJSONObject("photos");
					if (collection.has("pages"))
						pages = collection.getInt("pages");
					JSONArray array =collection.getJSONArray("photo");
					// Only NOSET and POPULAR reach this branch: their list is reversed and the
					// owner of the first photo is set on flickr. INTERESTINGNESS, CONTACTS and
					// FAVORITES keep the server's order and leave the owner alone.
					if (!"INTERESTINGNESS".equals(albumName) && !"CONTACTS".equals(albumName) && !"FAVORITES".equals(albumName))
					{
						// org.json's put(index, value) pads with nulls up to the index, so writing
						// element i at length-1-i fills the array back to front. For a, b, c the
						// first write lands at 2, then b at 1 and c at 0, giving c, b, a.
						JSONArray reverseArray = new JSONArray();
						// The owner is read from element 0 before the reversal; an empty list
						// leaves flickr's owner unchanged.
						if (array.length() > 0)
						{
							JSONObject temp = array.getJSONObject(0);
							String owner = temp.getString("owner");
							flickr.setOwner(owner);
						}
	
						// reverse the order of the returned photos
						for (int i = 0 ; i < array.length(); i++)
							reverseArray.put(array.length() - 1 - i, array.get(i));
						jarray = reverseArray;
					}
					else
					{
						jarray = array;
					}
				}
				else
				{
					JSONObject collection = jroot.getJSONObject("photoset");
					if (collection.has("pages"))
						pages = collection.getInt("pages");
					// When the photoset names its owner, that owner is set on flickr and copied
					// into each photo that has no owner field, so fromJSON can read it per photo.
					if (collection.has("owner"))
					{
						String owner = collection.getString("owner");
						flickr.setOwner(owner);
						JSONArray array = collection.getJSONArray("photo");
						for (int i = 0; i < array.length(); i++)
						{
							JSONObject temp = array.getJSONObject(i);
							if (temp != null)
								if (!temp.has("owner"))
									temp.put("owner", owner);
						}
						jarray = array;
					}
					else
					{
						// Without an owner field the photos are returned as sent and flickr's
						// owner is not touched.
						jarray = collection.getJSONArray("photo");
					}
				}
	
				// Page following runs only from the first call. The recursive calls pass a page
				// above 1 with the default 490 limit, so each fetches one page and never loops
				// itself. Example: with maxSet 1000, a first page of 500 is below 990, so page 2
				// is requested and appended, and a page 2 shorter than 250 ends the loop.
				if (page == 1 && limit != 1)
					while (page < pages && jarray.length() < (maxImages - 10))
					{
						page++;
						JSONArray temp = getImages(context, flickr, oauthToken, oauthSecret, albumName, page);
						int len = temp.length();
						for (int i = 0; i < len; i++)
							jarray.put(temp.get(i));
						// A short page is taken as the end of the data for every album except
						// CONTACTS, whose pages are requested with a count of 50, well under 250.
						if (!"CONTACTS".equals(albumName) && len < 250)
						{
							Flickr.log("aborting getImages: " + len + " of " + jarray.length() + 
									   " for " + albumName + " page: " + page + " pages: " + pages);
							break;
						}
					}
				
				// Strips these keys from each photo object in place; removing an absent key has no
				// effect, so photos without geo data pass through unchanged.
				for (int i = 0; i < jarray.length(); i++)
				{
					JSONObject jobject = jarray.getJSONObject(i);
					jobject.remove("geo_is_contact");
					jobject.remove("height_sq");
					jobject.remove("geo_is_public");
					jobject.remove("place_id");
					jobject.remove("woeid");
					jobject.remove("geo_is_family");
					jobject.remove("width_sq");
					jobject.remove("media_status");
					jobject.remove("accuracy");
					jobject.remove("geo_is_friend");
					jobject.remove("context");
				}
			}
			catch (JSONException e)
			{
				Flickr.log("", e);
				throw new UserException(R.string.error_json, e);
			}
		}
		
		return jarray;
	}
	
	
	/**
	 * Runs flickr.photos.search with the text, sort and scope held in params. Scope 1 limits the
	 * search to the user "me" and drops owner_name, scope 2 searches all contacts, and 0 or any
	 * other value adds no user filter. Results follow pages until 490 photos are gathered or the
	 * pages run out.
	 */
	public static JSONArray search(Context context, Flickr flickr, String oauthToken, String oauthSecret, FlickrAlbum params, int page) throws UserException
	{
		TreeMap<String, String> parameters = new TreeMap<String, String>();
		
		parameters.put("api_key", Uri.encode(Constants.FLICKR_APIKEY));
		parameters.put("format", Uri.encode("json"));
		parameters.put("per_page", "500");
		
		WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics metrics = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(metrics);
		int largeSize = metrics.widthPixels > metrics.heightPixels ? metrics.widthPixels : metrics.heightPixels;
		// Unlike getImages, the url_k test here uses the long edge alone, so a 1920-pixel edge
		// gets url_h and url_l.
		String extraLarge = "";
		// request larger image sizes for bigger screens
		if (largeSize > 1920)
			extraLarge += ",url_k";
		else if (largeSize >= 1180)
			extraLarge += ",url_h";
		if (largeSize > 900)
			extraLarge += ",url_l";

		String ownerExtra = ",owner_name";
		// params must hold an Integer under scope and Strings under tags and sort; a value of
		// another type makes the cast throw ClassCastException.
		int scope = (Integer)params.get("scope");
		switch (scope)
		{
			case 0:
			default:
				break;
			case 1:
				parameters.put("user_id", "me");
				ownerExtra = "";
				break;
			case 2:
				parameters.put("contacts", "all");
				break;
		}
		parameters.put("text", Uri.encode(((String)params.get("tags")).trim()));
		parameters.put("tag_mode", "all");
		parameters.put("sort", (String)params.get("sort"));
		parameters.put("content_type", "1");

		parameters.put("extras", Uri.encode("tags,description,media,geo,url_sq" + extraLarge + ownerExtra + ",views,count_faves,count_comments,isfavorite,date_upload,date_taken,last_update"));
		parameters.put("method", Uri.encode("flickr.photos.search"));
		parameters.put("page", "" + page);

		JSONObject jroot = JSONHelpers.callJSON(getURL(), new TreeMap<String, String>(parameters), oauthToken, oauthSecret);
		JSONArray jarray;
		try
		{
			if (Constants.DEBUG_HTTP)
				Flickr.log("JSON: " + jroot.toString(3));
			String status = jroot.getString("stat");
			if (!"ok".equals(status))
			{
				int code = jroot.getInt("code");
				if (code == 1)
				{
					throw new UserException(R.string.error_noset);
				}
				else
				{
					processError(code);
				}
			}
			JSONObject collection = jroot.getJSONObject("photos");
			int pages = 1;
			if (collection.has("pages"))
				pages = collection.getInt("pages");
			jarray = collection.getJSONArray("photo");

			// Recursive calls start at page 2 or later, so only the outermost call loops, and
			// there is no short-page stop. A first page of 500 already meets 490 and stops; a
			// first page of 200 pulls page 2 and onward until 490 is reached or the pages run out.
			if (page == 1)
				while (page < pages && jarray.length() < 490)
				{
					page++;
					JSONArray temp = search(context, flickr, oauthToken, oauthSecret, params, page);
					int len = temp.length();
					for (int i = 0; i < len; i++)
						jarray.put(temp.get(i));
				}

			for (int i = 0; i < jarray.length(); i++)
			{
				JSONObject jobject = jarray.getJSONObject(i);
				jobject.remove("geo_is_contact");
				jobject.remove("height_sq");
				jobject.remove("geo_is_public");
				jobject.remove("place_id");
				jobject.remove("woeid");
				jobject.remove("geo_is_family");
				jobject.remove("width_sq");
				jobject.remove("media_status");
				jobject.remove("accuracy");
				jobject.remove("geo_is_friend");
				jobject.remove("context");
			}
		}
		catch (JSONException e)
		{
			Flickr.log("JSONException", e);
			throw new UserException(R.string.error_json, e);
		}

		return jarray;
	}

	/**
	 * Defaults limit to 500, which serves as the maxPhotostream fallback; the page-following calls
	 * below use this overload.
	 */
	public static JSONArray getPhotoStream(Context context, Flickr flickr, String oauthToken, String oauthSecret, FlickrAlbum source, int page, String firstUserNSID) throws UserException
	{
		return getPhotoStream(context, flickr, oauthToken, oauthSecret, source, page, firstUserNSID, 500);
	}
	/**
	 * Fetches a user's photos, or that user's favorites when source.isFavorites() is true. A null
	 * firstUserNSID queries the signed-in user "me", sizes pages from maxPhotostream and records
	 * the owner. An NSID queries that user, sizes pages from maxContacts and requests owner names.
	 */
	public static JSONArray getPhotoStream(Context context, Flickr flickr, String oauthToken, String oauthSecret, FlickrAlbum source, int page, String firstUserNSID, int limit) throws UserException
	{
		JSONArray array;
		TreeMap<String, String> parameters = new TreeMap<String, String>();
		
		parameters.put("api_key", Uri.encode(Constants.FLICKR_APIKEY));
		parameters.put("format", Uri.encode("json"));
		
		int maxImages;
		String owner = ",owner_name";
		if (firstUserNSID == null)
		{
			owner = "";
			parameters.put("user_id", "me");
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			// A stored maxPhotostream string wins over limit, which is only its default; a limit
			// of 1 changes per_page alone.
			String temp = prefs.getString("maxPhotostream", "" + limit);
			maxImages = Integer.valueOf(temp);
			if (limit == 1)
				parameters.put("per_page", "1");
			else
				parameters.put("per_page", temp);
		}
		else
		{
			Flickr.log("Getting photos for user: " + firstUserNSID);
			parameters.put("user_id", firstUserNSID);
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			String temp = prefs.getString("maxContacts", "150");
			maxImages = Integer.valueOf(temp);
			// For another user limit is not consulted, and the page size is the maxContacts value,
			// default "150".
			parameters.put("per_page", temp);
		}
		parameters.put("page", page + "");

		WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics metrics = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(metrics);
		int largeSize = metrics.widthPixels > metrics.heightPixels ? metrics.widthPixels : metrics.heightPixels;
		// The screen-size extras use the long edge alone, as in search.
		String extraLarge = "";
		// request larger image sizes for bigger screens
		if (largeSize > 1920)
			extraLarge += ",url_k";
		else if (largeSize >= 1180)
			extraLarge += ",url_h";
		if (largeSize > 900)
			extraLarge += ",url_l";
		
		String method = "flickr.people.getPhotos";
		if (source.isFavorites())
			method = "flickr.favorites.getList";

		parameters.put("extras", Uri.encode("tags,description,media,geo,url_sq" + extraLarge + owner + ",views,count_faves,count_comments,isfavorite,date_upload,date_taken,last_update"));
		parameters.put("method", Uri.encode(method));
		
		JSONObject jroot = JSONHelpers.callJSON(getURL(), new TreeMap<String, String>(parameters), oauthToken, oauthSecret);
		try
		{
			if (Constants.DEBUG_HTTP)
				Flickr.log("JSON: " + jroot.toString(3));
			String status = jroot.getString("stat");
			if (!"ok".equals(status))
			{
				int code = jroot.getInt("code");
				if (code == 1)
				{
					throw new UserException(R.string.error_noset);
				}
				else
				{
					processError(code);
				}
			}
			
			JSONObject collection = jroot.getJSONObject("photos");
			array = collection.getJSONArray("photo");
			// Only the signed-in user's stream sets flickr's owner, taken from the first photo; an
			// NSID fetch or an empty page leaves it alone.
			if (firstUserNSID == null && array.length() > 0)
			{
				JSONObject temp = array.getJSONObject(0);
				String userId = temp.getString("owner");
				flickr.setOwner(userId);
			}
			// Following pages only from page 1 keeps the recursion one level deep. With
			// maxPhotostream 150, a full first page of 150 is not below 140, so nothing more is
			// fetched. A first page of 100 with more pages left fetches page 2, and a page 2 under
			// 250 photos ends the loop after it is appended.
			if (page == 1)
			{
				int pages = 1;
				if (collection.has("pages"))
					pages = collection.getInt("pages");
				while (page < pages && array.length() < (maxImages - 10))
				{
					page++;
					JSONArray temp = getPhotoStream(context, flickr, oauthToken, oauthSecret, source, page, firstUserNSID);
					int len = temp.length();
					for (int i = 0; i < len; i++)
						array.put(temp.get(i));
					if (len < 250)
					{
						Flickr.log("aborting getPhotoStream: " + len + " of " + array.length() + " page: " + page + " pages: " + pages);
						break;
					}
				}
			}
			
			for (int i = 0; i < array.length(); i++)
			{
				JSONObject jobject = array.getJSONObject(i);
				jobject.remove("geo_is_contact");
				jobject.remove("height_sq");
				jobject.remove("geo_is_public");
				jobject.remove("place_id");
				jobject.remove("woeid");
				jobject.remove("geo_is_family");
				jobject.remove("width_sq");
				jobject.remove("media_status");
				jobject.remove("accuracy");
				jobject.remove("geo_is_friend");
				jobject.remove("context");
			}
		}
		catch (JSONException e)
		{
			Flickr.log("JSONException", e);
			throw new UserException(R.string.error_json, e);
		}

		return array;
	}
	/**
	 * Lists a group pool's photos, always asking for owner names. The page size and the
	 * page-following target both come from maxGroups, default "150", so a full first page already
	 * meets the target. More pages are fetched only when the first page comes back more than 10
	 * short: with 150 and a first page of 120, page 2 is appended, and a page 2 below 250 ends the
	 * loop.
	 */
	public static JSONArray getGroupPhotos(Context context, Flickr flickr, String oauthToken, String oauthSecret, int page, String groupId) throws UserException
	{
		JSONArray array;
		TreeMap<String, String> parameters = new TreeMap<String, String>();
		
		parameters.put("api_key", Uri.encode(Constants.FLICKR_APIKEY));
		parameters.put("format", Uri.encode("json"));
		parameters.put("group_id", Uri.encode(groupId));
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String temp = prefs.getString("maxGroups", "150");
		int maxImages = Integer.valueOf(temp);
		parameters.put("per_page", temp);
		parameters.put("page", page + "");

		WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics metrics = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(metrics);
		int largeSize = metrics.widthPixels > metrics.heightPixels ? metrics.widthPixels : metrics.heightPixels;
		String extraLarge = "";
		// request larger image sizes for bigger screens
		if (largeSize > 1920)
			extraLarge += ",url_k";
		else if (largeSize >= 1180)
			extraLarge += ",url_h";
		if (largeSize > 900)
			extraLarge += ",url_l";

		parameters.put("extras", Uri.encode("tags,description,media,geo,owner_name,url_sq" + extraLarge + ",views,count_faves,count_comments,isfavorite,date_upload,date_taken,last_update"));
		parameters.put("method", Uri.encode("flickr.groups.pools.getPhotos"));
		
		JSONObject jroot = JSONHelpers.callJSON(getURL(), new TreeMap<String, String>(parameters), oauthToken, oauthSecret);
		try
		{
			if (Constants.DEBUG_HTTP)
				Flickr.log("JSON: " + jroot.toString(3));
			String status = jroot.getString("stat");
			if (!"ok".equals(status))
			{
				int code = jroot.getInt("code");
				if (code == 1)
				{
					throw new UserException(R.string.error_noset);
				}
				else
				{
					processError(code);
				}
			}
			
			JSONObject collection = jroot.getJSONObject("photos");
			array = collection.getJSONArray("photo");
			if (page == 1)
			{
				int pages = 1;
				if (collection.has("pages"))
					pages = collection.getInt("pages");
				while (page < pages && array.length() < (maxImages - 10))
				{
					page++;
					JSONArray temp2 = getGroupPhotos(context, flickr, oauthToken, oauthSecret, page, groupId);
					int len = temp2.length();
					for (int i = 0; i < len; i++)
						array.put(temp2.get(i));
					if (len < 250)
					{
						Flickr.log("aborting getGroupPhotos: " + len + " of " + array.length() + " page: " + page + " pages: " + pages);
						break;
					}
				}
			}
			
			for (int i = 0; i < array.length(); i++)
			{
				JSONObject jobject = array.getJSONObject(i);
				jobject.remove("geo_is_contact");
				jobject.remove("height_sq");
				jobject.remove("geo_is_public");
				jobject.remove("place_id");
				jobject.remove("woeid");
				jobject.remove("geo_is_family");
				jobject.remove("width_sq");
				jobject.remove("media_status");
				jobject.remove("accuracy");
				jobject.remove("geo_is_friend");
				jobject.remove("context");
			}
		}
		catch (JSONException e)
		{
			Flickr.log("JSONException", e);
			throw new UserException(R.string.error_json, e);
		}

		return array;
	}
	/**
	 * Returns the "photo" object from flickr.photos.getInfo. A failing stat gives an empty
	 * JSONObject instead of an exception, so callers see the failure only as missing keys. A reply
	 * without stat, or an ok reply without photo, raises error_json.
	 */
	public static JSONObject getImageInfo(String oauthToken, String oauthSecret, String photoId) throws UserException
	{
		TreeMap<String, String> parameters = new TreeMap<String, String>();
		parameters.put("api_key", Uri.encode(Constants.FLICKR_APIKEY));
		parameters.put("format", Uri.encode("json"));
		parameters.put("photo_id", Uri.encode(photoId));
		parameters.put("method", Uri.encode("flickr.photos.getInfo"));

		JSONObject jroot = JSONHelpers.callJSON(getURL(), new TreeMap<String, String>(parameters), oauthToken, oauthSecret);
		try
		{
			if (Constants.DEBUG_HTTP)
				Flickr.log("JSON: " + jroot.toString(3));
			JSONObject jobject = null;
			String status = jroot.getString("stat");
			if ("ok".equals(status))
			{
				jobject = jroot.getJSONObject("photo");
			}
			else
			{
				jobject = new JSONObject();
			}

			return jobject;
		}
		catch (JSONException e)
		{
			Flickr.log("JSONException", e);
			throw new UserException(R.string.error_json, e);
		}
	}
	
	/**
	 * Returns the "sizes" object from flickr.photos.getSizes and gives the same empty object on a
	 * failing stat; getVideoURL reads a "size" array from an object of this kind.
	 */
	public static JSONObject getImageSizes(String oauthToken, String oauthSecret, String photoId) throws UserException
	{
		TreeMap<String, String> parameters = new TreeMap<String, String>();
		parameters.put("api_key", Uri.encode(Constants.FLICKR_APIKEY));
		parameters.put("format", Uri.encode("json"));
		parameters.put("photo_id", Uri.encode(photoId));
		parameters.put("method", Uri.encode("flickr.photos.getSizes"));

		JSONObject jroot = JSONHelpers.callJSON(getURL(), new TreeMap<String, String>(parameters), oauthToken, oauthSecret);
		try
		{
			if (Constants.DEBUG_HTTP)
				Flickr.log("JSON: " + jroot.toString(3));
			JSONObject jobject = null;
			String status = jroot.getString("stat");
			if ("ok".equals(status))
			{
				jobject = jroot.getJSONObject("sizes");
			}
			else
			{
				jobject = new JSONObject();
			}

			return jobject;
		}
		catch (JSONException e)
		{
			Flickr.log("JSONException", e);
			throw new UserException(R.string.error_json, e);
		}
	}
	
	/**
	 * Requests a single page of 50 people who favorited the photo and returns the "person" array
	 * under "photo"; a failing stat gives an empty array. fromFavoritedJSON turns this result into
	 * FlickrAlbum entries.
	 */
	public static JSONArray getFavorited(String oauthToken, String oauthSecret, String photoId) throws UserException
	{
		TreeMap<String, String> parameters = new TreeMap<String, String>();
		parameters.put("api_key", Uri.encode(Constants.FLICKR_APIKEY));
		parameters.put("format", Uri.encode("json"));
		parameters.put("photo_id", Uri.encode(photoId));
		parameters.put("per_page", "50");
		parameters.put("method", Uri.encode("flickr.photos.getFavorites"));

		JSONObject jroot = JSONHelpers.callJSON(getURL(), new TreeMap<String, String>(parameters), oauthToken, oauthSecret);
		try
		{
			if (Constants.DEBUG_HTTP)
				Flickr.log("JSON: " + jroot.toString(3));
			JSONArray jarray = null;
			String status = jroot.getString("stat");
			if ("ok".equals(status))
			{
				JSONObject jobject = jroot.getJSONObject("photo");
				// the total count is ignored
				jarray = jobject.getJSONArray("person");
			}
			else
			{
				jarray = new JSONArray();
			}

			return jarray;
		}
		catch (JSONException e)
		{
			Flickr.log("JSONException", e);
			throw new UserException(R.string.error_json, e);
		}
	}

	/**
	 * Picks a video source from a "size" array, skipping non-video entries and any source
	 * containing ".swf". Entries are read in order: a "Mobile MP4" label is returned at once, and
	 * a "Site MP4" label is returned at once only when isSyncDownload is true. Otherwise it tracks
	 * a width-1080 or width-1920 source and the widest source under 1920; sync downloads prefer
	 * the former and all other calls get the latter. Any exception, including a video entry
	 * without a width, yields null.
	 */
	public static String getVideoURL(JSONObject jsizes, boolean isSyncDownload)
	{
		String url = null;
		
		try
		{
			JSONArray jsizeArray = jsizes.getJSONArray("size");
			if (jsizeArray != null)
			{
				Flickr.log("Alex - get Video URL Sizes: " + jsizeArray.toString(3));
				String url1920 = null;
				String urlLargestBelow1920 = null;
				int width1920 = 0;
				
				for (int j = 0 ; j < jsizeArray.length() ; j++)
				{
					JSONObject sizeObject = jsizeArray.getJSONObject(j);
					if (sizeObject.has("media") && "video".equals(sizeObject.getString("media")) && !sizeObject.getString("source").contains(".swf"))
					{
                        String label = sizeObject.optString("label");
                        if (label != null) {
                        	// return a labelled MP4 source directly when available
                            if ((label.equals("Site MP4")) && isSyncDownload) {
                            	Flickr.log("Alex - returning site mp4");
                                return sizeObject.getString("source");
                            }
                            if (label.equals("Mobile MP4")) {
                            	Flickr.log("Alex - returning mobile mp4");
                            	return sizeObject.getString("source");
                            }
                        }
                        
                        int sizeWidth = sizeObject.getInt("width");
                        Flickr.log("Alex - video media size: " + sizeWidth);
						// Example: video widths 640, 1280 and 1920 set url1920 from the 1920 entry
						// and urlLargestBelow1920 from 1280. A sync download returns the 1920
						// source and any other call the 1280 one. A width of exactly 1080 counts
						// only as url1920, and a later 1080 or 1920 entry replaces an earlier one.
						if (sizeWidth == 1080 || sizeWidth == 1920)
						{
                        	url1920 = sizeObject.getString("source");
                        } 
						else if ((sizeWidth > width1920) && (sizeWidth < 1920))
						{
                        	width1920 = sizeWidth;
							urlLargestBelow1920 = sizeObject.getString("source");
						}
					}
				}
                
                // Without a 1080 or 1920 entry, sync downloads fall back to the widest source
                // below 1920; if no qualifying video entry was seen, the result is null.
                if (isSyncDownload && (url1920 != null)) {
                	url = url1920;
                } else {
                	url = urlLargestBelow1920;
                }
			}
		}
		catch (Throwable t)
		{
			Flickr.log("", t);
			url = null;
		}
		
		return url;
	}

	
	/**
	 * Builds one SnapImage per photo object, in array order. id, title, media, url_sq and secret
	 * are required: a missing one makes getString throw, and the whole call becomes error_json.
	 * The other fields are copied only when present, and each image stores its array index under
	 * "sequence".
	 */
	public static List<SnapImage> fromJSON(JSONArray jarray) throws UserException
	{
		try
		{
			int len = jarray.length();
			List<SnapImage> images = new ArrayList<SnapImage>(len);
			for (int i = 0; i < len ; i++)
			{
				JSONObject jobject = jarray.getJSONObject(i);
				SnapImage f = new SnapImage();
				f.put("id", jobject.getString("id"));
				f.put("title", jobject.getString("title"));
				f.put("media", jobject.getString("media"));
				f.put("url_sq", jobject.getString("url_sq"));
				if (jobject.has("url_l") && !jobject.isNull("url_l"))
				{
					String Url_L = jobject.getString("url_l");
					f.put("url_l", Url_L);
				}
				// The larger size is stored under url_h, taken from url_h when present and
				// otherwise from url_k, so one key holds whichever of the two the server returned.
				if (jobject.has("url_h") && !jobject.isNull("url_h"))
				{
					String url_h = jobject.getString("url_h");
					f.put("url_h", url_h);
				}
				else if (jobject.has("url_k") && !jobject.isNull("url_k"))
				{
					String url_k = jobject.getString("url_k");
					f.put("url_h", url_k);
				}
				f.put("secret", jobject.getString("secret"));
				if (!jobject.isNull("tags"))
					f.put("tags", jobject.getString("tags"));
				if (jobject.has("description"))
				{
					f.put("description", jobject.getString("description"));
				}
				if (!jobject.isNull("farm"))
					f.put("farm", jobject.getString("farm"));
				if (jobject.has("owner"))
					f.put("owner", jobject.getString("owner"));
				if (jobject.has("ownername"))
					f.put("ownername", jobject.getString("ownername"));
				// Counts may arrive as strings or numbers. getString turns either into text and
				// Integer.valueOf parses it; a value that does not parse is logged and left out
				// without failing the photo.
				if (jobject.has("views"))
					try
					{
						f.put("views", Integer.valueOf(jobject.getString("views")));
					}
					catch (Throwable t)
					{
						Flickr.log("", t);
					}
				if (jobject.has("count_faves"))
					try
					{
						f.put("count_faves", Integer.valueOf(jobject.getString("count_faves")));
					}
					catch (Throwable t)
					{
						Flickr.log("", t);
					}
				if (jobject.has("count_comments"))
					try
					{
						f.put("count_comments", Integer.valueOf(jobject.getString("count_comments")));
					}
					catch (Throwable t)
					{
						Flickr.log("", t);
					}
				if (jobject.has("isfavorite"))
					try
					{
						// optInt treats both 1 and "1" as a favorite; any other value, or a
						// non-number, gives false.
						boolean isFavorite = jobject.optInt("isfavorite", 0) == 1;
						f.put("isfavorite", isFavorite);
					}
					catch (Throwable t)
					{
						Flickr.log("", t);
					}
				if (jobject.has("latitude") && jobject.has("longitude"))
				{
					Double dlon = jobject.getDouble("longitude");
					Double dlat = jobject.getDouble("latitude");
					// Coordinates are stored as a pair only when the latitude is non-zero; a
					// longitude of 0 is kept.
					if (dlon != null && dlat != 0)
					{
						f.put("longitude", dlon);
						f.put("latitude", dlat);
					}
				}

				// The date fields move from Flickr's unseparated key names to underscored ones;
				// toJson maps them back.
				if (jobject.has("dateupload"))
					f.put("date_upload", jobject.getString("dateupload"));
				if (jobject.has("datetaken"))
					f.put("date_taken", jobject.getString("datetaken"));
				if (jobject.has("lastupdate"))
					f.put("last_update", jobject.getString("lastupdate"));
				
				// store the absolute sequence
				f.put("sequence", i);
				
				images.add(f);
			}
			return images;
		}
		catch (JSONException e)
		{
			Flickr.log("JSONException", e);
			throw new UserException(R.string.error_json, e);
		}
	}

	/**
	 * Rebuilds a Flickr-style photo object from a SnapImage, the reverse of fromJSON. It restores
	 * the dateupload, datetaken and lastupdate names, writes the counts back as strings and
	 * isfavorite as 1 or 0, and so produces the shape fromJSON reads. Returns null if any put
	 * throws JSONException.
	 */
	public static JSONObject toJson(SnapImage image)
	{	
		try {
			JSONObject jobject = new JSONObject();
			jobject.put("id", (String)image.get("id"));
			jobject.put("title", (String)image.get("title"));
			jobject.put("media", image.get("media"));
			jobject.put("url_sq", image.get("url_sq"));
			
			if (image.get("url_l") != null)
				jobject.put("url_l", image.get("url_l"));
			
			// Writes the single stored large size back out as url_h.
			if (image.get("url_h") != null)
				jobject.put("url_h", image.get("url_h"));
			else if (image.get("url_k") != null)
				jobject.put("url_h", image.get("url_k"));

			jobject.put("secret", image.get("secret"));
			
			if (image.get("tags") != null)
				jobject.put("tags", image.get("tags"));
			
			if (image.get("description") != null)
				jobject.put("description", image.get("description"));
			
			if (image.get("farm") != null)
				jobject.put("farm", image.get("farm"));
			
			if (image.get("owner") != null)
				jobject.put("owner", image.get("owner"));
			
			if (image.get("ownername") != null)
				jobject.put("ownername", image.get("ownername"));
			
			if (image.get("views") != null)
				try
				{
					jobject.put("views", "" + image.get("views"));
				}
				catch (Throwable t)
				{
					Flickr.log("", t);
				}
			
			if (image.get("count_faves") != null)
				try
				{
					jobject.put("count_faves", String.valueOf(image.get("count_faves")));
				}
				catch (Throwable t)
				{
					Flickr.log("", t);
				}
			
			if (image.get("count_comments") != null)
				try
				{
					jobject.put("count_comments", String.valueOf(image.get("count_comments")));
				}
				catch (Throwable t)
				{
					Flickr.log("", t);
				}
			if (image.get("isfavorite") != null)
				try
				{
					// A non-Boolean value makes the cast throw ClassCastException, which is caught
					// and logged so the rest of the object is still built.
					boolean isFavorite = (Boolean)image.get("isfavorite");
					if (isFavorite)
						jobject.put("isfavorite", 1);
					else
						jobject.put("isfavorite", 0);
				}
				catch (Throwable t)
				{
					Flickr.log("", t);
				}
			
			if (image.get("latitude") != null && image.get("longitude") != null)
			{
				Double dlon = (Double)image.get("longitude");
				Double dlat = (Double)image.get("latitude");
				// Same rule as fromJSON: the pair is written only when the latitude is non-zero,
				// and the casts expect Double values.
				if (dlon != null && dlat != 0)
				{
					jobject.put("longitude", dlon);
					jobject.put("latitude", dlat);
				}
			}

			if (image.get("date_upload") != null)
				jobject.put("dateupload", image.get("date_upload"));
			
			if (image.get("date_taken") != null)
				jobject.put("datetaken", image.get("date_taken"));
			
			if (image.get("last_update") != null)
				jobject.put("lastupdate", image.get("last_update"));
			
			return jobject;
			
		} catch (JSONException e) {
			Flickr.log("JSONException", e);
		}
		
		return null;
		
	}
	/**
	 * Turns getFavorited's person array into FlickrAlbum maps. username and nsid must exist, while
	 * realname, iconserver, iconfarm and favedate fall back to empty strings through optString.
	 * Any failure, JSON or otherwise, becomes error_json.
	 */
	public static List<FlickrAlbum> fromFavoritedJSON(JSONArray jarray) throws UserException
	{
		try
		{
			int len = jarray.length();
			List<FlickrAlbum> users = new ArrayList<FlickrAlbum>(len);
			for (int i = 0; i < len ; i++)
			{
				JSONObject jobject = jarray.getJSONObject(i);
				FlickrAlbum user = new FlickrAlbum();
				user.put("username", jobject.getString("username"));
				user.put("realname", jobject.optString("realname"));
				user.put("iconserver", jobject.optString("iconserver"));
				user.put("nsid", jobject.getString("nsid"));
				user.put("iconfarm", jobject.optString("iconfarm"));
				user.put("favedate", jobject.optString("favedate"));

				users.add(user);
			}
			return users;
		}
		catch (Throwable t)
		{
			Flickr.log("", t);
			throw new UserException(R.string.error_json, t);
		}
	}

	/**
	 * Sets the title and description together through flickr.photos.setMeta, sending a null for
	 * either as an empty string. Code 1 becomes error_nophoto, and other failing codes go to
	 * processError.
	 */
	public static void setTitle(String oauthToken, String oauthSecret, String imageId, String title, String description) throws UserException
	{
		TreeMap<String, String> parameters = new TreeMap<String, String>();
		parameters.put("api_key", Uri.encode(Constants.FLICKR_APIKEY));
		parameters.put("format", Uri.encode("json"));
		if (description == null)
			description = "";
		if (title == null)
			title = "";
		parameters.put("title", Uri.encode(title));
		parameters.put("description", Uri.encode(description));
		parameters.put("photo_id", imageId);
		parameters.put("method", Uri.encode("flickr.photos.setMeta"));
		
		JSONObject jroot = JSONHelpers.callJSON(getURL(), new TreeMap<String, String>(parameters), oauthToken, oauthSecret);
		try
		{
			String status = jroot.getString("stat");
			if (!"ok".equals(status))
			{
				int code = jroot.getInt("code");
				if (code == 1)
				{
					throw new UserException(R.string.error_nophoto);
				}
				else
				{
					processError(code);
				}
			}
		}
		catch (JSONException e)
		{
			Flickr.log("JSONException", e);
			throw new UserException(R.string.error_json, e);
		}
	}
	
	/**
	 * Replaces a photo's whole tag string, sending null as an empty string; errors are handled as
	 * in setTitle.
	 */
	public static void setTags(String oauthToken, String oauthSecret, String imageId, String tags) throws UserException
	{
		TreeMap<String, String> parameters = new TreeMap<String, String>();
		parameters.put("api_key", Uri.encode(Constants.FLICKR_APIKEY));
		parameters.put("format", Uri.encode("json"));
		if (tags == null)
			tags = "";
		parameters.put("tags", Uri.encode(tags));
		parameters.put("photo_id", imageId);
		parameters.put("method", Uri.encode("flickr.photos.setTags"));
		
		JSONObject jroot = JSONHelpers.callJSON(getURL(), new TreeMap<String, String>(parameters), oauthToken, oauthSecret);
		try
		{
			String status = jroot.getString("stat");
			if (!"ok".equals(status))
			{
				int code = jroot.getInt("code");
				if (code == 1)
				{
					throw new UserException(R.string.error_nophoto);
				}
				else
				{
					processError(code);
				}
			}
		}
		catch (JSONException e)
		{
			Flickr.log("JSONException", e);
			throw new UserException(R.string.error_json, e);
		}
	}
	
	/**
	 * Sends date, in epoch milliseconds, as date_taken in yyyy-MM-dd HH:mm:ss using the device's
	 * default time zone; for 0 on a UTC device this is 1970-01-01 00:00:00. A failing stat or a
	 * malformed reply is only logged, not thrown.
	 */
	public static void setDate(String oauthToken, String oauthSecret, String imageId, long date) throws UserException
	{
		TreeMap<String, String> parameters = new TreeMap<String, String>();
		parameters.put("api_key", Uri.encode(Constants.FLICKR_APIKEY));
		parameters.put("format", Uri.encode("json"));
		Date d = new Date(date);
		parameters.put("date_taken", Uri.encode(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(d)));
		parameters.put("photo_id", imageId);
		parameters.put("method", Uri.encode("flickr.photos.setDates"));
		
		JSONObject jroot = JSONHelpers.callJSON(getURL(), new TreeMap<String, String>(parameters), oauthToken, oauthSecret);
		try
		{
			String status = jroot.getString("stat");
			if (!"ok".equals(status))
			{
				int code = jroot.getInt("code");
				Flickr.log("setGeo Error code= " + code);
			}
		}
		catch (JSONException e)
		{
			Flickr.log("JSONException", e);
		}
	}
	
	/**
	 * Sets a photo's location from latitude and longitude strings, each percent-encoded. As in
	 * setDate, a failing code or a malformed reply is logged and not thrown.
	 */
	public static void setGeo(String oauthToken, String oauthSecret, String imageId, String lat, String lon) throws UserException
	{
		TreeMap<String, String> parameters = new TreeMap<String, String>();
		parameters.put("api_key", Uri.encode(Constants.FLICKR_APIKEY));
		parameters.put("format", Uri.encode("json"));
		parameters.put("lat", Uri.encode(lat));
		parameters.put("lon", Uri.encode(lon));
		parameters.put("photo_id", imageId);
		parameters.put("method", Uri.encode("flickr.photos.geo.setLocation"));
		
		JSONObject jroot = JSONHelpers.callJSON(getURL(), new TreeMap<String, String>(parameters), oauthToken, oauthSecret);
		try
		{
			String status = jroot.getString("stat");
			if (!"ok".equals(status))
			{
				int code = jroot.getInt("code");
				Flickr.log("setGeo Error code= " + code);
			}
		}
		catch (JSONException e)
		{
			Flickr.log("JSONException", e);
		}
	}
}
