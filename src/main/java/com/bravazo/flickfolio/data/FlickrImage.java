package com.bravazo.flickfolio.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.bravazo.flickfolio.Constants;

import java.io.Serializable;
import java.util.HashMap;

/**
 * Property bag for one photo or video, keyed by the PROP_ constants.
 */
public class FlickrImage implements Serializable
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
	
	private HashMap<String, Object> m_data = null;

	public FlickrImage()
	{
		m_data = new HashMap<String, Object>();
	}

	public void put(String key, Object data)
	{
		m_data.put(key, data);
	}

	public Object get(String key)
	{
		return m_data.get(key);
	}

	/**
	 * Callers must set url_sq (PROP_TINYURL). A thumbnail gets the url prefix only when url_sq
	 * neither already starts with it nor is an absolute "http" address. Other types use the longer
	 * screen side as the size limit. For example, a 1080x1920 display gives 1920.
	 */
	public String getURLForType(Context activity, String url, String type)
	{
		String result = null;
		String tiny = (String)get(PROP_TINYURL);
		if (TYPE_THUMBNAIL.equals(type))
		{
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
			boolean oldRules = settings.getBoolean("extraLargePhotos", false);
			if (oldRules)
			{
				result = (String) get(PROP_XLARGEURL);
				if (result != null)
				{
					return result;
				}
			}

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
	 * Equality is by id only. The argument must be a FlickrImage, and this image's id must be
	 * non-null.
	 */
	public boolean equals(Object arg0)
	{
		FlickrImage image2 = (FlickrImage)arg0;
		String id = (String) get(PROP_ID);
		String id2 = (String) image2.get(PROP_ID);
		return id.equals(id2);
	}
}
