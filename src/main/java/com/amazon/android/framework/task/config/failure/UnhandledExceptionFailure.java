package com.amazon.android.framework.task.config.failure;

import com.amazon.android.framework.exception.FailureException;

/** Represents a failure due to an unhandled exception or error. */
public class UnhandledExceptionFailure extends FailureException {

    private static final long serialVersionUID = 1L;

    /**
     * Public ctor.
     * @param cause The error that triggered this failure.
     */
    public UnhandledExceptionFailure(final Throwable cause) {
        // Takes any Throwable, so Errors as well as exceptions can be wrapped.
        super("UNHANDLED_EXCEPTION", cause);
    }

}
