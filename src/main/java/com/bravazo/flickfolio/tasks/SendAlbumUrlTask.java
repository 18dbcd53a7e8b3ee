/*
 * doInBackground makes sure the account has a token, asks the service for the owner's id, builds
 * the album's page with albumURL and shortens it. onPostExecute then opens a text share with the
 * album's title as the subject. Errors are shown instead, including a missing owner as
 * error_nouser.
 */
package com.bravazo.flickfolio.tasks;

import android.content.Intent;

import com.bravazo.flickfolio.R;
import com.bravazo.flickfolio.ThumbnailActivity;
import com.bravazo.flickfolio.data.SnapAlbum;
import com.bravazo.flickfolio.exceptions.UserException;
import com.bravazo.flickfolio.operations.Bravazo;
import com.bravazo.flickfolio.operations.SnapBasicOperations;
import com.bravazo.flickfolio.operations.SnapImageOperations;

/**
 * Shares the web address of the album on the grid (as text, with the app the user picks). The
 * address needs the account's user id, asked of the service once.
 */
public class SendAlbumUrlTask extends CustomAsyncTask<Object, Void, String>
{
	private final ThumbnailActivity	m_activity;
	private final SnapAlbum			m_album;
	private UserException			m_exception	= null;

	public SendAlbumUrlTask(ThumbnailActivity activity, SnapAlbum album)
	{
		m_activity = activity;
		m_album = album;
	}

	@Override
	protected String doInBackground(Object... params)
	{
		Bravazo bravazo = m_activity.getBravazo();
		if (isCancelled() || bravazo == null)
			return null;
		try
		{
			// An account without a token is converted first, because the owner lookup below needs
			// its token and secret.
			if (bravazo.getAccount().getOToken() == null)
				SnapBasicOperations.convert(m_activity, bravazo.getAccount());
			String owner = SnapBasicOperations.getOwner(m_activity, bravazo, bravazo.getAccount().getOToken(), bravazo.getAccount().getOSecret());
			if (owner == null)
				throw new UserException(R.string.error_nouser);
			// The shortened address, not the full one, is what the user shares.
			return SnapImageOperations.shorten(albumURL(m_album, owner));
		}
		catch (Throwable t)
		{
			m_exception = TaskError.unexpected("Exception during SendAlbumUrlTask", t);
		}
		return null;
	}

	/**
	 * The web page of an album: a group's pool, a contact's photos, the owner's photostream or
	 * favorites, or else the owner's album of that id.
	 */
	static String albumURL(SnapAlbum album, String owner)
	{
		String id = (String) album.get("id");
		// Groups and contacts use the album's own id or owner field; the owner argument is used
		// only for the account's own albums.
		if (album.isGroup())
			return "https://www.flickr.com/groups/" + id + "/pool/";
		if (album.isContact())
			return "https://www.flickr.com/photos/" + (album.isFavorites() ? album.get("owner") + "/favorites/" : id + "/");
		if (SnapAlbum.PHOTOSTREAM.equals(id))
			return "https://www.flickr.com/photos/" + owner + "/";
		if (SnapAlbum.FAVORITES.equals(id))
			return "https://www.flickr.com/photos/" + owner + "/favorites/";
		// Every other id is taken as one of the owner's albums.
		return "https://www.flickr.com/photos/" + owner + "/albums/" + id;
	}

	@Override
	protected void onPostExecute(String url)
	{
		m_activity.stopProgress();
		if (m_exception != null)
			TaskError.show(m_activity, m_exception);
		else if (url != null && !m_activity.isFinishing())
		{
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_SUBJECT, (String) m_album.get("title"));
			intent.putExtra(Intent.EXTRA_TEXT, url);
			m_activity.startActivity(Intent.createChooser(intent, m_activity.getString(R.string.menu_sendurl)));
		}
	}
}
