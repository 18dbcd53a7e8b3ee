/*
 * Holds one activity entry as a string-keyed property map, filled through put and read through get
 * with the PROP_ keys or with ad hoc keys such as "group", "contact" and "search". getURL builds a
 * static host base address from the stored farm value, the is* checks only test whether a key is
 * present, and compareTo orders entries by title ignoring case.
 */
package com.bravazo.flickfolio.data;

import java.io.Serializable;
import java.util.HashMap;

public final class FlickrActivity implements Serializable, Comparable
{
	private static final long	serialVersionUID	= -6405256322107778503L;
	private HashMap<String, Object>			m_data				= null;

	public final static String	PROP_ID				= "id";
	public final static String	PROP_TITLE			= "title";
	public final static String	PROP_DESCRIPTION	= "description";
	public final static String	PROP_IMAGECOUNT		= "photos";
	public final static String	PROP_CATEGORY		= "category";
	public final static String	PROP_FARM			= "farm";

	public final static String  INTERESTING = "INTERESTINGNESS";
	public final static String  CONTACTS = "CONTACTS";
	public final static String  FAVORITES = "FAVORITES";
	public final static String  PHOTOSTREAM = "PHOTOSTREAM";
	public final static String  GROUPLIST = "GROUPLIST";
	public final static String  CONTACTLIST = "CONTACTLIST";
	public final static String  SEARCH = "SEARCH";
	public final static String  NOSET = "NOSET";
	public final static String  POPULAR = "POPULAR";

	public FlickrActivity()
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
	 * The stored farm property wins over the argument, which is used only when no farm was put;
	 * getURL("3") on an entry holding farm 5 yields the farm5 host.
	 */
	public String getURL(String farm)
	{
		Object o = get(PROP_FARM);
		if (o == null)
		{
			return "http://farm" + farm + ".static.flickr.com/";
		}
		else
		{
			return "http://farm" + get(PROP_FARM) + ".static.flickr.com/";
		}
	}

	public boolean isGroup()
	{
		return get("group") != null;
	}

	public boolean isContact()
	{
		return get("contact") != null;
	}

	public boolean isSearch()
	{
		return get("search") != null;
	}

	@Override
	public int compareTo(Object album)
	{
		int result = 0;
		// Case is folded on both sides, so "apple" sorts before "Banana"; an argument of any other
		// type compares as equal (0).
		if (album instanceof FlickrActivity)
		{
			String mytitle = (String)get(FlickrActivity.PROP_TITLE);
			String othertitle = (String)((FlickrActivity)album).get(FlickrActivity.PROP_TITLE);
			result = mytitle.toLowerCase().compareTo(othertitle.toLowerCase());
		}
		return result;
	}
}
