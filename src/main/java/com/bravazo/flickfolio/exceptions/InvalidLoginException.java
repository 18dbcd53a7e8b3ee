/*
 * Is a UserException tied to the expired-login message, so callers can catch this case apart from
 * other user errors.
 */
package com.bravazo.flickfolio.exceptions;

import com.bravazo.flickfolio.R;

/**
 * The service no longer accepts the account's login (its error code 1): the user has to log in
 * again.
 */
public class InvalidLoginException extends UserException {
	private static final long serialVersionUID = 1L;

	public InvalidLoginException() {
		super(R.string.error_login_expired);
	}
}
