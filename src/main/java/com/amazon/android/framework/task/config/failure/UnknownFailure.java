package com.amazon.android.framework.task.config.failure;

import com.amazon.android.framework.exception.FailureException;

/** Represents a failure as an unknown result code. */
public class UnknownFailure extends FailureException {

    /** Failure code constant. */
    public static final String CODE = "UNKNOWN_FAILURE_REASON";

    /**
     * Public ctor.
     * @param result The value that triggered this failure.
     */
    public UnknownFailure(final String result) {
        // The unrecognized result value is passed along with CODE so it is kept with the failure.
        super(CODE, result);
    }
}
