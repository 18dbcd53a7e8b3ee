/*
 * Sends one photo or video, described by an UploadData, to the service's upload endpoint as an
 * OAuth-signed multipart POST. upload logs the request and, when there is no usable filesystem
 * path, copies the content into a local file, turning HEIC into JPEG. It then builds a sorted
 * parameter map and calls callREST, which adds the signature and passes everything to getHTTPData.
 * getHTTPData finds or copies the file, may downscale it with resize, builds the Authorization
 * header and sends the file while recording progress in data.m_status. upload then reads the reply
 * for an error code and a photo id, and may set the date and location.
 */
package com.bravazo.flickfolio.operations;

import com.bravazo.flickfolio.http.ServiceHost;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageDecoder;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.provider.MediaStore;

import androidx.core.content.ContextCompat;

import com.bravazo.flickfolio.Constants;
import com.bravazo.flickfolio.R;
import com.bravazo.flickfolio.SDKHelper;
import com.bravazo.flickfolio.data.UploadData;
import com.bravazo.flickfolio.exceptions.InvalidLoginException;
import com.bravazo.flickfolio.exceptions.UserException;
import com.bravazo.flickfolio.http.JSONHelpers;
import com.bravazo.flickfolio.http.ProgressMultipartEntity;
import com.bravazo.sharedlibrary.Analytics;
import com.bravazo.sharedlibrary.HttpUtils;
import com.bravazo.sharedlibrary.RemoteConfig;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

public class SnapUploadOperations extends SnapBasicOperations {
	
	private static final int HTTP_STATUS_OK = 200;

	/**
	 * Every branch throws, so the caller never continues past this call; for example code 4 gives
	 * error_noupload and an unlisted code such as 2 gives error_unexpected.
	 */
	static public void processError(int err) throws UserException {
		if (err == 1) {
			throw new InvalidLoginException();
		}
		else if (err == 100) {
			throw new UserException(R.string.error_json);
		}
		else if (err == 105) {
			throw new UserException(R.string.error_serviceunavailable);
		}
		else if (err == 3 || err == 4 || err == 5) {
			throw new UserException(R.string.error_noupload);
		}
		else if (err == 6) {
			throw new UserException(R.string.error_uploadlimit);
		}
		else {
			throw new UserException(R.string.error_unexpected);
		}
	}

	/**
	 * Returns the text of the photo id, or null when the reply has no id marker. It may repoint
	 * data.m_url at a local copy, and later steps read the file through that new URL.
	 */
	public static String upload(Context context, String token, String tokenSecret, final UploadData data) throws UserException {
		Bravazo.log("Starting upload: ");
		Bravazo.log("  album: " + data.m_album);
		Bravazo.log("  caption: " + data.m_caption);
		Bravazo.log("  description: " + data.m_description);
		Bravazo.log("  keywords: " + data.m_keywords);
		Bravazo.log("  size: " + data.m_size);
		Bravazo.log("  url: " + data.m_url);
		Bravazo.log("  hidden: " + data.m_hidden);
		Bravazo.log("Uploading content uri: " + data.m_url);
		// A copy is made on SDK 29 and above, or whenever no real path resolves. originalUrl lets
		// the catch below tell whether m_url was already repointed.
		boolean uploadRemote = SDKHelper.VERSION >= 29 || SDKHelper.getRealPathFromURI(context, Uri.parse(data.m_url)) == null;
		final String originalUrl = data.m_url;
		// Holds the original's modified time in milliseconds; 0 means unknown, and video date
		// setting then skips copied files.
		long originalModified = 0;

		if (uploadRemote) {
			// copy the content into a local file so it can be sent as a multipart upload
			try {
				String name = SDKHelper.getFileName(context, Uri.parse(data.m_url));
				if (name != null) {
					name = new File(name).getName();
				}
				// getName strips any directory part. An empty name, "." or ".." falls back to the
				// current millisecond count plus ".jpg", while a name such as "image.jpg" has
				// "image" replaced by that count.
				if (name != null && !name.isEmpty() && !name.equals(".") && !name.equals("..")) {
					name = name.replace("image", String.valueOf(System.currentTimeMillis()));
				}
				else {
					name = System.currentTimeMillis()+".jpg";
				}
				Bravazo.log("Uploading remote content with name: " + name);
				InputStream content = null;
				// HEIC is decoded and recompressed as JPEG at quality 92. Because the extension is
				// swapped to .jpg, the jpg check in getHTTPData can then resize it.
				if (name.toLowerCase().endsWith(".heic")) {
					ImageDecoder.Source source = ImageDecoder.createSource(context.getContentResolver(), Uri.parse(data.m_url));
					Bitmap bm = ImageDecoder.decodeBitmap(source);
					String datadir = SDKHelper.getDataDirectoryProperty(context);
					File file = new File(datadir + SDKHelper.getStorageLocation(context) + ".remote_uploads");
					file.mkdirs();
					name = name.replace(".heic", ".jpg");
					file = new File(file, name);
					// Removes any earlier file of the same name in the .remote_uploads directory
					// before writing.
					file.delete();
					// m_url is repointed before the write, so if the write fails the catch below
					// sees a changed URL and throws rather than carrying on.
					data.m_url = Uri.fromFile(file).toString();
					FileOutputStream fos = new FileOutputStream(file);
					bm.compress(Bitmap.CompressFormat.JPEG, 92, fos);
					fos.close();
					Bravazo.log("Uploading finished converting heic file");

				}
				else {
					Uri src = Uri.parse(data.m_url);
					// On API 29 and above, with ACCESS_MEDIA_LOCATION granted, setRequireOriginal
					// asks for the unredacted original so location metadata survives the copy.
					if (Build.VERSION.SDK_INT >= 29 && data.m_url.startsWith("content://media/")
							&& ContextCompat.checkSelfPermission(context, "android.permission.ACCESS_MEDIA_LOCATION") == PackageManager.PERMISSION_GRANTED) {
						src = MediaStore.setRequireOriginal(src);
					}
					content = context.getContentResolver().openInputStream(src);
					// If no stream opens, nothing is copied and m_url keeps the original content
					// URI.
					if (content != null) {
						try {
							// DATE_MODIFIED is stored in seconds, so it is multiplied by 1000 to
							// give milliseconds. A failed query is only logged and the copy still
							// goes ahead.
							Cursor c = context.getContentResolver().query(Uri.parse(data.m_url), new String[] { MediaStore.MediaColumns.DATE_MODIFIED }, null, null, null);
							if (c != null) {
								try {
									int ci = c.getColumnIndex(MediaStore.MediaColumns.DATE_MODIFIED);
									if (ci != -1 && c.moveToFirst() && !c.isNull(ci))
										originalModified = c.getLong(ci) * 1000L;
								} finally {
									c.close();
								}
							}
						} catch (Throwable t) {
							Bravazo.log("", t);
						}
						String datadir = SDKHelper.getDataDirectoryProperty(context);
						File file = new File(datadir + SDKHelper.getStorageLocation(context) + ".remote_uploads");
						file.mkdirs();
						file = new File(file, name);
						file.delete();
						data.m_url = Uri.fromFile(file).toString();
						FileOutputStream fos = new FileOutputStream(file);
						BufferedOutputStream bos = new BufferedOutputStream(fos, 32768);
						byte[] b = new byte[8192];
						int l;
						while ((l = content.read(b)) != -1) {
							bos.write(b, 0, l);
						}
						bos.flush();
						bos.close();
						fos.flush();
						fos.close();
						content.close();
						Bravazo.log("Wrote remote content to file: " + file.length());
					}
				}
			}
			catch (Throwable t) {
				Bravazo.log("", t);
				if (!data.m_url.equals(originalUrl)) {
					throw new UserException(R.string.error_unexpected, t);
				}
			}
		}
		float latLong[] = new float[2];
		boolean hasGeo = false;
		// The location is read from the path of the possibly new URL. A zero in either coordinate
		// counts as having no location.
		hasGeo = SDKHelper.getPhotoLatLong(SDKHelper.getRealPathFromURI(context, Uri.parse(data.m_url)), latLong);
		if (hasGeo && (latLong[0] == 0 || latLong[1] == 0))
			hasGeo = false;

		// A TreeMap keeps keys sorted, so the oauth entries of the Authorization header built in
		// getHTTPData come out in key order.
		TreeMap<String, String> map = new TreeMap<String, String>();

		map.put("api_key", Constants.FLICKR_APIKEY);
		// The title comes from the caption if there is one; otherwise it is the file name when the
		// filenameCaptions preference is on, else empty. Values are encoded here and decoded again
		// in getHTTPData.
		if (data.m_caption != null && !data.m_caption.equals("")) {
			map.put("title", SnapAlbumOperations.encode(data.m_caption));
		}
		else {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			boolean filenameCaptions = prefs.getBoolean("filenameCaptions", false);

			if (filenameCaptions) {
				String filename = SDKHelper.getFileName(context, Uri.parse(data.m_url));
				if (filename != null)
					map.put("title", SnapAlbumOperations.encode(filename));
				else
					map.put("title", "");
			} else {
				map.put("title", "");
			}
		}
		if (data.m_description != null && !data.m_description.equals("")) {
			map.put("description", SnapAlbumOperations.encode(data.m_description));
		}
		if (data.m_keywords != null && !data.m_keywords.equals("")) {
			map.put("tags", SnapAlbumOperations.encode(data.m_keywords));
		}
		// A hidden upload sends is_public=0 with explicit family and friend flags. A public one
		// sends only is_public=1.
		if (data.m_hidden) {
			Bravazo.log("m_hidden=true so is_public=0");
			map.put("is_public", "0");
			if (data.m_family)
				map.put("is_family", "1");
			else
				map.put("is_family", "0");
			if (data.m_friends)
				map.put("is_friend", "1");
			else
				map.put("is_friend", "0");
		} else {
			Bravazo.log("m_hidden=false so is_public=1");
			map.put("is_public", "1");
		}

		Analytics.logGoogleEvent("api_upload");
		// token and tokenSecret go into callREST's consumerKey and consumerSecret parameters.
		String ret = callREST(getURL(), map, token, tokenSecret, context, data);

		Bravazo.log("Upload result: " + ret);
		try {
			// i + 10 skips the 10 characters of err code=" to reach the number; for example err
			// code="6" parses to 6 and throws error_uploadlimit.
			int i = ret.indexOf("err code=\"");
			if (i != -1) {
				int j = ret.indexOf("\"", i + 11);
				Integer err = Integer.valueOf(ret.substring(i + 10, j));
				if (err.intValue() != 0) {
					Bravazo.log("Upload error: " + err);
					processError(err.intValue());
				}
			}
			// "id>" matches the end of the opening photoid tag; for <photoid>123</photoid> the
			// result is "123". If "</photoid" is missing, l is -1, substring throws, and the error
			// becomes error_json. An empty reply from a cancelled upload has no marker and returns
			// null.
			int k = ret.indexOf("id>");
			if (k != -1) {
				int l = ret.indexOf("</photoid", k);
				// A remote flag gates both follow-up calls. Their failures are only logged, so the
				// id is still returned.
				if (RemoteConfig.bool("enable_upload_geo")) {
					String path = SDKHelper.getRealPathFromURI(context, Uri.parse(data.m_url));
					// The date is set only for these video extensions, taken from the local file's
					// last-modified time, or for a copy from the original's modified date when known.
					if (path != null && (path.toLowerCase().endsWith(".mp4") || path.toLowerCase().endsWith(".3gp") || path.toLowerCase().endsWith(".m4v") || path.toLowerCase().endsWith(".mpeg")) && (!uploadRemote || originalModified > 0)) {
						try {
							SnapImageOperations.setDate(token, tokenSecret, ret.substring(k + "id>".length(), l), uploadRemote ? originalModified : new File(path).lastModified());
						} catch (Throwable t) {
							Bravazo.log("Exception on setDate " + t.getMessage(), t);
						}
					}
					if (hasGeo) {
						try {
							SnapImageOperations.setGeo(token, tokenSecret, ret.substring(k + "id>".length(), l), String.valueOf(latLong[0]), String.valueOf(latLong[1]));
						} catch (Throwable t) {
							Bravazo.log("Exception on setGeo " + t.getMessage(), t);
						}
					}
				}
				return ret.substring(k + "id>".length(), l);
			}
			Bravazo.log("result did not contain photoid: " + ret);
			return null;
		} catch (Throwable e) {
			if (e instanceof UserException) {
				throw (UserException) e;
			}
			Bravazo.log("JSONException on upload " + e.getMessage(), e);
			throw new UserException(R.string.error_json, e);
		}
	}

	/**
	 * The signature is put into the map so it is both sent as a field and included in the
	 * Authorization header built in getHTTPData.
	 */
	public static String callREST(String server, TreeMap<String, String> parameters, String consumerKey, String consumerSecret, Context context, final UploadData data) throws UserException {
		parameters.put("oauth_signature", JSONHelpers.computeSignature(ServiceHost.of("https://up.flickr.com/services/upload/"), parameters, consumerKey, consumerSecret, true));
		String resp = getHTTPData(server, ServiceHost.of("https://up.flickr.com/services/upload/"), parameters, context, data);
		return resp;
	}

	/**
	 * The method is static synchronized, so only one upload runs at a time across the class.
	 * tmpImage marks whether photo is a temporary file that the finally block must delete.
	 */
	protected static synchronized String getHTTPData(String server, String entityTemplate, Map<String, String> paramValues, Context context, final UploadData data) throws UserException {
		File photo = null;
		boolean tmpImage = false;
		String photoPath = getRealPathFromURI(context, Uri.parse(data.m_url));
		if (photoPath != null)
			photo = new File(photoPath);
		if (photo == null) {
			try {
				Uri uri = Uri.parse(data.m_url);
				if (Build.VERSION.SDK_INT >= 29 && data.m_url.startsWith("content://media/")
						&& ContextCompat.checkSelfPermission(context, "android.permission.ACCESS_MEDIA_LOCATION") == PackageManager.PERMISSION_GRANTED) {
					uri = MediaStore.setRequireOriginal(uri);
				}
				// With no path, the content is copied through a file descriptor to a file named
				// after the descriptor's hashCode with ".JPG". Because the later lower-cased check
				// matches jpg, this copy can be resized.
				ParcelFileDescriptor son = context.getContentResolver().openFileDescriptor(uri, "r");
				FileDescriptor bitmapFileDescriptor = son.getFileDescriptor();
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
				String tempfile = SDKHelper.getDataDirectoryProperty(context) + SDKHelper.getStorageLocation(context);
				tempfile = new File(tempfile).getAbsolutePath() + "/" + bitmapFileDescriptor.hashCode() + ".JPG";

				InputStream is = new BufferedInputStream(new FileInputStream(bitmapFileDescriptor));
				byte[] b = new byte[2048];
				BufferedOutputStream bos = null;
				File tmp = null;
				try {
					tmp = new File(tempfile);
					FileOutputStream fos = new FileOutputStream(tmp);
					bos = new BufferedOutputStream(fos, 2048);
					int l;
					while ((l = is.read(b)) != -1) {
						bos.write(b, 0, l);
					}
					bos.flush();
					bos.close();
					fos.flush();
					fos.close();
				} catch (Throwable t) {
					Bravazo.log("", t);
					if (tmp != null)
						tmp.delete();
					throw t;
				} finally {
					if (bos != null)
						bos.close();
					is.close();
				}

				son.close();
				photo = tmp;
				tmpImage = true;
			} catch (Throwable t) {
				Bravazo.log("", t);
				tmpImage = false;
				throw new UserException(R.string.error_json, t);
			}
		}
		// Only names ending in png or jpg are resized. A resizeUpload preference of "0" turns
		// resizing off.
		if (photo.getAbsolutePath().toLowerCase().endsWith("png") || photo.getAbsolutePath().toLowerCase().endsWith("jpg")) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			int resize = Integer.valueOf(prefs.getString("resizeUpload", "0"));
			if (resize != 0) {
				String tempfile = SDKHelper.getDataDirectoryProperty(context) + SDKHelper.getStorageLocation(context);
				// A "resized_" prefix is added when the source is already a temporary file,
				// because both live in the same directory. After a successful resize the older
				// temporary file is deleted and the new one becomes the one to clean up.
				tempfile = new File(tempfile).getAbsolutePath() + "/" + (tmpImage ? "resized_" : "") + photo.getName();
				if (resize(photo, tempfile, resize)) {
					if (tmpImage) {
						photo.delete();
					}
					photo = new File(tempfile);
					tmpImage = true;
				}
			}
		}
		try {
			Map<String, String> headerMap = new HashMap<String, String>();
			String oauth = "";
			boolean first = true;
			// Only keys starting with "oauth" are joined, as key="value" pairs separated by ", ",
			// to form the header value after "OAuth ".
			Iterator<String> keys = paramValues.keySet().iterator();
			while (keys.hasNext()) {
				final String key = keys.next();
				if (!key.startsWith("oauth"))
					continue;
				if (first) {
					oauth = key + "=\"" + paramValues.get(key) + "\"";
					first = false;
				} else {
					oauth = oauth + ", " + key + "=\"" + paramValues.get(key) + "\"";
				}
			}
			headerMap.put("Authorization", "OAuth " + oauth);
			headerMap.put("User-Agent", "com.bravazo.flickfolio/1.0");
			// Every parameter, oauth ones included, is URL-decoded and sent as a multipart field
			// next to the "photo" part.
			Map<String, String> params = new HashMap<String, String>();
			keys = paramValues.keySet().iterator();
			while (keys.hasNext()) {
				final String key = keys.next();
				params.put(key, Uri.decode(paramValues.get(key)));
			}

			// The status is checked under the data object's lock. Status -3 or -2 returns an empty
			// string without sending; otherwise it is set to 1 before the transfer.
			synchronized (data) {
				if (data.m_status == -3 || data.m_status == -2)
					return "";
				data.m_status = 1;
			}

			String json = HttpUtils.upload(entityTemplate, headerMap, photo, true, params, "photo", new ProgressMultipartEntity(data));
			// The service took the photo (upload throws on any other status): the upload is complete.
			synchronized (data) {
				data.m_status = 2;
			}
			try {
				// The reply is trimmed to the span from the first '{' to the last '}' when both
				// are present; otherwise the whole text is returned.
				int i = json.indexOf('{');
				int j = json.lastIndexOf('}');
				if (i != -1 && j != -1)
					return json.substring(i, j + 1);
				return json;
			} catch (Throwable t) {
				Bravazo.log("error", t);
				return json.substring(json.indexOf('{'), json.lastIndexOf('}') + 1);
			}
		} catch (IllegalStateException e) {
			Bravazo.log("Upload IllegalStateException", e);
			throw new UserException(R.string.error_json, e);
		} catch (Throwable e) {
			Bravazo.log("Upload Throwable", e);
			throw new UserException(R.string.error_json, e);
		} finally {
			// Temporary copies, from the descriptor copy or from resizing, are deleted whether or
			// not the upload succeeded. Files in .remote_uploads written by upload are not removed
			// here.
			if (tmpImage) {
				photo.delete();
			}
		}
	}

	public static String getRealPathFromURI(Context context, Uri contentUri) {
		try {
			if (contentUri.toString() != null && contentUri.toString().startsWith("file://")) {
				return contentUri.getPath();
			}
			String[] proj = { MediaStore.Images.Media.DATA };
			Cursor cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
			try {
				int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
				cursor.moveToFirst();
				return cursor.getString(column_index);
			} finally {
				cursor.close();
			}
		}
		catch (Throwable t) {
			Bravazo.log("", t);
		}
		return null;
	}

	/**
	 * Returns true only after a smaller JPEG has been written to tmpFile. First a bounds-only
	 * decode reads the size, then the longer side is scaled to the target, for example 4000x3000
	 * with a target of 1600 gives 1600x1200.
	 */
	public static boolean resize(File file, String tmpFile, int resize) {
		try {
			InputStream is = new FileInputStream(file);

			BitmapFactory.Options o = new BitmapFactory.Options();
	        o.inJustDecodeBounds = true;

	        BitmapFactory.decodeStream(is, null, o);
	        is.close();

	        int w = o.outWidth;
	        int h = o.outHeight;
	        int resizeTo = resize;
	        // When both sides are strictly below the target, false is returned and the caller
	        // uploads the original.
	        if (w < resizeTo && h < resizeTo)
	        	return false;
	        if (w > h) {
	        	float r = (float) resizeTo / (float) w;
	        	h = (int)(h * r);
	        	w = resizeTo;
	        }
	        else {
	        	float r = (float) resizeTo / (float) h;
	        	w = (int)(w * r);
	        	h = resizeTo;
	        }

	        is = new FileInputStream(file);
	        BitmapFactory.Options options = new BitmapFactory.Options();
	        // In the example this is max(4000/1600, 3000/1200) = 2, so the decode gives 2000x1500.
	        // The decoder may round the sample size down to a power of two, so the matrix's 0.8
	        // scale below brings it to exactly 1600x1200.
	        options.inSampleSize = Math.max(o.outWidth/w, o.outHeight/h);
			Bitmap bitmap = BitmapFactory.decodeStream (is, null, options);
			Matrix m = new Matrix();
			m.setRectToRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()), new RectF(0, 0, w, h), Matrix.ScaleToFit.CENTER);
			float[] mv = new float[9];
			m.getValues(mv);
			Bitmap resized = Bitmap.createScaledBitmap(bitmap, (int)(bitmap.getWidth()*mv[0]), (int)(bitmap.getHeight()*mv[4]), true);
			try {
				FileOutputStream out = new FileOutputStream(tmpFile);
				resized.compress(Bitmap.CompressFormat.JPEG, 92, out);
				// The EXIF data and the last-modified time are copied over, so the metadata
				// survives recompression, which is always to JPEG, even for PNG input.
				SDKHelper.copyEXIF(file.getAbsolutePath(), tmpFile);
				new File(tmpFile).setLastModified(file.lastModified());
				return true;
			}
			catch (Exception e) {
				Bravazo.log("", e);
				return false;
			}
        } catch (IOException e) {
            Bravazo.log("", e);
		}
        return false;
	}

}
