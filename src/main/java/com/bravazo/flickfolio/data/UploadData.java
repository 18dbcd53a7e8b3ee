/*
 * Holds upload state in public fields that upload code reads and writes directly. Only m_activity
 * is left out of serialization, so an upload restored from an Intent or the failed-upload file
 * comes back with no screen attached.
 */
package com.bravazo.flickfolio.data;

import androidx.fragment.app.Fragment;

import java.io.Serializable;

/**
 * One photo or video queued for upload: what to send, where to put it, and how far it got. It
 * travels in Intents and the failed-upload file as a Serializable.
 */
public class UploadData implements Serializable {
	/**
	 * Fixed at 1 so that saved failed uploads stay readable while the fields stay compatible.
	 */
	private static final long serialVersionUID = 1L;

	/** content:// or file:// address of the item */
	public String m_url = null;
	public long m_size = 0L;
	public String m_caption = null;
	public String m_description = null;
	public String m_keywords = null;
	/** set id to add the photo to, and its title */
	public String m_album = null;
	public String m_albumTitle = null;
	/** a set to create with this photo, when the user asked for a new one */
	public String m_pendingAlbumTitle = null;
	public String m_pendingAlbumDescription = null;
	/** privacy: hidden means not public; friends and family can still see it when set */
	public boolean m_hidden = false;
	public boolean m_friends = false;
	public boolean m_family = false;
	/** -1 waiting, 1 uploading, 2 complete, -2 failed, -3 being cancelled */
	public long m_status = -1L;
	/** percent sent */
	public int m_progress = 0;
	public String m_error = null;
	/** the screen showing this upload's progress, while it is uploading */
	public transient Fragment m_activity = null;
}
