/*
 * Provides the bytes behind a ShareMediaProvider grant for one image or video. grant works out the
 * display name, MIME type and size from the image's properties and registers a new source. open
 * runs later and produces the stream. Local media is opened through the content resolver. A remote
 * photo or video is downloaded through HttpHelpers using a per-id cache file. The static helpers
 * turn loosely typed property values into strings and longs.
 */
package com.bravazo.flickfolio.tasks;

import android.content.Context;
import android.net.Uri;

import com.bravazo.flickfolio.ShareMediaProvider;
import com.bravazo.flickfolio.data.SnapAlbum;
import com.bravazo.flickfolio.data.SnapImage;
import com.bravazo.flickfolio.exceptions.UserException;
import com.bravazo.flickfolio.http.HttpHelpers;
import com.bravazo.flickfolio.operations.SnapImageOperations;
import com.bravazo.flickfolio.operations.Bravazo;
import com.bravazo.sharedlibrary.PhotoUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Locale;

import org.json.JSONObject;

class FlickfolioShareMediaSource implements ShareMediaProvider.MediaSource {
	private final Bravazo bravazo;
	private final SnapAlbum album;
	private final SnapImage image;
	private final String type;

	private FlickfolioShareMediaSource(Bravazo bravazo, SnapAlbum album, SnapImage image, String type) {
		this.bravazo = bravazo;
		this.album = album;
		this.image = image;
		this.type = type;
	}

	static ShareMediaProvider.Grant grant(Context context, Bravazo bravazo, SnapAlbum album, SnapImage image, String type) throws UserException {
		String displayName = displayName(image);
		// The MIME type comes from the name, with video/mp4 or image/jpeg as the fallback
		// depending on whether the item is a video.
		String mimeType = ShareMediaProvider.mimeTypeForName(displayName, isVideo(image) ? "video/mp4" : "image/jpeg");
		// Tries "size" first, then the PhotoUtils size property. The result is -1 when neither
		// gives a number.
		long size = longValue(image.get("size"));
		if (size < 0) {
			size = longValue(image.get(PhotoUtils.getPROP_SIZE()));
		}
		return ShareMediaProvider.grant(context, displayName, mimeType, size, new FlickfolioShareMediaSource(bravazo, album, image, type));
	}

	@Override
	public InputStream open(Context context) throws Exception {
		// For a local item, the stored URI is opened directly and nothing is downloaded.
		if (PhotoUtils.isLocalType(image.m_data)) {
			String uri = PhotoUtils.uri(image.m_data);
			InputStream inputStream = context.getContentResolver().openInputStream(Uri.parse(uri));
			if (inputStream == null) {
				throw new FileNotFoundException("Unable to open local share URI " + uri);
			}
			return inputStream;
		}

		String urlString = null;
		// A video's URL comes from its size list, which is fetched with the item's id and secret.
		if (isVideo(image)) {
			JSONObject videoSizes = SnapImageOperations.getVideoSizes(context, bravazo.getAccount().getOToken(), bravazo.getAccount().getOSecret(), (String) image.get("id"), (String) image.get("secret"));
			if (videoSizes != null) {
				urlString = SnapImageOperations.getVideoURL(context, videoSizes);
			}
		}
		else {
			// For a photo, the requested type and the album URL for the photo's farm produce the
			// download URL.
			urlString = image.getURLForType(context, album.getURL((String) image.get("farm")), type);
		}
		// The cache file is named by image id, so sharing the same id again reuses the same path.
		File cacheFile = new File(context.getCacheDir(), "share-stream-" + image.get("id"));
		return HttpHelpers.getImage(null, bravazo.getAccount().getOToken(), bravazo.getAccount().getOSecret(), cacheFile, urlString, true);
	}

	/**
	 * Uses the first non-empty value of name, filename, title and id, and falls back to
	 * "shared-media". A name without an extension gets ".mp4" or ".jpg". For example, a title of
	 * "Beach" gives "Beach.jpg", and "clip.MOV" is kept as it is.
	 */
	private static String displayName(SnapImage image) {
		String name = stringValue(image.get("name"));
		if (name == null) {
			name = stringValue(image.get(PhotoUtils.getPROP_FILENAME()));
		}
		if (name == null) {
			name = stringValue(image.get("title"));
		}
		if (name == null) {
			name = stringValue(image.get("id"));
		}
		if (name == null) {
			name = "shared-media";
		}
		if (extension(name) == null) {
			name += isVideo(image) ? ".mp4" : ".jpg";
		}
		return name;
	}

	private static boolean isVideo(SnapImage image) {
		return "video".equals(image.get("type"));
	}

	/**
	 * Numbers are converted and strings are parsed. Anything else, or a string that does not parse
	 * such as "12ab", gives -1.
	 */
	private static long longValue(Object value) {
		if (value instanceof Number) {
			return ((Number)value).longValue();
		}
		if (value instanceof String) {
			try {
				return Long.parseLong((String)value);
			}
			catch (NumberFormatException e) {
				return -1;
			}
		}
		return -1;
	}

	/**
	 * An empty string counts as absent, so the fallback chain in displayName moves on.
	 */
	private static String stringValue(Object value) {
		if (value instanceof String && ((String)value).length() > 0) {
			return (String)value;
		}
		return null;
	}

	/**
	 * Returns the lowercased text after the last dot, for example "gz" from "a.tar.gz". It returns
	 * null when there is no dot or the dot is last, so "photo." becomes "photo..jpg".
	 */
	private static String extension(String value) {
		int dot = value.lastIndexOf('.');
		if (dot < 0 || dot >= value.length() - 1) {
			return null;
		}
		return value.substring(dot + 1).toLowerCase(Locale.US);
	}
}
