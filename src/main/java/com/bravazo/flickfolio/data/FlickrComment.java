/*
 * Plain holder for one comment's id, date, text and author, with public fields set by the
 * constructor, whose arguments put the user id before the display name.
 */
package com.bravazo.flickfolio.data;

import java.io.Serializable;

public class FlickrComment implements Serializable
{
	private static final long	serialVersionUID	= 3658058585378363346L;

	public String				m_id				= null;
	public String				m_date				= null;
	public String				m_text				= null;
	public String				m_user				= null;
	public String				m_userId			= null;
	
	public FlickrComment(String id, String date, String text, String userId, String user)
	{
		m_id = id;
		m_date = date;
		m_text = text;
		m_userId = userId;
		m_user = user;
	}
}
