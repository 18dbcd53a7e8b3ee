package com.bravazo.flickfolio;

import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.util.concurrent.ConcurrentHashMap;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class ShareMediaProvider extends ContentProvider {
	/**
	 * First path segment of every share URI; token() accepts a URI only when it has exactly this
	 * segment followed by the token.
	 */
	private static final String PATH_SHARE = "share";
	private static final String DEFAULT_MIME = "application/octet-stream";
	/**
	 * Two hours: 2*60*60*1000 = 7,200,000 ms, added to the current time when a grant is made.
	 */
	private static final long DEFAULT_EXPIRATION_MS = 2 * 60 * 60 * 1000L;
	/**
	 * 32 random bytes give 256 bits, which generateToken encodes as 43 characters: 42 full 6-bit
	 * groups plus one for the 4 leftover bits.
	 */
	private static final int TOKEN_BYTES = 32;
	private static final SecureRandom RANDOM = new SecureRandom();
	/**
	 * Maps each token to its capability and is held only in this process's memory, so URIs stop
	 * resolving once the process ends. It is concurrent because grants are made by the app while
	 * provider calls from other apps arrive on binder threads.
	 */
	private static final Map<String, Capability> CAPABILITIES = new ConcurrentHashMap<>();

	@Override
	public boolean onCreate() {
		// There is nothing to set up, since all state lives in the static map.
		return true;
	}

	/**
	 * Sweeps expired entries, then stores a fresh capability under a new random token and builds
	 * the matching URI. The name is cleaned first so the MIME fallback can use its extension.
	 * sizeBytes is kept as given, and a negative value makes query report a null size.
	 */
	public static Grant grant(Context context, String displayName, String mimeType, long sizeBytes, MediaSource source) {
		cleanup();
		String token = generateToken();
		String safeName = sanitizeDisplayName(displayName, mimeType);
		String safeMime = sanitizeMimeType(mimeType, safeName);
		long expiresAt = System.currentTimeMillis() + DEFAULT_EXPIRATION_MS;
		Capability capability = new Capability(token, safeName, safeMime, sizeBytes, expiresAt, source);
		CAPABILITIES.put(token, capability);

		// Authority and path must line up with token(), which accepts exactly the two segments
		// share/<token>.
		Uri uri = new Uri.Builder()
				.scheme(ContentResolver.SCHEME_CONTENT)
				.authority(authority(context))
				.appendPath(PATH_SHARE)
				.appendPath(token)
				.build();
		return new Grant(uri, safeName, safeMime, sizeBytes);
	}

	/**
	 * A null name falls back to the file's own name, and a null type is guessed from that name's
	 * extension. The size is taken now, but the file is opened afresh on every read, so it must
	 * still exist when the receiver reads it.
	 */
	public static Grant grantFile(Context context, final File file, String displayName, String mimeType) {
		String name = displayName != null ? displayName : file.getName();
		String type = mimeType != null ? mimeType : mimeTypeForName(name, DEFAULT_MIME);
		return grant(context, name, type, file.length(), new MediaSource() {
			@Override
			public InputStream open(Context context) throws Exception {
				return new FileInputStream(file);
			}
		});
	}

	/**
	 * A ClipData copy of the URI is set because the read-grant flag is applied to URIs carried in
	 * the intent's clip.
	 */
	public static Intent buildSendIntent(Context context, Grant grant) {
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType(grant.mimeType);
		shareIntent.putExtra(Intent.EXTRA_STREAM, grant.uri);
		shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		shareIntent.setClipData(ClipData.newUri(context.getContentResolver(), grant.displayName, grant.uri));
		return shareIntent;
	}

	public static Intent buildSendMultipleIntent(Context context, ArrayList<Grant> grants) {
		Intent shareIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
		shareIntent.setType(commonMimeType(grants));
		ArrayList<Uri> uris = new ArrayList<>();
		ClipData clipData = null;
		for (Grant grant : grants) {
			uris.add(grant.uri);
			if (clipData == null) {
				clipData = ClipData.newUri(context.getContentResolver(), grant.displayName, grant.uri);
			}
			else {
				clipData.addItem(new ClipData.Item(grant.uri));
			}
		}
		shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
		shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		if (clipData != null) {
			shareIntent.setClipData(clipData);
		}
		return shareIntent;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// Unknown, malformed or expired tokens give a null cursor rather than an error.
		Capability capability = find(uri);
		if (capability == null) {
			return null;
		}
		if (projection == null) {
			projection = new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE };
		}
		// Columns other than the name and size are left null in the single row.
		Object[] values = new Object[projection.length];
		for (int i = 0; i < projection.length; i++) {
			if (OpenableColumns.DISPLAY_NAME.equals(projection[i])) {
				values[i] = capability.displayName;
			}
			else if (OpenableColumns.SIZE.equals(projection[i])) {
				values[i] = capability.size >= 0 ? capability.size : null;
			}
		}
		MatrixCursor cursor = new MatrixCursor(projection, 1);
		cursor.addRow(values);
		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		Capability capability = find(uri);
		// Unknown tokens still report a generic binary type rather than null.
		return capability != null ? capability.mimeType : DEFAULT_MIME;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new UnsupportedOperationException("Insert is not supported");
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		// Revokes a token before it expires. Returns 1 only if the token was present, so a second
		// delete of the same URI returns 0.
		String token = token(uri);
		if (token != null && CAPABILITIES.remove(token) != null) {
			return 1;
		}
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("Update is not supported");
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		// Any mode other than exactly "r" is refused, including "rw" and "w".
		if (!"r".equals(mode)) {
			throw new SecurityException("ShareMediaProvider is read-only");
		}
		final Capability capability = find(uri);
		if (capability == null) {
			throw new SecurityException("Share capability is invalid or expired");
		}
		// openPipeHelper hands the caller the read end of a pipe at once and runs this writer on a
		// background thread. The source is therefore copied in chunks while the receiver reads,
		// and never has to fit in memory.
		return openPipeHelper(uri, capability.mimeType, null, capability, new PipeDataWriter<Capability>() {
			@Override
			public void writeDataToPipe(ParcelFileDescriptor output, Uri uri, String mimeType, Bundle opts, Capability capability) {
				InputStream input = null;
				OutputStream stream = null;
				byte[] buffer = new byte[64 * 1024];
				try {
					if (capability == null) {
						return;
					}
					Context context = getContext();
					if (context == null) {
						return;
					}
					input = capability.source.open(context.getApplicationContext());
					// Wrapping the write end means closing the stream closes the pipe, which the
					// reader sees as end of data.
					stream = new ParcelFileDescriptor.AutoCloseOutputStream(output);
					int read;
					while ((read = input.read(buffer)) != -1) {
						stream.write(buffer, 0, read);
					}
					stream.flush();
				}
				catch (Throwable th) {
					// only failures to open the source are logged; write failures are ignored
					if (input == null) {
						Log.e("ShareMediaProvider", "Failed to open " + capability.displayName, th);
					}
				}
				finally {
					// Both are closed whether or not copying succeeded; either may still be null
					// if the failure came first.
					closeQuietly(input);
					closeQuietly(stream);
				}
			}
		});
	}

	private static String authority(Context context) {
		// Must equal the authority this provider is registered under, and is built from the
		// package name.
		return context.getPackageName() + ".shareprovider";
	}

	/**
	 * Purges all expired capabilities first, then drops this token too if it is now missing or
	 * expired, because time may pass between the sweep and the check.
	 */
	private static Capability find(Uri uri) {
		cleanup();
		String token = token(uri);
		if (token == null) {
			return null;
		}
		Capability capability = CAPABILITIES.get(token);
		if (capability == null || expired(capability)) {
			CAPABILITIES.remove(token);
			return null;
		}
		return capability;
	}

	private static String token(Uri uri) {
		// For example, /share/abc gives abc, while /share, /share/abc/x and /other/abc all give
		// null.
		if (uri == null || uri.getPathSegments().size() != 2 || !PATH_SHARE.equals(uri.getPathSegments().get(0))) {
			return null;
		}
		String token = uri.getPathSegments().get(1);
		return token == null || token.length() <= 0 ? null : token;
	}

	private static boolean expired(Capability capability) {
		// A capability stays valid through its expiresAt millisecond; only strictly later times
		// count as expired.
		return System.currentTimeMillis() > capability.expiresAt;
	}

	private static void cleanup() {
		long now = System.currentTimeMillis();
		// Iterates over a snapshot copy while removing entries from the live map.
		for (Map.Entry<String, Capability> entry : new HashMap<>(CAPABILITIES).entrySet()) {
			if (now > entry.getValue().expiresAt) {
				CAPABILITIES.remove(entry.getKey());
			}
		}
	}

	private static String generateToken() {
		byte[] bytes = new byte[TOKEN_BYTES];
		RANDOM.nextBytes(bytes);
		// A URL-safe 64-character alphabet, so tokens fit in a path segment without escaping.
		char[] alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_".toCharArray();
		StringBuilder builder = new StringBuilder((TOKEN_BYTES * 8 + 5) / 6);
		int value = 0;
		int bits = 0;
		for (byte b : bytes) {
			// Shifts each byte into the bit accumulator and emits 6-bit groups from its top. After
			// all 32 bytes, 4 bits remain.
			value = (value << 8) | (b & 0xff);
			bits += 8;
			while (bits >= 6) {
				bits -= 6;
				builder.append(alphabet[(value >> bits) & 0x3f]);
			}
		}
		if (bits > 0) {
			// Pads the last 4 bits with two zero bits to form the 43rd character.
			builder.append(alphabet[(value << (6 - bits)) & 0x3f]);
		}
		return builder.toString();
	}

	private static String sanitizeDisplayName(String displayName, String mimeType) {
		String value = displayName != null ? displayName.trim() : "";
		// Each run of slashes, colon, asterisk, question mark, quote, angle brackets, pipe or line
		// breaks becomes one underscore, so "a/b:c" becomes "a_b_c".
		value = value.replaceAll("[\\\\/:*?\"<>|\\r\\n]+", "_");
		if (value.length() == 0) {
			value = "shared-media";
		}
		// Adds an extension from the MIME type only when the name has none, so receivers that go
		// by file name can still tell the type.
		if (extension(value) == null) {
			String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
			if (extension != null && extension.length() > 0) {
				value += "." + extension;
			}
		}
		return value;
	}

	private static String sanitizeMimeType(String mimeType, String displayName) {
		// Any value containing a slash is kept as it is; otherwise the type is guessed from the
		// cleaned name's extension.
		if (mimeType != null && mimeType.contains("/")) {
			return mimeType;
		}
		return mimeTypeForName(displayName, DEFAULT_MIME);
	}

	/**
	 * The extension is lowercased before the lookup, so "photo.JPG" is looked up as jpg. A name
	 * with no extension, or with an unmapped one, returns fallback, or the generic binary type if
	 * fallback is null.
	 */
	public static String mimeTypeForName(String name, String fallback) {
		String extension = extension(name);
		if (extension != null) {
			String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase(Locale.US));
			if (mimeType != null) {
				return mimeType;
			}
		}
		return fallback != null ? fallback : DEFAULT_MIME;
	}

	public static String commonMimeType(Iterable<Grant> grants) {
		String common = null;
		String commonMediaClass = null;
		boolean uniform = true;
		for (Grant grant : grants) {
			if (grant == null || grant.mimeType == null) {
				return "*/*";
			}
			if (common == null) {
				common = grant.mimeType;
			}
			else if (!common.equals(grant.mimeType)) {
				// Differing full types only widen the result to the shared top-level class; a
				// class mismatch returns at once.
				uniform = false;
			}
			String mediaClass = topLevel(grant.mimeType);
			if (commonMediaClass == null) {
				commonMediaClass = mediaClass;
			}
			else if (!commonMediaClass.equals(mediaClass)) {
				return "*/*";
			}
		}
		if (uniform && common != null) {
			return common;
		}
		return commonMediaClass == null ? "*/*" : commonMediaClass + "/*";
	}

	private static String topLevel(String mimeType) {
		int index = mimeType.indexOf('/');
		return index > 0 ? mimeType.substring(0, index) : "*";
	}

	private static String extension(String name) {
		if (name == null) {
			return null;
		}
		// A dot counts only if it comes after the last slash or backslash and is not the final
		// character, so "a.b/c" and "photo." both give null.
		int slash = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
		int dot = name.lastIndexOf('.');
		return dot > slash && dot < name.length() - 1 ? name.substring(dot + 1) : null;
	}

	private static void closeQuietly(Closeable closeable) {
		if (closeable == null) {
			return;
		}
		try {
			closeable.close();
		}
		catch (IOException ignored) {
		}
	}

	/**
	 * Called on the pipe's background thread each time a receiver opens the URI, with the
	 * application context. The provider closes the returned stream.
	 */
	public interface MediaSource {
		InputStream open(Context context) throws Exception;
	}

	/**
	 * Returned to the caller of grant, carrying the cleaned name and type that were stored with
	 * the capability.
	 */
	public static class Grant {
		public final Uri uri;
		public final String displayName;
		public final String mimeType;
		public final long size;

		private Grant(Uri uri, String displayName, String mimeType, long size) {
			this.uri = uri;
			this.displayName = displayName;
			this.mimeType = mimeType;
			this.size = size;
		}
	}

	/**
	 * Per-token record kept in CAPABILITIES until it expires, is deleted, or a sweep removes it;
	 * expiresAt is an absolute time in milliseconds.
	 */
	private static class Capability {
		final String token;
		final String displayName;
		final String mimeType;
		final long size;
		final long expiresAt;
		final MediaSource source;

		Capability(String token, String displayName, String mimeType, long size, long expiresAt, MediaSource source) {
			this.token = token;
			this.displayName = displayName;
			this.mimeType = mimeType;
			this.size = size;
			this.expiresAt = expiresAt;
			this.source = source;
		}
	}
}
