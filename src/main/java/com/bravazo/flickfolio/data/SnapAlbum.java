/*
 * Album record built on SnapImage's property map, adding sort-mode codes, ids for virtual albums
 * such as favorites or search, and property keys. getURL picks the image host from the farm
 * property or a caller-supplied host, the is* methods test whether marker keys are present, and
 * compareTo orders albums for sorted lists.
 */
package com.bravazo.flickfolio.data;

import com.bravazo.flickfolio.http.ServiceHost;
import android.content.Context;

import com.bravazo.flickfolio.operations.Bravazo;
import com.bravazo.sharedlibrary.LocalTabHelper;
import com.bravazo.sharedlibrary.PhotoUtils;

import java.io.Serializable;

public final class SnapAlbum extends SnapImage implements Serializable, Comparable {
	private static final long serialVersionUID = -6405256322107778503L;
	public static final int SORT_NAME = 0;
	public static final int SORT_DATE_TAKEN = 1;
	public static final int SORT_DATE_UPLOADED = 2;
	public static final int SORT_LAST_MODIFIED = 3;
	public static final int SORT_MOST_VIEWS = 4;
	public static final int SORT_MOST_COMMENTS = 5;
	public static final int SORT_MOST_FAVORITES = 6;
	public static final int SORT_TITLE = 7;
	public static final int SORT_FILETYPE = 8;
	public static final int SORT_ALBUMS = 9;
	public static final int SORT_PHOTOS = 10;
	public static final int SORT_DEFAULT = 12;

	public static final String FAVORITES = "FAVORITES";
	public static final String NOSET = "NOSET";
	public static final String CONTACTS = "CONTACTS";
	public static final String CONTACTLIST = "CONTACTLIST";
	public static final String GROUPLIST = "GROUPLIST";
	public static final String PHOTOSTREAM = "PHOTOSTREAM";
	public static final String SEARCH = "SEARCH";
	public static final String INTERESTING = "INTERESTINGNESS";
	public static final String RECENTACTIVITY = "RECENTACTIVITY";
	public static final String POPULAR = "POPULAR";

	public static final String PROP_FARM = "farm";
	public static final String PROP_IMAGECOUNT = "photos";
	public static final String PROP_CATEGORY = "category";
	public static final String PROP_ID = "id";
	public static final String PROP_TITLE = "title";
	public static final String PROP_DESCRIPTION = "description";
	public static final String PROP_LASTUPDATED = "date_update";

	/**
	 * Returns SORT_DEFAULT when LocalTabHelper reports the photos service, otherwise
	 * SORT_LAST_MODIFIED.
	 */
	public static int defaultSort(Context context) {
		if (LocalTabHelper.isServicePhotos(context)) {
			return SnapAlbum.SORT_DEFAULT;
		} else {
			return SnapAlbum.SORT_LAST_MODIFIED;
		}
	}

	public String getURL(String host) {
		// Local albums have no remote host, so callers get null.
		if (PhotoUtils.isLocal(m_data)) {
			return null;
		}
		// The album's own farm value takes precedence over the host argument; a missing or "0"
		// value selects the shared static host, any other value builds a farm-numbered host, so
		// farm "5" yields one starting with farm5.
		Object farm = get(PROP_FARM);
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

	/**
	 * These flags test only that the key exists; the stored value is ignored.
	 */
	public boolean isGroup() {
		return (get("group") != null);
	}

	public boolean isContact() {
		return (get("contact") != null);
	}

	public boolean isFavorites() {
		return (get("favorites") != null);
	}

	public boolean isSearch() {
		return (get("search") != null);
	}

	/**
	 * Compares the id against CONTACTS, so a null id gives false.
	 */
	public boolean isContactPhotos() {
		return CONTACTS.equals(get(PROP_ID));
	}

	@Override
	public boolean isAlbum() {
		return true;
	}

	@Override
	public int compareTo(Object object) {
		if (object instanceof SnapAlbum) {
			SnapAlbum o2 = (SnapAlbum) object;
			// The shared sequence comparison decides first; titles are consulted only on a tie.
			int compare = Bravazo.compareASequence(this, o2);
			if (compare != 0) {
				return compare;
			}
			String str1 = (String) get(PROP_TITLE);
			String str2 = (String) o2.get(PROP_TITLE);
			// Titles with a leading number come first, ordered numerically, so "2 Beach" precedes
			// "10 Alps"; equal numbers and unnumbered titles fall back to case-insensitive text. A
			// missing title on either side, or a non-album argument, compares as equal.
			if (str1 != null && str2 != null) {
				int seq1 = getInt(str1);
				int seq2 = getInt(str2);
				if (seq1 != -1 && seq2 != -1) {
					if (seq1 < seq2) {
						return -1;
					} else if (seq1 > seq2) {
						return 1;
					}
					return str1.toLowerCase().compareTo(str2.toLowerCase());
				} else if (seq1 != -1 && seq2 == -1) {
					return -1;
				} else if (seq1 == -1 && seq2 != -1) {
					return 1;
				}
				return str1.toLowerCase().compareTo(str2.toLowerCase());
			}
		}
		return 0;
	}

	/**
	 * Returns the integer before the first space, or -1 when there is no space or it does not
	 * parse: "12 Trip" gives 12, while "Trip" and "12" give -1.
	 */
	private static int getInt(String str) {
		if (str == null) {
			return -1;
		}
		int idx = str.indexOf(' ');
		if (idx != -1) {
			String seq = str.substring(0, idx);
			try {
				return new Integer(seq).intValue();
			} catch (Throwable t) {
			}
		}
		return -1;
	}

}
