/*
 * Holds the credentials for one account in one of two forms: an OAuth token and secret pair, or a
 * mini token with a session token. toString and fromData convert between the object and a single
 * line of text, whose markers tell the two forms apart. compareTo orders accounts by that text,
 * which is how AccountFile sorts the list it reads.
 */
package com.bravazo.flickfolio.storage;

import java.io.Serializable;

public class Account implements Comparable, Serializable {

	private static final long serialVersionUID = -1505440254069994038L;
	private String m_oauthToken;
	private String m_oauthSecret;
	private String m_miniToken = null;
	private String m_sessionToken = null;
	
	public Account(String oauthToken, String oauthSecret) {
		m_oauthToken = oauthToken;
		m_oauthSecret = oauthSecret;
	}

	public Account(String miniToken) {
		m_miniToken = miniToken;
	}

	public void setSessionToken(String sessionToken) {
		m_sessionToken = sessionToken;
	}
	public String getOToken() {
		return m_oauthToken;
	}
	
	public String getOSecret() {
		return m_oauthSecret;
	}
	
	/**
	 * Clearing the mini and session tokens makes toString switch to the OAuth form, so the account
	 * is saved with the new pair.
	 */
	public void setOToken(String oToken, String oSecret) {
		m_oauthToken = oToken;
		m_oauthSecret = oSecret;
		m_miniToken = null;
		m_sessionToken = null;
	}
		
	public String getSessionToken() {
		return m_sessionToken;
	}
	
    /**
     * The "::M::" marker selects the mini-token form; for example, "::M::abc::ST::xyz" yields mini
     * token "abc" and session token "xyz". Otherwise the text between "::OT::" and "::OS::" is the
     * token and everything after "::OS::" is the secret.
     */
    public static Account fromData(String data) {
		Account account = null;
		int offset = data.indexOf("::M::");
		if (offset != -1) {
			offset += 5;
			int offset2 = data.indexOf("::ST::");
			String miniToken = data.substring(offset, offset2);
			String sessionToken = data.substring(offset2 + 6, data.length());
			account = new Account(miniToken);
			account.setSessionToken(sessionToken);
		}
		else {
			offset = data.indexOf("::OT::") + 6;
			int offset2 = data.indexOf("::OS::");
			String oToken = data.substring(offset, offset2);
			String oSecret = data.substring(offset2 + 6, data.length());
			account = new Account(oToken, oSecret);
		}
		return account;

    }

	public String toString() {
		String data = null;
		// The form is chosen by whether a session token is set, not by whether a mini token is
		// set.
		if (m_sessionToken != null) {
			data = "::M::" + m_miniToken + "::ST::" + m_sessionToken;
		}
		else {
			data = "::OT::" + m_oauthToken + "::OS::" + m_oauthSecret;
		}
		return data;
	}

	@Override
	public int compareTo(Object another) {
		int compare = 0;
		// A null argument compares as equal (0) instead of throwing.
		if (another == null) {
			compare = 0;
		}
		else {
			compare = toString().compareTo(another.toString());
		}
		return compare;
	}
}
