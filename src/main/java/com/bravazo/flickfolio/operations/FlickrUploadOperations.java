/*
 * Uploads one photo or video described by an UploadData to Flickr's upload endpoint and returns
 * the new photo id. upload first copies content that has no filesystem path to a local file, then
 * builds a sorted parameter map (title, description, tags, visibility). callREST signs that map,
 * and getHTTPData posts it as multipart with an OAuth header, shrinking png/jpg files first when
 * the resizeUpload preference asks for it. The reply text is scanned for an error code, which
 * processError turns into a UserException, and for a photo id, after which the date (videos only)
 * and location are set through FlickrImageOperations. data.m_status is read and written under the
 * data's own monitor to mark the upload working, failed or complete, and getHTTPData is static
 * synchronized, so only one upload is sent at a time.
 */
package com.bravazo.flickfolio.operations;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import com.bravazo.flickfolio.Constants;
import com.bravazo.flickfolio.R;
import com.bravazo.flickfolio.SDKHelper;
import com.bravazo.flickfolio.data.UploadData;
import com.bravazo.flickfolio.exceptions.InvalidLoginException;
import com.bravazo.flickfolio.exceptions.UserException;
import com.bravazo.flickfolio.http.JSONHelpers;
import com.bravazo.flickfolio.http.ProgressMultipartEntity;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;

public class FlickrUploadOperations extends FlickrBasicOperations {

	private static final int	HTTP_STATUS_OK		= 200;

	/**
	 * Returns the photo id, or null when the reply holds no "id>", including the empty reply
	 * getHTTPData gives for an upload whose status was already -2 or -3.
	 */
	public static String upload(Context ctx, String accessToken, String accessTokenSecret, UploadData data)
			throws UserException {
		Flickr.log("Starting upload: ");
		Flickr.log("  album: " + data.m_album);
		Flickr.log("  caption: " + data.m_caption);
		Flickr.log("  description: " + data.m_description);
		Flickr.log("  keywords: " + data.m_keywords);
		Flickr.log("  size: " + data.m_size);
		Flickr.log("  url: " + data.m_url);
		Flickr.log("  hidden: " + data.m_hidden);
		// On success the copy replaces data.m_url. A failure before the copy is begun is logged and
		// the upload goes on with the original URL; a failure while copying ends it with an error.
		final String originalUrl = data.m_url;
		// Milliseconds, since DATE_MODIFIED is read in seconds and multiplied by 1000 below; it
		// stays 0 when unknown and is used only to date a copied video.
		long originalModified = 0;
		if (SDKHelper.getRealPathFromURI(ctx, Uri.parse(data.m_url)) == null) {
			// content without a real path is first copied to a local file
			try {
				Cursor cursor = null;
				String name = null;
				try {
					cursor = ctx.getContentResolver().query(Uri.parse(data.m_url), null, null, null, null);
					if (cursor != null && cursor.moveToFirst()) {
						int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
						name = cursor.getString(nameIndex);
						int modifiedIndex = cursor.getColumnIndex(MediaStore.MediaColumns.DATE_MODIFIED);
						if (modifiedIndex != -1 && !cursor.isNull(modifiedIndex))
							originalModified = cursor.getLong(modifiedIndex) * 1000L;
					}
				} catch (Throwable t) {
				} finally {
					if (cursor != null) {
						cursor.close();
					}
				}
				if (name != null) {
					// Keeping only the last path element places the copy directly in root; an
					// empty name, "." or ".." falls back to a timestamp name.
					name = new File(name).getName();
					if (name.length() == 0 || name.equals(".") || name.equals(".."))
						name = null;
				}
				// For example "image_1.jpg" becomes "<millis>_1.jpg", while a name without "image"
				// is kept as it is.
				if (name != null)
					name = name.replace("image", String.valueOf(System.currentTimeMillis()));
				else
					name = System.currentTimeMillis() + ".jpg";
				Flickr.log("Uploading remote content with name: " + name);
				InputStream in = ctx.getContentResolver().openInputStream(Uri.parse(data.m_url));
				if (in != null) {
					File root = new File(
							SDKHelper.getDataDirectoryProperty(ctx) + SDKHelper.getStorageLocation(ctx) + ".remote_uploads");
					root.mkdirs();
					File out = new File(root, name);
					// Removes an earlier copy with the same name before writing the new one.
					out.delete();
					// m_url is switched before the copy is written, so a failed copy is told apart
					// by it below.
					data.m_url = Uri.fromFile(out).toString();
					OutputStream os = new FileOutputStream(out);
					BufferedOutputStream bos = new BufferedOutputStream(os, 32 * 1024);
					byte[] bytes = new byte[8 * 1024];
					int len = 0;

					// Copies in 8 KB reads through a 32 KB buffer until end of stream.
					while ((len = in.read(bytes)) != -1) {
						bos.write(bytes, 0, len);
					}
					bos.flush();
					bos.close();
					os.flush();
					os.close();
					in.close();
					Flickr.log("Wrote remote content to file: " + out.length());
				}
			} catch (Throwable t) {
				Flickr.log("", t);
				if (!data.m_url.equals(originalUrl))
					throw new UserException(R.string.error_unexpected, t);
			}
		}
		// latlong holds the location only when geo is true; the path comes from m_url, which may
		// now point at the local copy.
		float[] latlong = new float[2];
		boolean geo = SDKHelper.getPhotoLatLong(SDKHelper.getRealPathFromURI(ctx, Uri.parse(data.m_url)), latlong);

		// A TreeMap keeps the keys sorted, the order in which callREST signs them and getHTTPData
		// sends them. Values are Uri-encoded here and decoded again when added as multipart parts.
		TreeMap<String, String> values = new TreeMap<String, String>();
		values.put("api_key", Constants.FLICKR_APIKEY);
		if (data.m_caption != null && !data.m_caption.equals(""))
			values.put("title", Uri.encode(data.m_caption));
		else {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
			// With filenameCaptions on and no caption, the file name becomes the title; otherwise
			// the title is sent empty.
			if (prefs.getBoolean("filenameCaptions", false)) {
				String path = SDKHelper.getRealPathFromURI(ctx, Uri.parse(data.m_url));
				if (path != null) {
					File f = new File(path);
					values.put("title", Uri.encode(f.getName()));
				} else
					values.put("title", "");
			} else
				values.put("title", "");
		}
		if (data.m_description != null && !data.m_description.equals(""))
			values.put("description", Uri.encode(data.m_description));
		if (data.m_keywords != null && !data.m_keywords.equals(""))
			values.put("tags", Uri.encode(data.m_keywords));
		// Hidden uploads are private with explicit family and friend flags; public uploads send
		// neither flag.
		if (data.m_hidden) {
			Flickr.log("m_hidden=true so is_public=0");
			values.put("is_public", "0");
			if (data.m_family)
				values.put("is_family", "1");
			else
				values.put("is_family", "0");
			if (data.m_friends)
				values.put("is_friend", "1");
			else
				values.put("is_friend", "0");
		} else {
			Flickr.log("m_hidden=false so is_public=1");
			values.put("is_public", "1");
		}

		String pid = null;

		String result = callREST(getURL(), values, accessToken, accessTokenSecret, ctx, data);
		Flickr.log("Upload result: " + result);
		try {
			// "err code=\"" is 10 characters, so the code starts at index+10 and the closing quote
			// is searched from one past that. For example, err code="3" yields 3, and processError
			// throws error_noupload; code 0 falls through.
			int index = result.indexOf("err code=\"");
			if (index != -1) {
				int end = result.indexOf("\"", index + 10 + 1);
				int code = (Integer.valueOf(result.substring(index + 10, end)));
				if (code != 0) {
					Flickr.log("Upload error: " + code);
					processError(code);
				}
			}
			// "id>" matches the end of "<photoid>", so the id starts three characters later and
			// ends at "</photoid"; "<photoid>123</photoid>" yields "123".
			index = result.indexOf("id>");
			if (index != -1) {
				int end = result.indexOf("</photoid", index);

				// The date is set only for video extensions. An original is dated by its file
				// time, a copy by the content's DATE_MODIFIED, and 0 skips it. Failures of setDate
				// and setGeo are only logged and do not fail the upload.
				String path = SDKHelper.getRealPathFromURI(ctx, Uri.parse(data.m_url));
				if (path != null) {
					// only set setDate for videos
					if (path.toLowerCase().endsWith(".mp4") || path.toLowerCase().endsWith(".3gp")
							|| path.toLowerCase().endsWith(".m4v") || path.toLowerCase().endsWith(".mpeg")) {
						// A copy is dated by its original, when the original's date is known.
						long modified = data.m_url.equals(originalUrl) ? new File(path).lastModified() : originalModified;
						try {
							if (modified > 0)
								FlickrImageOperations.setDate(accessToken, accessTokenSecret, result.substring(index + 3, end), modified);
						} catch (Throwable t) {
							Flickr.log("Exception on setDate " + t.getMessage(), t);
						}
					}
				}
				if (geo) {
					try {
						FlickrImageOperations.setGeo(accessToken, accessTokenSecret, result.substring(index + 3, end),
							String.valueOf(latlong[0]), String.valueOf(latlong[1]));
					} catch (Throwable t) {
						Flickr.log("Exception on setGeo " + t.getMessage(), t);
					}
				}
				pid = result.substring(index + 3, end);
			} else {
				Flickr.log("result did not contain photoid: " + result);
			}
		} catch (UserException e) {
			throw e;
		} catch (Throwable e) {
			Flickr.log("JSONException on upload " + e.getMessage(), e);
			throw new UserException(R.string.error_json, e);
		}

		return pid;
	}

	/**
	 * Always throws: known codes map to specific messages, code 1 to InvalidLoginException, and
	 * any other code to error_unexpected.
	 */
	public static void processError(int code) throws UserException {
		switch (code) {
			case 1:
				throw new InvalidLoginException();
			case 3:
				throw new UserException(R.string.error_noupload);
			case 4:
				throw new UserException(R.string.error_zero);
			case 5:
				throw new UserException(R.string.error_noformat);
			case 6:
				throw new UserException(R.string.error_bandwidth);
			case 100:
				throw new UserException(R.string.error_invalidkey);
			case 105:
				throw new UserException(R.string.error_serviceunavailable);
			default:
				throw new UserException(R.string.error_unexpected);
		}
	}

	/**
	 * The signature is computed over the current values before oauth_signature itself is added,
	 * then stored in the map so getHTTPData puts it in the header; lf is passed on unchanged.
	 */
	public static String callREST(String lf, TreeMap<String, String> values, String accessToken, String accessTokenSecret,
			Context ctx, UploadData data) throws UserException {
		values.put("oauth_signature", JSONHelpers.computeSignature("https://up.flickr.com/services/upload/", values, accessToken,
			accessTokenSecret, true));
		String str = getHTTPData(lf, "https://up.flickr.com/services/upload/", values, ctx, data);
		return str;
	}

	public static String getRealPathFromURI(Context ctx, Uri contentUri) {
		try {
			String s = contentUri.toString();
			// file:// URIs already carry the path
			if (s != null && s.startsWith("file://")) {
				return contentUri.getPath();
			}
			String[] proj = { MediaStore.Images.Media.DATA };
			Cursor cursor = ctx.getContentResolver().query(contentUri, proj, null, null, null);
			try {
				int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
				cursor.moveToFirst();
				return cursor.getString(column_index);
			} finally {
				cursor.close();
			}
		} catch (Throwable t) {
			Flickr.log("", t);
		}
		return null;
	}

	/**
	 * Picks the file to send. Without a real path, the content is decoded to a bitmap and
	 * recompressed as a quality 92 JPEG, named by the descriptor's hash, in the storage directory.
	 * delete marks such temporary files, which are removed after the reply is read or in finally
	 * on failure.
	 */
	protected static synchronized String getHTTPData(String lf, String url, Map<String, String> values, Context ctx,
			UploadData data) throws UserException {
		boolean delete = false;
		File path = null;

		String basePath = getRealPathFromURI(ctx, Uri.parse(data.m_url));
		if (basePath != null) {
			path = new File(basePath);
		} else {
			try {
				ParcelFileDescriptor parcelFileDescriptor = ctx.getContentResolver().openFileDescriptor(Uri.parse(data.m_url), "r");
				FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
				Bitmap image = BitmapFactory.decodeFileDescriptor(fileDescriptor, null, new BitmapFactory.Options());
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
				File rp = new File(SDKHelper.getDataDirectoryProperty(ctx) + SDKHelper.getStorageLocation(ctx));
				String fname = rp.getAbsolutePath() + "/" + fileDescriptor.hashCode() + ".JPG";
				OutputStream os = new FileOutputStream(fname);
				image.compress(Bitmap.CompressFormat.JPEG, 92, os);
				os.close();
				delete = true;
				path = new File(fname);
			} catch (Throwable t) {
				Flickr.log("", t);
				throw new UserException(R.string.error_ioexception, t);
			}
		}
		// The match ignores case, so the ".JPG" temporary file qualifies. resizeUpload gives the
		// largest side in pixels, and 0 turns resizing off. The resized JPEG takes the same name
		// in the storage directory, and a temporary source is deleted only if it is a different
		// file.
		if (path.getAbsolutePath().toLowerCase().endsWith("png") || path.getAbsolutePath().toLowerCase().endsWith("jpg")) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
			if (Integer.valueOf(prefs.getString("resizeUpload", "0")).intValue() != 0) {
				File rp = new File(SDKHelper.getDataDirectoryProperty(ctx) + SDKHelper.getStorageLocation(ctx));
				String fname = rp.getAbsolutePath() + "/" + path.getName();
				if (resize(path, fname, Integer.valueOf(prefs.getString("resizeUpload", "0")))) {
					if (delete && !path.getAbsolutePath().equals(new File(fname).getAbsolutePath()))
						path.delete();
					delete = true;
					path = new File(fname);
				}
			}
		}
		try {

			HttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost(url);
			String oauthHeader = "";
			// The header holds only the oauth* keys, in sorted order, each as key="value" joined
			// by ", "; every key, these included, is also sent as a form part.
			Iterator<String> keys = values.keySet().iterator();
			boolean first = true;
			while (keys.hasNext()) {
				String key = keys.next();
				if (key.startsWith("oauth")) {
					if (first) {
						oauthHeader = key + "=\"" + values.get(key) + "\"";
						first = false;
					} else
						oauthHeader += ", " + key + "=\"" + values.get(key) + "\"";
				}
			}
			httppost.setHeader("Authorization", "OAuth " + oauthHeader);
			Flickr.log("Alex - oauth header: " + oauthHeader);
			// With expect-continue off, the body is sent without waiting for a 100 Continue reply.
			httppost.getParams().setBooleanParameter("http.protocol.expect-continue", false);

			ProgressMultipartEntity multipart = new ProgressMultipartEntity(data);
			Iterator<String> nameValuePairs = values.keySet().iterator();
			while (nameValuePairs.hasNext()) {
				String key = nameValuePairs.next();
				multipart.addPart(key, new StringBody(Uri.decode(values.get(key))));
			}

			multipart.addPart("photo", new FileBody(path));

			httppost.setEntity(multipart);

			// Checked under the data's lock just before sending: status -2 (failed) or -3 stops
			// the upload with an empty reply and no request.
			synchronized (data) {
				if (data.m_status == -3 || data.m_status == -2)
					return "";

				data.m_status = 1; // 1 == working
			}

			httppost.setHeader("User-Agent", "com.bravazo.flickfolio/1.0");

			HttpResponse httpResponse = httpclient.execute(httppost);

			final StatusLine status = httpResponse.getStatusLine();
			if (Constants.DEBUG_HTTP)
				Flickr.log("HTTP call status: " + status);
			// A non-200 status marks the upload failed and throws with that code; 200 marks it
			// complete before the body is read.
			if (status.getStatusCode() != 200) {
				synchronized (data) {
					data.m_status = -2; // -2 == failed
				}
				Flickr.log("http status code was not OK, setting status to failed: " + status);
				throw new UserException(status.getStatusCode(), R.string.error_badhttp, null);
			} else {
				synchronized (data) {
					data.m_status = 2; // 2 == complete
					Flickr.log("http status was ok, setting upload to complete");
				}
			}

			// The whole body is buffered before the temporary file is deleted; the finally block
			// deletes it too if anything throws first.
			HttpEntity entity = httpResponse.getEntity();
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			entity.writeTo(baos);

			entity.consumeContent();

			httpResponse.setEntity(null);
			if (delete) {
				path.delete();
				delete = false;
			}
			if (Constants.DEBUG_HTTP) {
				try {
					Flickr.log("HTTP response data: " + new String(baos.toByteArray(), "UTF-8"));
				} catch (Throwable t2) {
					Flickr.log("error", t2);
				}
			}
			String result = null;
			try {
				result = new String(baos.toByteArray(), "UTF-8");
				// Trims to the outermost braces, so "xx{a}yy" becomes "{a}"; text without both
				// braces is returned whole, and upload then scans it by substring.
				int start = result.indexOf('{');
				int end = result.lastIndexOf('}');
				if (start != -1 && end != -1)
					result = result.substring(start, end + 1);
			} catch (Throwable t) {
				Flickr.log("error", t);
				result = new String(baos.toByteArray());
				int start = result.indexOf('{');
				int end = result.lastIndexOf('}');
				result = result.substring(start, end + 1);
			}
			return result;
		} catch (ClientProtocolException e) {
			Flickr.log("Upload ClientProtocolException", e);
			throw new UserException(R.string.error_clientprotocol, e);
		} catch (IllegalStateException e) {
			Flickr.log("Upload IllegalStateException", e);
			throw new UserException(R.string.error_illegalstate, e);
		} catch (Throwable t) {
			Flickr.log("Upload Throwable", t);
			throw new UserException(R.string.error_ioexception, t);
		} finally {
			if (delete) {
				path.delete();
				delete = false;
			}
		}

	}

	/**
	 * Shrinks the image so its longer side equals max, keeping the aspect ratio. It writes a
	 * quality 92 JPEG to orig with the source's EXIF and modification time and returns true, or
	 * returns false when no file was written. Example: 4000x3000 with max 1600 gives 1600x1200,
	 * inSampleSize max(2,2)=2 decodes 2000x1500, and the matrix scale 0.8 brings it to 1600x1200.
	 */
	public static boolean resize(File in, String orig, int max) {
		InputStream is = null;
		try {
			is = new FileInputStream(in);
			BitmapFactory.Options dbo = new BitmapFactory.Options();
			dbo.inJustDecodeBounds = true;
			BitmapFactory.decodeStream(is, null, dbo);
			is.close();

			int origWidth = dbo.outWidth;
			int origHeight = dbo.outHeight;

			// Only images with both sides below max are left alone; a side exactly equal to max is
			// still re-encoded.
			if (origWidth < max && origHeight < max) {
				return false;
			}

			int width = max;
			int height = max;
			if (origWidth > origHeight) {
				width = max;
				float ratio = (float) width / origWidth;
				height = (int) (origHeight * ratio);
			} else {
				height = max;
				float ratio = (float) height / origHeight;
				width = (int) (origWidth * ratio);
			}

			is = new FileInputStream(in);

			BitmapFactory.Options bo = new BitmapFactory.Options();
			// Integer division gives a coarse sample factor for a cheaper decode; the matrix below
			// does the exact scaling.
			bo.inSampleSize = (int) Math.max(origWidth / width, origHeight / height);

			Bitmap roughBitmap = BitmapFactory.decodeStream(is, null, bo);
			Matrix m = new Matrix();

			RectF inRect = new RectF(0, 0, roughBitmap.getWidth(), roughBitmap.getHeight());
			RectF outRect = new RectF(0, 0, width, height);
			m.setRectToRect(inRect, outRect, Matrix.ScaleToFit.CENTER);

			float[] values = new float[9];
			m.getValues(values);

			// values[0] and values[4] are the matrix's x and y scale factors.
			Bitmap resizedBitmap = Bitmap.createScaledBitmap(roughBitmap, (int) (roughBitmap.getWidth() * values[0]),
					(int) (roughBitmap.getHeight() * values[4]), true);

			roughBitmap.recycle();

			try {
				FileOutputStream fout = new FileOutputStream(orig);

				resizedBitmap.compress(Bitmap.CompressFormat.JPEG, 92, fout);

				SDKHelper.copyEXIF(in.getAbsolutePath(), orig);

				File ff = new File(orig);
				ff.setLastModified(in.lastModified());
				return true;
			} catch (Exception e) {
				Flickr.log("", e);
			}
		} catch (IOException e) {
			Flickr.log("", e);
		}
		return false;
	}

}
