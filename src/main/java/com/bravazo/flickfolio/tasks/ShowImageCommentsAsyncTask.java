/*
 * Loads comments through getComments, whose second argument is true when no image was given; m_id
 * then names the album. For a photo it also resolves the thumbnail through
 * ShowImageEXIFAsyncTask.thumbnailFile. onPostExecute packs the comments, account, album, subject,
 * id and thumbnail path into an Intent for CommentsActivity. The calling activity must implement
 * IProgress.
 */
package com.bravazo.flickfolio.tasks;

import android.app.Activity;
import android.content.Intent;

import com.bravazo.flickfolio.CommentsActivity;
import com.bravazo.flickfolio.Constants;
import com.bravazo.flickfolio.IProgress;
import com.bravazo.flickfolio.data.SnapAlbum;
import com.bravazo.flickfolio.data.SnapComment;
import com.bravazo.flickfolio.data.SnapImage;
import com.bravazo.flickfolio.exceptions.UserException;
import com.bravazo.flickfolio.operations.Bravazo;

import java.util.List;

/**
 * Fetches the comments of a photo, or of an album when no photo is given, and opens the comments
 * screen on them. A photo's screen gets the photo's thumbnail (which also lets a comment be
 * added); an album's screen shows the album as its subject. Opened again from a comments screen
 * (after adding one), the new screen takes that one's place.
 */
public class ShowImageCommentsAsyncTask extends CustomAsyncTask<Object, Void, List<SnapComment>>
{
	private final Activity	m_activity;
	private final SnapAlbum	m_album;
	private final SnapImage	m_image;
	private final Bravazo	m_bravazo;
	private final String	m_id;
	private String			m_filename	= null;
	private UserException	m_exception	= null;

	public ShowImageCommentsAsyncTask(Activity activity, SnapAlbum album, SnapImage image, Bravazo bravazo, String id)
	{
		m_activity = activity;
		m_album = album;
		m_image = image;
		m_bravazo = bravazo;
		m_id = id;
	}

	@Override
	protected List<SnapComment> doInBackground(Object... params)
	{
		if (isCancelled())
			return null;
		try
		{
			// thumbnailFile catches its own failures and returns null, so only a failure to fetch
			// comments reaches the catch below.
			List<SnapComment> comments = m_bravazo.getComments(m_activity, m_image == null, m_id, 0);
			if (m_image != null)
				m_filename = ShowImageEXIFAsyncTask.thumbnailFile(m_activity, m_bravazo, m_album, m_image, this);
			return comments;
		}
		catch (Throwable t)
		{
			m_exception = TaskError.unexpected("Exception during ShowImageCommentsAsyncTask", t);
		}
		return null;
	}

	@Override
	protected void onPostExecute(List<SnapComment> comments)
	{
		((IProgress) m_activity).stopProgress();
		if (m_exception != null)
		{
			TaskError.show(m_activity, m_exception);
			return;
		}
		Intent intent = new Intent(m_activity, CommentsActivity.class);
		// toArray gives an Object[], which goes into the Intent as a Serializable extra.
		intent.putExtra(Constants.PROPERTY_COMMENTS, comments.toArray());
		intent.putExtra(Constants.PROPERTY_ACCOUNT, m_bravazo.getAccount());
		intent.putExtra(Constants.PROPERTY_ALBUM, m_album);
		// With no photo, the album itself fills the image slot as the subject.
		intent.putExtra(Constants.PROPERTY_IMAGE, m_image != null ? m_image : m_album);
		intent.putExtra("photo", m_id);
		// This is null when there is no image or the thumbnail could not be had.
		intent.putExtra("filename", m_filename);
		m_activity.startActivity(intent);
		if (m_activity instanceof CommentsActivity)
			m_activity.finish();
	}
}
