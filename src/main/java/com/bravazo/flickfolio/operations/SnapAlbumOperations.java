/*
 * Turns Flickr replies about albums into SnapAlbum-family objects and performs photoset edits.
 * Calls go through the private call helper, which adds the fixed parameters, logs an analytics
 * event and maps a failed stat to a UserException; getList and the paging loops build on it. get
 * and fromJSON work as a pair: get gathers raw JSON (device albums, a network share's folders, or
 * photosets with their collections attached), and fromJSON turns each entry into an album. The
 * pseudo-album factories build the fixed entries shown ahead of the fetched ones.
 */
package com.bravazo.flickfolio.operations;

import android.content.Context;
import android.net.Uri;

import com.bravazo.flickfolio.Constants;
import com.bravazo.flickfolio.R;
import com.bravazo.flickfolio.data.SnapAlbum;
import com.bravazo.flickfolio.data.SnapAlbumType;
import com.bravazo.flickfolio.data.SnapCollection;
import com.bravazo.flickfolio.data.SnapImage;
import com.bravazo.flickfolio.exceptions.UserException;
import com.bravazo.flickfolio.http.JSONHelpers;
import com.bravazo.sharedlibrary.Analytics;
import com.bravazo.sharedlibrary.LoadLocalAlbums;
import com.bravazo.sharedlibrary.LoadSMBPhotos;
import com.bravazo.sharedlibrary.LocalTabHelper;
import com.bravazo.sharedlibrary.PhotoUtils;
import com.bravazo.sharedlibrary.RemoteConfig;
import com.bravazo.sharedlibrary.SMBConnection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Flickr REST calls for albums (photosets), collections, contacts, groups and recent activity,
 * plus the fixed pseudo-albums of the album list. Like SnapImageOperations, every call sends
 * format=json with the app API key, and a "stat" other than "ok" becomes a UserException.
 */
public class SnapAlbumOperations extends SnapBasicOperations {

	/**
	 * The collection that holds the albums in no collection of the user's. The categories view
	 * places it first.
	 */
	public static final String NO_COLLECTION = "991";

	/**
	 * Uri.encode percent-escapes reserved characters, so a value keeps its meaning inside the
	 * query; every parameter value here passes through it.
	 */
	public static String encode(String value) {
		return Uri.encode(value);
	}

	/**
	 * Albums whose photos belong to other people (interesting, favorites, contacts' photos) and
	 * the lists of people and groups: nothing of the user's own can be uploaded, edited or synced
	 * there.
	 */
	public static boolean isOtherAlbum(SnapAlbum album) {
		Object id = album.get("id");
		// An album without an id gives false, since each constant's equals rejects null.
		return SnapAlbum.INTERESTING.equals(id) || SnapAlbum.FAVORITES.equals(id) || SnapAlbum.CONTACTS.equals(id)
				|| SnapAlbum.CONTACTLIST.equals(id) || SnapAlbum.GROUPLIST.equals(id) || SnapAlbum.RECENTACTIVITY.equals(id);
	}

	/**
	 * The root albums of a tab as JSON, as fromJSON reads them back: the device's albums, the
	 * folders of the active network share (none without one), or the user's photosets. Photosets
	 * carry the collections they are in under "collections". Page 0 or less fetches every page.
	 */
	public static JSONArray get(Context context, Bravazo bravazo, int type, String oauthToken, String oauthSecret, int page) throws UserException {
		// The local and network tabs never reach the service, so page and the tokens play no part
		// there.
		if (type == LocalTabHelper.TYPE_LOCAL)
			return LoadLocalAlbums.loadAlbums(context);
		if (type == LocalTabHelper.TYPE_NETWORK) {
			SMBConnection connection = LoadSMBPhotos.activeConnection(context);
			// No active share gives an empty array rather than an error, so the tab simply lists
			// no albums.
			return connection == null ? new JSONArray() : LoadSMBPhotos.loadAlbums(context, connection);
		}
		JSONArray albums = new JSONArray();
		// Page 1 or more fetches only that page: pages equals current, so the loop runs once. Page
		// 0 or less starts at 1 and takes the page count from the replies, so 3 pages of 500 sets
		// take three calls.
		int current = page > 0 ? page : 1;
		int pages = current;
		try {
			do {
				TreeMap<String, String> params = new TreeMap<String, String>();
				params.put("per_page", "500");
				params.put("page", "" + current);
				// Error code 1 surfaces as error_nouser.
				JSONObject json = call("flickr.photosets.getList", params, "api_getsets", oauthToken, oauthSecret, R.string.error_nouser);
				JSONObject photosets = json.getJSONObject("photosets");
				JSONArray photoset = photosets.optJSONArray("photoset");
				if (photoset != null) {
					for (int idx = 0; idx < photoset.length(); idx++) {
						JSONObject set = photoset.getJSONObject(idx);
						// Each set that carries an owner updates bravazo's owner, so the last one
						// read wins.
						if (set.has("owner"))
							bravazo.setOwner(set.getString("owner"));
						albums.put(set);
					}
				}
				if (page <= 0)
					pages = photosets.optInt("pages", 1);
				current++;
			} while (current <= pages);

			// Collections are fetched once after all pages and matched by set id; a set held by
			// several collections gets all of them.
			Map<String, JSONArray> collections = getCollections(oauthToken, oauthSecret);
			for (int idx = 0; idx < albums.length(); idx++) {
				JSONObject set = albums.getJSONObject(idx);
				JSONArray in = collections.get(set.getString("id"));
				if (in != null)
					set.put("collections", in);
			}
		} catch (JSONException e) {
			Bravazo.log("JSONException", e);
			throw new UserException(R.string.error_json, e);
		}
		return albums;
	}

	/**
	 * The collection tree (flickr.collections.getTree) as set id to the collections ({id, title})
	 * directly holding that set. A user without collections, or a reply without the tree, gives
	 * an empty map: collections only group albums, the albums stand without them.
	 */
	private static Map<String, JSONArray> getCollections(String oauthToken, String oauthSecret) throws UserException, JSONException {
		TreeMap<String, String> params = new TreeMap<String, String>();
		params.put("api_key", encode(Constants.FLICKR_APIKEY));
		params.put("format", encode("json"));
		params.put("method", encode("flickr.collections.getTree"));

		Analytics.logGoogleEvent("api_getcollections");

		// Built by hand rather than through call, because call throws on a failed stat. Here a
		// failed stat is logged and gives an empty map.
		JSONObject json = JSONHelpers.callJSON(getURL(), new TreeMap<String, String>(params), oauthToken, oauthSecret);
		Map<String, JSONArray> result = new HashMap<String, JSONArray>();
		if (!"ok".equals(json.getString("stat"))) {
			Bravazo.log("get collections error: " + json.toString(3));
			return result;
		}
		JSONObject tree = json.optJSONObject("collections");
		if (tree != null)
			addCollections(tree.optJSONArray("collection"), result);
		return result;
	}

	/**
	 * Walks the tree depth first: each collection's own sets are recorded, then its child
	 * collections. A set therefore lists only the collections that hold it directly, never their
	 * parents.
	 */
	private static void addCollections(JSONArray collections, Map<String, JSONArray> result) throws JSONException {
		if (collections == null)
			return;
		for (int idx = 0; idx < collections.length(); idx++) {
			JSONObject collection = collections.getJSONObject(idx);
			// One entry object is added to the array of every set this collection holds.
			JSONObject entry = new JSONObject();
			entry.put("id", collection.getString("id"));
			entry.put("title", content(collection, "title"));
			JSONArray sets = collection.optJSONArray("set");
			if (sets != null) {
				for (int ix = 0; ix < sets.length(); ix++) {
					String setId = sets.getJSONObject(ix).getString("id");
					JSONArray in = result.get(setId);
					if (in == null) {
						in = new JSONArray();
						result.put(setId, in);
					}
					in.put(entry);
				}
			}
			addCollections(collection.optJSONArray("collection"), result);
		}
	}

	/**
	 * The service sends texts either plain or as {"_content": text}.
	 */
	private static String content(JSONObject json, String key) {
		// optJSONObject gives null when the value is a plain string, which then falls to
		// optString; a missing key gives "".
		JSONObject object = json.optJSONObject(key);
		if (object != null)
			return object.optString("_content", "");
		return json.optString(key, "");
	}

	/**
	 * An entry of get: a device or network album keeps the shared library's properties; a
	 * photoset gives an album with id, title, description, item count ("photos", photos and
	 * videos), date_update and its collections under "category" (the no-collection collection
	 * when it is in none).
	 */
	public static SnapImage fromJSON(Context context, JSONObject json) throws JSONException {
		SnapAlbum album = new SnapAlbum();
		// Device and network entries carry the shared library's local-type property. Their whole
		// map comes from the shared library, and none of the photoset fields below apply.
		if (json.has(PhotoUtils.getPROP_LOCAL_TYPE())) {
			album.m_data = PhotoUtils.fromJSON(json);
			return album;
		}
		album.put("id", json.getString("id"));
		album.put("title", content(json, "title"));
		album.put("description", content(json, "description"));
		// Photos and videos are added together, so 10 photos and 2 videos give 12; a missing field
		// counts as 0.
		album.put("photos", json.optInt("photos", 0) + json.optInt("videos", 0));
		if (json.has("date_update"))
			album.put("date_update", json.getString("date_update"));
		// farm is kept only while the remote flickr_usefarm flag is on.
		if (RemoteConfig.bool("flickr_usefarm") && json.has("farm"))
			album.put("farm", json.getString("farm"));
		List<SnapCollection> category = new ArrayList<SnapCollection>();
		JSONArray collections = json.optJSONArray("collections");
		if (collections != null) {
			for (int idx = 0; idx < collections.length(); idx++) {
				JSONObject collection = collections.getJSONObject(idx);
				category.add(new SnapCollection(collection.getString("id"), collection.optString("title")));
			}
		}
		// An album in no collection is filed under NO_COLLECTION with the set_withoutcollection
		// title, so every album has at least one category.
		if (category.isEmpty())
			category.add(new SnapCollection(NO_COLLECTION, context.getString(R.string.set_withoutcollection)));
		album.put("category", category);
		return album;
	}

	/**
	 * One of the fixed albums listed ahead of the user's own. Their sequence (and album sequence)
	 * is their place in that list, below the 100 and up that fetched albums get.
	 */
	private static SnapAlbum pseudoAlbum(Context context, String id, int title, int sequence) {
		SnapAlbum album = new SnapAlbum();
		album.put("id", id);
		album.put("title", context.getString(title));
		album.put("sequence", sequence);
		album.put("asequence", sequence);
		return album;
	}

	public static SnapAlbum getInteresting(Context context) {
		// Sequences 0 to 7 fix the order of the list: interesting first, photos without a set
		// last.
		return pseudoAlbum(context, SnapAlbum.INTERESTING, R.string.set_exploreinteresting, 0);
	}

	public static SnapAlbum getFavorites(Context context) {
		return pseudoAlbum(context, SnapAlbum.FAVORITES, R.string.set_explorefavorites, 1);
	}

	public static SnapAlbum getContactsPhotos(Context context) {
		return pseudoAlbum(context, SnapAlbum.CONTACTS, R.string.set_recentcontactphotos, 2);
	}

	public static SnapAlbum getContactList(Context context) {
		return pseudoAlbum(context, SnapAlbum.CONTACTLIST, R.string.set_explorecontacts, 3);
	}

	public static SnapAlbum getGroupList(Context context) {
		return pseudoAlbum(context, SnapAlbum.GROUPLIST, R.string.set_exploregroups, 4);
	}

	public static SnapAlbum getRecentActivity(Context context) {
		return pseudoAlbum(context, SnapAlbum.RECENTACTIVITY, R.string.set_recentactivity, 5);
	}

	public static SnapAlbum getPhotostream(Context context) {
		return pseudoAlbum(context, SnapAlbum.PHOTOSTREAM, R.string.set_recentphotostream, 6);
	}

	public static SnapAlbum getNoSet(Context context) {
		return pseudoAlbum(context, SnapAlbum.NOSET, R.string.set_photoswithoutsets, 7);
	}

	/**
	 * The user's contacts (flickr.contacts.getList), up to 1000.
	 */
	public static JSONArray getContacts(String oauthToken, String oauthSecret) throws UserException {
		return getList("flickr.contacts.getList", "1000", "api_getcontacts", "contacts", "contact", oauthToken, oauthSecret);
	}

	/**
	 * The items of one page of a list method's answer, under json[listKey][itemKey]; none when it holds none.
	 */
	private static JSONArray getList(String method, String perPage, String event, String listKey, String itemKey, String oauthToken, String oauthSecret) throws UserException {
		TreeMap<String, String> params = new TreeMap<String, String>();
		params.put("per_page", perPage);
		try {
			// A missing listKey object throws JSONException and is reported as error_json. A
			// missing item array only gives an empty list.
			JSONArray items = call(method, params, event, oauthToken, oauthSecret).getJSONObject(listKey).optJSONArray(itemKey);
			return items != null ? items : new JSONArray();
		} catch (JSONException e) {
			Bravazo.log("JSONException", e);
			throw new UserException(R.string.error_json, e);
		}
	}

	/**
	 * Calls the method with the params (api_key, format and method added) as the event, and returns the answer
	 * once its stat is ok. A failure's code n (from 1) among codeErrors surfaces as that text, any other
	 * through processError.
	 */
	private static JSONObject call(String method, TreeMap<String, String> params, String event, String oauthToken, String oauthSecret, int... codeErrors) throws UserException, JSONException {
		// params is changed in place, so the caller's map gains api_key, format and method.
		params.put("api_key", encode(Constants.FLICKR_APIKEY));
		params.put("format", encode("json"));
		params.put("method", encode(method));

		Analytics.logGoogleEvent(event);

		// A copy of the sorted map is handed to the request, so it gets its own map.
		JSONObject json = JSONHelpers.callJSON(getURL(), new TreeMap<String, String>(params), oauthToken, oauthSecret);
		if (!"ok".equals(json.getString("stat"))) {
			Bravazo.log(method + " error: " + json.toString(3));
			// Codes index codeErrors from 1. With (error_notitle, error_nophoto), code 2 gives
			// error_nophoto and code 3 goes to processError. An error reply without "code" throws
			// JSONException.
			int code = json.getInt("code");
			if (code >= 1 && code <= codeErrors.length)
				throw new UserException(codeErrors[code - 1]);
			processError(code);
		}
		return json;
	}

	/**
	 * A contact opens as an album of that person's photos: its id is their user id.
	 */
	public static SnapAlbum fromContactJSON(JSONObject json) throws JSONException {
		SnapAlbum contact = new SnapAlbum();
		contact.put("id", json.getString("nsid"));
		contact.put("owner", json.getString("nsid"));
		// username is required and doubles as the title; realname and location become "" when
		// absent.
		contact.put("username", json.getString("username"));
		contact.put("title", json.getString("username"));
		contact.put("realname", json.optString("realname"));
		contact.put("location", json.optString("location"));
		contact.put("contact", true);
		return contact;
	}

	/**
	 * The groups whose pools the user can see and add to (flickr.groups.pools.getGroups).
	 */
	public static JSONArray getGroups(String oauthToken, String oauthSecret) throws UserException {
		return getList("flickr.groups.pools.getGroups", "400", "api_getgroups", "groups", "group", oauthToken, oauthSecret);
	}

	/**
	 * A group opens as the album of its pool: its id is the group id.
	 */
	public static SnapAlbum fromGroupJSON(JSONObject json) throws JSONException {
		SnapAlbum group = new SnapAlbum();
		group.put("id", json.getString("nsid"));
		group.put("name", json.getString("name"));
		group.put("title", json.getString("name"));
		// photos is set only when the reply has it, so a group without it has no count rather than
		// 0.
		if (json.has("photos"))
			group.put("photos", json.optInt("photos", 0));
		group.put("group", true);
		return group;
	}

	/**
	 * Recent comments and favorites on the user's photos (flickr.activity.userPhotos), in the
	 * service's default timeframe: the first 50 items, or every page with allPages.
	 */
	public static JSONArray getActivityUserPhotos(String oauthToken, String oauthSecret, boolean allPages) throws UserException {
		JSONArray result = new JSONArray();
		// Without allPages, pages stays 1 and a single page of 50 is read. With it, the count is
		// taken from each reply.
		int page = 1;
		int pages = 1;
		try {
			do {
				TreeMap<String, String> params = new TreeMap<String, String>();
				params.put("per_page", "50");
				params.put("page", "" + page);
				JSONObject items = call("flickr.activity.userPhotos", params, "api_recentactivity", oauthToken, oauthSecret).getJSONObject("items");
				JSONArray item = items.optJSONArray("item");
				if (item != null)
					for (int idx = 0; idx < item.length(); idx++)
						result.put(item.get(idx));
				if (allPages)
					pages = items.optInt("pages", 1);
				page++;
			} while (page <= pages);
			return result;
		} catch (JSONException e) {
			Bravazo.log("JSONException", e);
			throw new UserException(R.string.error_json, e);
		}
	}

	/**
	 * One photo of the recent activity, with its events under "activity" (each with type,
	 * user, username, dateadded and text). Null for an item that is not a photo.
	 */
	public static SnapAlbumType fromActivityJSON(JSONObject json) throws JSONException {
		// Any other type gives null, so callers must skip null results.
		if (!"photo".equals(json.optString("type")))
			return null;
		SnapAlbumType photo = new SnapAlbumType();
		photo.put("id", json.getString("id"));
		photo.put("secret", json.getString("secret"));
		photo.put("server", json.optString("server"));
		photo.put("owner", json.optString("owner"));
		photo.put("title", content(json, "title"));
		photo.put("views", json.optInt("views", 0));
		photo.put("comments", json.optInt("comments", 0));
		photo.put("faves", json.optInt("faves", 0));
		if (RemoteConfig.bool("flickr_usefarm") && json.has("farm"))
			photo.put("farm", json.getString("farm"));
		List<SnapAlbumType> activity = new ArrayList<SnapAlbumType>();
		JSONObject events = json.optJSONObject("activity");
		JSONArray event = events != null ? events.optJSONArray("event") : null;
		if (event != null) {
			for (int idx = 0; idx < event.length(); idx++) {
				JSONObject e = event.getJSONObject(idx);
				SnapAlbumType entry = new SnapAlbumType();
				entry.put("type", e.optString("type"));
				entry.put("user", e.optString("user"));
				entry.put("username", e.optString("username"));
				entry.put("dateadded", e.optString("dateadded"));
				// An event's text comes from its _content; an event without text gets "".
				entry.put("text", e.optString("_content"));
				activity.add(entry);
			}
		}
		photo.put("activity", activity);
		return photo;
	}

	/**
	 * Creates a photoset with its first photo and returns its id. Code 1 (no title) surfaces as
	 * error_notitle and code 2 as error_nophoto.
	 */
	public static String create(String oauthToken, String oauthSecret, String title, String description, String primaryPhotoId) throws UserException {
		TreeMap<String, String> params = new TreeMap<String, String>();
		params.put("title", encode(title));
		// The description is sent only when one is given.
		if (description != null)
			params.put("description", encode(description));
		params.put("primary_photo_id", encode(primaryPhotoId));
		try {
			JSONObject json = call("flickr.photosets.create", params, "api_createset", oauthToken, oauthSecret, R.string.error_notitle, R.string.error_nophoto);
			// The new set's id is read from photoset.id in the reply; a reply without it throws
			// and is reported as error_json.
			return json.getJSONObject("photoset").getString("id");
		} catch (JSONException e) {
			Bravazo.log("JSONException", e);
			throw new UserException(R.string.error_json, e);
		}
	}

	/**
	 * Deletes the photoset, not its photos. Code 1 surfaces as error_noset.
	 */
	public static void delete(String oauthToken, String oauthSecret, String photosetId) throws UserException {
		TreeMap<String, String> params = new TreeMap<String, String>();
		params.put("photoset_id", encode(photosetId));
		try {
			call("flickr.photosets.delete", params, "api_deleteset", oauthToken, oauthSecret, R.string.error_noset);
		} catch (JSONException e) {
			Bravazo.log("JSONException", e);
			throw new UserException(R.string.error_json, e);
		}
	}

	/**
	 * Sets a photoset's title and description. Code 1 surfaces as error_noset.
	 */
	public static void editMeta(String oauthToken, String oauthSecret, String photosetId, String title, String description) throws UserException {
		TreeMap<String, String> params = new TreeMap<String, String>();
		params.put("photoset_id", encode(photosetId));
		params.put("title", encode(title));
		// A null description is sent as an empty string.
		params.put("description", encode(description != null ? description : ""));
		try {
			call("flickr.photosets.editMeta", params, "api_editset", oauthToken, oauthSecret, R.string.error_noset);
		} catch (JSONException e) {
			Bravazo.log("JSONException", e);
			throw new UserException(R.string.error_json, e);
		}
	}
}
