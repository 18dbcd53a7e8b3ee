/*
 * Gives the app's screens one per-account way to reach the photo service and its local copies.
 * Album, contact, group, recent-activity and image lists come from the Snap*Operations helpers and
 * are kept as gzip-compressed JSON files in app storage; image lists are also held in memory
 * through soft references. Image files are downloaded into a hidden folder per album and per image
 * under the data directory, decoded, and kept in ImageCache keyed by absolute path. Every network
 * call first runs SnapBasicOperations.convert when the account's getOToken is null, then passes
 * the token and secret on. getInstance keeps one shared instance and replaces it when asked for a
 * different account. Static helpers cover debug logging and square-crop, rounding and resizing of
 * bitmaps.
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
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Environment;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.bravazo.flickfolio.Constants;
import com.bravazo.flickfolio.GalleryActivity;
import com.bravazo.flickfolio.R;
import com.bravazo.flickfolio.SDKHelper;
import com.bravazo.flickfolio.ThumbnailActivity;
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
import com.bravazo.sharedlibrary.tasks.ICancelTask;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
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
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The instance state is shared: the in-memory caches (m_images, m_bitmaps, m_albumBitmaps) and the
 * account and context captured at construction. Only getImage (per SnapImage) and ensureSpace (on
 * this instance) take a lock.
 */
public class Flickr 
{
	/**
	 * These names serve as cache file names opened through SDKHelper.openFileInput/openFileOutput.
	 * GROUP_IMAGES, FILE_IMAGES and CONTACT_IMAGES are prefixes joined with "_" and an album id,
	 * so album "42" is cached as IMAGES_42. FILE_CONTACTS, FILE_GROUPS and FILE_RECENTACTIVITY
	 * also act as sender ids in getRandomThumbnailFilename.
	 */
	public static final String FILE_CONTACTS = "CONTACTLIST";															//$NON-NLS-1$
	public static final String FILE_GROUPS = "GROUPLIST";															//$NON-NLS-1$
	public static final String FILE_ALBUMS = "ALBUMS";																	//$NON-NLS-1$
	public static final String FILE_RECENTACTIVITY = "RECENTACTIVITY"; //$NON-NLS-1$
	public static final String GROUP_IMAGES = "GROUP_IMAGES";	//$NON-NLS-1$
	public static final String FILE_IMAGES = "IMAGES";	//$NON-NLS-1$
	public static final String CONTACT_IMAGES = "CONTACT_IMAGES";	//$NON-NLS-1$
	/**
	 * Paint colour for the rounded-rectangle mask in getRoundedCornerBitmap. Its alpha byte is
	 * fully opaque, so the SRC_IN pass keeps the photo at full opacity inside the mask.
	 */
	static final int color = 0xFF424242;
	/**
	 * Shared by getRoundedCornerBitmap for 50-pixel-wide inputs, so that common size needs no new
	 * rectangles per call. They must never be modified.
	 */
	static final Rect rect50 = new Rect(0,0,50,50);
	static final RectF rectF50 = new RectF(rect50);
	
	/**
	 * Cap, in characters, on m_logBuilder. The check runs before appending, so the buffer can
	 * exceed the cap by one entry before the next call discards it.
	 */
	private static final int LOG_SIZE = 65536;

	/**
	 * Orders images by a String property, compared case-insensitively. Ties, and any pair where
	 * either value is missing, fall back to the Integer "sequence" property, so every image needs
	 * a sequence or compare throws. direction true gives descending order. For example, titles "b"
	 * and "A" give a positive result; with direction true that becomes -1, so "b" sorts first.
	 */
	private class StringComparator implements Comparator<SnapImage>
	{
		private String mProperty;
		private boolean mDirection;
		public StringComparator(String property, boolean direction)
		{
			super();
			mProperty = property;
			mDirection = direction;
		}
		@Override
		public int compare(SnapImage lhs, SnapImage rhs) 
		{
			String lhc = (String)lhs.get(mProperty);
			String rhc = (String)rhs.get(mProperty);
			Integer lIndex = (Integer)lhs.get("sequence");
			Integer rIndex = (Integer)rhs.get("sequence");
			int result = 0;
			if (lhc != null && rhc != null)
			{
				result = lhc.compareToIgnoreCase(rhc);
				if (result == 0)
					result = lIndex.compareTo(rIndex);
			}
			else
				result = lIndex.compareTo(rIndex);
			// For descending order the sign is inverted, and the result is normalised to -1, 0 or
			// 1.
			if (mDirection)
			{
				if (result < 0)
					result = 1;
				else if (result > 0)
					result = -1;
				else
					result = 0;
			}
			return result;
		}
		
	}

	/**
	 * Same scheme as StringComparator, but the property is read as an Integer, such as a view or
	 * comment count. Missing counts and ties fall back to "sequence", and direction true inverts
	 * the order.
	 */
	private class CountComparator implements Comparator<SnapImage>
	{
		private String mProperty;
		private boolean mDirection;
		public CountComparator(String property, boolean direction)
		{
			super();
			mProperty = property;
			mDirection = direction;
		}
		@Override
		public int compare(SnapImage lhs, SnapImage rhs) 
		{
			Integer lhc = (Integer)lhs.get(mProperty);
			Integer rhc = (Integer)rhs.get(mProperty);
			Integer lIndex = (Integer)lhs.get("sequence");
			Integer rIndex = (Integer)rhs.get("sequence");
			int result = 0;
			if (lhc != null && rhc != null)
			{
				result = lhc.compareTo(rhc);
				if (result == 0)
					result = lIndex.compareTo(rIndex);
			}
			else
				result = lIndex.compareTo(rIndex);
			if (mDirection)
			{
				if (result < 0)
					result = 1;
				else if (result > 0)
					result = -1;
				else
					result = 0;
			}
			return result;
		}
		
	}

	/**
	 * Parsed album list as last fetched by SnapAlbumOperations.get. The constructor fills it from
	 * FILE_ALBUMS and getAlbums replaces it on refresh. It stays null until one of them succeeds,
	 * which forces a network fetch on the first getAlbums call.
	 */
	private JSONArray m_albums = null;
	/**
	 * In-memory image lists keyed by album id, or by the search album id in search. Values are
	 * soft references, so the collector may clear a list under memory pressure; the getters then
	 * fall back to the gzip file and finally to the network.
	 */
	private HashMap<String, SoftReference<List<SnapImage>>> m_images = new HashMap<String, SoftReference<List<SnapImage>>> ();
	/**
	 * Decoded bitmaps keyed by the absolute path of the file they were read from, shared by
	 * getImage, getBuddyIcon, checkCache and putCache.
	 */
	public ImageCache m_bitmaps = new ImageCache();
	/**
	 * Album thumbnails kept in access order (third constructor argument true), so every get or put
	 * moves an entry to the newest end. removeEldestEntry drops the least recently used entry as
	 * soon as the map holds more than 75, so it never keeps more than 75.
	 */
	@SuppressWarnings("serial")
	public LinkedHashMap<String, Bitmap> m_albumBitmaps = new LinkedHashMap<String, Bitmap>(100, 0.75f, true)
	{
		@Override
		protected boolean removeEldestEntry(Map.Entry<String, Bitmap> eldest) 
		{
			return size() > 75;
		}
	};
	/**
	 * Strong reference to the list most recently returned by an image getter. While it is held,
	 * the soft reference for that list in m_images cannot be cleared.
	 */
	private List<SnapImage> m_lastUsed = null;
	private Account m_account = null;
	private Context m_context = null;
	/**
	 * Kept only through setOwner/getOwner; no other method in this class reads it.
	 */
	private String m_owner = "";																//$NON-NLS-1$
	
	/**
	 * Shared instance managed by getInstance. It is public, mutable and assigned without
	 * synchronisation.
	 */
	public static Flickr INSTANCE = null;
	
	/**
	 * Starts a fresh, empty album-thumbnail map with the same 75-entry limit and clears m_bitmaps.
	 * Image lists in m_images are left alone, and any failure is swallowed.
	 */
	public void cleanup()
	{
		try {
			m_albumBitmaps = new LinkedHashMap<String, Bitmap>(100, 0.75f, true)
			{
				@Override
				protected boolean removeEldestEntry(Map.Entry<String, Bitmap> eldest) 
				{
					return size() > 75;
				}
			};
			m_bitmaps.clear();
			}
		catch (Throwable t) {}
	}

	/**
	 * Resets the album-thumbnail map and empties m_images, so the next image getter reloads from
	 * file or network; m_bitmaps and m_lastUsed are kept.
	 */
	public void clearImageListCache()
	{
		try {
			m_albumBitmaps = new LinkedHashMap<String, Bitmap>(100, 0.75f, true)
			{
				@Override
				protected boolean removeEldestEntry(Map.Entry<String, Bitmap> eldest) 
				{
					return size() > 75;
				}
			};
			// The keys are copied to an array first, so entries can be removed without a
			// ConcurrentModificationException from iterating the live key set.
			Object[] keys = m_images.keySet().toArray();
			for (Object n : keys)
			{
				SoftReference<List<SnapImage>> r = m_images.get((String)n);
				if (r != null)
				{
					m_images.remove((String)n);
				}
				
			}
		}
		catch (Throwable t) {}
	}

	/**
	 * Static text buffer that collects log output while Constants.DEBUG_EMAIL is on. It is shared
	 * by every instance.
	 */
	public static StringBuilder m_logBuilder = new StringBuilder();
	/**
	 * Does nothing unless Constants.DEBUG is true. Otherwise it always writes to logcat under the
	 * "flickfolio" tag, and when DEBUG_EMAIL is also on it appends the line and a newline to
	 * m_logBuilder. Any error while logging is swallowed.
	 */
	public static void log(String logline)
	{
		try {
			if (Constants.DEBUG == false)
				return;
			if (Constants.DEBUG_EMAIL)
			{
				// avoid OOM, by limiting total size
				if (m_logBuilder.length() > LOG_SIZE)
				{
					m_logBuilder = new StringBuilder();
				}
				Log.i("flickfolio", logline);  //$NON-NLS-1$
				m_logBuilder.append(logline +"\n");
			}
			else
				Log.i("flickfolio", logline);  //$NON-NLS-1$
			}
		catch (Throwable t) {}
	}

	/**
	 * The flags are checked in the opposite order to log(String): nothing at all, not even logcat
	 * output, happens unless DEBUG_EMAIL is true. The buffer gets the message and the full stack
	 * trace only when DEBUG is also true. A null message is logged as an empty string.
	 */
	public static void log(String logline, Throwable t)
	{
		try {
			if (Constants.DEBUG_EMAIL == false)
				return;
			if (logline == null)
				logline = "";	//$NON-NLS-1$
			if (Constants.DEBUG)
			{
				
				// avoid OOM, by limiting total size
				if (m_logBuilder.length() > LOG_SIZE)
				{
					m_logBuilder = new StringBuilder();
				}
				Log.i("flickfolio", logline, t);   //$NON-NLS-1$
				// printStackTrace into a StringWriter turns the trace into text so it can be
				// appended to the buffer.
				StringWriter sw = new StringWriter();
				PrintWriter pw = new PrintWriter(sw);
				t.printStackTrace(pw);
				m_logBuilder.append(logline + "\n" + sw.toString() +"\n");
			}
			else
				Log.i("flickfolio", logline, t);   //$NON-NLS-1$
			}
		catch (Throwable tt) {}
	}

	/**
	 * Package-private, so outside callers go through getInstance. It loads the cached album list
	 * from FILE_ALBUMS. A missing file leaves m_albums null. Any other failure, such as a corrupt
	 * gzip stream or invalid JSON, prints the trace and deletes the file, so the next fetch writes
	 * a fresh copy.
	 */
	Flickr(Context context, Account account)
	{
		m_account = account;
		m_context = context;

		// read albums into cache
		FileInputStream in;
		try {
				long t1 = System.currentTimeMillis();
				in = SDKHelper.openFileInput(m_context, FILE_ALBUMS);
				BufferedInputStream bis = new BufferedInputStream(new GZIPInputStream(in), 8192);
				byte[] buffer = new byte[4096];
				ByteArrayOutputStream bo = new ByteArrayOutputStream();
				BufferedOutputStream bout = new BufferedOutputStream(bo, 8192);
				int readBytes = 0;
				// The stream is copied through a 4096-byte buffer until read returns -1. The whole
				// decompressed text then sits in memory before it is parsed.
				while ((readBytes = bis.read(buffer)) != -1) {
					bout.write(buffer, 0, readBytes);
				}
				// BufferedOutputStream holds up to 8192 bytes, so the flush is needed before
				// bo.toString or the tail of the JSON would be missing.
				bout.flush();
				long t2 = System.currentTimeMillis();
				// Decoded with the platform default charset, the same one getBytes uses when
				// getAlbums writes the file.
				String content = bo.toString();
				m_albums = new JSONArray(content);
				long t3 = System.currentTimeMillis();
				Log.i("flickfolio", "album file loaded. " + (t2-t1) + "ms to read file. " + (t3 - t2) + "ms to parse it.  Total: " + (t3 -t1));  //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				bis.close();
				in.close();
				bout.close();
				bo.close();
		} catch (FileNotFoundException e) {
		} catch (Throwable t) {
			t.printStackTrace();
			SDKHelper.deleteFile(m_context, FILE_ALBUMS);
		}	
	}

	public void setOwner(String owner)
	{
		m_owner = owner;
	}
	
	public String getOwner()
	{
		return m_owner;
	}
	
	/**
	 * Returns the current instance when its account compares equal (compareTo == 0) to the one
	 * given. Otherwise it builds a new instance and replaces INSTANCE, which drops the old
	 * in-memory caches. A reused instance keeps the context it was built with, not the one passed
	 * here.
	 */
	public static Flickr getInstance(Context context, Account account)
	{
		if (INSTANCE != null && INSTANCE.getAccount().compareTo(account) == 0)
			return INSTANCE;
		INSTANCE = new Flickr(context, account);
		return INSTANCE;
	}
	
	public Account getAccount()
	{
		return m_account;
	}
	
	/**
	 * Same as the four-argument form, with user sorting enabled.
	 */
	public SnapAlbum[] getAlbums(Context context, int lastRefreshed, boolean refresh) throws UserException
	{
		return getAlbums(context, lastRefreshed, refresh, true);
	}
	
	/**
	 * Fetches albums from the network when none are loaded or refresh is set, and saves them to
	 * FILE_ALBUMS. It then builds the result: optional virtual albums first, in a fixed order
	 * chosen by preferences, then the real albums minus hidden ones, and finally applies the
	 * user's A-Z and reverse preferences. lastRefreshed is only passed on to
	 * SnapAlbumOperations.get.
	 */
	public SnapAlbum[] getAlbums(Context context, int lastRefreshed, boolean refresh, boolean sort) throws UserException
	{
		if (m_albums == null || refresh)
		{				
			try {
					// The token pair is created on demand before the first network call; the same
					// check precedes every fetch in this class.
					if (m_account.getOToken() == null)
						SnapBasicOperations.convert(context, m_account);
					
					m_albums = SnapAlbumOperations.get(context, m_account.getOToken(), m_account.getOSecret(), lastRefreshed);
					}
			catch (UserException ue)
			{
				throw ue;
			}
							
			// Saving is best effort: failures are logged and the freshly fetched m_albums is still
			// used. Closing bos also closes the GZIP stream, which writes the gzip trailer the
			// reader needs.
			try {
					FileOutputStream out = SDKHelper.openFileOutput(m_context, FILE_ALBUMS, Context.MODE_PRIVATE);
					BufferedOutputStream bos = new BufferedOutputStream(new GZIPOutputStream(out), 8192);
					byte[] bytes = m_albums.toString().getBytes();
					bos.write(bytes);
					bos.flush();
					out.flush();
					bos.close();
					out.close();
					}
			catch (FileNotFoundException e) {
				Flickr.log("FileNotFound while writing albums file?", e);  //$NON-NLS-1$
			}
			catch (Throwable t)
			{
				Flickr.log("Problem while writing albums file?", t);  //$NON-NLS-1$
			}
		}
				
		SnapAlbum[] newAlbums = null;
		try {
			// The virtual albums keep this order: interesting, favourites, contact photos, contact
			// list, group list, recent activity, photostream, not-in-set. Only the last three are
			// on by default.
			List<SnapAlbum> albums = new ArrayList<SnapAlbum>();
			SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
			if (p.getBoolean("exploreInteresting", false))	// see if we want to add the interesting album
				albums.add(SnapAlbumOperations.getInteresting(context));
			if (p.getBoolean("exploreFavorites", false))	// see if we want to add the favorites album
				albums.add(SnapAlbumOperations.getFavorites(context));
			if (p.getBoolean("exploreContactPhotos", false))	// see if we want to add the all contacts
				albums.add(SnapAlbumOperations.getContactsPhotos(context));
			if (p.getBoolean("exploreContacts", false))	// see if we want to add the contacts list
				albums.add(SnapAlbumOperations.getContactList(context));
			if (p.getBoolean("exploreGroups", false))	// see if we want to add the groups list
				albums.add(SnapAlbumOperations.getGroupList(context));
			if (p.getBoolean("recentActivity", true))	// see if we want to add the recent activity album
				albums.add(SnapAlbumOperations.getRecentActivity(context));
			if (p.getBoolean("recentPhotoStream", true))	// see if we want to add the photostream album
				albums.add(SnapAlbumOperations.getPhotostream(context));
			if (p.getBoolean("noSet", true))	// see if we want to show images not in sets
				albums.add(SnapAlbumOperations.getNoSet(context));
			// Add the albums, optionally not showing hidden albums
			boolean showHidden = p.getBoolean("hideAlbums", true);
			// The "hideAlbums" preference (default true) enables hiding. Each real album whose
			// boolean preference "a" + id is true is then skipped; with hiding off, every album is
			// listed. For example, album "77" with "a77" set to true is left out.
			for (int i = 0; i < m_albums.length(); i++)
			{
				SnapAlbum album = SnapAlbumOperations.fromJSON(m_albums.getJSONObject(i));
				String id = (String)album.get("id");
				boolean hideShow = showHidden ? p.getBoolean("a" + id, false) : false;
				if (hideShow == false)
					albums.add(album);
			}
			
			newAlbums = new SnapAlbum[albums.size()];
			albums.toArray(newAlbums);
		}
		catch (JSONException e) {
			Flickr.log("Problem getting JSON album?", e);			 //$NON-NLS-1$
		} 
		
		// Handle album user sorting
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		boolean sortAZ = prefs.getBoolean("sortAZ", false);
		boolean sortReverse = prefs.getBoolean("reverseSort", false);
		if (sort && sortAZ)
		{
			List<SnapAlbum> albums = new ArrayList<SnapAlbum>(Arrays.asList(newAlbums));
			Collections.sort(albums);
			if (sortReverse)
				Collections.reverse(albums);
			albums.toArray(newAlbums);
		}
		else if (sortReverse)
		{
			List<SnapAlbum> albums = new ArrayList<SnapAlbum>(Arrays.asList(newAlbums));
			Collections.reverse(albums);
			albums.toArray(newAlbums);
		}
		
		return newAlbums;
	}

	/**
	 * Loads the contact list from FILE_CONTACTS unless refresh is set, and fetches and saves it
	 * when the file is absent or unreadable. Each entry is turned into a SnapAlbum with
	 * fromContactJSON, in the order the data holds. There is no in-memory cache, so every call
	 * without refresh reads and parses the file again.
	 */
	public SnapAlbum[] getContacts(Context context, boolean refresh) throws UserException
	{
		JSONArray albums = null;
		
		if (refresh == false)
		{				
			try {
				final int BUFFER_SIZE = 8192;
				InputStream in = SDKHelper.openFileInput(m_context, FILE_CONTACTS);
				BufferedInputStream bis = new BufferedInputStream(new GZIPInputStream(in), BUFFER_SIZE);
				// BUFFER_SIZE / 8 gives a 1024-byte copy buffer.
				byte[] buffer = new byte[BUFFER_SIZE/8];
				ByteArrayOutputStream bo = new ByteArrayOutputStream();
				BufferedOutputStream bout = new BufferedOutputStream(bo, BUFFER_SIZE);
				int readBytes = 0;
				while ((readBytes = bis.read(buffer)) != -1) {
					bout.write(buffer, 0, readBytes);
				}
				bout.flush();
				String content = bo.toString();
				albums = new JSONArray(content);
				bis.close();
				in.close();
				bout.close();
				bo.close();
				}
			catch (FileNotFoundException e) {
			}
			catch (Throwable t)
			{
				SDKHelper.deleteFile(m_context, FILE_CONTACTS);
			}	
		}

		// albums is null here either because refresh was set or because the file was missing or
		// unreadable.
		if (albums == null)
		{				
			try {
					if (m_account.getOToken() == null)
						SnapBasicOperations.convert(context, m_account);
					
					albums = SnapAlbumOperations.getContacts(m_account.getOToken(), m_account.getOSecret());
					}
			catch (UserException ue)
			{
				throw ue;
			}
							
			try {
					FileOutputStream out = SDKHelper.openFileOutput(m_context, FILE_CONTACTS, Context.MODE_PRIVATE);
					BufferedOutputStream bos = new BufferedOutputStream(new GZIPOutputStream(out), 8192);
					byte[] bytes = albums.toString().getBytes();
					bos.write(bytes);
					bos.flush();
					out.flush();
					bos.close();
					out.close();
					}
			catch (FileNotFoundException e) {
				Flickr.log("FileNotFound while writing contacts file?", e);  //$NON-NLS-1$
			}
			catch (Throwable t)
			{
				Flickr.log("Problem while writing contacts file?", t);  //$NON-NLS-1$
			}
		}
		SnapAlbum[] newAlbums = null;
		try {
			List<SnapAlbum> albums2 = new ArrayList<SnapAlbum>();
			// A JSONException part-way through is logged and null is returned instead of a partial
			// array.
			for (int i = 0; i < albums.length(); i++)
				albums2.add(SnapAlbumOperations.fromContactJSON(albums.getJSONObject(i)));
			newAlbums = new SnapAlbum[albums2.size()];
			albums2.toArray(newAlbums);
		}
		catch (JSONException e) {
			Flickr.log("Problem getting JSON contact?", e);			 //$NON-NLS-1$
		} 
		return newAlbums;
	}

	/**
	 * Same file-then-network scheme as getContacts, using FILE_GROUPS and
	 * SnapAlbumOperations.getGroups. The result is then sorted by group name.
	 */
	public SnapAlbum[] getGroups(Context context, boolean refresh) throws UserException
	{
		JSONArray albums = null;
		
		if (refresh == false)
		{				
			try {
				final int BUFFER_SIZE = 8192;
				InputStream in = SDKHelper.openFileInput(m_context, FILE_GROUPS);
				BufferedInputStream bis = new BufferedInputStream(new GZIPInputStream(in), BUFFER_SIZE);
				byte[] buffer = new byte[BUFFER_SIZE/8];
				ByteArrayOutputStream bo = new ByteArrayOutputStream();
				BufferedOutputStream bout = new BufferedOutputStream(bo, BUFFER_SIZE);
				int readBytes = 0;
				while ((readBytes = bis.read(buffer)) != -1) {
					bout.write(buffer, 0, readBytes);
				}
				bout.flush();
				String content = bo.toString();
				albums = new JSONArray(content);
				bis.close();
				in.close();
				bout.close();
				bo.close();
			}
			catch (FileNotFoundException e) {
			}
			catch (Throwable t)
			{
				SDKHelper.deleteFile(m_context, FILE_GROUPS);
			}	
		}

		if (albums == null)
		{				
			try {
					if (m_account.getOToken() == null)
						SnapBasicOperations.convert(context, m_account);
					
					albums = SnapAlbumOperations.getGroups(m_account.getOToken(), m_account.getOSecret());
					}
			catch (UserException ue)
			{
				throw ue;
			}
							
			try {
					FileOutputStream out = SDKHelper.openFileOutput(m_context, FILE_GROUPS, Context.MODE_PRIVATE);
					BufferedOutputStream bos = new BufferedOutputStream(new GZIPOutputStream(out), 8192);
					byte[] bytes = albums.toString().getBytes();
					bos.write(bytes);
					bos.flush();
					out.flush();
					bos.close();
					out.close();
					}
			catch (FileNotFoundException e) {
				Flickr.log("FileNotFound while writing groups file?", e);  //$NON-NLS-1$
			}
			catch (Throwable t)
			{
				Flickr.log("Problem while writing groups file?", t);  //$NON-NLS-1$
			}
		}
		
		SnapAlbum[] newAlbums = null;
		try {
			List<SnapAlbum> albums2 = new ArrayList<SnapAlbum>();
			for (int i = 0; i < albums.length(); i++)
				albums2.add(SnapAlbumOperations.fromGroupJSON(albums.getJSONObject(i)));
			// Names are trimmed and compared case-insensitively, so " beta" sorts after "Alpha".
			// Every group needs a non-null "name" or the sort throws.
			Collections.sort(albums2, new Comparator<SnapAlbum>() {
				@Override
				public int compare(SnapAlbum lhs, SnapAlbum rhs) 
				{
					return ((String)lhs.get("name")).trim().compareToIgnoreCase(((String)rhs.get("name")).trim());
				}});
			newAlbums = new SnapAlbum[albums2.size()];
			albums2.toArray(newAlbums);
		}
		catch (JSONException e) {
			Flickr.log("Problem getting JSON contact?", e);			 //$NON-NLS-1$
		} 
		return newAlbums;
	}

	/**
	 * Same file-then-network scheme, using FILE_RECENTACTIVITY and
	 * SnapAlbumOperations.getActivityUserPhotos with false as its last argument. Entries for which
	 * fromActivityJSON returns null are left out of the result.
	 */
	public SnapAlbumType[] getRecentActivity(Context context, boolean refresh) throws UserException
	{
		JSONArray recentactivity = null;
		
		if (refresh == false)
		{				
			try {
				final int BUFFER_SIZE = 8192;
				InputStream in = SDKHelper.openFileInput(m_context, FILE_RECENTACTIVITY);
				BufferedInputStream bis = new BufferedInputStream(new GZIPInputStream(in), BUFFER_SIZE);
				byte[] buffer = new byte[BUFFER_SIZE/8];
				ByteArrayOutputStream bo = new ByteArrayOutputStream();
				BufferedOutputStream bout = new BufferedOutputStream(bo, BUFFER_SIZE);
				int readBytes = 0;
				while ((readBytes = bis.read(buffer)) != -1) {
					bout.write(buffer, 0, readBytes);
				}
				bout.flush();
				String content = bo.toString();
				recentactivity = new JSONArray(content);
				bis.close();
				in.close();
				bout.close();
				bo.close();
			}
			catch (FileNotFoundException e) {
			}
			catch (Throwable t)
			{
				SDKHelper.deleteFile(m_context, FILE_RECENTACTIVITY);
			}	
		}

		if (recentactivity == null)
		{				
			try {
					if (m_account.getOToken() == null)
						SnapBasicOperations.convert(context, m_account);
					
					recentactivity = SnapAlbumOperations.getActivityUserPhotos(m_account.getOToken(), m_account.getOSecret(), false);
					}
			catch (UserException ue)
			{
				throw ue;
			}
							
			try {
					FileOutputStream out = SDKHelper.openFileOutput(m_context, FILE_RECENTACTIVITY, Context.MODE_PRIVATE);
					BufferedOutputStream bos = new BufferedOutputStream(new GZIPOutputStream(out), 8192);
					byte[] bytes = recentactivity.toString().getBytes();
					bos.write(bytes);
					bos.flush();
					out.flush();
					bos.close();
					out.close();
					}
			catch (FileNotFoundException e) {
				Flickr.log("FileNotFound while writing groups file?", e);  //$NON-NLS-1$
			}
			catch (Throwable t)
			{
				Flickr.log("Problem while writing groups file?", t);  //$NON-NLS-1$
			}
		}
		
		SnapAlbumType[] newActivity = null;
		try {
			List<SnapAlbumType> albums2 = new ArrayList<SnapAlbumType>();
			for (int i = 0; i < recentactivity.length(); i++)
			{
				SnapAlbumType act = SnapAlbumOperations.fromActivityJSON(recentactivity.getJSONObject(i));
				if (act != null)
					albums2.add(act);
			}
			newActivity = new SnapAlbumType[albums2.size()];
			albums2.toArray(newActivity);
		}
		catch (JSONException e) {
			Flickr.log("Problem getting JSON contact?", e);			 //$NON-NLS-1$
		} 
		return newActivity;
	}

	/**
	 * True when the preference id + ".sort" holds a nonzero sort mode for the album. It reads the
	 * instance's stored context, not the one passed in.
	 */
	public boolean hasSort(Context context, SnapAlbum album)
	{
		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(m_context);
		String key = (String)album.get("id");
		int descending = p.getInt(key + ".sort", 0);	//$NON-NLS-1$
		return descending != 0;
	}
	
	/**
	 * Sorts the list in place by the album's sort mode and returns that same list. Mode 0, a
	 * negative value or one above 7 leaves the order alone. The preference id + ".sort.reverse"
	 * chooses descending order. For a positive mode the active-sort message is posted to the UI
	 * thread through runOnUiThread, because this method also runs from loader threads; a context
	 * that is not an Activity gets no message.
	 */
	public List<SnapImage> sortImages(final Context context, SnapAlbum album, List<SnapImage> images)
	{
		try {
			SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(m_context);
			String key = (String)album.get("id");
			int descending = p.getInt(key + ".sort", 0);	//$NON-NLS-1$
			boolean reverse = p.getBoolean(key + ".sort.reverse", false);	//$NON-NLS-1$
			if (descending > 0 && context instanceof Activity)
			{
				((Activity)context).runOnUiThread(new Runnable()
				{
					@Override
					public void run() 
					{
						Constants.showError(context, R.string.active_sort, Toast.LENGTH_SHORT);
					}
				});
			}
			// Modes 1–3 and 7 compare text values (dates and title). Modes 4–6 compare Integer
			// counts. Collections.sort is stable, so the existing order survives only where the
			// comparator returns 0.
			switch (descending)
			{
				case 1: Collections.sort(images, new StringComparator("date_taken", reverse)); break;
				case 2: Collections.sort(images, new StringComparator("date_upload", reverse)); break;
				case 3: Collections.sort(images, new StringComparator("last_update", reverse)); break;
				case 4: Collections.sort(images, new CountComparator("views", reverse)); break;
				case 5: Collections.sort(images, new CountComparator("count_comments", reverse)); break;
				case 6: Collections.sort(images, new CountComparator("count_faves", reverse)); break;
				case 7: Collections.sort(images, new StringComparator("title", reverse)); break;
			}
		}
		catch (Throwable t)
		{
			Flickr.log("", t);	 //$NON-NLS-1$
		}
		return images;
	}
	
	/**
	 * Image lists use three tiers: the soft-referenced list in m_images, the gzip file
	 * IMAGES_<id>, then the network. After a network fetch it records the refresh time, shortens
	 * each "url_sq" and saves the file. Whatever the source, the list is optionally reversed,
	 * sorted by the album's mode, cached and returned. A memory hit is returned as is, so sort
	 * preferences changed since then apply only once that entry is gone.
	 */
	public List<SnapImage> getImages(Context context, SnapAlbum album, int lastRefreshed, boolean refresh, String baseUrl) throws UserException
	{
		JSONArray images = null;

		String key = (String)album.get("id");
		String file = FILE_IMAGES + "_" + key;
		
		// update the date to cause LRU
		File expire = SDKHelper.getFileStreamPath(m_context, file);
		if (expire != null)
			expire.setLastModified(new Date().getTime());
		
		if (refresh == false)
		{
			SoftReference<List<SnapImage>> sref = m_images.get(key);
			List<SnapImage> imagesRef = null;
			if (sref != null)
			{
				imagesRef = sref.get();
				if (imagesRef != null)
				{
					m_lastUsed = imagesRef;
					return imagesRef;
				}
			}
			
			
			
			try {
					long t1 = System.currentTimeMillis();
					InputStream in = SDKHelper.openFileInput(m_context, file);
					BufferedInputStream bis = new BufferedInputStream(new GZIPInputStream(in), 8192);
					byte[] buffer = new byte[1024];
					ByteArrayOutputStream bo = new ByteArrayOutputStream();
					BufferedOutputStream bout = new BufferedOutputStream(bo, 8192);
					int readBytes = 0;
					while ((readBytes = bis.read(buffer)) != -1) {
						bout.write(buffer, 0, readBytes);
					}
					bout.flush();
					long t2 = System.currentTimeMillis();
					String content = bo.toString();
					images = new JSONArray(content);
					long t3 = System.currentTimeMillis();
					Log.i("flickfolio", "Image file loaded. " + (t2-t1) + "ms to read file. " + (t3 - t2) + "ms to parse it.  Total: " + (t3 -t1));  //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					bis.close();
					in.close();
					bout.close();
					bo.close();
	
				}
			catch (FileNotFoundException e) {
			}
			catch (Throwable t)
			{
				SDKHelper.deleteFile(m_context, file);
			}	
		}
		
		// Reached on refresh or when neither memory nor file supplied a list.
		if (images == null || refresh)
		{				
			try {
					if (m_account.getOToken() == null)
						SnapBasicOperations.convert(context, m_account);
					
					images = SnapImageOperations.getImages(context, this, m_account.getOToken(), m_account.getOSecret(), key, 1);
					}
			catch (UserException ue)
			{
				throw ue;
			}

			// Stores the fetch time, in epoch milliseconds, under "lastRefreshed" + album id.
			SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor edit = p.edit();
			edit.putLong("lastRefreshed" + album.get("id").toString(),  //$NON-NLS-1$
					System.currentTimeMillis());
			SDKHelper.commit(edit);
			try
			{
				int count = images.length(); 
				// When the album has no farm, take it from each thumbnail URL
				boolean getFarmInfo = false;
				if (album.get("farm") == null)
					getFarmInfo = true;
				for (int i = 0; i < count; i++)
				{
					JSONObject jImage = images.getJSONObject(i);
					String url_sq = jImage.getString("url_sq");
					if (getFarmInfo)
					{
						int index = url_sq.indexOf("farm");
						int index2 = url_sq.indexOf('.', index+1);
						if (index != -1)
						{
							String farm = url_sq.substring(index+4, index2);
							int nFarm = Integer.valueOf(farm);
							jImage.put("farm", nFarm + "");
							baseUrl = album.getURL(nFarm + "");
						}
					}
					// The stored url keeps everything from position baseUrl.length() - 1 onward,
					// so the base's last character stays as the first character. For a
					// 31-character base, substring(30) is kept. Urls no longer than that are left
					// unchanged.
					if (url_sq != null && url_sq.length() > baseUrl.length() - 1)
						jImage.put("url_sq", url_sq.substring(baseUrl.length() - 1));
				}
			}
			catch (JSONException e) {
				e.printStackTrace();
			}
						
			// Each stream is flushed and closed from the outside in; closing the GZIPOutputStream
			// writes the trailer a later GZIPInputStream needs.
			try {
					FileOutputStream out = SDKHelper.openFileOutput(m_context, file, Context.MODE_PRIVATE);
					GZIPOutputStream zip = new GZIPOutputStream(out);
					BufferedOutputStream bos = new BufferedOutputStream(zip, 8192);
					byte[] bytes = images.toString().getBytes();
					bos.write(bytes);
					bos.flush();
					zip.flush();
					out.flush();
					bos.close();
					zip.close();
					out.close();
					}
			catch (FileNotFoundException e) {
				Flickr.log("FileNotFound while writing images file?", e);  //$NON-NLS-1$
			}
			catch (Throwable t)
			{
				Flickr.log("Problem while writing images file?", t);  //$NON-NLS-1$
			}
		}
		
		List<SnapImage> imageArray = SnapImageOperations.fromJSON(images);
		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(m_context);
		// The "reversePhotoSort" reversal happens before sortImages. With an active sort mode it
		// only affects entries the comparator treats as equal.
		boolean reverse = p.getBoolean("reversePhotoSort", false); //$NON-NLS-1$
		if (reverse)
			Collections.reverse(imageArray);

		sortImages(context, album, imageArray);
		// Caches the finished list for this album and holds it through m_lastUsed so it stays
		// reachable while current.
		m_images.put(key, new SoftReference<List<SnapImage>>(imageArray));
		m_lastUsed = imageArray; 
		return imageArray;
	}

	/**
	 * Same three-tier scheme as getImages, but the file is CONTACT_IMAGES_<id> and the network
	 * call is getPhotoStream. The owner is the album's "owner" or, failing that, its id. No
	 * refresh time is recorded.
	 */
	public List<SnapImage> getContactImages(Context context, SnapAlbum album, boolean refresh, boolean reverse) throws UserException
	{
		JSONArray images = null;

		String key = (String)album.get("id");
		String file = CONTACT_IMAGES + "_" + key;
		
		// update the date to cause LRU
		File expire = SDKHelper.getFileStreamPath(m_context, file);
		if (expire != null)
			expire.setLastModified(new Date().getTime());
		
		if (refresh == false)
		{
			SoftReference<List<SnapImage>> sref = m_images.get(key);
			List<SnapImage> imagesRef = null;
			if (sref != null)
			{
				imagesRef = sref.get();
				if (imagesRef != null)
				{
					m_lastUsed = imagesRef;
					return imagesRef;
				}
			}
			
			
			final int BUFFER_SIZE = 8192;
			try {
					InputStream in = SDKHelper.openFileInput(m_context, file);
					BufferedInputStream bis = new BufferedInputStream(new GZIPInputStream(in), BUFFER_SIZE);
					byte[] buffer = new byte[BUFFER_SIZE/8];
					ByteArrayOutputStream bo = new ByteArrayOutputStream();
					BufferedOutputStream bout = new BufferedOutputStream(bo, BUFFER_SIZE);
					int readBytes = 0;
					while ((readBytes = bis.read(buffer)) != -1) {
						bout.write(buffer, 0, readBytes);
					}
					bout.flush();
					String content = bo.toString();
					images = new JSONArray(content);
					bis.close();
					in.close();
					bout.close();
					bo.close();
	
				}
			catch (FileNotFoundException e) {
			}
			catch (Throwable t)
			{
				SDKHelper.deleteFile(m_context, file);
			}	
		}
		
		if (images == null || refresh)
		{				
			String owner = (String)album.get("owner");
			if (owner == null)
				owner = (String)album.get("id");
			
			try {
					if (m_account.getOToken() == null)
						SnapBasicOperations.convert(context, m_account);
					
					images = SnapImageOperations.getPhotoStream(context, this, m_account.getOToken(), m_account.getOSecret(), album, 1, owner); 
					}
			catch (UserException ue)
			{
				throw ue;
			}

			try
			{
				int count = images.length(); 
				// When the album has no farm, take it from each thumbnail URL
				boolean getFarmInfo = false;
				if (album.get("farm") == null)
					getFarmInfo = true;
				// baseUrl is only set when the album had no "farm". When it already has one,
				// baseUrl stays null and every url is stored unchanged.
				String baseUrl = null;
				for (int i = 0; i < count; i++)
				{
					JSONObject jImage = images.getJSONObject(i);
					String url_sq = jImage.getString("url_sq");
					if (getFarmInfo)
					{
						int index = url_sq.indexOf("farm");
						int index2 = url_sq.indexOf('.', index+1);
						if (index != -1)
						{
							String farm = url_sq.substring(index+4, index2);
							int nFarm = Integer.valueOf(farm);
							jImage.put("farm", nFarm + "");
							// The farm is also stored on the album itself, so later calls with
							// this same object skip the parsing above.
							album.put("farm", nFarm);
							// The base ends with "/" and is 31 characters for a one-digit farm, so
							// substring(30) keeps the path from that slash onward.
							baseUrl = "http://farm" + nFarm + ".static.flickr.com/"; //$NON-NLS-1$ //$NON-NLS-2$
						}
					}
					if (baseUrl != null)
						jImage.put("url_sq", url_sq.substring(baseUrl.length() - 1));
				}
			}
			catch (JSONException e) {
				e.printStackTrace();
			}
						
			try {
					FileOutputStream out = SDKHelper.openFileOutput(m_context, file, Context.MODE_PRIVATE);
					GZIPOutputStream zip = new GZIPOutputStream(out);
					BufferedOutputStream bos = new BufferedOutputStream(zip, 8192);
					byte[] bytes = images.toString().getBytes();
					bos.write(bytes);
					bos.flush();
					zip.flush();
					out.flush();
					bos.close();
					zip.close();
					out.close();
					}
			catch (FileNotFoundException e) {
				Flickr.log("FileNotFound while writing images file?", e);  //$NON-NLS-1$
			}
			catch (Throwable t)
			{
				Flickr.log("Problem while writing images file?", t);  //$NON-NLS-1$
			}
		}
		
		List<SnapImage> imageArray = SnapImageOperations.fromJSON(images);
		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(m_context);
		boolean reversePhotoSort = p.getBoolean("reversePhotoSort", false); //$NON-NLS-1$
		if (reversePhotoSort)
			Collections.reverse(imageArray);

		sortImages(context, album, imageArray);
		
		m_images.put(key,  new SoftReference<List<SnapImage>>(imageArray));
		m_lastUsed = imageArray; 
		return imageArray;
	}

	/**
	 * Updates one field of a cached image in place. It picks the cache file by album kind
	 * (contact, group or regular), sets what to newValue on the first JSON object whose "id"
	 * matches, and writes the file back. It then drops the in-memory list so the next getter
	 * rebuilds from the file. If the file is missing, nothing is written, but the memory entry is
	 * still dropped. Every error is logged rather than thrown.
	 */
	public void modifyImage(Context context, SnapAlbum album, SnapImage preImage, String what, Object newValue) throws UserException
	{
		try
		{
			String key = (String)album.get("id");
			String file = FILE_IMAGES + "_" + key;
			if (album.isContact())
			{
				key = (String)album.get("id");
				file = CONTACT_IMAGES + "_" + key;
			}
			else if (album.isGroup())
			{
				key = (String)album.get("id");
				file = GROUP_IMAGES + "_" + key;
			}
			JSONArray images = null;
			
			final int BUFFER_SIZE = 8192;
			try {
					long t1 = System.currentTimeMillis();
					InputStream in = SDKHelper.openFileInput(m_context, file);
					BufferedInputStream bis = new BufferedInputStream(new GZIPInputStream(in), BUFFER_SIZE);
					byte[] buffer = new byte[BUFFER_SIZE/8];
					ByteArrayOutputStream bo = new ByteArrayOutputStream();
					BufferedOutputStream bout = new BufferedOutputStream(bo, BUFFER_SIZE);
					int readBytes = 0;
					while ((readBytes = bis.read(buffer)) != -1) {
						bout.write(buffer, 0, readBytes);
					}
					bout.flush();
					long t2 = System.currentTimeMillis();
					String content = bo.toString();
					images = new JSONArray(content);
					long t3 = System.currentTimeMillis();
					Log.i("flickfolio", "Image file loaded. " + (t2-t1) + "ms to read file. " + (t3 - t2) + "ms to parse it.  Total: " + (t3 -t1));  //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					bis.close();
					in.close();
					bout.close();
					bo.close();
	
				}
			catch (FileNotFoundException e) {
			}
			catch (Throwable t)
			{
				SDKHelper.deleteFile(m_context, file);
			}	
			
			if (images != null)
			{
				String id = (String)preImage.get("id");
				for (int i = 0; i < images.length(); i++)
				{
					JSONObject o = images.getJSONObject(i);
					String js = o.getString("id");
					// preImage must carry a non-null "id". Only the first match changes, and the
					// loop stops there.
					if (id.equals(js))
					{
						o.put(what, newValue);
						break;
					}
				}
				try {
						FileOutputStream out = SDKHelper.openFileOutput(m_context, file, Context.MODE_PRIVATE);
						GZIPOutputStream zip = new GZIPOutputStream(out);
						BufferedOutputStream bos = new BufferedOutputStream(zip, 8192);
						byte[] bytes = images.toString().getBytes();
						bos.write(bytes);
						bos.flush();
						zip.flush();
						out.flush();
						bos.close();
						zip.close();
						out.close();
						}
				catch (FileNotFoundException e) {
					Flickr.log("FileNotFound while writing images file?", e);  //$NON-NLS-1$
				}
				catch (Throwable t)
				{
					Flickr.log("Problem while writing images file?", t);  //$NON-NLS-1$
				}
			}
			// Done whether or not the file was updated. m_lastUsed may still point at the old list
			// until a getter replaces it.
			m_images.remove(key);
			}
		catch (Throwable t)
		{
			Flickr.log("", t);		 //$NON-NLS-1$
		}
	}

	/**
	 * Puts an image at the front of the album's cached list. A cache file [A, B] with new image C
	 * becomes [C, A, B]. If toJson returns null, the file is rewritten unchanged. Without a
	 * readable cache file nothing is written, and the in-memory list is dropped either way.
	 */
	public void insertImage(Context context, SnapAlbum album, SnapImage image) throws UserException
	{
		try
		{
			String key = (String)album.get("id");
			String file = FILE_IMAGES + "_" + key;
			if (album.isContact())
			{
				key = (String)album.get("id");
				file = CONTACT_IMAGES + "_" + key;
			}
			else if (album.isGroup())
			{
				key = (String)album.get("id");
				file = GROUP_IMAGES + "_" + key;
			}
			JSONArray images = null;
			
			final int BUFFER_SIZE = 8192;
			try {
					long t1 = System.currentTimeMillis();
					InputStream in = SDKHelper.openFileInput(m_context, file);
					BufferedInputStream bis = new BufferedInputStream(new GZIPInputStream(in), BUFFER_SIZE);
					byte[] buffer = new byte[BUFFER_SIZE/8];
					ByteArrayOutputStream bo = new ByteArrayOutputStream();
					BufferedOutputStream bout = new BufferedOutputStream(bo, BUFFER_SIZE);
					int readBytes = 0;
					while ((readBytes = bis.read(buffer)) != -1) {
						bout.write(buffer, 0, readBytes);
					}
					bout.flush();
					long t2 = System.currentTimeMillis();
					String content = bo.toString();
					images = new JSONArray(content);
					long t3 = System.currentTimeMillis();
					Log.i("flickfolio", "Image file loaded. " + (t2-t1) + "ms to read file. " + (t3 - t2) + "ms to parse it.  Total: " + (t3 -t1));  //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					bis.close();
					in.close();
					bout.close();
					bo.close();
	
				}
			catch (FileNotFoundException e) {
			}
			catch (Throwable t)
			{
				SDKHelper.deleteFile(m_context, file);
			}	
			
			if (images != null)
			{
				JSONObject imageJSON = SnapImageOperations.toJson(image);
				// JSONArray has no insert-at-front, so the new item goes into a fresh array and
				// the old entries are copied after it.
				JSONArray newImageJSON = new JSONArray();
				if (imageJSON != null)
				{
					newImageJSON.put(imageJSON);
				}
				for (int i = 0; i < images.length(); i++)
				{
					newImageJSON.put(images.get(i));
				}
				images = newImageJSON;
				try {
						FileOutputStream out = SDKHelper.openFileOutput(m_context, file, Context.MODE_PRIVATE);
						GZIPOutputStream zip = new GZIPOutputStream(out);
						BufferedOutputStream bos = new BufferedOutputStream(zip, 8192);
						byte[] bytes = images.toString().getBytes();
						bos.write(bytes);
						bos.flush();
						zip.flush();
						out.flush();
						bos.close();
						zip.close();
						out.close();
						}
				catch (FileNotFoundException e) {
					Flickr.log("FileNotFound while writing images file?", e);  //$NON-NLS-1$
				}
				catch (Throwable t)
				{
					Flickr.log("Problem while writing images file?", t);  //$NON-NLS-1$
				}
			}
			m_images.remove(key);
			}
			catch (Throwable t)
			{
				Flickr.log("", t);		 //$NON-NLS-1$
			}
	}

	/**
	 * Rewrites the album's cache file without the given image. Every entry with a matching "id" is
	 * dropped, not just the first: with [A, B, A] and id A the file becomes [B]. The in-memory
	 * list is then discarded so the change is seen on the next load.
	 */
	public void removeImage(Context context, SnapAlbum album, SnapImage preImage) throws UserException
	{
		try
		{
			String key = (String)album.get("id");
			String file = FILE_IMAGES + "_" + key;
			if (album.isContact())
			{
				key = (String)album.get("id");
				file = CONTACT_IMAGES + "_" + key;
			}
			else if (album.isGroup())
			{
				key = (String)album.get("id");
				file = GROUP_IMAGES + "_" + key;
			}
			JSONArray images = null;
			
			final int BUFFER_SIZE = 8192;
			try {
					long t1 = System.currentTimeMillis();
					InputStream in = SDKHelper.openFileInput(m_context, file);
					BufferedInputStream bis = new BufferedInputStream(new GZIPInputStream(in), BUFFER_SIZE);
					byte[] buffer = new byte[BUFFER_SIZE/8];
					ByteArrayOutputStream bo = new ByteArrayOutputStream();
					BufferedOutputStream bout = new BufferedOutputStream(bo, BUFFER_SIZE);
					int readBytes = 0;
					while ((readBytes = bis.read(buffer)) != -1) {
						bout.write(buffer, 0, readBytes);
					}
					bout.flush();
					long t2 = System.currentTimeMillis();
					String content = bo.toString();
					images = new JSONArray(content);
					long t3 = System.currentTimeMillis();
					Log.i("flickfolio", "Image file loaded. " + (t2-t1) + "ms to read file. " + (t3 - t2) + "ms to parse it.  Total: " + (t3 -t1));  //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					bis.close();
					in.close();
					bout.close();
					bo.close();
	
				}
			catch (FileNotFoundException e) {
			}
			catch (Throwable t)
			{
				SDKHelper.deleteFile(m_context, file);
			}	
			
			if (images != null)
			{
				JSONArray copy = new JSONArray();
				String id = (String)preImage.get("id");
				for (int i = 0; i < images.length(); i++)
				{
					JSONObject o = images.getJSONObject(i);
					String js = o.getString("id");
					if (!id.equals(js))
					{
						copy.put(o);
					}
				}
				images = copy;
				try {
						FileOutputStream out = SDKHelper.openFileOutput(m_context, file, Context.MODE_PRIVATE);
						GZIPOutputStream zip = new GZIPOutputStream(out);
						BufferedOutputStream bos = new BufferedOutputStream(zip, 8192);
						byte[] bytes = images.toString().getBytes();
						bos.write(bytes);
						bos.flush();
						zip.flush();
						out.flush();
						bos.close();
						zip.close();
						out.close();
						}
				catch (FileNotFoundException e) {
					Flickr.log("FileNotFound while writing images file?", e);  //$NON-NLS-1$
				}
				catch (Throwable t)
				{
					Flickr.log("Problem while writing images file?", t);  //$NON-NLS-1$
				}
			}
			m_images.remove(key);
			}
			catch (Throwable t)
			{
				Flickr.log("", t);		 //$NON-NLS-1$
			}
	}

	/**
	 * Same three-tier scheme as getImages, using GROUP_IMAGES_<id> and
	 * SnapImageOperations.getGroupPhotos. There is no "reversePhotoSort" step and no refresh
	 * timestamp.
	 */
	public List<SnapImage> getGroupImages(Context context, SnapAlbum album, boolean refresh) throws UserException
	{
		JSONArray images = null;

		String key = (String)album.get("id");
		String file = GROUP_IMAGES + "_" + key;
		
		// update the date to cause LRU
		File expire = SDKHelper.getFileStreamPath(m_context, file);
		if (expire != null)
			expire.setLastModified(new Date().getTime());
		
		if (refresh == false)
		{
			SoftReference<List<SnapImage>> sref = m_images.get(key);
			List<SnapImage> imagesRef = null;
			if (sref != null)
			{
				imagesRef = sref.get();
				if (imagesRef != null)
				{
					m_lastUsed = imagesRef;
					return imagesRef;
				}
			}
			
			
			final int BUFFER_SIZE = 8192;
			try {
					InputStream in = SDKHelper.openFileInput(m_context, file);
					BufferedInputStream bis = new BufferedInputStream(new GZIPInputStream(in), BUFFER_SIZE);
					byte[] buffer = new byte[BUFFER_SIZE/8];
					ByteArrayOutputStream bo = new ByteArrayOutputStream();
					BufferedOutputStream bout = new BufferedOutputStream(bo, BUFFER_SIZE);
					int readBytes = 0;
					while ((readBytes = bis.read(buffer)) != -1) {
						bout.write(buffer, 0, readBytes);
					}
					bout.flush();
					String content = bo.toString();
					images = new JSONArray(content);
					bis.close();
					in.close();
					bout.close();
					bo.close();
	
				}
			catch (FileNotFoundException e) {
			}
			catch (Throwable t)
			{
				SDKHelper.deleteFile(m_context, file);
			}	
		}
		
		if (images == null || refresh)
		{				
			try {
					if (m_account.getOToken() == null)
						SnapBasicOperations.convert(context, m_account);
					
					images = SnapImageOperations.getGroupPhotos(context, this, m_account.getOToken(), m_account.getOSecret(), 1, (String)album.get("id")); 
					}
			catch (UserException ue)
			{
				throw ue;
			}

			try
			{
				int count = images.length(); 
				for (int i = 0; i < count; i++)
				{
					JSONObject jImage = images.getJSONObject(i);
					String url_sq = jImage.getString("url_sq");
					// The prefix length is taken from album.getURL for each image's own "farm". An
					// image without a "farm" throws JSONException, which ends the rewrite, leaving
					// that entry and the rest unchanged.
					jImage.put("url_sq", url_sq.substring(album.getURL("" + jImage.get("farm")).length() - 1)); //$NON-NLS-1$
				}
			}
			catch (JSONException e) {
				e.printStackTrace();
			}
						
			try {
					FileOutputStream out = SDKHelper.openFileOutput(m_context, file, Context.MODE_PRIVATE);
					GZIPOutputStream zip = new GZIPOutputStream(out);
					BufferedOutputStream bos = new BufferedOutputStream(zip, 8192);
					byte[] bytes = images.toString().getBytes();
					bos.write(bytes);
					bos.flush();
					zip.flush();
					out.flush();
					bos.close();
					zip.close();
					out.close();
					}
			catch (FileNotFoundException e) {
				Flickr.log("FileNotFound while writing images file?", e);  //$NON-NLS-1$
			}
			catch (Throwable t)
			{
				Flickr.log("Problem while writing images file?", t);  //$NON-NLS-1$
			}
		}
		
		List<SnapImage> imageArray = SnapImageOperations.fromJSON(images);
		sortImages(context, album, imageArray);
		m_images.put(key, new SoftReference<List<SnapImage>>(imageArray));
		m_lastUsed = imageArray; 
		return imageArray;
	}

	/**
	 * Search results follow the same three-tier scheme. The search album's id serves as both the
	 * m_images key and the file name, with no prefix. url shortening works as in getGroupImages,
	 * using the search album's getURL.
	 */
	public List<SnapImage> search(Context context, SnapAlbum searchAlbum, boolean refresh) throws UserException
	{
		JSONArray images = null;

		String file = (String)searchAlbum.get("id");
		
		if (refresh == false)
		{
			SoftReference<List<SnapImage>> sref = m_images.get(file);
			List<SnapImage> imagesRef = null;
			if (sref != null)
			{
				imagesRef = sref.get();
				if (imagesRef != null)
				{
					m_lastUsed = imagesRef;
					return imagesRef;
				}
			}
			
			final int BUFFER_SIZE = 8192;
			try {
					InputStream in = SDKHelper.openFileInput(m_context, file);
					BufferedInputStream bis = new BufferedInputStream(new GZIPInputStream(in), BUFFER_SIZE);
					byte[] buffer = new byte[BUFFER_SIZE/8];
					ByteArrayOutputStream bo = new ByteArrayOutputStream();
					BufferedOutputStream bout = new BufferedOutputStream(bo, BUFFER_SIZE);
					int readBytes = 0;
					while ((readBytes = bis.read(buffer)) != -1) {
						bout.write(buffer, 0, readBytes);
					}
					bout.flush();
					String content = bo.toString();
					images = new JSONArray(content);
					bis.close();
					in.close();
					bout.close();
					bo.close();
				}
			catch (FileNotFoundException e) {
			}
			catch (Throwable t)
			{
				SDKHelper.deleteFile(m_context, file);
			}	
		}
		
		if (images == null || refresh)
		{				
			try {
					if (m_account.getOToken() == null)
						SnapBasicOperations.convert(context, m_account);
					
					images = SnapImageOperations.search(context, this, m_account.getOToken(), m_account.getOSecret(), searchAlbum, 1);
					}
			catch (UserException ue)
			{
				throw ue;
			}

			try
			{
				int count = images.length(); 
				for (int i = 0; i < count; i++)
				{
					JSONObject jImage = images.getJSONObject(i);
					String url_sq = jImage.getString("url_sq");
					jImage.put("url_sq", url_sq.substring(searchAlbum.getURL("" + jImage.get("farm")).length() - 1)); //$NON-NLS-1$
				}
			}
			catch (JSONException e) {
				e.printStackTrace();
			}
						
			try {
					FileOutputStream out = SDKHelper.openFileOutput(m_context, file, Context.MODE_PRIVATE);
					GZIPOutputStream zip = new GZIPOutputStream(out);
					BufferedOutputStream bos = new BufferedOutputStream(zip, 8192);
					byte[] bytes = images.toString().getBytes();
					bos.write(bytes);
					bos.flush();
					zip.flush();
					out.flush();
					bos.close();
					zip.close();
					out.close();
					}
			catch (FileNotFoundException e) {
				Flickr.log("FileNotFound while writing images file?", e);  //$NON-NLS-1$
			}
			catch (Throwable t)
			{
				Flickr.log("Problem while writing images file?", t);  //$NON-NLS-1$
			}
		}
		
		List<SnapImage> imageArray = SnapImageOperations.fromJSON(images);
		sortImages(context, searchAlbum, imageArray);
		m_images.put(file, new SoftReference<List<SnapImage>>(imageArray));
		m_lastUsed = imageArray;
		return imageArray;
	}

	/**
	 * Picks a thumbnail path to represent a list. The contact, group and recent-activity sender
	 * ids go to their own pickers. Any other id is treated as an album id: a random image folder
	 * is chosen under "." + id, and the first file in it whose name contains the thumbnail
	 * extension after position 0 is returned. Returns null when no folder or thumbnail is found.
	 */
	public String getRandomThumbnailFilename(Context context, String senderId)
	{
		if (FILE_CONTACTS.equals(senderId))
			return getRandomContactIcon(context);
		else if (FILE_GROUPS.equals(senderId))
			return getRandomGroupIcon(context);
		else if (FILE_RECENTACTIVITY.equals(senderId))
			return getRandomRecentActivityIcon(context);
		else
		{
			SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
			String dataDir = SDKHelper.getDataDirectoryProperty(context);
			File start = new File(dataDir + SDKHelper.getStorageLocation(context) + "." + senderId);
			String result = null;
			if (start.exists())
			{
				String[] dirs = start.list();
				if (dirs != null && dirs.length > 0)
				{
					// The seed is the identity hash of the freshly listed array. nextInt(length -
					// 1) yields 0 to length - 2, so with 4 folders the index is 0, 1 or 2.
					Random r = new Random(dirs.hashCode());
					int index = 0;
					if (dirs.length > 1)
						index = r.nextInt(dirs.length - 1);
					File randomAlbum = new File(start, dirs[index]);
					String[] files = randomAlbum.list();
					if (files != null)
					{
						for (int i = 0; i < files.length; i++)
						{
							if (files[i].indexOf(Constants.getThumbnailExt(context)) > 0)
							{
								result = "/" + dirs[index] + "/" + files[i];
								break;
							}
						}									
					}			
				}
			}
			return result == null ? null : new File(start, result).getAbsolutePath();
		}
	}
	
	/**
	 * Returns a random file from the ".contacticons" folder, or null when the folder is missing or
	 * empty. The folder also holds the mosaic written by loadContactIcon, so that file can be
	 * returned too.
	 */
	public String getRandomContactIcon(Context context)
	{
		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
		String dataDir = SDKHelper.getDataDirectoryProperty(context);
		File start = new File(dataDir + SDKHelper.getStorageLocation(context) + ".contacticons"); //$NON-NLS-1$
		if (start.exists())
		{
			String[] files = start.list();
			if (files != null && files.length > 0)
			{
				Random r = new Random(files.hashCode());
				int index = 0;
				if (files.length > 1)
					index = r.nextInt(files.length - 1);
				File randomFile = new File(start, files[index]);
				return randomFile.getAbsolutePath();
			}
		}
		return null;
	}

	public Bitmap loadContactIcon(Context context)
	{
		return loadContactIcon(context, false);
	}

	/**
	 * Returns the contact mosaic: the saved ".builticon3.jpg" when present and force is false,
	 * otherwise a new 7-by-7 grid of 48-pixel tiles (336 by 336 pixels). It needs at least 28 icon
	 * files and returns null with fewer. force deletes the old mosaic first, so it is not drawn as
	 * a tile.
	 */
	public Bitmap loadContactIcon(Context context, boolean force) {
		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
		String dataDir = SDKHelper.getDataDirectoryProperty(context);
		File start = new File(dataDir + SDKHelper.getStorageLocation(context) + ".contacticons"); //$NON-NLS-1$
		File iconFile = new File(start, ".builticon3.jpg"); //$NON-NLS-1$
		Bitmap result = null;
		if (iconFile.exists() && force == false)
		{
			result = BitmapFactory.decodeFile(iconFile.getAbsolutePath());
		}
		else
		{
			if (force)
				iconFile.delete();
			int size = 48;
			int count = 7;
			result = Bitmap.createBitmap(size * count, size * count, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(result);
			start = new File(dataDir + SDKHelper.getStorageLocation(context) + ".contacticons"); //$NON-NLS-1$
			if (start.exists())
			{
				String[] files = start.list();
				if (files != null && files.length >= 28)
				{
					// Only the top-left 48-by-48 pixels of each icon are copied, without scaling.
					// Tile i goes to column i % 7 and row i / 7: i = 10 lands at (144, 48)–(192,
					// 96). Icons past the 49th fall below the canvas and are clipped. Files that
					// fail to decode leave their tile transparent.
					Rect srcR = new Rect(0, 0, size, size);
					Rect tgtR = new Rect(0, 0, size, size);
					for (int i = 0; i < files.length; i++)
					{
						Bitmap bm = BitmapFactory.decodeFile(new File(start, files[i]).getAbsolutePath());
						int x = i % count;
						int y = i / count;
						tgtR.left = x * size;
						tgtR.top = y * size;
						tgtR.bottom = tgtR.top + size;
						tgtR.right = tgtR.left + size;
						if (bm != null)
							canvas.drawBitmap(bm, srcR, tgtR, new Paint());
					}
					canvas.save();
					FileOutputStream f;
					try {
						f = new FileOutputStream(iconFile.getAbsolutePath());
						FileOutputStream fs = new FileOutputStream(iconFile.getAbsoluteFile());
						BufferedOutputStream bufStream = new BufferedOutputStream(f, 2048);
						// Saved as JPEG at quality 86, which drops the alpha channel in the saved
						// copy; the returned bitmap keeps it.
						result.compress(Bitmap.CompressFormat.JPEG, 86, bufStream);
						bufStream.flush();
						bufStream.close();
						fs.close();
					} catch (Throwable e) {
						Flickr.log("", e); //$NON-NLS-1$
					}
					return result;
				}
			}
			// not enough contact icons to build the mosaic
			result = null;
		}
		return result;
	}

	/**
	 * Like the album case of getRandomThumbnailFilename, but the folder is the first of
	 * ".INTERESTINGNESS", ".FAVORITES" and ".CONTACTS" that exists.
	 */
	public String getRandomGroupIcon(Context context)
	{
		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
		String dataDir = SDKHelper.getDataDirectoryProperty(context);
		File start = new File(dataDir + SDKHelper.getStorageLocation(context) + ".INTERESTINGNESS"); //$NON-NLS-1$
		if (start.exists() == false)
			start = new File(dataDir + SDKHelper.getStorageLocation(context) + ".FAVORITES"); //$NON-NLS-1$
		if (start.exists() == false)
			start = new File(dataDir + SDKHelper.getStorageLocation(context) + ".CONTACTS"); //$NON-NLS-1$
		String result = null;
		if (start.exists())
		{
			String[] dirs = start.list();
			if (dirs != null && dirs.length > 0)
			{
				Random r = new Random(dirs.hashCode());
				int index = 0;
				if (dirs.length > 1)
					index = r.nextInt(dirs.length - 1);
				File randomAlbum = new File(start, dirs[index]);
				String[] files = randomAlbum.list();
				if (files != null)
				{
					for (int i = 0; i < files.length; i++)
					{
						if (files[i].indexOf(Constants.getThumbnailExt(context)) > 0)
						{
							result = "/" + dirs[index] + "/" + files[i];
							break;
						}
					}									
				}			
			}
		}
		return result == null ? null : new File(start, result).getAbsolutePath();
	}

	/**
	 * Uses the first listed folder under ".RECENTACTIVITY", with no randomness, and returns the
	 * first file whose name contains "_z" after position 0, or null.
	 */
	public String getRandomRecentActivityIcon(Context context)
	{
		String dataDir = SDKHelper.getDataDirectoryProperty(context);
		File start = new File(dataDir + SDKHelper.getStorageLocation(context) + ".RECENTACTIVITY"); //$NON-NLS-1$
		String result = null;
		if (start.exists())
		{
			String[] dirs = start.list();
			if (dirs != null && dirs.length > 0)
			{
				int index = 0;
				File randomAlbum = new File(start, dirs[index]);
				String[] files = randomAlbum.list();
				if (files != null)
				{
					for (int i = 0; i < files.length; i++)
					{
						if (files[i].indexOf("_z") > 0) //$NON-NLS-1$
						{
							result = "/" + dirs[index] + "/" + files[i];  //$NON-NLS-1$ //$NON-NLS-2$
							break;
						}
					}									
				}			
			}
		}
		return result == null ? null : new File(start, result).getAbsolutePath();
	}

	/**
	 * size is ignored; the album and image ids are passed on.
	 */
	public String getImageFilename(Context context, SnapAlbum album, SnapImage image, String size)
	{
		String result = getImageFilename(context, (String)album.get("id"), (String)image.get("id"));
		return result;
	}
	
	/**
	 * Looks in the image's folder, data directory + storage location + "." + album id + "/." +
	 * image id, and returns the absolute path of the first file whose name contains the thumbnail
	 * extension after position 0, or null.
	 */
	public String getImageFilename(Context context, String id, String imageId)
	{
		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
		String dataDir = SDKHelper.getDataDirectoryProperty(context);
		File start = new File(dataDir + SDKHelper.getStorageLocation(context) + "." + id + "/." + imageId + "/");  //$NON-NLS-1$//$NON-NLS-2$
		String result = null;
		if (start.exists())
		{
			String[] files = start.list();
			if (files != null)
			{
				for (int i = 0; i < files.length; i++)
				{
					if (files[i].indexOf(Constants.getThumbnailExt(context)) > 0)
					{
						result = files[i];
						break;
					}
				}									
			}			
		}
		return result == null ? null : new File(start, result).getAbsolutePath();
	}

	/**
	 * Maps a remote url to its local path in the image's folder. The file name is the url's last
	 * segment including its slash, which File(parent, child) absorbs. Nothing is created or
	 * checked.
	 */
	public String getImageFileURL(Context context, String id, String imageId, String url)
	{
		int slash = url.lastIndexOf('/');
		String filename = url.substring(slash);
		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
		String dataDir = SDKHelper.getDataDirectoryProperty(context);
		File start = new File(dataDir + SDKHelper.getStorageLocation(context) + "." + id + "/." + imageId + "/");  //$NON-NLS-1$ //$NON-NLS-2$
		File result = new File(start, filename);
		return result.getAbsolutePath();
	}

	/**
	 * Returns the decoded bitmap for a remote image, downloading into the album/image folder when
	 * needed. The order is: storage check, known-bad-size check, memory cache, then download,
	 * decode and one retry under a lock on the SnapImage. Each step checks the task for
	 * cancellation and returns null when it is cancelled. A failed download throws UserException;
	 * a file that still cannot be decoded after the retry returns null.
	 */
	public Bitmap getImage(Context context, final Activity activity, ICancelTask task, final TextView monitor, String album, String flickrId, SnapImage image, String imageFileURL) throws UserException
	{
		int slash = imageFileURL.lastIndexOf('/');
		String filename = imageFileURL.substring(slash);
		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
		String dataDir = SDKHelper.getDataDirectoryProperty(context);
		// External storage is required only when the default data directory is in use; a custom
		// directory skips the check.
		if (dataDir.equals(SDKHelper.getDefaultDataDirectory(context)))
		{
			String state = Environment.getExternalStorageState();

			if (!Environment.MEDIA_MOUNTED.equals(state)) {
				throw new UserException(R.string.error_nosdcard);
			}
		}
		File start = new File(dataDir + SDKHelper.getStorageLocation(context) + "." + album + "/." + flickrId + "/");  //$NON-NLS-1$ //$NON-NLS-2$
		start.mkdirs();

		File result = new File(start, filename);
		Bitmap existing = null;
		boolean remove = false;
		
		// files of these exact sizes are treated as bad downloads and fetched again
		if (result.length() == 1714 && filename.indexOf(Constants.getThumbnailExt(context)) > 0) 
		{
			// File.length is 0 for a missing file, so these size checks only ever match files that
			// exist.
			remove = true;
		}
		else if (result.length() == 3386 && filename.indexOf(Constants.getThumbnailExt(context)) == -1)
		{
			remove = true;
		}
		else if (result.length() == 3644 && filename.indexOf(Constants.getThumbnailExt(context)) == -1)
		{
			remove = true;
		}
		// check cache
		if (remove == false)
		{
			existing = m_bitmaps.get(result.getAbsolutePath());
			if (existing != null && existing.isRecycled() == false)
				return existing;
		}
		
		if (task != null && task.isCancelled())
			return null;

		// The lock on the SnapImage means two threads loading the same image wait for each other
		// instead of writing the same file at once.
		synchronized (image)
		{
			// A length of 0 covers both a missing file and an empty one.
			if (result.length() == 0 || remove == true)
			{
				Flickr.log("File existed, but reloading it... " + result.length() + " " + remove);	//$NON-NLS-1$
				result.delete();
				// UI updates are posted to the UI thread, because this method runs on a loader
				// thread. Only a GalleryActivity's monitor is cleared and shown.
				if (activity != null && monitor != null && activity instanceof GalleryActivity)
				{
					activity.runOnUiThread(new Runnable()
					{
						@Override
						public void run() 
						{
							if (activity instanceof GalleryActivity)
								monitor.setText(""); 
							monitor.setVisibility(View.VISIBLE);
						}
					});
				}
				if (activity instanceof GalleryActivity)		// only check for free space when initiated from the gallery
					ensureSpace(context, album);
				if (m_account.getOToken() == null)
					SnapBasicOperations.convert(context, m_account);
				
				downloadBitmap(context, task, m_account.getOToken(), m_account.getOSecret(), result, imageFileURL);
				if (task != null && task.isCancelled())
					return null;
			}
			if (task != null && task.isCancelled())
				return null;
	
			// Thumbnail screens decode with default options; any other caller gets SDKHelper's
			// high-quality options.
			Bitmap bm = readBitmap(result, context instanceof ThumbnailActivity);
			// One repair attempt: delete the file, download it again and decode again. A second
			// failure is logged and null is returned.
			if (bm == null)
			{
				Flickr.log("Error reading bitmap from file on 1st try, retrying: " + result.getAbsolutePath() + " file.length: " + result.length() + " " + result.canRead());  //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				if (task != null && task.isCancelled())
					return null;
				
				boolean retval = result.delete();
				Flickr.log("Deleting file before redownloading: " + retval);	//$NON-NLS-1$
				if (m_account.getOToken() == null)
					SnapBasicOperations.convert(context, m_account);
				
				if (task != null && task.isCancelled())
					return null;
				
				downloadBitmap(context, task, m_account.getOToken(), m_account.getOSecret(), result, imageFileURL);
				if (task != null && task.isCancelled())
					return null;
	
				bm = readBitmap(result, context instanceof ThumbnailActivity);
				if (bm == null)
				{
					Flickr.log("Error reading bitmap from file on 2nd try: " + result.getAbsolutePath() + " file: " + result.length() + " " + result.canRead());  //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				}
			}
			// Only successful decodes are cached, keyed by the same absolute path checked above.
			if (bm != null)
				m_bitmaps.put(result.getAbsolutePath(), bm);
			return bm;
		}
	}

	/**
	 * Downloads the url into the given file through HttpHelpers.getImage. When the url contains
	 * "_n.jpg", the "supportsHighDensityThumbnails" preference is false and the device is not a
	 * TV, the file is rewritten as a centred 300-by-300 JPEG at quality 86. Errors in that resize
	 * step are only logged. A UserException from the download is rethrown; for a target ending in
	 * "Ti-0.jpg" it is replaced by the error_buildthumb error instead.
	 */
	public static void downloadBitmap(Context context, ICancelTask task, String oToken, String oSecret, File result, String imageFileURL) throws UserException
	{
		try 
		{
			Flickr.log("Going online to get file: " + result.getAbsolutePath() + " from " + imageFileURL); //$NON-NLS-1$ //$NON-NLS-2$
			HttpHelpers.getImage(task, oToken, oSecret, result, imageFileURL);
			if (task != null && task.isCancelled())
				return;
			SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
			// Shrink "_n" thumbnails unless high density thumbnails are supported
			if (imageFileURL.contains("_n.jpg") && !p.getBoolean("supportsHighDensityThumbnails", false))	//$NON-NLS-1$
			{
				try {
					FileInputStream in = new FileInputStream(result.getAbsolutePath());
					BufferedInputStream bis = new BufferedInputStream(in, 8192);
					BitmapFactory.Options opts = new BitmapFactory.Options();
					Bitmap bitmap = BitmapFactory.decodeStream(bis, null, opts);
					bis.close();
					in.close();
					if (!SDKHelper.isTV(context))
					{
						// resizeBitmap leaves images of 300 pixels or less on both sides
						// unchanged, so those are re-encoded at their own size.
						bitmap = resizeBitmap(bitmap, 300);
						if (bitmap != null)
						{
							try {
								FileOutputStream f = new FileOutputStream(result.getAbsolutePath());
								FileOutputStream fs = new FileOutputStream(result.getAbsoluteFile());
								BufferedOutputStream bufStream = new BufferedOutputStream(f, 2048);
								bitmap.compress(Bitmap.CompressFormat.JPEG, 86, bufStream);
								bufStream.flush();
								bufStream.close();
								fs.close();
							} catch (Exception e) {
								Flickr.log("", e); //$NON-NLS-1$
							}
							bitmap.recycle();
						}
					}
				}
				catch (Throwable t)
				{
					Flickr.log("", t); //$NON-NLS-1$
				}
			}
		}
		catch (UserException e)
		{
			if (result.getAbsolutePath().endsWith("Ti-0.jpg"))
				throw new UserException(R.string.error_buildthumb);
			else
				Flickr.log("Error while downloading...", e); //$NON-NLS-1$
			throw e;
		}
	}

	/**
	 * Decodes a file into a bitmap, returning null on any failure or when the decoder returns
	 * null. On OutOfMemoryError it asks for a collection and tries once more. The retry always
	 * uses high-quality options, thumbnails included.
	 */
	public static Bitmap readBitmap(File file, boolean thumbnail)
	{
		Bitmap bm = null;
		try {
				// see if we can load
			long t1 = System.currentTimeMillis();
			InputStream in = new FileInputStream(file.getAbsolutePath());
			BufferedInputStream bis = new BufferedInputStream(in, 8192);
			BitmapFactory.Options opts = new BitmapFactory.Options();
			if (!thumbnail)
				SDKHelper.setHighQuality(opts);
			bm = BitmapFactory.decodeStream(bis, null, opts);
			bis.close();
			in.close();
		} catch (OutOfMemoryError e) {
			try {
				System.gc();
				InputStream in = new FileInputStream(file.getAbsolutePath());
				BufferedInputStream bis = new BufferedInputStream(in, 8192);
				BitmapFactory.Options opts = new BitmapFactory.Options();
				SDKHelper.setHighQuality(opts);
				bm = BitmapFactory.decodeStream(bis, null, opts);
				bis.close();
				in.close();
			}
			catch (Throwable t)
			{
				Flickr.log("Error reading bitmap: " + file.getAbsolutePath(), t); //$NON-NLS-1$
			}
		}
		catch (Throwable t)
		{
			Flickr.log("Error reading bitmap: " + file.getAbsolutePath(), t); //$NON-NLS-1$
		}
		return bm;
	}
	
	/**
	 * Loads a buddy icon, or a contact icon when contact is true, into ".buddyicons" or
	 * ".contacticons" under the data directory. The second folder is the one loadContactIcon and
	 * getRandomContactIcon read. External storage must be mounted whatever data directory is set.
	 * Cache, download, decode and one retry follow the same order as getImage, without a lock or
	 * the bad-size checks.
	 */
	public Bitmap getBuddyIcon(Activity activity, ICancelTask task, String buddyIconUrl, boolean contact) throws UserException
	{
		int slash = buddyIconUrl.lastIndexOf('/');
		String filename = buddyIconUrl.substring(slash);
		String state = Environment.getExternalStorageState();
	
		if (!Environment.MEDIA_MOUNTED.equals(state)) {
			throw new UserException(R.string.error_nosdcard);
		}
		String dir = ".buddyicons/";
		if (contact)
			dir = ".contacticons/";
		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(activity);
		String dataDir = SDKHelper.getDataDirectoryProperty(activity);
		File start = new File(dataDir + SDKHelper.getStorageLocation(activity) + dir);
		start.mkdirs();
		File result = new File(start, filename);
		
		// check cache
		Bitmap bitmap = m_bitmaps.get(result.getAbsolutePath());
		if (bitmap != null && bitmap.isRecycled() == false)
			return bitmap;
		
		if (task != null && task.isCancelled())
			return null;

		if (result.length() == 0)
		{				
			if (m_account.getOToken() == null)
				SnapBasicOperations.convert(activity, m_account);
			
			downloadBitmap(activity, task, m_account.getOToken(), m_account.getOSecret(), result, buddyIconUrl);
		}
		
		if (task != null && task.isCancelled())
			return null;
		
		Bitmap bm = readBitmap(result, true);
		if (bm == null)
		{
			Flickr.log("Error reading bitmap from file on 1st try, retrying: " + result.getAbsolutePath());
			if (m_account.getOToken() == null)
				SnapBasicOperations.convert(activity, m_account);
			
			if (task != null && task.isCancelled())
				return null;

			downloadBitmap(activity, task, m_account.getOToken(), m_account.getOSecret(), result, buddyIconUrl);
			if (task != null && task.isCancelled())
				return null;

			bm = readBitmap(result, true);
			if (bm == null)
			{
				Flickr.log("Error reading bitmap from file on 2nd try: " + result.getAbsolutePath());
			}
		}
		// Unlike getImage, the result is put in the cache even when the second decode also failed.
		m_bitmaps.put(result.getAbsolutePath(), bm);
		return bm;
	}

	/**
	 * Straight network pass-through with no caching: comments are fetched every call and converted
	 * by SnapCommentOperations.fromJSON. The same shape is used by getFavorited, getStats, getEXIF
	 * and getImageInfo.
	 */
	public List<SnapComment> getComments(Activity activity, boolean group, String id, int updatedIn) throws UserException
	{
		JSONArray comments = null;
		try {
				if (m_account.getOToken() == null)
					SnapBasicOperations.convert(activity, m_account);
				
				comments = SnapCommentOperations.getComments(m_account.getOToken(), m_account.getOSecret(), group, id, updatedIn);
				}
		catch (UserException ue)
		{
			throw ue;
		}
		return SnapCommentOperations.fromJSON(comments);
	}

	public List<SnapAlbum> getFavorited(Activity activity, String imageId) throws UserException
	{
		JSONArray favorited = null;
		try {
				if (m_account.getOToken() == null)
					SnapBasicOperations.convert(activity, m_account);
				
				favorited = SnapImageOperations.getFavorited(m_account.getOToken(), m_account.getOSecret(), imageId);
				}
		catch (UserException ue)
		{
			throw ue;
		}
		return SnapImageOperations.fromFavoritedJSON(favorited);
	}

	public SnapStatistics getStats(Activity activity, boolean group, String id) throws UserException
	{
		JSONObject stats = null;
		try {
				if (m_account.getOToken() == null)
					SnapBasicOperations.convert(activity, m_account);
				
				stats = SnapStatOperations.getStats(m_account.getOToken(), m_account.getOSecret(), group, id);
				}
		catch (UserException ue)
		{
			throw ue;
		}
		return SnapStatOperations.fromJSON(stats);
	}

	public SnapEXIF getEXIF(Activity activity, String id) throws UserException
	{
		JSONObject exif = null;
		try {
				if (m_account.getOToken() == null)
					SnapBasicOperations.convert(activity, m_account);
				
				exif = SnapEXIFOperations.getEXIF(m_account.getOToken(), m_account.getOSecret(), id);
				}
		catch (UserException ue)
		{
			throw ue;
		}
		return SnapEXIFOperations.fromJSON(exif);
	}

	/**
	 * Returns the raw JSON text of the image info rather than a parsed object.
	 */
	public String getImageInfo(Activity activity, String id) throws UserException
	{
		JSONObject image = null;
		try {
				if (m_account.getOToken() == null)
					SnapBasicOperations.convert(activity, m_account);
				
				image = SnapImageOperations.getImageInfo(m_account.getOToken(), m_account.getOSecret(), id);
				}
		catch (UserException ue)
		{
			throw ue;
		}
		return image.toString();
	}

	/**
	 * Ensures free space on the storage volume before a gallery download. If free space exceeds
	 * Constants.RESERVE_FREE_SPACE it returns at once. Otherwise, under a lock, it deletes cached
	 * image files album by album, least recently used first, never touching the given album, until
	 * at least the deficit has been freed. It throws error_freespace when under 1024 bytes were
	 * freed and the earlier reading showed less than 1048576 bytes (1 MiB) free.
	 */
	public void ensureSpace(Context context, String album) throws UserException
	{
		int spaceSaved = 0;	// bytes saved/freed
		long space = Long.MAX_VALUE;
		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
		String dataDir = SDKHelper.getDataDirectoryProperty(context);

		File start = new File(dataDir + SDKHelper.getStorageLocation(context));
		try
		{
			start.mkdirs();
			if (start.exists())
			{
				StatFs statFs = new StatFs(start.getPath());
				// Both factors are widened to long before multiplying; 4096-byte blocks times
				// 1,000,000 free blocks is 4,096,000,000, past the int range.
				space = ((long)statFs.getBlockSize()) * ((long)statFs.getAvailableBlocks());
			}
			else
				return;
			if (space > Constants.RESERVE_FREE_SPACE)
				return;
			
			// The amount to free. With 30 MB free and a 50 MB reserve the deficit is 20 MB; space
			// is at most the reserve here, so abs only drops the sign.
			long deficit = Math.abs(space - Constants.RESERVE_FREE_SPACE);
			Log.i("flickfolio", "Dana - EnsureSpace space, not enough left.  Deficit: " + deficit);  //$NON-NLS-1$ //$NON-NLS-2$
			// The lock keeps two threads from deleting at once; the second one re-measures below
			// and usually finds the space already freed.
			synchronized(this)
			{
				// Now that we have the lock, check whether another thread already freed the space
				StatFs statFs = new StatFs(start.getPath());
				space = ((long)statFs.getBlockSize()) * ((long)statFs.getAvailableBlocks());
				if (space > Constants.RESERVE_FREE_SPACE)
					return;
			
				// Get the list of albums, and their modified dates, so we can do LRU against them
				SnapAlbum[] albums = getAlbums(context, 0, false);	// get the albums, use cache, never refresh from server
				// Maps each album's last-use time to its id. The time is the lastModified of its
				// IMAGES_<id> file, which getImages touches on every call. When no file object
				// comes back, the album's 1-based position is used, which sorts before any real
				// timestamp.
				HashMap<Long, String> times = new HashMap<Long, String>();
				if (albums != null)
				{
					int i = 0;
					for (SnapAlbum a : albums)
					{
						i++;
						String id = (String)a.get("id");
						File existing = SDKHelper.getFileStreamPath(m_context, FILE_IMAGES + "_" + id);
						if (existing != null)
							times.put(existing.lastModified(), id);
						else
							times.put((long)i, id);	// without a cache file, fall back to the album's position
					}
					// Ascending order puts the least recently used album first; getNextKey
					// consumes this list from the front.
					List<Long> keyOrder = new ArrayList<Long>(times.keySet());
					Collections.sort(keyOrder);
					String dir = getNextKey(times, keyOrder, album);
					while (dir != null && spaceSaved < deficit)
					{
						// Each album folder holds one folder per image. The files inside those are
						// deleted, but the folders themselves stay.
						File thumbsDir = new File(start, "." + dir + "/");
						File[] fills = thumbsDir.listFiles();
						if (fills != null)
						{
							for (File fill : fills)
							{
								// The check runs per image folder, so the last folder is emptied
								// completely and more than the deficit can be freed.
								if (spaceSaved > deficit)
									break;
								File[] metadatas = fill.listFiles();
								if (metadatas != null && metadatas.length != 0)
								{
									for (File metadata : metadatas)
									{
										spaceSaved += metadata.length();
										metadata.delete();
									}
								}
							}
						}
						dir = getNextKey(times, keyOrder, album);
					}
					Log.i("flickfolio", "Dana - EnsureSpace spaceSaved: " + spaceSaved + " deficit: " + deficit);  //$NON-NLS-1$ //$NON-NLS-2$
				}
			}
		}
		catch (Throwable t)
		{
			Flickr.log("", t); //$NON-NLS-1$
		}
		// Looks like we aren't going to be able to free up enough
		if (spaceSaved < 1024 && space < 1048576L)
		{
			throw new UserException(R.string.error_freespace);
		}
	}

	/**
	 * Removes and returns the album id with the smallest remaining time, skipping the given album
	 * by taking the next one instead. Returns null when the list runs out. With keys [100, 200]
	 * mapping to "a" and "b" and album "a", the first call removes both and returns "b"; the next
	 * returns null.
	 */
	public String getNextKey(HashMap<Long, String> times, List<Long> keyOrder, String album)
	{
		String result = null;
		if (keyOrder.size() > 0)
		{
			Long smallest = keyOrder.remove(0); 
			result = times.get(smallest);
			if (result.equals(album))		// don't select the album we are working on
			{
				if (keyOrder.size() > 0)
					result = times.get(keyOrder.remove(0));
				else
					result = null;
			}
			else
				result = times.get(smallest);
		}
		return result;
	}

	public static Bitmap getRoundedCornerBitmap(Context context, Bitmap input)
	{
		return getRoundedCornerBitmap(context, input, false);
	}
	
	/**
	 * Center-crops the input to a square and clips it to a rounded rectangle with transparent
	 * corners. This runs when force is set, or when "roundedCorners" is on (default true) and
	 * "albumThumbnails" is off. Otherwise the input is returned unchanged, and null input gives
	 * null.
	 */
	public static Bitmap getRoundedCornerBitmap(Context context, Bitmap input, boolean force)
	{
		Bitmap output = null;
		if (input == null)
			output = null;
		else
		{
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
			boolean filledThumbnails = preferences.getBoolean("roundedCorners", true);	//$NON-NLS-1$
			if (force || (filledThumbnails && preferences.getBoolean("albumThumbnails", false) == false)) //$NON-NLS-1$
			{
				// An 80-by-60 input becomes 60 by 60 from x offset (80 - 60) / 2 = 10; a taller
				// input is cropped vertically the same way.
				if (input.getWidth() != input.getHeight())
				{
					if (input.getWidth() >= input.getHeight())
		            	input = Bitmap.createBitmap(input, (input.getWidth()-input.getHeight())/2, 0, input.getHeight(), input.getHeight());
					else
						input = Bitmap.createBitmap(input, 0, (input.getHeight()-input.getWidth())/2, input.getWidth(), input.getWidth());
				}
				output = Bitmap.createBitmap(input.getWidth(), input.getHeight(), Bitmap.Config.ARGB_8888);
		        Canvas canvas = new Canvas(output);
	
		        final Rect rect;
				final RectF rectF;
		        // After the crop the bitmap is square, so a width of 50 means 50 by 50 and the
		        // shared rectangles fit exactly.
		        if (input.getWidth() == 50)
				{
					rect = rect50;
					rectF = rectF50;
				}
				else
				{
					rect = new Rect(0, 0, input.getWidth(), input.getHeight());
					rectF = new RectF(rect);
				}

		        // The corner radius is 14 percent of the side: 7 pixels for a 50-pixel thumbnail.
		        float roundPx = input.getWidth() * 0.14f;
	
		        final Paint paint = new Paint();
		        paint.setAntiAlias(true);
		        canvas.drawARGB(0, 0, 0, 0);
		        paint.setColor(color);
		        // The opaque rounded rectangle is the mask. Drawing the photo with SRC_IN keeps
		        // its pixels only where the mask was drawn, leaving the corners transparent.
		        canvas.drawRoundRect(rectF, roundPx, roundPx, paint);
		        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		        canvas.drawBitmap(input, rect, rect, paint);
			}
			else
				output = input;
		}
        return output;
	}

	/**
	 * Returns a cached bitmap for the path, or null when there is none or it has been recycled.
	 */
	public Bitmap checkCache(String filename)
	{
		Bitmap existing = m_bitmaps.get(filename);
		if (existing != null && existing.isRecycled() == false)
			return existing;
		return null;
	}
	
	public void putCache(String filename, Bitmap bm)
	{
		if (bm != null)
			m_bitmaps.put(filename, bm);
	}

	public ImageCache getImageCache()
	{
		return m_bitmaps;
	}
	
	/**
	 * Scales images with either side over size down to a centred size-by-size square. For 600 by
	 * 400 at size 300, the scale is 300 / 400 = 0.75 and the 400-by-400 crop starts at x = 100,
	 * giving 300 by 300. Inputs that already fit, such as 200 by 100, are returned as is, not
	 * squared.
	 */
	public static Bitmap resizeBitmap(Bitmap input, int size)
	{
		Bitmap output = null;
		if (input == null)
			output = null;
		else
		{
			if (input.getWidth() > size || input.getHeight() > size)
			{
				Matrix m = new Matrix();
				if (input.getWidth() >= input.getHeight())
				{
					m.postScale(size / (float)input.getHeight(), size / (float)input.getHeight());
					output = Bitmap.createBitmap(input, (input.getWidth()-input.getHeight())/2, 0, input.getHeight(), input.getHeight(), m, true);
				}
				else
				{
					m.postScale(size / (float)input.getWidth(), size / (float)input.getWidth());
					output = Bitmap.createBitmap(input, 0, (input.getHeight()-input.getWidth())/2, input.getWidth(), input.getWidth(), m, true);
				}
			}
			else
				output = input;
		}
        return output;
	}

	/**
	 * A hit counts as an access in the access-ordered map, moving the entry to the newest end so
	 * it is evicted last.
	 */
	public Bitmap checkAlbumCache(String filename)
	{
		Bitmap existing = m_albumBitmaps.get(filename);
		if (existing != null && existing.isRecycled() == false)
			return existing;
		return null;
	}
	
	public void putAlbumCache(String filename, Bitmap bm)
	{
		if (bm != null)
			m_albumBitmaps.put(filename, bm);
	}
}
