/*
 * Serves as the single per-account hub for album lists, image lists, bitmaps and related lookups,
 * with each layer backed by gzip-compressed JSON files in app storage and by memory caches. Album
 * and image requests read the file unless a refresh is asked for, and fetch through the
 * SnapAlbumOperations or SnapImageOperations helpers when it is missing or unreadable. Fetched
 * data is written back to its file and converted to SnapImage/SnapAlbum objects, then ordered by
 * the sort code saved in shared preferences through the comparators defined here. Bitmaps go
 * through the shared static ImageCache; album thumbnails sit behind a separate alias map guarded
 * by a generation counter, so loads started before a clear cannot install stale entries. Callers
 * reach the instance through getInstance, which rebuilds it whenever the account changes. Before
 * any remote call, methods convert the account when getOToken() is null.
 */
package com.bravazo.flickfolio.operations;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Environment;
import android.os.StatFs;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.TextView;

import androidx.collection.LruCache;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.bravazo.flickfolio.Application;
import com.bravazo.flickfolio.Constants;
import com.bravazo.flickfolio.GalleryActivity;
import com.bravazo.flickfolio.R;
import com.bravazo.flickfolio.SDKHelper;
import com.bravazo.flickfolio.data.SnapAlbum;
import com.bravazo.flickfolio.data.SnapAlbumType;
import com.bravazo.flickfolio.data.SnapComment;
import com.bravazo.flickfolio.data.SnapEXIF;
import com.bravazo.flickfolio.data.SnapImage;
import com.bravazo.flickfolio.data.SnapStatistics;
import com.bravazo.flickfolio.exceptions.UserException;
import com.bravazo.flickfolio.http.HttpHelpers;
import com.bravazo.flickfolio.storage.Account;
import com.bravazo.flickfolio.storage.ImageCache;
import com.bravazo.sharedlibrary.BitmapUtils;
import com.bravazo.sharedlibrary.LoadLocalAlbums;
import com.bravazo.sharedlibrary.LoadLocalBitmap;
import com.bravazo.sharedlibrary.LoadLocalPhotos;
import com.bravazo.sharedlibrary.LoadSMBPhotos;
import com.bravazo.sharedlibrary.LocalTabHelper;
import com.bravazo.sharedlibrary.LocationUtils;
import com.bravazo.sharedlibrary.Logger;
import com.bravazo.sharedlibrary.MetaUtils;
import com.bravazo.sharedlibrary.NASort;
import com.bravazo.sharedlibrary.PhotoUtils;
import com.bravazo.sharedlibrary.RefreshUtils;
import com.bravazo.sharedlibrary.RemoteConfig;
import com.bravazo.sharedlibrary.VideoPosterRequestContext;
import com.bravazo.sharedlibrary.database.PhotoMetadata;
import com.bravazo.sharedlibrary.tasks.ICancelTask;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Bravazo {
	/**
	 * Orders images by a string property, with folders first. The folder rule returns before the
	 * direction flip, so folders lead whichever way the sort runs. When the natural_sort remote
	 * flag is set, NASort decides. Otherwise, with mLeadingNumbers on, a short numeric prefix
	 * decides first: "2 Rome" sorts before "10 Oslo" because 2 < 10, although a plain string
	 * compare would put "10" first. A name with such a prefix sorts ahead of one without. Ties
	 * fall back to a case-insensitive compare, then to the "sequence" integer.
	 */
	public static class StringComparator implements Comparator<SnapImage> {
		private boolean mDirection;
		private String mProperty;
		private boolean mLeadingNumbers;

		public StringComparator(String property, boolean direction, boolean leadingNumbers) {
			mProperty = property;
			mDirection = direction;
			mLeadingNumbers = leadingNumbers;
		}

		@Override
		public int compare(SnapImage lhs, SnapImage rhs) {
			// Each side must have a non-null "type" for the folder-first rule to apply. If either
			// is null, the property comparison decides alone.
			String t1 = (String) lhs.get("type");
			String t2 = (String) rhs.get("type");
			if (t1 != null && t2 != null) {
				if (t1.equals("folder") == true && t2.equals("folder") == false)
					return -1;
				if (t1.equals("folder") == false && t2.equals("folder") == true)
					return 1;
			}
			String s1 = (String) lhs.get(mProperty);
			String s2 = (String) rhs.get(mProperty);
			Integer d1 = (Integer) lhs.get("sequence");
			Integer d2 = (Integer) rhs.get("sequence");
			int compare = 0;
			if (s1 != null && s2 != null) {
				if (RemoteConfig.bool("natural_sort")) {
					NASort sort = new NASort(false);
					compare = sort.compare(s1, s2);
				} else {
					// -1 is the "no usable prefix" marker returned by extractLeadingNumber, so
					// both values start as "absent" when leading numbers are disabled.
					long l1 = -1L;
					long l2 = -1L;
					if (mLeadingNumbers) {
						l1 = extractLeadingNumber(s1);
						l2 = extractLeadingNumber(s2);
					}
					if (l1 != -1 && l2 != -1) {
						compare = Long.compare(l1, l2);
						if (compare == 0) {
							compare = s1.compareToIgnoreCase(s2);
							if (compare == 0 && d1 != null && d2 != null)
								compare = d1.compareTo(d2);
						}
					} else if (l1 != -1)
						compare = -1;
					else if (l2 != -1)
						compare = 1;
					else {
						compare = s1.compareToIgnoreCase(s2);
						if (compare == 0 && d1 != null && d2 != null)
							compare = d1.compareTo(d2);
					}
				}
			} else
				compare = d1.compareTo(d2);
			// A true mDirection inverts the sign, giving a descending order. CountComparator uses
			// the opposite convention.
			if (mDirection == true) {
				if (compare < 0)
					return 1;
				else if (compare > 0)
					return -1;
				else
					return 0;
			} else
				return compare;
		}
	}

	/**
	 * Orders images by a Long property such as "date_long", with folders first regardless of
	 * direction. Equal values, missing values or a failed compare fall back to the "sequence"
	 * integer. Callers in this class pass !reverse as the direction, so an unreversed date sort
	 * puts the newest first.
	 */
	private class SizeComparator implements Comparator<SnapImage> {
		private boolean mDirection;
		private String mProperty;

		public SizeComparator(String property, boolean direction) {
			mProperty = property;
			mDirection = direction;
		}

		@Override
		public int compare(SnapImage lhs, SnapImage rhs) {
			String t1 = (String) lhs.get("type");
			String t2 = (String) rhs.get("type");
			if (t1 != null && t2 != null) {
				if (t1.equals("folder") == true && t2.equals("folder") == false)
					return -1;
				if (t1.equals("folder") == false && t2.equals("folder") == true)
					return 1;
			}
			Long s1 = (Long) lhs.get(mProperty);
			Long s2 = (Long) rhs.get(mProperty);
			Integer d1 = (Integer) lhs.get("sequence");
			Integer d2 = (Integer) rhs.get("sequence");
			int compare;
			if (s1 != null && s2 != null) {
				// Any failure in the comparison, for example a property stored with a different
				// type, is logged, and the order falls back to "sequence" so the sort can finish.
				try {
					compare = s1.compareTo(s2);
					if (compare == 0) {
						compare = d1.compareTo(d2);
					}
				} catch (Throwable t) {
					log("", t);
					compare = d1.compareTo(d2);
				}
			} else {
				compare = d1.compareTo(d2);
			}
			if (mDirection == true) {
				if (compare < 0)
					return 1;
				else if (compare > 0)
					return -1;
				else
					return 0;
			} else {
				return compare;
			}
		}
	}

	/**
	 * Orders images by an Integer count such as "views" or "count_faves", with ties broken by
	 * "sequence". Unlike the other comparators, a false mDirection gives a descending order. With
	 * reverse false from sortImages, the largest counts come first.
	 */
	private class CountComparator implements Comparator<SnapImage> {
		private boolean mDirection;
		private String mProperty;

		public CountComparator(String property, boolean direction) {
			mProperty = property;
			mDirection = direction;
		}

		@Override
		public int compare(SnapImage lhs, SnapImage rhs) {
			Integer s1 = (Integer) lhs.get(mProperty);
			Integer s2 = (Integer) rhs.get(mProperty);
			Integer d1 = (Integer) lhs.get("sequence");
			Integer d2 = (Integer) rhs.get("sequence");
			int compare = 0;
			// Only a non-null pair is compared. Otherwise compare stays 0 and the sequence
			// tie-break decides.
			if (s1 != null && s2 != null) {
				compare = s1.compareTo(s2);
			}
			if (compare == 0) {
				compare = d1.compareTo(d2);
			}

			if (mDirection == false) {
				if (compare < 0)
					return 1;
				else if (compare > 0)
					return -1;
				else
					return 0;
			} else {
				return compare;
			}
		}
	}

	public static final String CONTACT_IMAGES = "CONTACT_IMAGES";
	public static final String FILE_CONTACTS = "CONTACTLIST";
	public static final String FILE_GROUPS = "GROUPLIST";
	public static final String FILE_IMAGES = "IMAGES";
	public static final String FILE_RECENTACTIVITY = "RECENTACTIVITY";
	public static final String GROUP_IMAGES = "GROUP_IMAGES";
	/**
	 * Current singleton. It is replaced by getInstance when a different account is passed and
	 * reset to null by clearMemoryCaches.
	 */
	public static Bravazo INSTANCE;
	private static final Object mGeoLock = new Object();
	/**
	 * Caps the number of image lists kept in m_images. The ninth insertion evicts the
	 * oldest-inserted album's list.
	 */
	private static final int MAX_IMAGE_CACHE_ENTRIES = 8;
	/**
	 * Bitmap cache shared by every instance and shared with album thumbnail aliases. Its
	 * generation number changes on clear, which invalidates the alias map below.
	 */
	public static ImageCache m_bitmaps = new ImageCache();
	private static final int MAX_ALBUM_BITMAP_ALIASES = 1024;
	private static final Object ALBUM_BITMAP_CACHE_LOCK = new Object();
	/**
	 * Incremented whenever the album alias map is dropped. Callers capture it before starting a
	 * load and pass it back to putAlbumCache, which refuses the store if it no longer matches.
	 */
	private static long m_albumBitmapCacheGeneration = 0;
	/**
	 * Last ImageCache generation seen by ensureAlbumBitmapAliasesCurrentLocked. A difference means
	 * m_bitmaps was cleared since the aliases were made.
	 */
	private static long m_albumBitmapImageCacheGeneration = m_bitmaps.getGeneration();
	/**
	 * Maps an album cache key to the key of a bitmap stored in m_bitmaps, holding up to 1024
	 * aliases in least-recently-used order. It is only read or written while holding
	 * ALBUM_BITMAP_CACHE_LOCK.
	 */
	private static final LruCache<String, String> m_albumBitmapAliases = new LruCache<String, String>(MAX_ALBUM_BITMAP_ALIASES);
	static final int color = 0xFF424242;
	/**
	 * Matches the run of digits at the start of a string, used by extractLeadingNumber.
	 */
	static Pattern pattern = Pattern.compile("^\\d+");
	/**
	 * Set to true by ensureSpace once it starts deleting files for lack of space.
	 */
	public static boolean mLowSpace = false;

	static final Rect rect50 = new Rect(0, 0, 50, 50);

	static final RectF rectF50 = new RectF(rect50);

	/**
	 * Caller must hold ALBUM_BITMAP_CACHE_LOCK. If the bitmap cache was cleared since the last
	 * check, every alias may point at a key that is gone, so all are dropped and the alias
	 * generation is bumped. This makes in-flight putAlbumCache calls that captured the old
	 * generation fail.
	 */
	private static void ensureAlbumBitmapAliasesCurrentLocked() {
		long generation = m_bitmaps.getGeneration();
		if (m_albumBitmapImageCacheGeneration != generation) {
			m_albumBitmapCacheGeneration++;
			m_albumBitmapAliases.evictAll();
			m_albumBitmapImageCacheGeneration = generation;
		}
	}

	/**
	 * Returns the leading number of a title when it has at most three digits, otherwise -1. For
	 * example, "07 Beach" gives 7, "2019 Trip" gives -1 because four digits are too long, and
	 * "Beach" gives -1. Parse failures also yield -1.
	 */
	private static long extractLeadingNumber(String input) {
		try {
			Matcher matcher = pattern.matcher(input);

			if (matcher.find()) {
				String digits = matcher.group();
				// only short numeric prefixes count as ordering numbers
				if (digits.length() < 4)
					return Long.parseLong(digits);
			}
		} catch (Throwable t) {
		}

		return -1; // no usable leading number
	}

	private Account m_account = null;
	private Context m_context = null;
	private JSONArray m_serviceAlbums = null;

	private JSONArray m_localAlbums = null;

	private JSONArray m_networkAlbums = null;

	private String m_networkAlbumName = null;

	/**
	 * Per-album image lists keyed by album id, held through SoftReference so the garbage collector
	 * may drop them under memory pressure. The map is insertion-ordered, so removeEldestEntry
	 * evicts the album first added, not the least recently read.
	 */
	private Map<String, SoftReference<List<SnapImage>>> m_images = new LinkedHashMap<String, SoftReference<List<SnapImage>>>() {
		protected boolean removeEldestEntry(Map.Entry<String, SoftReference<List<SnapImage>>> eldest) {
			return size() > MAX_IMAGE_CACHE_ENTRIES;
		}
	};

	/**
	 * The most recently returned image list, updated on every cache hit or fresh load by the
	 * getImages family and search.
	 */
	private List<SnapImage> m_lastUsed = null;

	private String m_owner = "";

	/**
	 * Set while ensureSpace is deleting files. A concurrent call that sees it true returns without
	 * doing the work.
	 */
	public boolean mFreeingSpace = false;

	/**
	 * Read once when the instance is created. It is both the minimum interval between ensureSpace
	 * runs and the age beyond which cached photo files may be deleted.
	 */
	long STORAGE_TTL = RemoteConfig.number("storage_ttl");


	/**
	 * Preloads the three album lists (service, network, local) from their gzip JSON files. A
	 * missing file leaves the matching field null, which makes getAlbums fetch. Any other failure,
	 * such as a corrupt gzip stream or bad JSON, deletes the file so the next load starts clean.
	 * Service files go through SDKHelper; network and local files use the context's own file
	 * storage.
	 */
	Bravazo(Context context, Account account) {
		m_account = account;
		m_context = context;
		try {
			long start = System.currentTimeMillis();
			FileInputStream fis = SDKHelper.openFileInput(m_context, LocalTabHelper.albumFileVariable(context, LocalTabHelper.TYPE_SERVICE));
			GZIPInputStream gis = new GZIPInputStream(fis);
			BufferedInputStream bis = new BufferedInputStream(gis, 8 * 1024);
			byte[] buffer = new byte[4096];
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			BufferedOutputStream bos = new BufferedOutputStream(baos, 8192);
			int c = 0;

			while ((c = bis.read(buffer)) != -1)
				bos.write(buffer, 0, c);
			bos.flush();
			long read = System.currentTimeMillis();

			// The whole decompressed file is decoded with the platform default charset, matching
			// how getAlbums writes it with getBytes().
			String str = baos.toString();
			m_serviceAlbums = new JSONArray(str);
			long parse = System.currentTimeMillis();
			Log.i("flickfolio", "album file loaded. " + (read - start) + "ms to read file. " + (parse - read) + "ms to parse it.  Total: " + (parse - start));

			bis.close();
			fis.close();
			bos.close();
			baos.close();
		} catch (FileNotFoundException fnfe) {

		} catch (Throwable t) {
			t.printStackTrace();
			SDKHelper.deleteFile(m_context, LocalTabHelper.albumFileVariable(m_context, LocalTabHelper.TYPE_SERVICE));
		}
		try {
			long start = System.currentTimeMillis();
			String network = LocalTabHelper.albumFileVariable(context, LocalTabHelper.TYPE_NETWORK);
			FileInputStream fis = m_context.openFileInput(network);
			GZIPInputStream gis = new GZIPInputStream(fis);
			BufferedInputStream bis = new BufferedInputStream(gis, 8 * 1024);
			byte[] buffer = new byte[4096];
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			BufferedOutputStream bos = new BufferedOutputStream(baos, 8192);
			int c = 0;

			while ((c = bis.read(buffer)) != -1)
				bos.write(buffer, 0, c);
			bos.flush();
			long read = System.currentTimeMillis();

			String str = baos.toString();
			m_networkAlbums = new JSONArray(str);
			// Remembering the file name lets getAlbums tell whether the current network source
			// still matches what is in memory.
			m_networkAlbumName = network;
			long parse = System.currentTimeMillis();
			Log.i("flickfolio", "album file loaded. " + (read - start) + "ms to read file. " + (parse - read) + "ms to parse it.  Total: " + (parse - start));

			bis.close();
			fis.close();
			bos.close();
			baos.close();
		} catch (FileNotFoundException fnfe) {

		} catch (Throwable t) {
			log("", t);
			m_context.deleteFile(LocalTabHelper.albumFileVariable(context, LocalTabHelper.TYPE_NETWORK));
		}
		try {
			long start = System.currentTimeMillis();
			FileInputStream fis = m_context.openFileInput(LocalTabHelper.albumFileVariable(context, LocalTabHelper.TYPE_LOCAL));
			GZIPInputStream gis = new GZIPInputStream(fis);
			BufferedInputStream bis = new BufferedInputStream(gis, 8 * 1024);
			byte[] buffer = new byte[4096];
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			BufferedOutputStream bos = new BufferedOutputStream(baos, 8192);
			int c = 0;

			while ((c = bis.read(buffer)) != -1)
				bos.write(buffer, 0, c);
			bos.flush();
			long read = System.currentTimeMillis();

			String str = baos.toString();
			m_localAlbums = new JSONArray(str);
			long parse = System.currentTimeMillis();
			Log.i("flickfolio", "album file loaded. " + (read - start) + "ms to read file. " + (parse - read) + "ms to parse it.  Total: " + (parse - start));

			bis.close();
			fis.close();
			bos.close();
			baos.close();
		} catch (FileNotFoundException fnfe) {

		} catch (Throwable t) {
			t.printStackTrace();
			m_context.deleteFile(LocalTabHelper.albumFileVariable(context, LocalTabHelper.TYPE_LOCAL));
		}
	}

	/**
	 * Drops album thumbnail aliases and every cached bitmap, ignoring any failure.
	 */
	public void cleanup() {
		try {
			clearAlbumBitmapCache();
			m_bitmaps.clear();
		} catch (Throwable t) {
		}
	}

	/**
	 * Clears the singleton's caches and discards it, so the next getInstance builds a fresh
	 * instance that rereads the album files.
	 */
	public static void clearMemoryCaches() {
		if (INSTANCE != null) {
			INSTANCE.clearCaches();
			INSTANCE = null;
		}
	}

	/**
	 * Forgets all in-memory album lists, image lists, bitmaps and aliases. Disk files stay, so the
	 * next getAlbums reloads from them only if a new instance is built; on this instance, a null
	 * list leads to a fetch.
	 */
	public void clearCaches() {
		m_serviceAlbums = null;
		m_localAlbums = null;
		m_networkAlbums = null;
		m_networkAlbumName = null;
		m_images.clear();
		m_bitmaps.clear();
		clearAlbumBitmapCache();
		m_lastUsed = null;
	}

	public void clearImageListCache() {
		try {
			clearAlbumBitmapCache();
			// Keys are copied to an array first so entries can be removed without modifying the
			// key set while iterating it.
			Object[] keys = m_images.keySet().toArray();
			for (Object key : keys)
				if (m_images.get(key) != null)
					m_images.remove(key);
		} catch (Throwable t) {
		}
	}

	public static void log(String s) {
		Logger.log(s);
	}

	public static void log(String s, Throwable t) {
		Logger.log(s, t);
	}

	public void setOwner(String owner) {
		m_owner = owner;
	}

	public String getOwner() {
		return m_owner;
	}

	/**
	 * Reuses the singleton while the account compares equal, otherwise builds a new one with the
	 * application context so no activity is retained.
	 */
	public static Bravazo getInstance(Context context, Account account) {
		if (INSTANCE == null || INSTANCE.getAccount().compareTo(account) != 0) {
			INSTANCE = new Bravazo(context.getApplicationContext(), account);
		}
		return INSTANCE;
	}

	public Account getAccount() {
		return m_account;
	}

	/**
	 * Keeps plain images only. SnapAlbum instances are always dropped, and entries whose isAlbum()
	 * is true are also dropped when filterFolders is set.
	 */
	public static SnapImage[] filterImages(SnapImage[] images, boolean filterFolders) {
		List<SnapImage> list = new ArrayList<SnapImage>();
		for (SnapImage s : images) {
			if (s instanceof SnapAlbum)
				;
			else if (filterFolders && s.isAlbum())
				;
			else
				list.add(s);
		}
		SnapImage[] leftOvers = new SnapImage[list.size()];
		list.toArray(leftOvers);
		return leftOvers;
	}

	/**
	 * Collects SnapAlbum instances as they are and converts other album-like entries with
	 * toAlbum(), dropping everything else.
	 */
	public static SnapAlbum[] filterAlbums(SnapImage[] images) {
		List<SnapAlbum> list = new ArrayList<SnapAlbum>();
		for (SnapImage s : images) {
			if (s instanceof SnapAlbum)
				list.add((SnapAlbum) s);
			else if (s.isAlbum())
				list.add(s.toAlbum());
		}
		SnapAlbum[] leftOvers = new SnapAlbum[list.size()];
		list.toArray(leftOvers);
		return leftOvers;
	}

	/**
	 * A starting location of "root", or one containing "_root", means the tab's root album list.
	 * Any other value is an album id, returned as a one-element array holding a placeholder album
	 * with just id and type. Network albums are then filled in by LoadSMBPhotos from its album
	 * map.
	 */
	public SnapAlbum[] getStartingAlbums(Context context, boolean refresh, int type) throws UserException {
		String startingAlbum = SDKHelper.getSessionString(context, "startingLocation", "root");
		// Non-service tabs keep their own starting location, which replaces the session value.
		if (type != PhotoUtils.TYPE_SERVICE)
			startingAlbum = LocalTabHelper.getLocalStartingLocation(context, type, "root");
		if (startingAlbum.equals("root") || startingAlbum.contains("_root")) {
			return getRootAlbums(context, 0, refresh, type);
		} else {
			SnapAlbum album = new SnapAlbum();
			album.put("id", startingAlbum);
			album.put(PhotoUtils.getPROP_LOCAL_TYPE(), type);
			SnapAlbum[] ret = new SnapAlbum[1];
			ret[0] = album;
			if (type == PhotoUtils.TYPE_NETWORK)
				LoadSMBPhotos.loadIntoAlbumMap(context, album.m_data);
			return ret;
		}
	}

	/**
	 * forceRoot is true, so the service root list is returned even when a different starting album
	 * is configured.
	 */
	public SnapAlbum[] getRealRootAlbums(Context context, int page, boolean refresh) throws UserException {
		return filterAlbums(getAlbums(context, page, refresh, true, true, LocalTabHelper.TYPE_SERVICE));
	}

	public SnapAlbum[] getRootAlbums(Context context, int page, boolean refresh, int type) throws UserException {
		return filterAlbums(getAlbums(context, page, refresh, true, type));
	}

	public SnapImage[] getAlbums(Context context, int page, boolean refresh, int type) throws UserException {
		return getAlbums(context, page, refresh, true, type);
	}

	public SnapImage[] getAlbums(Context context, int page, boolean refresh, boolean sort, int type) throws UserException {
		return getAlbums(context, page, refresh, sort, false, type);
	}

	/**
	 * Returns the album list for a tab type. If a non-root starting album is configured and
	 * forceRoot is false, the contents of that album are returned instead, sorted by the tab's
	 * album sort. Otherwise the JSON album list comes from memory, from the network file, or from
	 * the service when absent or when refresh is set. Enabled extra albums are placed ahead of the
	 * fetched ones, and albums hidden by their "a"+id preference are skipped.
	 */
	public SnapImage[] getAlbums(Context context, int page, boolean refresh, boolean sort, boolean forceRoot, int type) throws UserException {
		log("Dana - get albums: " + type);
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		String startingAlbum = SDKHelper.getSessionString(context, "startingLocation", "root");
		if (type != PhotoUtils.TYPE_SERVICE) {
			startingAlbum = LocalTabHelper.getLocalStartingLocation(context, type, "root");
			// A refresh on a local or network tab also drops LoadLocalAlbums' own caches so the
			// file system is reread.
			if (refresh) {
				LoadLocalAlbums.clearCaches();
			}
		}
		if (!forceRoot && !startingAlbum.equals("root") && !startingAlbum.contains("_root")) {
			SnapAlbum album = new SnapAlbum();
			album.put("id", startingAlbum);
			album.put(PhotoUtils.getPROP_LOCAL_TYPE(), type);
			if (type == PhotoUtils.TYPE_NETWORK)
				LoadSMBPhotos.loadIntoAlbumMap(context, album.m_data);
			List<SnapImage> imageList = getImages(context, album, page, refresh, "");
			if (imageList != null) {
				SnapImage[] images = new SnapImage[imageList.size()];
				imageList.toArray(images);
				return applySort(images, sp.getInt(LocalTabHelper.sortAlbumsVariable(context, type), SnapAlbum.defaultSort(context)), sp.getBoolean(LocalTabHelper.reverseSortAlbumsVariable(context, type), false), type);
			} else {
				return null;
			}
		}

		JSONArray albums;
		if (type == LocalTabHelper.TYPE_SERVICE)
			albums = m_serviceAlbums;
		else if (type == LocalTabHelper.TYPE_LOCAL)
			albums = m_localAlbums;
		else if (type == LocalTabHelper.TYPE_NETWORK) {
			albums = null;
			try {
				String network = LocalTabHelper.albumFileVariable(context, LocalTabHelper.TYPE_NETWORK);
				// The network album file name can change with the selected network source, so the
				// file is reread whenever the name differs from the one loaded into memory.
				if (!network.equals(m_networkAlbumName)) {
					long start = System.currentTimeMillis();
					FileInputStream fis = m_context.openFileInput(network);
					GZIPInputStream gis = new GZIPInputStream(fis);
					BufferedInputStream bis = new BufferedInputStream(gis, 8 * 1024);
					byte[] buffer = new byte[4096];
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					BufferedOutputStream bos = new BufferedOutputStream(baos, 8192);
					int c = 0;

					while ((c = bis.read(buffer)) != -1)
						bos.write(buffer, 0, c);
					bos.flush();
					long read = System.currentTimeMillis();

					String str = baos.toString();
					albums = new JSONArray(str);
					m_networkAlbums = albums;
					m_networkAlbumName = network;
					long parse = System.currentTimeMillis();
					Log.i("flickfolio", "album file loaded. " + (read - start) + "ms to read file. " + (parse - read) + "ms to parse it.  Total: " + (parse - start));

					bis.close();
					fis.close();
					bos.close();
					baos.close();
				} else {
					albums = m_networkAlbums;
				}
			} catch (FileNotFoundException fnfe) {

			} catch (Throwable t) {
				log("", t);
				m_context.deleteFile(LocalTabHelper.albumFileVariable(context, LocalTabHelper.TYPE_NETWORK));
			}
		} else
			albums = null;
		// Reached with null albums when the list was never loaded, its file was missing, or a read
		// failure deleted it.
		if (albums == null || refresh) {
			if (m_account.getOToken() == null)
				SnapBasicOperations.convert(context, m_account);
			albums = SnapAlbumOperations.get(context, this, type, m_account.getOToken(), m_account.getOSecret(), page);
			// The fetched list is kept in memory for its type. It is also
			// written to its gzip file.
			if (type == LocalTabHelper.TYPE_SERVICE)
				m_serviceAlbums = albums;
			else if (type == LocalTabHelper.TYPE_LOCAL)
				m_localAlbums = albums;
			else if (type == LocalTabHelper.TYPE_NETWORK)
				m_networkAlbums = albums;
			// Marks a foreground refresh under this type's refresh preference key.
			RefreshUtils.doingForegroundRefresh(m_context, LocalTabHelper.refreshVariable(context, type));
			try {
				SharedPreferences.Editor editor = sp.edit();
				// Records when any album list was last fetched, stored under one key for all
				// types.
				editor.putLong("allAlbumRefresh", System.currentTimeMillis());
				SDKHelper.commit(editor);
				FileOutputStream fos = null;
				if (type == LocalTabHelper.TYPE_SERVICE)
					fos = SDKHelper.openFileOutput(m_context, LocalTabHelper.albumFileVariable(context, type), 0);
				else
					fos = m_context.openFileOutput(LocalTabHelper.albumFileVariable(context, type), 0);
				BufferedOutputStream bos = new BufferedOutputStream(new GZIPOutputStream(fos), 8192);
				bos.write(albums.toString().getBytes());
				bos.flush();
				fos.flush();
				bos.close();
				fos.close();
			} catch (FileNotFoundException fnfe) {
				log("FileNotFound while writing albums file?", fnfe);
			} catch (Throwable t) {
				log("Problem while writing albums file?", t);
			}
		}
		SnapImage[] images = null;

		try {
			List<SnapImage> list = new ArrayList<SnapImage>();
			boolean hideHidden = sp.getBoolean("hideAlbums", true);
			List<SnapAlbum> extra = new ArrayList<SnapAlbum>();
			// Extra albums exist only for the service tab. Each one is enabled by its own
			// preference, and recent activity, photostream and "no set" default to on.
			if (type == LocalTabHelper.TYPE_SERVICE) {
				if (sp.getBoolean("exploreInteresting", false))
					extra.add(SnapAlbumOperations.getInteresting(context));
				if (sp.getBoolean("exploreFavorites", false))
					extra.add(SnapAlbumOperations.getFavorites(context));
				if (sp.getBoolean("exploreContactPhotos", false))
					extra.add(SnapAlbumOperations.getContactsPhotos(context));
				if (sp.getBoolean("exploreContacts", false))
					extra.add(SnapAlbumOperations.getContactList(context));
				if (sp.getBoolean("exploreGroups", false))
					extra.add(SnapAlbumOperations.getGroupList(context));
				if (sp.getBoolean("recentActivity", true))
					extra.add(SnapAlbumOperations.getRecentActivity(context));
				if (sp.getBoolean("recentPhotoStream", true))
					extra.add(SnapAlbumOperations.getPhotostream(context));
				if (sp.getBoolean("noSet", true))
					extra.add(SnapAlbumOperations.getNoSet(context));
			}
			for (SnapAlbum ex : extra) {
				String extraID = (String) ex.get("id");
				if (hideHidden && sp.getBoolean("a" + extraID, false) == true) {
				} else
					list.add(ex);
			}
			for (int i = 0; i < albums.length(); i++) {
				JSONObject json = albums.getJSONObject(i);
				SnapImage album = SnapAlbumOperations.fromJSON(m_context, json);
				// Gives each fetched album a sequence of 100 plus its position in the server list,
				// so the custom order (sort 12) reproduces the server order.
				album.put("sequence", i + 100);
				String id = (String) album.get("id");
				if (hideHidden && sp.getBoolean("a" + id, false) == true) {
				} else
					list.add(album);
			}
			images = new SnapImage[list.size()];
			list.toArray(images);
		} catch (JSONException e) {
			log("Problem getting JSON album?", e);
		}
		// The sort preference keys are chosen from the currently active tab rather than from the
		// type argument.
		if (sort)
			return applySort(images, sp.getInt(LocalTabHelper.sortAlbumsVariable(context, LocalTabHelper.activeTab(context)), SnapAlbum.defaultSort(context)), sp.getBoolean(LocalTabHelper.reverseSortAlbumsVariable(context, LocalTabHelper.activeTab(context)), false), type);
		else
			return images;
	}

	/**
	 * Orders by "asequence", putting entries without one after those that have one. Two missing
	 * values compare equal.
	 */
	public static int compareASequence(SnapImage lhs, SnapImage rhs) {
		Integer s1 = (Integer) lhs.get("asequence");
		Integer s2 = (Integer) rhs.get("asequence");
		if (s1 != null && s2 != null)
			return s1.compareTo(s2);
		else if (s1 == null && s2 == null)
			return 0;
		else if (s1 == null) // put nulls last
			return 1;
		else
			return -1;
	}

	/**
	 * Same rule as compareASequence, applied to "sequence".
	 */
	public static int compareSequence(SnapImage lhs, SnapImage rhs) {
		Integer s1 = (Integer) lhs.get("sequence");
		Integer s2 = (Integer) rhs.get("sequence");
		if (s1 != null && s2 != null)
			return s1.compareTo(s2);
		else if (s1 == null && s2 == null)
			return 0;
		else if (s1 == null)// put nulls last
			return 1;
		else
			return -1;
	}

	/**
	 * Orders a root album list by an album sort code. Code 12 keeps the sequence order, except
	 * when a local tab is active, in which case it falls through to code 3. Code 3 sorts by date.
	 * Any other code sorts by title for plain images, or by SnapAlbum's natural ordering for
	 * albums. Cases 12 and 3 write the sorted result back into the passed array and return that
	 * array; the default case returns a new one.
	 */
	public SnapImage[] applySort(SnapImage[] albums, int sort, boolean reverse, int type) {
		List<SnapImage> alist = null;

		switch (sort) {
		case 12: // custom order; local tabs fall through to the date order
			if (!PhotoUtils.isLocalActive(Application.sInstance.getApplicationContext())) {
				alist = new ArrayList<SnapImage>(Arrays.asList(albums));
				Collections.sort(alist, new Comparator<SnapImage>() {

					@Override
					public int compare(SnapImage lhs, SnapImage rhs) {
						return compareSequence(lhs, rhs);
					}
				});
				if (reverse == true)
					Collections.reverse(alist);
				return alist.toArray(albums);
			}
		case 3:
			alist = new ArrayList<SnapImage>(Arrays.asList(albums));
			// On network and local tabs, albums carry a numeric "date_long", newest first unless
			// reversed. Other tabs sort by sequence, and only entries with equal sequence are
			// ordered by "date_update" string, newest first.
			if (PhotoUtils.isNetworkOrLocalActive(Application.sInstance.getApplicationContext())) {
				Collections.sort(alist, new SizeComparator("date_long", !reverse));
			} else {
				Collections.sort(alist, new Comparator<SnapImage>() {

					@Override
					public int compare(SnapImage lhs, SnapImage rhs) {
						int sequenceCompare = compareSequence(lhs, rhs);
						if (sequenceCompare != 0)
							return sequenceCompare;
						String d1 = (String) lhs.get("date_update");
						String d2 = (String) rhs.get("date_update");
						if (d1 != null && d2 == null)
							return -1;
						else if (d1 == null && d2 != null)
							return 1;
						else if (d1 == null && d2 == null)
							return 0;
						return d2.compareTo(d1);
					}
				});
				if (reverse == true)
					Collections.reverse(alist);
			}
			return alist.toArray(albums);
		default:
			alist = new ArrayList<SnapImage>(Arrays.asList(albums));
			if (albums.length > 0 && !(albums[0] instanceof SnapAlbum))
				Collections.sort(alist, new StringComparator("title", reverse, true));
			else {
				// The raw cast relies on the list holding SnapAlbum objects with their own natural
				// ordering.
				Collections.sort((List) alist);
				if (reverse == true)
					Collections.reverse(alist);
			}
			return alist.toArray(new SnapImage[alist.size()]);
		}
	}

	/**
	 * Returns the contact list as albums. Unless refresh is set, the CONTACTLIST file is read
	 * first. On a miss the list is fetched and the file rewritten. A corrupt file is deleted, so
	 * the method fetches instead of failing.
	 */
	public SnapAlbum[] getContacts(Context context, boolean refresh) throws UserException {
		JSONArray contacts = null;
		if (refresh == false) {
			try {
				FileInputStream fis = SDKHelper.openFileInput(m_context, FILE_CONTACTS);
				GZIPInputStream gis = new GZIPInputStream(fis);
				BufferedInputStream bis = new BufferedInputStream(gis, 8 * 1024);
				byte[] buffer = new byte[1024];
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				BufferedOutputStream bos = new BufferedOutputStream(baos, 8192);
				int c = 0;

				while ((c = bis.read(buffer)) != -1)
					bos.write(buffer, 0, c);
				bos.flush();

				String str = baos.toString();
				contacts = new JSONArray(str);

				bis.close();
				fis.close();
				gis.close();
				bos.close();
				baos.close();
			} catch (FileNotFoundException fnfe) {

			} catch (Throwable t) {
				SDKHelper.deleteFile(m_context, FILE_CONTACTS);
			}
		}
		if (contacts == null) {
			if (m_account.getOToken() == null)
				SnapBasicOperations.convert(context, m_account);
			contacts = SnapAlbumOperations.getContacts(m_account.getOToken(), m_account.getOSecret());
			try {
				FileOutputStream fos = SDKHelper.openFileOutput(m_context, FILE_CONTACTS, 0);
				BufferedOutputStream bos = new BufferedOutputStream(new GZIPOutputStream(fos), 8192);
				bos.write(contacts.toString().getBytes());
				bos.flush();
				fos.flush();
				bos.close();
				fos.close();
			} catch (FileNotFoundException fnfe) {
				log("FileNotFound while writing contacts file?", fnfe);
			} catch (Throwable t) {
				log("Problem while writing contacts file?", t);
			}
		}
		SnapAlbum[] albums = null;

		try {
			List<SnapAlbum> list = new ArrayList<SnapAlbum>();
			for (int i = 0; i < contacts.length(); i++) {
				JSONObject json = contacts.getJSONObject(i);
				SnapAlbum album = SnapAlbumOperations.fromContactJSON(json);

				list.add(album);
			}
			albums = new SnapAlbum[list.size()];
			list.toArray(albums);
		} catch (JSONException e) {
			log("Problem getting JSON contact?", e);
		}
		return albums;
	}

	/**
	 * Loads groups the same way as getContacts from the GROUPLIST file, then orders them by
	 * trimmed name, ignoring case. " beta" sorts after "Alpha".
	 */
	public SnapAlbum[] getGroups(Context context, boolean refresh) throws UserException {
		JSONArray groups = null;
		if (refresh == false) {
			try {
				FileInputStream fis = SDKHelper.openFileInput(m_context, FILE_GROUPS);
				GZIPInputStream gis = new GZIPInputStream(fis);
				BufferedInputStream bis = new BufferedInputStream(gis, 8 * 1024);
				byte[] buffer = new byte[1024];
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				BufferedOutputStream bos = new BufferedOutputStream(baos, 8192);
				int c = 0;

				while ((c = bis.read(buffer)) != -1)
					bos.write(buffer, 0, c);
				bos.flush();

				String str = baos.toString();
				groups = new JSONArray(str);

				bis.close();
				fis.close();
				gis.close();
				bos.close();
				baos.close();
			} catch (FileNotFoundException fnfe) {

			} catch (Throwable t) {
				SDKHelper.deleteFile(m_context, FILE_GROUPS);
			}
		}
		if (groups == null) {
			if (m_account.getOToken() == null)
				SnapBasicOperations.convert(context, m_account);
			groups = SnapAlbumOperations.getGroups(m_account.getOToken(), m_account.getOSecret());
			try {
				FileOutputStream fos = SDKHelper.openFileOutput(m_context, FILE_GROUPS, 0);
				BufferedOutputStream bos = new BufferedOutputStream(new GZIPOutputStream(fos), 8192);
				bos.write(groups.toString().getBytes());
				bos.flush();
				fos.flush();
				bos.close();
				fos.close();
			} catch (FileNotFoundException fnfe) {
				log("FileNotFound while writing groups file?", fnfe);
			} catch (Throwable t) {
				log("Problem while writing groups file?", t);
			}
		}
		SnapAlbum[] albums = null;

		try {
			List<SnapAlbum> list = new ArrayList<SnapAlbum>();
			for (int i = 0; i < groups.length(); i++) {
				JSONObject json = groups.getJSONObject(i);
				SnapAlbum album = SnapAlbumOperations.fromGroupJSON(json);

				list.add(album);
			}
			Collections.sort(list, new Comparator<SnapAlbum>() {

				@Override
				public int compare(SnapAlbum lhs, SnapAlbum rhs) {
					String t1 = (String) lhs.get("name");
					String t2 = (String) rhs.get("name");
					return t1.trim().compareToIgnoreCase(t2.trim());
				}

			});
			albums = new SnapAlbum[list.size()];
			list.toArray(albums);
		} catch (JSONException e) {
			log("Problem getting JSON contact?", e);
		}
		return albums;
	}

	/**
	 * Loads recent activity from the RECENTACTIVITY file or the service, as getContacts does for
	 * contacts. Entries that fromActivityJSON turns into null are left out.
	 */
	public SnapAlbumType[] getRecentActivity(Context context, boolean refresh) throws UserException {
		JSONArray recentactivity = null;
		if (refresh == false) {
			try {
				FileInputStream fis = SDKHelper.openFileInput(m_context, FILE_RECENTACTIVITY);
				GZIPInputStream gis = new GZIPInputStream(fis);
				BufferedInputStream bis = new BufferedInputStream(gis, 8 * 1024);
				byte[] buffer = new byte[1024];
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				BufferedOutputStream bos = new BufferedOutputStream(baos, 8192);
				int c = 0;

				while ((c = bis.read(buffer)) != -1)
					bos.write(buffer, 0, c);
				bos.flush();

				String str = baos.toString();
				recentactivity = new JSONArray(str);

				bis.close();
				fis.close();
				gis.close();
				bos.close();
				baos.close();
			} catch (FileNotFoundException fnfe) {

			} catch (Throwable t) {
				SDKHelper.deleteFile(m_context, FILE_RECENTACTIVITY);
			}
		}
		if (recentactivity == null) {
			if (m_account.getOToken() == null)
				SnapBasicOperations.convert(context, m_account);
			recentactivity = SnapAlbumOperations.getActivityUserPhotos(m_account.getOToken(), m_account.getOSecret(), false);
			try {
				FileOutputStream fos = SDKHelper.openFileOutput(m_context, FILE_RECENTACTIVITY, 0);
				BufferedOutputStream bos = new BufferedOutputStream(new GZIPOutputStream(fos), 8192);
				bos.write(recentactivity.toString().getBytes());
				bos.flush();
				fos.flush();
				bos.close();
				fos.close();
			} catch (FileNotFoundException fnfe) {
				log("FileNotFound while writing groups file?", fnfe);
			} catch (Throwable t) {
				log("Problem while writing groups file?", t);
			}
		}
		SnapAlbumType[] albums = null;

		try {
			List<SnapAlbumType> list = new ArrayList<SnapAlbumType>();
			for (int i = 0; i < recentactivity.length(); i++) {
				JSONObject json = recentactivity.getJSONObject(i);
				SnapAlbumType album = SnapAlbumOperations.fromActivityJSON(json);
				if (album != null)
					list.add(album);
			}
			albums = new SnapAlbumType[list.size()];
			list.toArray(albums);
		} catch (JSONException e) {
			log("Problem getting JSON contact?", e);
		}
		return albums;
	}

	/**
	 * An album has a custom sort when its id+".sort" preference holds a non-zero value.
	 */
	public boolean hasSort(Context context, SnapAlbum album) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(m_context);
		return sp.getInt(((String) album.get("id")) + ".sort", 0) != 0;
	}

	/**
	 * Orders an album's image list by its sort code. If the album is the configured starting
	 * album, its contents act as the root list and use the album sort (default 3) through
	 * applySort, which returns a new list. Otherwise the per-album thumbnail sort is used when
	 * set, or else the tab's default. Those codes sort the passed list in place and return it. Any
	 * failure is logged and the list is returned as it stands.
	 */
	public List<SnapImage> sortImages(Context context, SnapAlbum album, List<SnapImage> list) {
		try {
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(m_context);
			String id = (String) album.get("id");

			String startingAlbum = SDKHelper.getSessionString(context, "startingLocation", "root");
			if (!PhotoUtils.isService(album.m_data))
				startingAlbum = LocalTabHelper.getLocalStartingLocation(context, PhotoUtils.getType(album.m_data), "root");
			if (startingAlbum != null && startingAlbum.equals(id)) {
				SnapImage[] images = new SnapImage[list.size()];
				list.toArray(images);
				SnapImage[] imagesSorted = applySort(images, sp.getInt(LocalTabHelper.sortAlbumsVariable(context, PhotoUtils.getType(album.m_data)), 3), sp.getBoolean(LocalTabHelper.reverseSortAlbumsVariable(context, PhotoUtils.getType(album.m_data)), false), LocalTabHelper.activeTab(context));
				list = new ArrayList<SnapImage>(Arrays.asList(imagesSorted));
				return list;
			}
			// -1 means no per-album choice was saved, so the tab-wide thumbnail sort and reverse
			// flag apply instead.
			int sort = sp.getInt(LocalTabHelper.sortThumbnailsVariable(context, PhotoUtils.getType(album.m_data)) + id, -1);
			boolean reverse = sp.getBoolean(LocalTabHelper.reverseSortThumbnailsVariable(context, PhotoUtils.getType(album.m_data)) + id, false);
			if (sort == -1) {
				sort = sp.getInt(LocalTabHelper.sortThumbnailsVariable(context, PhotoUtils.getType(album.m_data)), SnapAlbum.defaultSort(context));
				reverse = sp.getBoolean(LocalTabHelper.reverseSortThumbnailsVariable(context, PhotoUtils.getType(album.m_data)), false);
			}
			// Codes not handled below (for example 0) leave the list in its existing order.
			switch (sort) {
			case 12: // custom order; local albums fall through to the date order
				if (PhotoUtils.isLocal(album.m_data) == false) {
					Collections.sort(list, new Comparator<SnapImage>() {

						@Override
						public int compare(SnapImage lhs, SnapImage rhs) {
							return compareSequence(lhs, rhs);
						}
					});
					if (reverse == true)
						Collections.reverse(list);
					break;
				}
			// Date sorts pass !reverse, so an unreversed list shows the newest first. Local albums
			// use numeric timestamps; others compare the date strings.
			case 3:
				if (PhotoUtils.isLocal(album.m_data)) {
					Collections.sort(list, new SizeComparator("date_long", !reverse));
				} else {
					Collections.sort(list, new StringComparator("last_update", !reverse, false));
				}
				break;
			case 1:
				if (PhotoUtils.isLocal(album.m_data)) {
					Collections.sort(list, new SizeComparator("date_taken_long", !reverse));
				} else {
					Collections.sort(list, new StringComparator("date_taken", !reverse, false));
				}
				break;
			case 2:
				Collections.sort(list, new StringComparator("date_upload", !reverse, false));
				break;
			case 5:
				// Count sorts pass reverse as is, because CountComparator treats false as
				// descending; the most commented photos come first by default.
				Collections.sort(list, new CountComparator("count_comments", reverse));
				break;
			case 4:
				Collections.sort(list, new CountComparator("views", reverse));
				break;
			case 6:
				Collections.sort(list, new CountComparator("count_faves", reverse));
				break;
			case 7:
				Collections.sort(list, new StringComparator("title", reverse, true));
				break;
			case 8:
				Collections.sort(list, new StringComparator("type", reverse, false));
				break;
			}
			return list;
		} catch (Throwable t) {
			log("", t);
		}
		return list;
	}

	/**
	 * Returns an album's images. The in-memory list is used first, then the IMAGES_<id> gzip file,
	 * then the service. A fetch rewrites the file and records a lastRefreshed time. The result is
	 * sorted, its size is stored as "count-"+id, and it is cached in m_images. The ids argument is
	 * not used in this body.
	 */
	public List<SnapImage> getImages(Context context, SnapAlbum album, int page, boolean refresh, String ids) throws UserException {
		String id = (String) album.get("id");
		String cacheFilename = "IMAGES_" + id;
		File checkFile;
		if (PhotoUtils.isService(album.m_data))
			checkFile = SDKHelper.getFileStreamPath(m_context, cacheFilename);
		else
			checkFile = m_context.getFileStreamPath(cacheFilename);
		// Touching the cache file each time the album is opened updates its modification time to
		// the current time.
		if (checkFile != null)
			checkFile.setLastModified(new Date().getTime());
		// A refresh clears the local album loader's caches before anything else.
		if (refresh)
			LoadLocalAlbums.clearCaches();
		if (refresh == false) {
			SoftReference<List<SnapImage>> ref = m_images.get(id);
			if (ref != null && ref.get() != null) {
				m_lastUsed = ref.get();
				return m_lastUsed;
			}
		}
		JSONArray images = null;
		if (refresh == false) {
			try {
				long start = System.currentTimeMillis();
				FileInputStream fis;
				if (PhotoUtils.isService(album.m_data))
					fis = SDKHelper.openFileInput(m_context, cacheFilename);
				else
					fis = m_context.openFileInput(cacheFilename);
				GZIPInputStream gis = new GZIPInputStream(fis);
				BufferedInputStream bis = new BufferedInputStream(gis, 8 * 1024);
				byte[] buffer = new byte[1024];
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				BufferedOutputStream bos = new BufferedOutputStream(baos, 8192);
				int c = 0;

				while ((c = bis.read(buffer)) != -1)
					bos.write(buffer, 0, c);
				bos.flush();
				long read = System.currentTimeMillis();

				String str = baos.toString();
				images = new JSONArray(str);
				long parse = System.currentTimeMillis();
				Log.i("flickfolio", "Image file loaded. " + (read - start) + "ms to read file. " + (parse - read) + "ms to parse it.  Total: " + (parse - start));

				bis.close();
				fis.close();
				gis.close();
				bos.close();
				baos.close();
			} catch (FileNotFoundException fnfe) {

			} catch (Throwable t) {
				if (PhotoUtils.isService(album.m_data))
					SDKHelper.deleteFile(m_context, cacheFilename);
				else
					m_context.deleteFile(cacheFilename);
			}
		}
		if (images == null || refresh) {
			if (m_account.getOToken() == null)
				SnapBasicOperations.convert(context, m_account);
			images = SnapImageOperations.getImages(context, this, m_account.getOToken(), m_account.getOSecret(), album);
			try {
				int length = images.length();
				// When the album has no "farm", each fetched image is stamped with farm "0". The
				// getString("url_sq") call throws for an image lacking that field, which ends the
				// loop early through the catch.
				boolean farms = album.get("farm") == null;
				for (int i = 0; i < length; i++) {
					JSONObject jsonImage = images.getJSONObject(i);
					jsonImage.getString("url_sq");
					if (farms) {
						jsonImage.put("farm", "0");
					}
				}
			} catch (JSONException e2) {
				e2.printStackTrace();
			}

			try {
				FileOutputStream fos;
				if (PhotoUtils.isService(album.m_data))
					fos = SDKHelper.openFileOutput(m_context, cacheFilename, 0);
				else
					fos = m_context.openFileOutput(cacheFilename, 0);
				GZIPOutputStream gos = new GZIPOutputStream(fos);
				BufferedOutputStream bos = new BufferedOutputStream(gos, 8192);
				bos.write(images.toString().getBytes());
				bos.flush();
				gos.flush();
				fos.flush();
				bos.close();
				gos.close();
				fos.close();
			} catch (FileNotFoundException fnfe) {
				log("FileNotFound while writing images file?", fnfe);
			} catch (Throwable t) {
				log("Problem while writing images file?", t);
			}
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor editor = sp.edit();
			editor.putLong("lastRefreshed" + album.get("id").toString(), System.currentTimeMillis());
			SDKHelper.commit(editor);
		}
		List<SnapImage> list = SnapImageOperations.fromJSON(album, images);
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(m_context);
		// sortImages may return a new list (starting album case), so its result replaces the local
		// variable before caching.
		list = sortImages(context, album, list);
		SharedPreferences.Editor editor = sp.edit();
		editor.putInt("count-" + album.get("id").toString(), list.size());
		SDKHelper.commit(editor);
		m_images.put(id, new SoftReference<List<SnapImage>>(list));
		m_lastUsed = list;
		return list;
	}

	/**
	 * Works like getImages for a contact's photos, using the CONTACT_IMAGES_<id> file and always
	 * SDKHelper storage. The owner passed to the fetch falls back to the album id when "owner" is
	 * missing. The checkNetwork flag is not used in this body.
	 */
	public List<SnapImage> getContactImages(Context context, SnapAlbum album, boolean refresh, boolean checkNetwork) throws UserException {
		String id = (String) album.get("id");
		String cacheFilename = CONTACT_IMAGES + "_" + id;
		File checkFile;
		checkFile = SDKHelper.getFileStreamPath(m_context, cacheFilename);
		if (checkFile != null)
			checkFile.setLastModified(new Date().getTime());
		if (refresh == false) {
			SoftReference<List<SnapImage>> ref = m_images.get(id);
			if (ref != null && ref.get() != null) {
				m_lastUsed = ref.get();
				return m_lastUsed;
			}
		}
		JSONArray images = null;
		if (refresh == false) {
			try {

				FileInputStream fis = SDKHelper.openFileInput(m_context, cacheFilename);
				GZIPInputStream gis = new GZIPInputStream(fis);
				BufferedInputStream bis = new BufferedInputStream(gis, 8 * 1024);
				byte[] buffer = new byte[1024];
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				BufferedOutputStream bos = new BufferedOutputStream(baos, 8192);
				int c = 0;

				while ((c = bis.read(buffer)) != -1)
					bos.write(buffer, 0, c);
				bos.flush();

				String str = baos.toString();
				images = new JSONArray(str);

				bis.close();
				fis.close();
				gis.close();
				bos.close();
				baos.close();
			} catch (FileNotFoundException fnfe) {

			} catch (Throwable t) {
				SDKHelper.deleteFile(m_context, cacheFilename);
			}
		}
		if (images == null || refresh) {
			String owner = (String) album.get("owner");
			if (owner == null) {
				owner = (String) album.get("id");
			}
			if (m_account.getOToken() == null)
				SnapBasicOperations.convert(context, m_account);
			images = SnapImageOperations.getImages(context, this, m_account.getOToken(), m_account.getOSecret(), album, false, owner);

			try {
				int length = images.length();
				boolean farms = album.get("farm") == null;
				for (int i = 0; i < length; i++) {
					JSONObject jsonImage = images.getJSONObject(i);
					if (farms) {
						jsonImage.put("farm", "0");
					}
				}
			} catch (JSONException e2) {
				e2.printStackTrace();
			}

			try {
				FileOutputStream fos;
				fos = SDKHelper.openFileOutput(m_context, cacheFilename, 0);
				GZIPOutputStream gos = new GZIPOutputStream(fos);
				BufferedOutputStream bos = new BufferedOutputStream(gos, 8192);
				bos.write(images.toString().getBytes());
				bos.flush();
				gos.flush();
				fos.flush();
				bos.close();
				gos.close();
				fos.close();
			} catch (FileNotFoundException fnfe) {
				log("FileNotFound while writing images file?", fnfe);
			} catch (Throwable t) {
				log("Problem while writing images file?", t);
			}
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor editor = sp.edit();
			editor.putLong("lastRefreshed" + album.get("id").toString(), System.currentTimeMillis());
			SDKHelper.commit(editor);
		}
		List<SnapImage> list = SnapImageOperations.fromJSON(album, images);
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(m_context);
		// The optional reversal happens before sortImages, so it only shows through when no sort
		// code reorders the list.
		if (sp.getBoolean("reversePhotoSort", false) == true)
			Collections.reverse(list);
		// The returned list is not kept, so the sorted order comes from sortImages sorting this
		// list in place.
		sortImages(context, album, list);
		m_images.put(id, new SoftReference<List<SnapImage>>(list));
		m_lastUsed = list;
		return list;
	}

	/**
	 * Sets key to value on the matching image inside the album's cached JSON file and rewrites the
	 * file. The file name follows the album kind: contact, group or plain. Only the first image
	 * with the same id is changed. The in-memory list is dropped even if the file was missing, so
	 * the next load rebuilds it.
	 */
	public void modifyImage(Context context, SnapAlbum album, SnapImage image, String key, Object value) throws UserException {
		try {
			String id = (String) album.get("id");
			String cacheFilename = "IMAGES_" + id;
			if (album.isContact())
				cacheFilename = CONTACT_IMAGES + "_" + id;
			else if (album.isGroup())
				cacheFilename = GROUP_IMAGES + "_" + id;
			JSONArray images = null;
			try {
				long start = System.currentTimeMillis();
				FileInputStream fis = SDKHelper.openFileInput(m_context, cacheFilename);
				GZIPInputStream gis = new GZIPInputStream(fis);
				BufferedInputStream bis = new BufferedInputStream(gis, 8 * 1024);
				byte[] buffer = new byte[1024];
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				BufferedOutputStream bos = new BufferedOutputStream(baos, 8192);
				int c = 0;

				while ((c = bis.read(buffer)) != -1)
					bos.write(buffer, 0, c);
				bos.flush();
				long read = System.currentTimeMillis();

				String str = baos.toString();
				images = new JSONArray(str);
				long parse = System.currentTimeMillis();
				Log.i("flickfolio", "Image file loaded. " + (read - start) + "ms to read file. " + (parse - read) + "ms to parse it.  Total: " + (parse - start));

				bis.close();
				fis.close();
				gis.close();
				bos.close();
				baos.close();
			} catch (FileNotFoundException fnfe) {

			} catch (Throwable t) {
				SDKHelper.deleteFile(m_context, cacheFilename);
			}
			if (images != null) {
				String imageId = (String) image.get("id");
				for (int i = 0; i < images.length(); i++) {
					JSONObject obj = images.getJSONObject(i);
					if (imageId.equals(obj.getString("id"))) {
						obj.put(key, value);
						break;
					}
				}
				try {
					FileOutputStream fos = SDKHelper.openFileOutput(m_context, cacheFilename, 0);
					GZIPOutputStream gos = new GZIPOutputStream(fos);
					BufferedOutputStream bos = new BufferedOutputStream(gos, 8192);
					bos.write(images.toString().getBytes());
					bos.flush();
					gos.flush();
					fos.flush();
					bos.close();
					gos.close();
					fos.close();
				} catch (FileNotFoundException fnfe) {
					log("FileNotFound while writing images file?", fnfe);
				} catch (Throwable t) {
					log("Problem while writing images file?", t);
				}
			}
			m_images.remove(id);
		} catch (Throwable t) {
			log("", t);
		}
	}

	/**
	 * Prepends the image's JSON to the album's cached file, so it sorts as the first entry when
	 * unsorted. Nothing is written when the file is missing or the image cannot be converted, but
	 * the in-memory list is still dropped.
	 */
	public void insertImage(Context context, SnapAlbum album, SnapImage image) throws UserException {
		try {
			String id = (String) album.get("id");
			String cacheFilename = "IMAGES_" + id;
			if (album.isContact())
				cacheFilename = CONTACT_IMAGES + "_" + id;
			else if (album.isGroup())
				cacheFilename = GROUP_IMAGES + "_" + id;
			JSONArray images = null;
			try {
				long start = System.currentTimeMillis();
				FileInputStream fis = SDKHelper.openFileInput(m_context, cacheFilename);
				GZIPInputStream gis = new GZIPInputStream(fis);
				BufferedInputStream bis = new BufferedInputStream(gis, 8 * 1024);
				byte[] buffer = new byte[1024];
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				BufferedOutputStream bos = new BufferedOutputStream(baos, 8192);
				int c = 0;

				while ((c = bis.read(buffer)) != -1)
					bos.write(buffer, 0, c);
				bos.flush();
				long read = System.currentTimeMillis();

				String str = baos.toString();
				images = new JSONArray(str);
				long parse = System.currentTimeMillis();
				Log.i("flickfolio", "Image file loaded. " + (read - start) + "ms to read file. " + (parse - read) + "ms to parse it.  Total: " + (parse - start));

				bis.close();
				fis.close();
				gis.close();
				bos.close();
				baos.close();
			} catch (FileNotFoundException fnfe) {

			} catch (Throwable t) {
				SDKHelper.deleteFile(m_context, cacheFilename);
			}
			if (images != null) {
				JSONObject json = SnapImageOperations.toJson(image);
				JSONArray toSave = new JSONArray();
				if (json != null)
					toSave.put(json);
				for (int i = 0; i < images.length(); i++)
					toSave.put(images.get(i));
				try {
					FileOutputStream fos = SDKHelper.openFileOutput(m_context, cacheFilename, 0);
					GZIPOutputStream gos = new GZIPOutputStream(fos);
					BufferedOutputStream bos = new BufferedOutputStream(gos, 8192);
					bos.write(toSave.toString().getBytes());
					bos.flush();
					gos.flush();
					fos.flush();
					bos.close();
					gos.close();
					fos.close();
				} catch (FileNotFoundException fnfe) {
					log("FileNotFound while writing images file?", fnfe);
				} catch (Throwable t) {
					log("Problem while writing images file?", t);
				}
			}
			m_images.remove(id);
		} catch (Throwable t) {
			log("", t);
		}
	}

	/**
	 * Rewrites the album's cached file without any entry whose id equals the image's id, then
	 * drops the in-memory list so the change shows on the next load.
	 */
	public void removeImage(Context context, SnapAlbum album, SnapImage image) throws UserException {
		try {
			String id = (String) album.get("id");
			String cacheFilename = "IMAGES_" + id;
			if (album.isContact())
				cacheFilename = CONTACT_IMAGES + "_" + id;
			else if (album.isGroup())
				cacheFilename = GROUP_IMAGES + "_" + id;
			JSONArray images = null;
			try {
				long start = System.currentTimeMillis();
				FileInputStream fis = SDKHelper.openFileInput(m_context, cacheFilename);
				GZIPInputStream gis = new GZIPInputStream(fis);
				BufferedInputStream bis = new BufferedInputStream(gis, 8 * 1024);
				byte[] buffer = new byte[1024];
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				BufferedOutputStream bos = new BufferedOutputStream(baos, 8192);
				int c = 0;

				while ((c = bis.read(buffer)) != -1)
					bos.write(buffer, 0, c);
				bos.flush();
				long read = System.currentTimeMillis();

				String str = baos.toString();
				images = new JSONArray(str);
				long parse = System.currentTimeMillis();
				Log.i("flickfolio", "Image file loaded. " + (read - start) + "ms to read file. " + (parse - read) + "ms to parse it.  Total: " + (parse - start));

				bis.close();
				fis.close();
				gis.close();
				bos.close();
				baos.close();
			} catch (FileNotFoundException fnfe) {

			} catch (Throwable t) {
				SDKHelper.deleteFile(m_context, cacheFilename);
			}
			if (images != null) {
				String imageId = (String) image.get("id");
				JSONArray newArray = new JSONArray();
				for (int i = 0; i < images.length(); i++) {
					JSONObject obj = images.getJSONObject(i);
					if (!imageId.equals(obj.getString("id"))) {
						newArray.put(obj);
					}
				}
				images = newArray;
				try {
					FileOutputStream fos = SDKHelper.openFileOutput(m_context, cacheFilename, 0);
					GZIPOutputStream gos = new GZIPOutputStream(fos);
					BufferedOutputStream bos = new BufferedOutputStream(gos, 8192);
					bos.write(images.toString().getBytes());
					bos.flush();
					gos.flush();
					fos.flush();
					bos.close();
					gos.close();
					fos.close();
				} catch (FileNotFoundException fnfe) {
					log("FileNotFound while writing images file?", fnfe);
				} catch (Throwable t) {
					log("Problem while writing images file?", t);
				}
			}
			m_images.remove(id);
		} catch (Throwable t) {
			log("", t);
		}
	}

	/**
	 * Works like getImages for a group pool, cached in GROUP_IMAGES_<id>, always through SDKHelper
	 * storage. The fetch passes true as the extra argument to SnapImageOperations.getImages.
	 */
	public List<SnapImage> getGroupImages(Context context, SnapAlbum album, boolean refresh) throws UserException {
		String id = (String) album.get("id");
		String cacheFilename = GROUP_IMAGES + "_" + id;
		File checkFile;
		checkFile = SDKHelper.getFileStreamPath(m_context, cacheFilename);
		if (checkFile != null)
			checkFile.setLastModified(new Date().getTime());
		if (refresh == false) {
			SoftReference<List<SnapImage>> ref = m_images.get(id);
			if (ref != null && ref.get() != null) {
				m_lastUsed = ref.get();
				return m_lastUsed;
			}
		}
		JSONArray images = null;
		if (refresh == false) {
			try {

				FileInputStream fis = SDKHelper.openFileInput(m_context, cacheFilename);
				GZIPInputStream gis = new GZIPInputStream(fis);
				BufferedInputStream bis = new BufferedInputStream(gis, 8 * 1024);
				byte[] buffer = new byte[1024];
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				BufferedOutputStream bos = new BufferedOutputStream(baos, 8192);
				int c = 0;

				while ((c = bis.read(buffer)) != -1)
					bos.write(buffer, 0, c);
				bos.flush();

				String str = baos.toString();
				images = new JSONArray(str);

				bis.close();
				fis.close();
				gis.close();
				bos.close();
				baos.close();
			} catch (FileNotFoundException fnfe) {

			} catch (Throwable t) {
				SDKHelper.deleteFile(m_context, cacheFilename);
			}
		}
		if (images == null || refresh) {

			if (m_account.getOToken() == null)
				SnapBasicOperations.convert(context, m_account);
			images = SnapImageOperations.getImages(context, this, m_account.getOToken(), m_account.getOSecret(), album, true);

			try {
				FileOutputStream fos;
				fos = SDKHelper.openFileOutput(m_context, cacheFilename, 0);
				GZIPOutputStream gos = new GZIPOutputStream(fos);
				BufferedOutputStream bos = new BufferedOutputStream(gos, 8192);
				bos.write(images.toString().getBytes());
				bos.flush();
				gos.flush();
				fos.flush();
				bos.close();
				gos.close();
				fos.close();
			} catch (FileNotFoundException fnfe) {
				log("FileNotFound while writing images file?", fnfe);
			} catch (Throwable t) {
				log("Problem while writing images file?", t);
			}
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor editor = sp.edit();
			editor.putLong("lastRefreshed" + album.get("id").toString(), System.currentTimeMillis());
			SDKHelper.commit(editor);
		}
		List<SnapImage> list = SnapImageOperations.fromJSON(album, images);
		sortImages(context, album, list);
		m_images.put(id, new SoftReference<List<SnapImage>>(list));
		m_lastUsed = list;
		return list;
	}

	/**
	 * Runs a search album. The album id is the key of both the memory cache and the gzip file, and
	 * a fetch asks for page 1.
	 */
	public List<SnapImage> search(Context context, SnapAlbum album, boolean refresh) throws UserException {
		String id = (String) album.get("id");
		JSONArray images = null;
		if (refresh == false) {
			SoftReference<List<SnapImage>> ref = m_images.get(id);
			if (ref != null && ref.get() != null) {
				m_lastUsed = ref.get();
				return m_lastUsed;
			}
			try {
				FileInputStream fis = SDKHelper.openFileInput(m_context, id);
				GZIPInputStream gis = new GZIPInputStream(fis);
				BufferedInputStream bis = new BufferedInputStream(gis, 8 * 1024);
				byte[] buffer = new byte[1024];
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				BufferedOutputStream bos = new BufferedOutputStream(baos, 8192);
				int c = 0;

				while ((c = bis.read(buffer)) != -1)
					bos.write(buffer, 0, c);
				bos.flush();

				String str = baos.toString();
				images = new JSONArray(str);

				bis.close();
				fis.close();
				gis.close();
				bos.close();
				baos.close();
			} catch (FileNotFoundException fnfe) {

			} catch (Throwable t) {
				SDKHelper.deleteFile(m_context, id);
			}
		}
		if (images == null || refresh) {
			if (m_account.getOToken() == null)
				SnapBasicOperations.convert(context, m_account);
			images = SnapImageOperations.search(context, this, m_account.getOToken(), m_account.getOSecret(), album, 1);
			try {
				FileOutputStream fos = SDKHelper.openFileOutput(m_context, id, 0);
				GZIPOutputStream gos = new GZIPOutputStream(fos);
				BufferedOutputStream bos = new BufferedOutputStream(gos, 8192);
				bos.write(images.toString().getBytes());
				bos.flush();
				gos.flush();
				fos.flush();
				bos.close();
				gos.close();
				fos.close();
			} catch (FileNotFoundException fnfe) {
				log("FileNotFound while writing images file?", fnfe);
			} catch (Throwable t) {
				log("Problem while writing images file?", t);
			}
		}
		List<SnapImage> list = SnapImageOperations.fromJSON(album, images);
		sortImages(context, album, list);
		m_images.put(id, new SoftReference<List<SnapImage>>(list));
		m_lastUsed = list;
		return list;
	}

	/**
	 * Finds a thumbnail path to represent an album. The contact, group and recent-activity ids use
	 * their own pickers. Otherwise an explicit .thumbnail in the offline folder or the photo
	 * folder wins. If neither exists, a subfolder is chosen at random and scanned for a thumbnail
	 * file. Remote albums try only that subfolder; local ones walk all subfolders from there,
	 * wrapping around. Returns null when nothing matches.
	 */
	public String getRandomThumbnailFilename(Context context, String id, boolean local) {
		if (FILE_CONTACTS.equals(id))
			return getRandomContactIcon(context);
		else if (FILE_GROUPS.equals(id))
			return getRandomGroupIcon(context);
		else if (FILE_RECENTACTIVITY.equals(id))
			return getRandomRecentActivityIcon(context);
		String directoryName = "." + id;
		File checkThumbnail = SDKHelper.getOfflinePhotoFile(context, directoryName + "/.thumbnail");
		if (checkThumbnail.exists())
			return checkThumbnail.getAbsolutePath();
		File peerDTI = SDKHelper.getExistingPhotoDirectory(context, directoryName);
		String found = null;
		if (peerDTI.exists()) {
			File checkDTI = new File(peerDTI, ".thumbnail");
			if (checkDTI.exists())
				return checkDTI.getAbsolutePath();
			String[] directories = peerDTI.list();
			if (directories != null && directories.length > 0) {
				// The seed is the array's identity hash, so each listing gives a different
				// sequence. With more than one entry, the index is drawn from 0 up to length - 2.
				Random random = new Random(directories.hashCode());
				int index = 0;
				if (directories.length > 1)
					index = random.nextInt(directories.length - 1);
				int length = 1;
				if (local)
					length = directories.length;
				for (int j = 0; j < length && found == null; j++) {
					// The modulo wraps the walk. With 5 subfolders and index 3, local albums visit
					// 3, 4, 0, 1, 2.
					String tafile = directories[(index + j) % directories.length];
					File checkDirectory = new File(peerDTI, tafile);
					String[] images = checkDirectory.list();
					if (images != null) {
						for (int i = 0; i < images.length; i++) {
							if (local) {
								if (LoadLocalBitmap.isCurrentThumbnailFilename(images[i])) {
									found = "/" + directories[(index + j) % directories.length] + "/" + images[i];
									break;
								}
							} else {
								// Remote thumbnails are recognized by the configured thumbnail
								// extension or a "-Ti" marker appearing after the first character
								// of the name.
								if (images[i].indexOf(Constants.getThumbnailExt(context)) > 0 || images[i].indexOf("-Ti") > 0) {
									found = "/" + directories[(index + j) % directories.length] + "/" + images[i];
									break;
								}
							}
						}
					}
				}
			}
		}
		if (found != null) {
			return new File(peerDTI, found).getAbsolutePath();
		}
		return null;
	}

	/**
	 * Returns the path of one stored contact icon chosen at random, or null when the folder is
	 * missing or empty.
	 */
	public String getRandomContactIcon(Context context) {
		File source = SDKHelper.getExistingPhotoDirectory(context, ".contacticons");
		String found = null;
		if (source.exists()) {
			String[] buddies = source.list();
			if (buddies != null && buddies.length > 0) {
				Random random = new Random(buddies.hashCode());
				int i = 0;
				if (buddies.length > 1)
					i = random.nextInt(buddies.length - 1);
				File buddy = new File(source, buddies[i]);
				return buddy.getAbsolutePath();
			}
		}
		return found;
	}

	public Bitmap loadContactIcon(Context context) {
		return loadContactIcon(context, false);
	}

	/**
	 * Builds a 336x336 mosaic of 48-pixel contact icons in a 7x7 grid and saves it as a JPEG at
	 * quality 86. A saved mosaic is reused unless force is set. Fewer than 28 icons give null and
	 * no file. Icon i goes to row i / 7 and column i % 7, so i = 9 is drawn at left 96, top 48.
	 * Icons that fail to decode leave their cell empty.
	 */
	public Bitmap loadContactIcon(Context context, boolean force) {
		int dim = 48;
		File source = SDKHelper.getExistingPhotoDirectory(context, ".contacticons");
		File destination = new File(source, ".builticon3.jpg");

		if (destination.exists() && !force) {
			Bitmap toDisplay = BitmapFactory.decodeFile(destination.getAbsolutePath());
			return toDisplay;
		}
		if (force)
			destination.delete();
		// 7x7 grid of contact icons
		Bitmap b = Bitmap.createBitmap(dim * 7, dim * 7, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(b);
		File sourceBuddyIcons = SDKHelper.getExistingPhotoDirectory(context, ".contacticons");
		if (sourceBuddyIcons.exists()) {
			String[] buddies = sourceBuddyIcons.list();
			if (buddies != null && buddies.length >= 28) {
				int x = 0;
				int y = 0;
				Rect source23 = new Rect(0, 0, dim, dim);
				Rect out = new Rect(0, 0, dim, dim);
				for (int i = 0; i < buddies.length; i++) {
					File buddy = new File(sourceBuddyIcons, buddies[i]);
					Bitmap toDisplay = BitmapFactory.decodeFile(buddy.getAbsolutePath());
					if (toDisplay == null)
						continue;
					y = i / 7;
					x = i % 7;
					out.left = x * dim;
					out.top = y * dim;
					out.bottom = out.top + dim;
					out.right = out.left + dim;
					canvas.drawBitmap(toDisplay, source23, out, new Paint());
					toDisplay.recycle();
				}
				canvas.save();
				try {
					FileOutputStream fos = new FileOutputStream(destination.getAbsolutePath());
					FileOutputStream fos2 = new FileOutputStream(destination.getAbsoluteFile());
					BufferedOutputStream bos = new BufferedOutputStream(fos, 2048);
					b.compress(Bitmap.CompressFormat.JPEG, 86, bos);
					bos.flush();
					bos.close();
					fos2.close();
				} catch (Throwable t) {
					log("", t);
				}
				return b;
			}
		}
		return null;
	}

	/**
	 * Picks a thumbnail from one random subfolder of the first existing of three cached folders,
	 * checked in the order shown. Returns null if none match the thumbnail extension.
	 */
	public String getRandomGroupIcon(Context context) {
		File peerDTI = SDKHelper.getExistingPhotoDirectory(context, ".INTERESTINGNESS");
		if (peerDTI.exists() == false)
			peerDTI = SDKHelper.getExistingPhotoDirectory(context, ".FAVORITES");
		if (peerDTI.exists() == false)
			peerDTI = SDKHelper.getExistingPhotoDirectory(context, ".CONTACTS");
		String found = null;
		if (peerDTI.exists()) {
			String[] directories = peerDTI.list();
			if (directories != null && directories.length > 0) {
				Random random = new Random(directories.hashCode());
				int index = 0;
				if (directories.length > 1)
					index = random.nextInt(directories.length - 1);
				for (int j = 0; j < 1 && found == null; j++) {
					File checkDirectory = new File(peerDTI, directories[(index + j) % directories.length]);
					String[] images = checkDirectory.list();
					if (images != null) {
						for (int i = 0; i < images.length; i++) {
							if (images[i].indexOf(Constants.getThumbnailExt(context)) > 0) {
								found = "/" + directories[(index + j) % directories.length] + "/" + images[i];
								break;
							}
						}
					}
				}
			}
		}
		if (found != null) {
			File file = new File(peerDTI, found);
			return file.getAbsolutePath();
		}
		return found;
	}

	/**
	 * Always looks in the first entry listed under the recent-activity folder and returns its
	 * first file whose name contains "_z" after the first character.
	 */
	public String getRandomRecentActivityIcon(Context context) {
		File peerDTI = SDKHelper.getExistingPhotoDirectory(context, ".RECENTACTIVITY");
		String found = null;
		if (peerDTI.exists()) {
			String[] directories = peerDTI.list();
			if (directories != null && directories.length > 0) {
				int j = 0;
				int index = 0;
				File checkDirectory = new File(peerDTI, directories[(index + j) % directories.length]);
				String[] images = checkDirectory.list();
				if (images != null) {
					for (int i = 0; i < images.length; i++) {
						if (images[i].indexOf("_z") > 0) {
							found = "/" + directories[(index + j) % directories.length] + "/" + images[i];
							break;
						}
					}
				}
			}
		}
		if (found != null) {
			File file = new File(peerDTI, found);
			return file.getAbsolutePath();
		}
		return found;
	}

	public String getImageFilename(Context context, SnapAlbum album, SnapImage image, String url) {
		return getImageFilename(context, (String) album.get("id"), (String) image.get("id"), PhotoUtils.isLocalType(image.m_data));
	}

	/**
	 * Looks inside the .albumID/.imageID/ folder. Local images must match the exact name from
	 * LoadLocalBitmap.getThumbnailFilename; remote images match the first file containing the
	 * thumbnail extension. Returns the absolute path, or null.
	 */
	public String getImageFilename(Context context, String albumID, String imageID, boolean local) {
		String directoryName = "." + albumID + "/." + imageID + "/";
		File directory = SDKHelper.getExistingPhotoDirectory(context, directoryName);
		String thumbfile = LoadLocalBitmap.getThumbnailFilename(imageID);
		String found = null;
		if (directory.exists()) {
			String[] images = directory.list();
			if (images != null) {
				for (int i = 0; i < images.length; i++) {
					if (local) {
						if (images[i].equals(thumbfile) == true) {
							found = images[i];
							break;
						}
					} else {
						if (images[i].indexOf(Constants.getThumbnailExt(context)) > 0) {
							found = images[i];
							break;
						}
					}
				}
			}
		}
		if (found == null)
			return null;
		File file = new File(directory, found);
		return file.getAbsolutePath();
	}

	/**
	 * Computes where the file for this URL is stored: the last path segment of the URL is passed
	 * through PhotoUtils.conformFilename, then resolved against the .albumID/.imageID/ folder. The
	 * file is not required to exist.
	 */
	public String getImageFileURL(Context context, String albumID, SnapImage image, String url, boolean thumbnail) {
		String imageID = (String) image.get("id");
		String encodedURL = url.substring(url.lastIndexOf('/'));
		String directoryName = "." + albumID + "/." + imageID + "/";
		File folderFolder = SDKHelper.getPhotoFile(context, directoryName);
		File outputFile = new File(folderFolder, PhotoUtils.conformFilename(encodedURL, image.m_data, thumbnail));
		File storedFile = SDKHelper.getExistingPhotoFile(context, directoryName + outputFile.getName());
		return storedFile.getAbsolutePath();
	}

	public Bitmap getImage(Context context, Activity activity, ICancelTask task, TextView onErrorUI, String albumID, String imageID, SnapImage image, String url, boolean thumbnail) throws UserException {
		return this.getImage(context, activity, task, onErrorUI, albumID, imageID, image, url, thumbnail, true);
	}

	/**
	 * Returns the bitmap for an image, downloading it to .albumID/.imageID/ when the stored copy
	 * is missing, empty or flagged bad. The memory cache is checked before and again inside a lock
	 * on the image object, so concurrent requests for the same image wait instead of downloading
	 * twice. A file that will not decode is deleted, downloaded once more and read again. Each
	 * step checks the task for cancellation. With loadIntoMemory false, only the file on disk is
	 * ensured and null is returned.
	 */
	public Bitmap getImage(Context context, final Activity activity, ICancelTask task, final TextView onErrorUI, String albumID, String imageID, SnapImage image, String url, final boolean thumbnail, boolean loadIntoMemory) throws UserException {
		// The segment keeps its leading '/', and File resolves it as a child name within the
		// folder.
		String encodedURL = url.substring(url.lastIndexOf('/'));
		PreferenceManager.getDefaultSharedPreferences(context);
		String location = SDKHelper.getDataDirectoryProperty(context);
		// Storage state is only checked when the data folder is missing and is the default
		// location; an unmounted state other than "unknown" becomes a UserException carrying a
		// readable message.
		if (!new File(location).exists()) {
			if (location.equals(SDKHelper.getDefaultDataDirectory(activity))) {
				String state = Environment.getExternalStorageState();

				if (!Environment.MEDIA_MOUNTED.equals(state) && !Environment.MEDIA_UNKNOWN.equals(state)) {
					log("Bad storage state: " + state + " for location: " + location);
					throw new UserException(PhotoUtils.getStorageStateMessage(state));
				}
			}
		}
		String directoryName = "." + albumID + "/." + imageID + "/";
		File folderFolder = SDKHelper.getPhotoFile(context, directoryName);
		folderFolder.mkdirs();
		File outputFile = new File(folderFolder, encodedURL);
		File storedFile = SDKHelper.getExistingPhotoFile(context, directoryName + outputFile.getName());
		boolean bad = false;
		// A stored thumbnail of exactly 1714 bytes, or a full-size file of exactly 3386 or 3644
		// bytes, is treated as bad and replaced. The memory cache is not consulted for it.
		if (storedFile.length() == 1714L && encodedURL.indexOf(Constants.getThumbnailExt(context)) > 0)
			bad = true;
		else if (storedFile.length() == 3386L && encodedURL.indexOf(Constants.getThumbnailExt(context)) == -1)
			bad = true;
		else if (storedFile.length() == 3644L && encodedURL.indexOf(Constants.getThumbnailExt(context)) == -1)
			bad = true;
		if (bad == false && loadIntoMemory) {
			Bitmap map = m_bitmaps.get(storedFile.getAbsolutePath());
			if (map != null && map.isRecycled() == false) {
				return map;
			}
		}
		if (task != null && task.isCancelled()) {
			return null;
		}
		synchronized (image) {
			if (task != null && task.isCancelled()) {
				return null;
			}
			// The size checks are repeated inside the lock because another thread may have
			// replaced the file while this one waited.
			if (bad) {
				bad = false;
				if (storedFile.length() == 1714L && encodedURL.indexOf(Constants.getThumbnailExt(context)) > 0)
					bad = true;
				else if (storedFile.length() == 3386L && encodedURL.indexOf(Constants.getThumbnailExt(context)) == -1)
					bad = true;
				else if (storedFile.length() == 3644L && encodedURL.indexOf(Constants.getThumbnailExt(context)) == -1)
					bad = true;
			}
			if (bad == false && loadIntoMemory) {
				Bitmap map = m_bitmaps.get(storedFile.getAbsolutePath());
				if (map != null && map.isRecycled() == false) {
					return map;
				}
			}
			if (storedFile.length() == 0L || bad) {
				if (storedFile.exists()) {
					log("File existed but size is 0 bytes!");
					storedFile.delete();
				}

				// The error label is cleared and made visible on the UI thread, and only for a
				// GalleryActivity.
				if (activity != null && onErrorUI != null && activity instanceof GalleryActivity) {
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (activity instanceof GalleryActivity)
								onErrorUI.setText("");
							onErrorUI.setVisibility(TextView.VISIBLE);
						}
					});
				}
				// Offline service images return null; local and network images can still be copied
				// without a connection.
				if (!SDKHelper.isConnected(context) && PhotoUtils.isService(image.m_data))
					return null;
				if (m_account.getOToken() == null) {
					SnapBasicOperations.convert(context, m_account);
				}
				downloadBitmap(context, task, m_account.getOToken(), m_account.getOSecret(), storedFile, url, image, thumbnail);
			}
			if (task != null && task.isCancelled()) {
				return null;
			}
			if (!loadIntoMemory)
				return null;
			Bitmap bitmap = readBitmap(storedFile, thumbnail);
			if (bitmap == null) {
				log("Error reading bitmap from file on 1st try, retrying: " + storedFile.getAbsolutePath() + " file.length: " + storedFile.length() + " " + storedFile.canRead());
				if (task != null && task.isCancelled()) {
					return null;
				}
				boolean deleted = storedFile.delete();
				log("Deleting file before redownloading: " + deleted);
				if (m_account.getOToken() == null) {
					SnapBasicOperations.convert(context, m_account);
				}
				if (task != null && task.isCancelled()) {
					return null;
				}
				if (!SDKHelper.isConnected(context))
					return null;
				downloadBitmap(context, task, m_account.getOToken(), m_account.getOSecret(), storedFile, url, image, thumbnail);
				if (task != null && task.isCancelled()) {
					return null;
				}
				bitmap = readBitmap(storedFile, thumbnail);
				if (bitmap == null) {
					log("Error reading bitmap from file on 2nd try: " + storedFile.getAbsolutePath() + " file: " + storedFile.length() + " " + storedFile.canRead());
				}
			}
			// The cache may refuse the bitmap when the task was cancelled, in which case null is
			// returned.
			if (bitmap != null && !m_bitmaps.putIfNotCancelled(storedFile.getAbsolutePath(), bitmap, task)) {
				return null;
			}
			return bitmap;
		}
	}

	/**
	 * Puts the image bytes into storedFile. Local images are copied by PhotoUtils. Remote ones are
	 * fetched over HTTP after a delay taken from remote config. When the re-encode flag for
	 * thumbnails or lightbox images is set, the downloaded file is decoded and rewritten through
	 * BitmapUtils. Re-encoding failures are only logged. A UserException from the download is
	 * logged and rethrown.
	 */
	public static void downloadBitmap(Context context, ICancelTask task, String token, String tokenSecret, File storedFile, String url, SnapImage image, boolean thumbnail) throws UserException {
		try {
			if (PhotoUtils.isLocal(image.m_data)) {
				PhotoUtils.downloadBitmap(context, image.m_data, storedFile, thumbnail);
			} else {
				log("Downloading: " + url);
				try {
					Thread.sleep(RemoteConfig.number("flickr_download_delay"));
				} catch (Throwable t) {
				}
				HttpHelpers.getImage(task, token, tokenSecret, storedFile, url);
				try {
					if ((thumbnail && RemoteConfig.bool("storage_webp_thumbnails")) || (thumbnail == false && RemoteConfig.bool("storage_webp_lightbox"))) {
						if (storedFile.exists()) {
							storedFile.length();
							Bitmap orginalBitmap = readBitmap(storedFile, thumbnail);
							if (orginalBitmap != null) {
								BitmapUtils.writeBitmap(orginalBitmap, storedFile, thumbnail);
								orginalBitmap.recycle();
							}
						}
					}
				} catch (Throwable t) {
					log("Dana - reencode exception", t);
				}
			}
		} catch (UserException ue) {
			log("Error while downloading...", ue);
			throw ue;
		}
	}

	public static Bitmap readBitmap(File file, boolean thumbnail) {
		return BitmapUtils.readBitmap(file, thumbnail);
	}

	/**
	 * Loads a buddy or contact icon from .buddyicons/ or .contacticons/, downloading it when the
	 * stored file is empty and retrying the download once if decoding fails. Requires mounted
	 * external storage and throws a UserException otherwise. The final result is stored in the
	 * shared bitmap cache.
	 */
	public Bitmap getBuddyIcon(Activity context, ICancelTask task, String url, boolean contact) throws UserException {
		String encodedURL = url.substring(url.lastIndexOf('/'));
		String state = Environment.getExternalStorageState();

		if (!Environment.MEDIA_MOUNTED.equals(state))
			throw new UserException(R.string.error_nosdcard);
		String buddyFolder = ".buddyicons/";
		if (contact)
			buddyFolder = ".contacticons/";

		PreferenceManager.getDefaultSharedPreferences(context);
		SDKHelper.getDataDirectoryProperty(context);
		File folderFolder = SDKHelper.getPhotoFile(context, buddyFolder);
		folderFolder.mkdirs();
		File outputFile = new File(folderFolder, encodedURL);
		File storedFile = SDKHelper.getExistingPhotoFile(context, buddyFolder + outputFile.getName());
		Bitmap map = m_bitmaps.get(storedFile.getAbsolutePath());
		if (map != null && map.isRecycled() == false) {
			return map;
		}
		if (task != null && task.isCancelled())
			return null;
		if (storedFile.length() == 0) {
			if (m_account.getOToken() == null) {
				SnapBasicOperations.convert(context, m_account);
			}
			// A blank SnapImage is treated as remote by downloadBitmap, so the icon is fetched
			// over HTTP as a thumbnail.
			downloadBitmap(context, task, m_account.getOToken(), m_account.getOSecret(), storedFile, url, new SnapImage(), true);
		}
		if (task != null && task.isCancelled())
			return null;
		Bitmap bitmap = readBitmap(storedFile, true);
		if (bitmap == null) {
			log("Error reading bitmap from file on 1st try, retrying: " + storedFile.getAbsolutePath());
			if (m_account.getOToken() == null) {
				SnapBasicOperations.convert(context, m_account);
			}
			if (task != null && task.isCancelled())
				return null;
			downloadBitmap(context, task, m_account.getOToken(), m_account.getOSecret(), storedFile, url, new SnapImage(), true);
			if (task != null && task.isCancelled())
				return null;
			bitmap = readBitmap(storedFile, true);
			if (bitmap == null) {
				log("Error reading bitmap from file on 2nd try: " + storedFile.getAbsolutePath());
			}
		}
		m_bitmaps.put(storedFile.getAbsolutePath(), bitmap);
		return bitmap;
	}

	/**
	 * Fetches comments for a photo through SnapCommentOperations and converts the JSON to
	 * SnapComment objects.
	 */
	public List<SnapComment> getComments(Activity activity, boolean doCache, String photo, int page) throws UserException {
		if (m_account.getOToken() == null) {
			SnapBasicOperations.convert(activity, m_account);
		}
		return SnapCommentOperations.fromJSON(SnapCommentOperations.getComments(m_account.getOToken(), m_account.getOSecret(), doCache, photo, page));
	}

	public List<SnapAlbum> getFavorited(Activity activity, String photo) throws UserException {
		if (m_account.getOToken() == null) {
			SnapBasicOperations.convert(activity, m_account);
		}
		return SnapImageOperations.fromFavoritedJSON(SnapImageOperations.getFavorited(m_account.getOToken(), m_account.getOSecret(), photo));
	}

	public SnapStatistics getStats(Activity activity, boolean doCache, String photo) throws UserException {
		if (m_account.getOToken() == null) {
			SnapBasicOperations.convert(activity, m_account);
		}
		return SnapStatOperations.fromJSON(SnapStatOperations.getStats(m_account.getOToken(), m_account.getOSecret(), doCache, photo));
	}

	public SnapEXIF getEXIF(Activity activity, String photo) throws UserException {
		if (m_account.getOToken() == null) {
			SnapBasicOperations.convert(activity, m_account);
		}
		return SnapEXIFOperations.fromJSON(SnapEXIFOperations.getEXIF(m_account.getOToken(), m_account.getOSecret(), photo));
	}

	public String getImageInfo(Activity activity, String photo) throws UserException {
		if (m_account.getOToken() == null) {
			SnapBasicOperations.convert(activity, m_account);
		}
		return SnapImageOperations.getImageInfo(m_account.getOToken(), m_account.getOSecret(), photo).toString();
	}

	/**
	 * Keeps photo storage within limits, at most once per STORAGE_TTL. If storage_ttl were one day
	 * and the last run was an hour ago, it returns at once; a clock moved backwards makes elapsed
	 * negative and allows the run. With the photo cache storage mode, trimming is left to
	 * SDKHelper.ensurePhotoCacheSize. Otherwise, when free space falls to the reserve or below,
	 * files older than STORAGE_TTL are deleted from shuffled dot-folders until the deficit is
	 * covered. It throws when under 1 KiB was freed and less than 10 MiB remain.
	 */
	public void ensureSpace(Context context, String location) throws UserException {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		long ensureTimestamp = System.currentTimeMillis();
		long elapsedTimestamp = ensureTimestamp - sp.getLong("last_ensure_space", 0);
		if (elapsedTimestamp <= 0 || elapsedTimestamp >= STORAGE_TTL)
			;
		else
			return;
		SharedPreferences.Editor editor = sp.edit();
		// The timestamp is saved before the work, so a failed or interrupted run still waits a
		// full interval.
		editor.putLong("last_ensure_space", System.currentTimeMillis());
		editor.apply();
		if (SDKHelper.usesPhotoCacheStorage(context)) {
			try {
				File base = SDKHelper.getPhotoStorageRoot(context);
				base.mkdirs();
				if (base.exists()) {
					StatFs fs = new StatFs(base.getPath());
					long availableBlocks = fs.getAvailableBlocksLong();
					long blockSize = fs.getBlockSizeLong();
					long remaining = blockSize * availableBlocks;
					// Free bytes equal available blocks times block size. The value is reported to
					// Crashlytics as a custom key.
					FirebaseCrashlytics.getInstance().setCustomKey("free_storage", remaining);
					// The flag is checked outside the lock, so a second caller returns immediately
					// while another thread is trimming.
					if (mFreeingSpace) {
						log("Ensurespace already freeing space");
						return;
					}
					synchronized (this) {
						mFreeingSpace = true;
						try {
							SDKHelper.ensurePhotoCacheSize(context, STORAGE_TTL);
						} finally {
							mFreeingSpace = false;
						}
					}
				}
			} catch (Throwable t) {
				log("Dana - EnsureSpace", t);
			}
			return;
		}
		String baseFolder = SDKHelper.getDataDirectoryProperty(context);
		File base = new File(baseFolder + SDKHelper.getStorageLocation(context));
		long spaceSaved = 0;
		// Stays Long.MAX_VALUE if measuring fails, so the final check cannot throw in that case.
		long remaining = Long.MAX_VALUE;
		try {
			base.mkdirs();
			if (!base.exists())
				return;
			StatFs fs = new StatFs(base.getPath());
			long availableBlocks = fs.getAvailableBlocksLong();
			long blockSize = fs.getBlockSizeLong();
			remaining = blockSize * availableBlocks;
			FirebaseCrashlytics.getInstance().setCustomKey("free_storage", remaining);
			// The reserve depends on the volume's total size, as computed by
			// Constants.getReserveSpace.
			if (remaining > Constants.getReserveSpace(context, fs.getTotalBytes()))
				return;
			if (mFreeingSpace) {
				log("Ensurespace already freeing space");
				return;
			}
			synchronized (this) {
				mFreeingSpace = true;
				mLowSpace = true;
				// Example: 40 MB free against a 100 MB reserve gives a deficit of 60 MB, and
				// deletion stops once more than 60 MB has been freed.
				long deficit = Math.abs(remaining - Constants.getReserveSpace(context, fs.getTotalBytes()));
				log("EnsureSpace space, not enough left.  Deficit: " + deficit);
				try {
					// Free space is measured again inside the lock, because another pass may have
					// freed enough while this thread waited.
					StatFs fs2 = new StatFs(base.getPath());
					long availableBlocks2 = fs2.getAvailableBlocksLong();
					long blockSize2 = fs2.getBlockSizeLong();
					remaining = blockSize2 * availableBlocks2;
					if (remaining > Constants.getReserveSpace(context, fs2.getTotalBytes()))
						return;
					// Shuffling spreads deletions across folders from run to run instead of always
					// emptying the first one listed.
					List<String> directories = Arrays.asList(base.list());
					Collections.shuffle(directories);
					for (String directory : directories) {
						if (directory.startsWith(".")) {
							// Pending remote uploads are never pruned.
							if (directory.equals(".remote_uploads"))
								continue;
							File check = new File(base, directory);
							if (check.isDirectory()) {
								File[] files = check.listFiles();
								if (files.length > 0) {
									// Only files two levels below a dot-folder, such as
									// .album/.image/file, are candidates; deeper entries are not
									// visited.
									for (File file : files) {
										if (spaceSaved > deficit)
											break;
										File[] files2 = file.listFiles();
										if (files2 != null && files2.length > 0) {
											for (final File file2 : files2) {
												if (file2.lastModified() < System.currentTimeMillis() - STORAGE_TTL) {
													spaceSaved = spaceSaved + file2.length();
													file2.delete();
												}
											}
										}
									}
								}
							}
						}
						if (spaceSaved > deficit)
							break;
					}
					log("EnsureSpace spaceSaved: " + spaceSaved + " deficit: " + deficit);
				} catch (Throwable t) {
					log("EnsureSpace", t);
				} finally {
					mFreeingSpace = false;
				}
			}
		} catch (Throwable t) {
			log("Dana - EnsureSpace", t);
		}
		// 10 * 1024 * 1024 is 10,485,760 bytes.
		if (spaceSaved < 1024 && remaining < 10 * 1024 * 1024)
			throw new UserException(R.string.error_freespace);
	}

	/**
	 * Pops the head of longList and returns its mapped string, skipping one entry when that string
	 * equals mLastClicked. Example: keys [5, 9] mapping to "a" and "b", with "a" last clicked,
	 * return "b" and leave longList empty. Returns null when the list runs out; the list is always
	 * consumed.
	 */
	public String getNextKey(HashMap<Long, String> list, List<Long> longList, String mLastClicked) {
		if (longList.size() > 0) {
			Long value = longList.remove(0);
			if (list.get(value).equals(mLastClicked)) {
				if (longList.size() > 0)
					return list.get(longList.remove(0));
				else
					return null;
			} else
				return list.get(value);
		} else
			return null;
	}

	public static Bitmap getRoundedCornerBitmap(Context context, Bitmap bitmap) {
		return getRoundedCornerBitmap(context, bitmap, false);
	}

	/**
	 * Returns a cached bitmap only if it has not been recycled.
	 */
	public Bitmap checkCache(String filename) {
		Bitmap bitmap = m_bitmaps.get(filename);
		if (bitmap != null && bitmap.isRecycled() == false)
			return bitmap;
		return null;
	}

	public void putCache(String filename, Bitmap bitmap) {
		if (bitmap != null)
			m_bitmaps.put(filename, bitmap);
	}

	public ImageCache getImageCache() {
		return m_bitmaps;
	}

	/**
	 * Center-crops to a square and scales it to size pixels, leaving the bitmap unchanged when
	 * both sides already fit. Example: 400x300 with size 100 crops 300x300 starting at x = 50,
	 * scales by 1/3 and returns 100x100.
	 */
	public static Bitmap resizeBitmap(Bitmap original, int size) {
		if (original == null)
			return null;
		if (original.getWidth() <= size && original.getHeight() <= size)
			return original;
		Matrix matrix = new Matrix();
		if (original.getWidth() >= original.getHeight()) {
			matrix.postScale((float) size / original.getHeight(), (float) size / original.getHeight());
			original = Bitmap.createBitmap(original, (original.getWidth() - original.getHeight()) / 2, 0, original.getHeight(), original.getHeight(), matrix, true);
		} else {
			matrix.postScale((float) size / original.getWidth(), (float) size / original.getWidth());
			original = Bitmap.createBitmap(original, 0, (original.getHeight() - original.getWidth()) / 2, original.getWidth(), original.getWidth(), matrix, true);
		}
		return original;
	}

	public Bitmap checkAlbumCache(String albumCacheKey) {
		return checkAlbumCache(albumCacheKey, null);
	}

	/**
	 * Resolves an album key through the alias map to a bitmap in m_bitmaps. When expectedCacheKey
	 * is given and differs from the stored alias, the alias is removed and null returned. A
	 * missing or recycled target also removes the alias, and a recycled bitmap is removed from the
	 * bitmap cache as well.
	 */
	public Bitmap checkAlbumCache(String albumCacheKey, String expectedCacheKey) {
		synchronized (ALBUM_BITMAP_CACHE_LOCK) {
			// The generation check runs before any lookup so that aliases surviving a bitmap cache
			// clear are never used.
			ensureAlbumBitmapAliasesCurrentLocked();
			if (albumCacheKey == null) {
				return null;
			}
			String cacheKey = m_albumBitmapAliases.get(albumCacheKey);
			if (cacheKey == null) {
				return null;
			}
			if (expectedCacheKey != null && !expectedCacheKey.equals(cacheKey)) {
				m_albumBitmapAliases.remove(albumCacheKey);
				return null;
			}
			Bitmap bitmap = m_bitmaps.get(cacheKey);
			if (bitmap == null || bitmap.isRecycled()) {
				m_albumBitmapAliases.remove(albumCacheKey);
				if (bitmap != null) {
					m_bitmaps.remove(cacheKey);
				}
				return null;
			}
			return bitmap;
		}
	}

	/**
	 * Callers take this value before starting an album thumbnail load and hand it to putAlbumCache
	 * later.
	 */
	public static long getAlbumBitmapCacheGeneration() {
		synchronized (ALBUM_BITMAP_CACHE_LOCK) {
			ensureAlbumBitmapAliasesCurrentLocked();
			return m_albumBitmapCacheGeneration;
		}
	}

	public static boolean isAlbumBitmapCacheGenerationCurrent(long generation) {
		synchronized (ALBUM_BITMAP_CACHE_LOCK) {
			ensureAlbumBitmapAliasesCurrentLocked();
			return generation == m_albumBitmapCacheGeneration;
		}
	}

	/**
	 * Stores an album thumbnail and its alias. The bitmap goes into m_bitmaps first, outside the
	 * lock. The alias is then added only if neither generation moved and the task is still live,
	 * and only if the bitmap is still present and not recycled. Returns false if any step refuses,
	 * so a load that raced with a clear leaves no alias.
	 */
	public boolean putAlbumCache(String albumCacheKey, String cacheKey, Bitmap bitmap, long generation, ICancelTask task) {
		if (albumCacheKey == null || cacheKey == null || bitmap == null || bitmap.isRecycled()) {
			return false;
		}
		if (task != null && task.isCancelled()) {
			return false;
		}
		// The image cache generation is read before the put, so a clear happening during the put
		// is detected below.
		long imageCacheGeneration = m_bitmaps.getGeneration();
		if (!m_bitmaps.putAlbumBitmap(cacheKey, bitmap, task)) {
			return false;
		}
		synchronized (ALBUM_BITMAP_CACHE_LOCK) {
			ensureAlbumBitmapAliasesCurrentLocked();
			if (generation != m_albumBitmapCacheGeneration
				|| imageCacheGeneration != m_bitmaps.getGeneration()
				|| (task != null && task.isCancelled())) {
				return false;
			}
			Bitmap cached = m_bitmaps.get(cacheKey);
			if (cached == null || cached.isRecycled()) {
				return false;
			}
			m_albumBitmapAliases.put(albumCacheKey, cacheKey);
			return true;
		}
	}

	public void removeAlbumCache(String albumCacheKey) {
		synchronized (ALBUM_BITMAP_CACHE_LOCK) {
			ensureAlbumBitmapAliasesCurrentLocked();
			if (albumCacheKey != null) {
				m_albumBitmapAliases.remove(albumCacheKey);
			}
		}
	}

	/**
	 * Bumps the generation and drops every alias, so pending putAlbumCache calls fail. Bitmaps
	 * already in m_bitmaps are left in place.
	 */
	public static void clearAlbumBitmapCache() {
		synchronized (ALBUM_BITMAP_CACHE_LOCK) {
			ensureAlbumBitmapAliasesCurrentLocked();
			m_albumBitmapCacheGeneration++;
			m_albumBitmapAliases.evictAll();
		}
	}

	/**
	 * Drops image lists, bitmaps and aliases; album lists and files remain.
	 */
	public void clearImageCaches() {
		m_images.clear();
		m_bitmaps.clear();
		clearAlbumBitmapCache();
	}

	/**
	 * Returns the bitmap unchanged; the flag does not affect the result.
	 */
	public static Bitmap getRoundedCornerBitmap(Context context, Bitmap bitmap, boolean backroundColor) {
		return bitmap;
	}

	/**
	 * On a background thread, downloads the image's thumbnail, then copies it to .thumbnail in the
	 * album's offline folder, where getRandomThumbnailFilename looks first. The album's RANDOM
	 * session value is cleared and image caches are emptied so the new cover is picked up. Errors
	 * are logged only.
	 */
	public void setAsFolderThumbnail(final Activity activity, final SnapAlbum album, final SnapImage image) {
		final long requestStartedAt = SystemClock.elapsedRealtime();
		new Thread(new Runnable() {

			@Override
			public void run() {
				// The request context entered here is always exited in the finally block, even
				// when the work fails.
				Object requestContext = VideoPosterRequestContext.enter(requestStartedAt, null);
				try {
					try {
						String id = (String) image.get("id");
						String url = image.getURLForType(activity, album.getURL((String) image.get("farm")), "thumbnail");
						getImage(activity.getBaseContext(), activity, null, null, (String) album.get("id"), id, image, url, true);
						File source = new File(getImageFileURL(activity, (String) album.get("id"), image, url, true));
						if (source.exists()) {
							String albumID = (String) album.get("id");
							PreferenceManager.getDefaultSharedPreferences(activity);
							SDKHelper.setSessionString(activity, albumID + "RANDOM", null);
							File folderFolder = SDKHelper.getOfflinePhotoFile(activity, "." + albumID);
							folderFolder.mkdirs();
							File destination = new File(folderFolder, ".thumbnail");
							try (FileInputStream in = new FileInputStream(source);
								 FileOutputStream out = new FileOutputStream(destination)) {
								byte[] buffer = new byte[1024];
								int length;
								while ((length = in.read(buffer)) > 0) {
									out.write(buffer, 0, length);
								}
								log("Dana - copied file from " + source.getAbsolutePath() + " to " + destination.getAbsolutePath());
							} catch (IOException e) {
								log("", e);
							}
						}
						clearImageCaches();
					} catch (Throwable t) {
						log("", t);
					}
				} finally {
					VideoPosterRequestContext.exit(requestContext);
				}
			}
		}).start();
	}

	/**
	 * Returns metadata for a photo. Network and local photos read their metadata into the image
	 * map and build a PhotoMetadata from it. Service photos return null but gain a "lat, lon"
	 * geolocation string when coordinates exist and are not both zero, and, if enabled by remote
	 * config, a place label.
	 */
	public static PhotoMetadata loadMetadata(Context context, SnapImage image) {
		PhotoMetadata meta = null;
		if (PhotoUtils.isNetwork(image.m_data)) {
			LoadSMBPhotos.readMetadata(context, image.m_data);
			meta = MetaUtils.readPhotoMetadata(context, image.m_data);
		} else if (PhotoUtils.isLocalType(image.m_data)) {
			LoadLocalPhotos.readMetadata(context, image.m_data);
			meta = MetaUtils.readPhotoMetadata(context, image.m_data);
		} else {
			try {
				Double lat = (Double) image.get("latitude");
				Double lon = (Double) image.get("longitude");
				if (lat != null && lon != null && (lat != 0 || lon != 0)) {
					image.put(PhotoUtils.getPROP_GEOLOCATION(), lat + ", " + lon);
					if (RemoteConfig.bool("metadata_location_enabled")) {
						// Lookups are serialized across threads. A label already stored by
						// LocationUtils is reused, and a new lookup happens only when connected;
						// otherwise the label stays null.
						synchronized (mGeoLock) {
							String label = LocationUtils.readLocation(context, lat, lon);
							if (label == null && SDKHelper.isConnected(context)) {
								label = LocationUtils.writeLocation(context, lat, lon);
							}
							image.put(PhotoUtils.getPROP_GEOLOCATION_LABEL(), label);
						}
					}
				}
			} catch (Throwable t) {
				log("", t);
			}
		}
		return meta;
	}

}
