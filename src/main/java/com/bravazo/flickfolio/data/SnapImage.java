/*
 * Keeps one item's properties in a map and derives from them what the app needs: its download
 * address for a size, the local file it is stored in, an album view of it, a video cache key and
 * its label under a sort order. Local items skip the URL rules and use the shared library's uri.
 * The two getURLForType overloads chain: the Context form measures the screen and passes the
 * longer side on as max.
 */
package com.bravazo.flickfolio.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.bravazo.flickfolio.Constants;
import com.bravazo.flickfolio.SDKHelper;
import com.bravazo.sharedlibrary.PhotoUtils;

import java.io.File;
import java.io.Serializable;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

/**
 * Property bag for one photo, video or folder, keyed by the PROP_ constants and the service's
 * field names. m_data is public: local and network items hand it to the shared library as is.
 */
public class SnapImage implements Serializable
{
	private static final long	serialVersionUID		= -5131119271270588834L;
	public final static String	PROP_ID					= "id";
	public final static String	PROP_SECRET				= "secret";
	public final static String	PROP_CAPTION			= "title";
	public final static String	PROP_DESCRIPTION		= "description";
	public final static String	PROP_FORMAT				= "media";
	public final static String	PROP_TINYURL			= "url_sq";
	public final static String	PROP_LARGEURL			= "url_l";
	public final static String  PROP_XLARGEURL			= "url_h";
	public final static String	PROP_TAGS				= "tags";
	public final static String	PROP_ALBUMINDEX			= "aindex";
	public final static String	PROP_SLIDESHOWPOSITION	= "tindex";

	public final static String	TYPE_IMAGE				= "image";
	public final static String	TYPE_VIDEO				= "video";
	public final static String	TYPE_THUMBNAIL			= "thumbnail";

	public final static String  FORMAT_JPG				= "photo";
	public final static String  FORMAT_MP4				= "video";
	
	/**
	 * Every accessor reads this map, and toAlbum and SnapAlbumOperations.fromJSON assign it
	 * directly, so whatever replaces it must not leave it null.
	 */
	public HashMap<String, Object> m_data = null;

	public SnapImage()
	{
		m_data = new HashMap<String, Object>();
	}

	public void put(String key, Object data)
	{
		m_data.put(key, data);
	}

	@SuppressWarnings("unchecked")
	public <T> T get(String key)
	{
		// Unchecked cast to whatever type the caller assigns the result to. A wrong type fails at
		// the caller with a ClassCastException, and a missing key gives null.
		return (T) m_data.get(key);
	}

	/**
	 * A service item needs url_sq (PROP_TINYURL). A thumbnail gets the url prefix only when url_sq
	 * neither already starts with it nor is an absolute "http" address. Other types use the longer
	 * screen side as the size limit. For example, a 1080x1920 display gives 1920.
	 */
	public String getURLForType(Context activity, String url, String type)
	{
		String result = null;
		// A device, network or DLNA item has no service URL: its address is where it is read from.
		if (PhotoUtils.isLocal(m_data))
		{
			return PhotoUtils.uri(m_data);
		}
		String tiny = (String)get(PROP_TINYURL);
		if (TYPE_THUMBNAIL.equals(type))
		{
			// Unlike the int overload, this check also leaves url_sq alone when it starts with
			// "http".
			if (url != null && !tiny.startsWith(url) && !tiny.startsWith("http"))
			{
				result = url + Constants.convertThumbnail(activity, tiny);
			}
			else
			{
				result = Constants.convertThumbnail(activity, tiny);
			}
		}
		else
		{
            WindowManager windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
            DisplayMetrics dis = new DisplayMetrics();
            windowManager.getDefaultDisplay().getMetrics(dis);
            // max is the longer side in either orientation, so rotating the device does not change
            // which size is chosen.
            int max = dis.widthPixels;
            int sh = dis.heightPixels;            
            if (sh > max)
            {
            	max = sh;
            }
			result = getURLForType(activity, max, url, type);
		}
		return result;
	}
	
	/**
	 * The "extraLargePhotos" preference first tries url_h. A max over 900 then tries url_l.
	 * Otherwise the URL comes from url_sq by cutting at its last "_s" and appending "_z.jpg", so
	 * ".../1_ab_s.jpg" becomes ".../1_ab_z.jpg". url_sq must contain "_s", or substring gets -1
	 * and throws.
	 */
	public String getURLForType(Context context, int max, String url, String type)
	{
		String result = null;
		// As above.
		if (PhotoUtils.isLocal(m_data))
		{
			return PhotoUtils.uri(m_data);
		}
		String tiny = (String)get(PROP_TINYURL);
		if (TYPE_THUMBNAIL.equals(type))
		{
			if (url != null && !tiny.startsWith(url))
			{
				result = url + Constants.convertThumbnail(context, tiny);
			}
			else
			{
				result = Constants.convertThumbnail(context, tiny);
			}
		}
		else
		{
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
			// With the preference on, url_h wins when the item has one; without it the choice
			// falls through to the size rules below.
			boolean oldRules = settings.getBoolean("extraLargePhotos", false);
			if (oldRules)
			{
				result = (String) get(PROP_XLARGEURL);
				if (result != null)
				{
					return result;
				}
			}

			// Over 900 pixels url_l is preferred. A smaller screen, or an item without url_l, gets
			// the _z size derived from url_sq.
			if (max > 900)
			{
				result = (String)get(PROP_LARGEURL);
				if (result != null)
				{
					return result;
				}
			}
			int index = tiny.lastIndexOf("_s");
			if (url != null && !tiny.startsWith(url))
			{
				result = url + tiny.substring(0, index) + "_z.jpg";
			}
			else
			{
				result = tiny.substring(0, index) + "_z.jpg";
			}
		}
		return result;
	}

	/**
	 * Where the image of the given type ("image" or "thumbnail") is stored once downloaded:
	 * <photo storage>/.<album id>/.<image id>/<last segment of its URL>, as Bravazo.getImage
	 * stores it.
	 */
	public String getFileName(Context context, SnapAlbum album, String type)
	{
		String url = getURLForType(context, album.getURL((String) get("farm")), type);
		String dir = "." + album.get("id") + "/." + get("id") + "/";
		// The substring from the last '/' keeps the leading slash and File.getName drops it, so
		// ".../123_ab_z.jpg" gives "123_ab_z.jpg", whatever base was put before it.
		String name = new File(url.substring(url.lastIndexOf('/'))).getName();
		return SDKHelper.getExistingPhotoFile(context, dir + name).getAbsolutePath();
	}

	/**
	 * A folder (type "folder") is listed like an image but opens like an album.
	 */
	public boolean isAlbum()
	{
		return "folder".equals(get("type"));
	}

	/**
	 * An album sharing this item's m_data, so changes to one show in the other.
	 */
	public SnapAlbum toAlbum()
	{
		SnapAlbum album = new SnapAlbum();
		album.m_data = m_data;
		return album;
	}

	/**
	 * The video cache keeps one copy per item: the key is the id, which stays the same when the
	 * service hands out another stream address. Without an id the url is the key.
	 */
	public String getVideoCacheKey(String url)
	{
		Object id = get("id");
		return id != null ? id.toString() : url;
	}

	/**
	 * The fast-scroll label of this item under a sort order (the SnapAlbum.SORT_ values, read from
	 * the same fields Bravazo sorts by): a date for the date orders, the count for the count
	 * orders, the first letter of the title, or the type. Null when the item has no such value or
	 * the order (custom, name) has no label.
	 */
	public String getStringForSort(int sort)
	{
		switch (sort)
		{
			case SnapAlbum.SORT_DATE_TAKEN:
				// A Long date_taken_long is read as milliseconds since 1970; otherwise the text
				// date_taken is parsed.
				if (get("date_taken_long") instanceof Long)
					return DateFormat.getDateInstance(DateFormat.MEDIUM).format(new Date((Long) get("date_taken_long")));
				// "2019-05-04 10:00:00"
				String taken = (String) get("date_taken");
				try
				{
					// parse reads only the leading yyyy-MM-dd and ignores the time after it. A
					// missing or differently shaped value throws and gives null.
					return DateFormat.getDateInstance(DateFormat.MEDIUM).format(new SimpleDateFormat("yyyy-MM-dd").parse(taken));
				}
				catch (Throwable t)
				{
					return null;
				}
			case SnapAlbum.SORT_DATE_UPLOADED:
				return secondsToDate(get("date_upload"));
			case SnapAlbum.SORT_LAST_MODIFIED:
				if (get("date_long") instanceof Long)
					return DateFormat.getDateInstance(DateFormat.MEDIUM).format(new Date((Long) get("date_long")));
				// A Long date_long wins; otherwise last_update is used, falling back to
				// date_update, read as seconds.
				return secondsToDate(get("last_update") != null ? get("last_update") : get("date_update"));
			case SnapAlbum.SORT_MOST_VIEWS:
				return count(get("views"));
			case SnapAlbum.SORT_MOST_COMMENTS:
				return count(get("count_comments"));
			case SnapAlbum.SORT_MOST_FAVORITES:
				return count(get("count_faves"));
			case SnapAlbum.SORT_PHOTOS:
				return count(get("photos"));
			case SnapAlbum.SORT_NAME:
			case SnapAlbum.SORT_TITLE:
				String title = (String) get("title");
				if (title == null || title.trim().length() == 0)
					return null;
				// The label is the first character after trimming, upper-cased, so "  apple" gives
				// "A".
				return title.trim().substring(0, 1).toUpperCase();
			case SnapAlbum.SORT_FILETYPE:
				return (String) get("type");
			default:
				return null;
		}
	}

	/**
	 * The service sends dates as seconds since 1970, as text.
	 */
	private static String secondsToDate(Object seconds)
	{
		try
		{
			// Seconds are multiplied by 1000 for Date's milliseconds. A null or non-numeric value
			// throws and gives null.
			return DateFormat.getDateInstance(DateFormat.MEDIUM).format(new Date(Long.parseLong(seconds.toString()) * 1000L));
		}
		catch (Throwable t)
		{
			return null;
		}
	}

	private static String count(Object value)
	{
		return value != null ? value.toString() : null;
	}

	/**
	 * Equality is by id only. The argument must be a SnapImage, and this image's id must be
	 * non-null.
	 */
	public boolean equals(Object arg0)
	{
		SnapImage image2 = (SnapImage)arg0;
		String id = (String) get(PROP_ID);
		String id2 = (String) image2.get(PROP_ID);
		return id.equals(id2);
	}
}
