/*
 * Holds one album or virtual album as a string-keyed property map, set with put and read with get.
 * Special albums are marked either by an id equal to one of the upper-case constants or by the
 * presence of keys such as "group", "favorites" or "search", which the is* methods test.
 * compareTo, helped by getInt, sorts titles that start with a number and a space by that number
 * and places them ahead of all other titles.
 */
package com.bravazo.flickfolio.data;

import java.io.Serializable;
import java.util.HashMap;

public final class FlickrAlbum implements Serializable, Comparable
{
	private static final long			serialVersionUID	= -6405256322107778503L;

	private HashMap<String, Object>		m_data				= null;

	public final static String			PROP_ID				= "id";
	public final static String			PROP_TITLE			= "title";
	public final static String			PROP_DESCRIPTION	= "description";
	public final static String			PROP_IMAGECOUNT		= "photos";
	public final static String			PROP_CATEGORY		= "category";
	public final static String			PROP_FARM			= "farm";

	/**
	 * Sort order codes; nothing in this class reads them.
	 */
	public final static int				SORT_DATE_TAKEN		= 1;
	public final static int				SORT_DATE_UPLOADED	= 2;
	public final static int				SORT_LAST_MODIFIED	= 3;
	public final static int				SORT_MOST_VIEWS		= 4;
	public final static int				SORT_MOST_COMMENTS	= 5;
	public final static int				SORT_MOST_FAVORITES	= 6;
	public final static int				SORT_TITLE			= 7;

	public final static String			INTERESTING			= "INTERESTINGNESS";
	public final static String			CONTACTS			= "CONTACTS";
	public final static String			FAVORITES			= "FAVORITES";
	public final static String			PHOTOSTREAM			= "PHOTOSTREAM";
	public final static String			GROUPLIST			= "GROUPLIST";
	public final static String			CONTACTLIST			= "CONTACTLIST";
	public final static String			SEARCH				= "SEARCH";
	public final static String			NOSET				= "NOSET";
	public final static String			RECENTACTIVITY		= "RECENTACTIVITY";
	public final static String			POPULAR				= "POPULAR";

	public FlickrAlbum()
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
	 * Returns an https base address; a stored farm property overrides the argument, which is used
	 * only when none was put.
	 */
	public String getURL(String farm)
	{
		Object o = get(PROP_FARM);
		if (o == null)
		{
			return "https://farm" + farm + ".static.flickr.com/";
		}
		else
		{
			return "https://farm" + get(PROP_FARM) + ".static.flickr.com/";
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

	public boolean isFavorites()
	{
		return get("favorites") != null;
	}

	public boolean isSearch()
	{
		return get("search") != null;
	}

	public boolean isContactPhotos()
	{
		// The constant is the receiver, so a missing id gives false instead of a call on null.
		return CONTACTS.equals(get(PROP_ID));
	}

	@Override
	public int compareTo(Object album)
	{
		int result = 0;
		if (album instanceof FlickrAlbum)
		{
			String mytitle = (String)get(FlickrAlbum.PROP_TITLE);
			String othertitle = (String)((FlickrAlbum)album).get(FlickrAlbum.PROP_TITLE);
			// If either title is missing the result stays 0, so such albums compare equal to any
			// other.
			if (mytitle != null && othertitle != null)
			{
				int m = getInt(mytitle);
				int o = getInt(othertitle);
				// Example: "2 Paris" against "10 Rome" gives 2 < 10 and so -1, where a plain
				// string compare would put "10" first; equal numbers fall back to the case-folded
				// titles.
				if (m != -1 && o != -1)
				{
					if (m < o)
					{
						result = -1;
					}
					else if (m > o)
					{
						result = 1;
					}
					else
					{
						result = mytitle.toLowerCase().compareTo(othertitle.toLowerCase());
					}
				}
				else if (m != -1 && o == -1)
				{
					result = -1;
				}
				else if (m == -1 && o != -1)
				{
					result = 1;
				}
				else
				{
					result = mytitle.toLowerCase().compareTo(othertitle.toLowerCase());
				}
			}
		}
		return result;
	}

	/**
	 * Parses the text before the first space as an int, returning -1 when there is no space or the
	 * prefix is not a number: "12 Days" gives 12, "Days" gives -1. A title beginning with "-1 " is
	 * therefore ranked like an unnumbered one.
	 */
	private static int getInt(String title)
	{
		int result = -1;
		if (title != null)
		{
			int i = title.indexOf(' ');
			if (i != -1)
			{
				String t = title.substring(0, i);
				try
				{
					result = new Integer(t);
				}
				catch (Throwable e)
				{
				}
			}
		}
		return result;
	}
}
