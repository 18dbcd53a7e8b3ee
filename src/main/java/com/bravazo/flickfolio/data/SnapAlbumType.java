/*
 * Standalone album descriptor whose properties live in a private map filled through put and read
 * through get. getURL chooses the image host from the farm property or the host argument, the is*
 * methods test for marker keys, and compareTo sorts by title ignoring case.
 */
package com.bravazo.flickfolio.data;

import com.bravazo.flickfolio.http.ServiceHost;
import java.io.Serializable;
import java.util.HashMap;

public final class SnapAlbumType implements Serializable, Comparable {
	private static final long serialVersionUID = -6405256322107778503L;

	public static final String FAVORITES = "FAVORITES";
	public static final String NOSET = "NOSET";
	public static final String CONTACTS = "CONTACTS";
	public static final String CONTACTLIST = "CONTACTLIST";
	public static final String GROUPLIST = "GROUPLIST";
	public static final String PHOTOSTREAM = "PHOTOSTREAM";
	public static final String SEARCH = "SEARCH";
	public static final String INTERESTING = "INTERESTINGNESS";
	public static final String POPULAR = "POPULAR";

	public static final String PROP_FARM = "farm";
	public static final String PROP_IMAGECOUNT = "photos";
	public static final String PROP_CATEGORY = "category";
	public static final String PROP_ID = "id";
	public static final String PROP_TITLE = "title";
	public static final String PROP_DESCRIPTION = "description";

	/**
	 * Holds whatever callers store; getURL compares the farm against "0" and compareTo casts the
	 * title to String.
	 */
	private HashMap<String, Object> m_data = null;

	public SnapAlbumType() {
		super();
		m_data = new HashMap<String, Object>();
	}

	public void put(String str, Object o) {
		m_data.put(str, o);
	}

	public Object get(String str) {
		return m_data.get(str);
	}

	public String getURL(String host) {
		// A stored farm overrides the host argument; absent or "0" selects the shared static host,
		// otherwise the value is inserted into a farm-numbered host name.
		Object farm = get("farm");
		if (farm == null) {
			if (host == null || host.equals("0")) {
				return ServiceHost.of("https://live.staticflickr.com/");
			} else {
				return ServiceHost.of("https://farm" + host + ".staticflickr.com/");
			}
		} else {
			if (farm.equals("0")) {
				return ServiceHost.of("https://live.staticflickr.com/");
			} else {
				return ServiceHost.of("https://farm" + get(PROP_FARM) + ".staticflickr.com/");
			}
		}
	}

	public boolean isGroup() {
		return (get("group") != null);
	}

	public boolean isContact() {
		return (get("contact") != null);
	}

	public boolean isSearch() {
		return (get("search") != null);
	}

	/**
	 * Orders by title ignoring case; objects of other types compare as equal.
	 */
	@Override
	public int compareTo(Object object) {
		if (object instanceof SnapAlbumType) {
			String str1 = (String) get(PROP_TITLE);
			String str2 = (String) (((SnapAlbumType) object).get(PROP_TITLE));
			return str1.toLowerCase().compareTo(str2.toLowerCase());
		}
		return 0;
	}
}
