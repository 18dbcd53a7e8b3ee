/*
 * Serializable holder for one comment: its id, date, text and the author's id and name, stored as
 * given by the constructor and exposed as public fields.
 */
package com.bravazo.flickfolio.data;

import java.io.Serializable;

public class SnapComment implements Serializable {
	private static final long serialVersionUID = 3658058585378363346L;

	public String m_id = null;
	public String m_date = null;
	public String m_text = null;
	public String m_userId = null;
	public String m_user = null;

	public SnapComment(String id, String date, String text, String userId, String user) {
		super();
		m_id = id;
		m_date = date;
		m_text = text;
		m_userId = userId;
		m_user = user;
	}
}
