/*
 * Uploads a local image file through the Flickr operations object on a background thread, then
 * deletes the file, adds the new photo to the chosen album unless its id is NOSET or PHOTOSTREAM,
 * and reloads albums and images. Failures are kept in m_exception by doInBackground and shown as a
 * dialog by onPostExecute. On success the activity gets the filename back in a result intent and
 * is finished.
 */
package com.bravazo.flickfolio.tasks;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;

import com.bravazo.flickfolio.Constants;
import com.bravazo.flickfolio.R;
import com.bravazo.flickfolio.UploadActivity;
import com.bravazo.flickfolio.data.FlickrAlbum;
import com.bravazo.flickfolio.exceptions.UserException;
import com.bravazo.flickfolio.operations.Flickr;
import com.bravazo.flickfolio.operations.FlickrImageOperations;

import java.io.File;
import java.util.Date;

public class UploadAsyncTask extends CustomAsyncTask<Object, Void, Bitmap> 
{
	private Activity m_activity = null;
    private Flickr m_smugMug = null;
	private FlickrAlbum m_album = null;
	private String m_image = null;
	private String m_title = null;
	private String m_description = null;
	private String m_tags = null;
	private String m_filename = null;
	private boolean m_isPrivate = false;
	private boolean m_isFamily = false;
	private boolean m_isFriends = false;
	private UserException m_exception = null;
	private boolean m_externalLaunch = false;
	
	public UploadAsyncTask(Activity activity, Flickr smugMug, FlickrAlbum album, String image, String title, String description, String tags, boolean isPrivate, boolean isFamily, boolean isFriends) 
	{
		m_activity = activity;
		m_smugMug = smugMug;
		m_album = album;
		m_image = image;
		m_title = title;
		m_description = description;
		m_tags = tags;
		m_isPrivate = isPrivate;
		// The name comes from the current time in milliseconds, so a time of 12345 gives
		// "12345.jpg".
		m_filename = (new Date().getTime()) + ".jpg";
		m_isFamily = isFamily;
		m_isFriends = isFriends;
	}
	
	public UploadAsyncTask(Activity activity, Flickr smugMug, FlickrAlbum album, String image, String title, String description, String tags, boolean isPrivate, boolean isFamily, boolean isFriends, String fileName) 
	{
		m_activity = activity;
		m_smugMug = smugMug;
		m_album = album;
		m_image = image;
		m_title = title;
		m_description = description;
		m_tags = tags;
		// The caller supplies the base name and ".jpg" is appended, so "photo" becomes
		// "photo.jpg".
		m_filename = fileName + ".jpg";
		m_externalLaunch = true;
		m_isPrivate = isPrivate;
		m_isFamily = isFamily;
		m_isFriends = isFriends;
	}
	
	@Override
	protected Bitmap doInBackground(Object... arg0) 
	{
		try
		{
			if(!isCancelled())
			{
				// The returned id is the new photo's id, which is needed for addPhoto below.
				String id = m_smugMug.uploadImage(m_activity, (String)m_album.get("id"), m_title, m_description, m_tags, m_isPrivate, m_isFamily, m_isFriends, m_filename, m_image);

				File file = new File(m_image);
				// This runs only after uploadImage returns, so a failed upload keeps the local
				// file.
				file.delete();
				
				if(!"NOSET".equals(m_album.get("id")) && !"PHOTOSTREAM".equals(m_album.get("id")))
					FlickrImageOperations.addPhoto(m_smugMug.getAccount().getSessionToken(), (String)m_album.get("id"), id);
				
				// Albums are reloaded first, then this album's images from its URL.
				m_smugMug.getAlbums(m_activity, 0, true);
				m_smugMug.getImages(m_activity, m_album, 0, true, m_album.getURL(null));
			}
		}
		catch(UserException e)
		{
			Flickr.log("Exception happend during upload", e);

			m_exception = e;
		}
		catch(Throwable t)
		{
			Flickr.log("Exception happend during upload", t);

			// Any non-UserException failure becomes a generic unexpected-error message, so
			// onPostExecute handles one exception type.
			m_exception = new UserException(R.string.error_unexpected);
		}

		// The Bitmap result is always null.
		return null;
	}
	
    @Override
    protected void onPostExecute(Bitmap bm) 
    {
		((UploadActivity)m_activity).stopProgress();
		
		if(!isCancelled())
		{
			if(m_exception != null)
				Constants.showOKDialog(m_activity, R.string.dialog_error, m_exception.getResourceText());
			else if(!isCancelled())
			{
				Constants.showError(m_activity, R.string.message_uploaded, Constants.DURATION_ERROR);
				
		   		// The caller reads the uploaded filename from the "filename" extra of this
		   		// RESULT_UPLOADED result.
		   		Intent data = new Intent();
		   		data.putExtra("filename", m_filename);
		   		m_activity.setResult(Constants.RESULT_UPLOADED, data);
		   		m_activity.finish();
			}
		}
    }

}
