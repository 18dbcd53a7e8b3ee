/*
 * Streams one file over the shared OkHttp client, stopping early when its ICancelTask is
 * cancelled. Every failure becomes a UserException with the error_json message. The shorter
 * overload is the form that opens no stream.
 */
package com.bravazo.flickfolio.http;

import com.bravazo.flickfolio.R;
import com.bravazo.flickfolio.exceptions.UserException;
import com.bravazo.flickfolio.operations.Bravazo;
import com.bravazo.sharedlibrary.HttpUtils;
import com.bravazo.sharedlibrary.tasks.ICancelTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.Request;
import okhttp3.Response;

/**
 * Downloads photo and video files from the service's static hosts into local files.
 */
public class HttpHelpers {

	public static void getImage(ICancelTask task, String token, String tokenSecret, File file, String url) throws UserException {
		getImage(task, token, tokenSecret, file, url, false);
	}

	/**
	 * Fetches url into file. The bytes go to file + ".part" first and replace file only when
	 * complete, so a failed or cancelled download never leaves a partial file under the real
	 * name. Static photo addresses need no signature, so token and tokenSecret are not sent.
	 * With openStream the stored file is returned opened; otherwise, and when the task was
	 * cancelled, null.
	 */
	public static InputStream getImage(ICancelTask task, String token, String tokenSecret, File file, String url, boolean openStream) throws UserException {
		// The part file sits beside the target, so the final rename stays within one directory.
		File part = new File(file.getPath() + ".part");
		Response response = null;
		try {
			Request req = new Request.Builder().url(url).build();
			response = HttpUtils.client.newCall(req).execute();
			if (!response.isSuccessful()) {
				// The HTTP status, for example 404, goes into the exception; the catch below
				// deletes the part file and rethrows it unchanged.
				throw new UserException(response.code(), R.string.error_json, null);
			}
			InputStream is = response.body().byteStream();
			OutputStream os = new FileOutputStream(part);
			try {
				byte[] buffer = new byte[8192];
				int read;
				while ((read = is.read(buffer)) != -1) {
					// Checked between 8 KB chunks, so a cancel stops the download within one more
					// read.
					if (task != null && task.isCancelled()) {
						os.close();
						part.delete();
						return null;
					}
					os.write(buffer, 0, read);
				}
			} finally {
				os.close();
				is.close();
			}
			// When the rename fails, an existing target is deleted and the rename is tried once
			// more; a second failure is an error.
			if (!part.renameTo(file)) {
				file.delete();
				if (!part.renameTo(file))
					throw new UserException(R.string.error_json);
			}
		} catch (UserException e) {
			part.delete();
			throw e;
		} catch (Throwable t) {
			part.delete();
			Bravazo.log("Download failed: " + url, t);
			throw new UserException(R.string.error_json, t);
		} finally {
			// The body is closed on every path, including the cancel return and every error.
			if (response != null && response.body() != null)
				response.body().close();
		}
		if (!openStream)
			return null;
		try {
			// Opened only after the complete file is in place; the caller owns the stream and must
			// close it.
			return new FileInputStream(file);
		} catch (Throwable t) {
			throw new UserException(R.string.error_json, t);
		}
	}
}
