/*
 * Pairs a message resource with an optional cause and an optional HTTP status; a value that is not
 * given stays 0.
 */
package com.bravazo.flickfolio.exceptions;

/**
 * An error to show the user: it carries the string resource id of its message, and for a failed
 * HTTP call the status code the server answered.
 */
public class UserException extends Exception {
	private static final long serialVersionUID = 1L;

	private int m_resourceText = 0;
	private int m_httpCode = 0;

	/**
	 * Takes no cause and no HTTP code, so the HTTP code stays 0.
	 */
	public UserException(int resourceText) {
		super();
		m_resourceText = resourceText;
	}

	public UserException(int resourceText, Throwable cause) {
		super(cause);
		m_resourceText = resourceText;
	}

	public UserException(int httpCode, int resourceText, Throwable cause) {
		super(cause);
		m_httpCode = httpCode;
		m_resourceText = resourceText;
	}

	public int getResourceText() {
		return m_resourceText;
	}
}
