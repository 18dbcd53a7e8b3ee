package com.amazon.android.framework.task.config.failure;

import com.amazon.android.framework.exception.FailureException;

/** Failure for when auth token verification fails. */
public class AuthTokenVerificationFailure extends FailureException {

    /** Failure code constant. */
    public static final String CODE = "AUTH_TOKEN_VERIFICATION_FAILURE";

    private static final long serialVersionUID = 1L;

    /**
     * Public ctor.
     */
    public AuthTokenVerificationFailure() {
        // Uses the public CODE so callers can match this failure against the constant.
        super(CODE);
    }
}
