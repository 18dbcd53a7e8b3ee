/*
 * On a worker thread save copies the photo or video into the download folder; on the main thread
 * the progress ends, then the failure is shown or saved has the file scanned. save and saved are
 * static with the task as a parameter, so the copy can also run outside this task.
 */
package com.bravazo.flickfolio.tasks;

import android.app.Activity;

import com.bravazo.flickfolio.Constants;
import com.bravazo.flickfolio.IMediaScanner;
import com.bravazo.flickfolio.IProgress;
import com.bravazo.flickfolio.R;
import com.bravazo.flickfolio.SDKHelper;
import com.bravazo.flickfolio.data.SnapAlbum;
import com.bravazo.flickfolio.data.SnapImage;
import com.bravazo.flickfolio.exceptions.UserException;
import com.bravazo.flickfolio.http.HttpHelpers;
import com.bravazo.flickfolio.operations.Bravazo;
import com.bravazo.flickfolio.operations.SnapImageOperations;
import com.bravazo.sharedlibrary.PhotoUtils;
import com.bravazo.sharedlibrary.tasks.ICancelTask;

import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Saves one photo (or video) to the device's download folder at the size of the given type, and
 * has it scanned so the gallery apps find it.
 */
public class GetImageSaveAsyncTask extends CustomAsyncTask<Object, Void, File>
{
	private final Activity	m_activity;
	private final Bravazo	m_bravazo;
	private final SnapAlbum	m_album;
	private final SnapImage	m_image;
	private final String	m_type;
	private UserException	m_exception	= null;

	public GetImageSaveAsyncTask(Activity activity, Bravazo bravazo, SnapAlbum album, SnapImage image, String type)
	{
		m_activity = activity;
		m_bravazo = bravazo;
		m_album = album;
		m_image = image;
		m_type = type;
	}

	@Override
	protected File doInBackground(Object... params)
	{
		try
		{
			// The download folder comes from SDKHelper and is created by save when missing; this
			// task is the cancel handle.
			return save(m_activity, m_bravazo, m_album, m_image, m_type, new File(SDKHelper.getDownloadDirectory(m_activity)), this);
		}
		catch (Throwable t)
		{
			m_exception = TaskError.unexpected("Exception during GetImageSaveAsyncTask", t);
		}
		return null;
	}

	@Override
	protected void onPostExecute(File file)
	{
		((IProgress) m_activity).stopProgress();
		// A cancelled save returns null without a failure, so neither a message nor a scan
		// follows.
		if (m_exception != null)
			TaskError.show(m_activity, m_exception);
		else if (file != null)
			saved(m_activity, file);
	}

	/** Has the saved file scanned and says it was saved. */
	static void saved(Activity activity, File file)
	{
		// Only activities that implement IMediaScanner have the file scanned; the saved message is
		// shown either way.
		if (activity instanceof IMediaScanner)
			((IMediaScanner) activity).scan(file.getAbsolutePath());
		Constants.showError(activity, R.string.saved, Constants.DURATION_ERROR);
	}

	/**
	 * Copies the photo into dir under the name of its file and returns the copy, or null when the
	 * task was cancelled. A photo is fetched into the photo cache first (a photo on the device or
	 * a share is copied from there); a video of the service is fetched from its stream address.
	 */
	static File save(Activity activity, Bravazo bravazo, SnapAlbum album, SnapImage image, String type, File dir, ICancelTask task) throws Exception
	{
		File source;
		String id = (String) image.get("id");
		// Only a video of the service takes the stream path; a video on the device goes through
		// the photo path below.
		if ("video".equals(image.get("type")) && PhotoUtils.isService(image.m_data))
		{
			JSONObject sizes = SnapImageOperations.getVideoSizes(activity, bravazo.getAccount().getOToken(), bravazo.getAccount().getOSecret(), id, (String) image.get("secret"));
			// No sizes or no stream address ends the save with error_nophoto.
			String url = sizes == null ? null : SnapImageOperations.getVideoURL(activity, sizes);
			if (url == null)
				throw new UserException(R.string.error_nophoto);
			// The stream is written to id.mp4 in the app's cache folder, so a later save of the
			// same video writes over that file.
			source = new File(activity.getCacheDir(), id + ".mp4");
			HttpHelpers.getImage(task, bravazo.getAccount().getOToken(), bravazo.getAccount().getOSecret(), source, url);
		}
		else
		{
			String albumId = (String) album.get("id");
			String url = image.getURLForType(activity, album.getURL((String) image.get("farm")), type);
			// The photo is first brought into the photo cache; the next line only works out the
			// path of the cached file.
			bravazo.getImage(activity, activity, task, null, albumId, id, image, url, false, false);
			source = new File(bravazo.getImageFileURL(activity, albumId, image, url, false));
		}
		// The cancel is checked once, after the download and before the copy starts.
		if (task != null && task.isCancelled())
			return null;
		// A missing file also has length 0, so it too ends with error_nophoto.
		if (source.length() == 0)
			throw new UserException(R.string.error_nophoto);
		if (!dir.isDirectory() && !dir.mkdirs())
			throw new UserException(R.string.error_nostorage);
		// The copy keeps the source's file name; an existing file of that name in dir is
		// overwritten.
		File target = new File(dir, source.getName());
		InputStream in = new FileInputStream(source);
		try
		{
			OutputStream out = new FileOutputStream(target);
			try
			{
				byte[] buffer = new byte[8192];
				int n;
				// Copies in 8 KB blocks until read returns -1 at the end of the file.
				while ((n = in.read(buffer)) > 0)
					out.write(buffer, 0, n);
			}
			finally
			{
				// The nested finally blocks close both streams even when the copy fails, and
				// rethrow the failure to the caller.
				out.close();
			}
		}
		finally
		{
			in.close();
		}
		return target;
	}
}
