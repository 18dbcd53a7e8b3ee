package com.amazon.android.framework.task.config.failure;

import com.amazon.android.framework.exception.FailureException;

/** Represents a failure due to a malformed response. */
public class MalformedResponseFailure extends FailureException {

    /** Failure reason constant. */
    public static final String EMPTY_REASON = "EMPTY";

    /** Failure reason constant. */
    public static final String MISSING_FIELD_REASON = "MISSING_FIELD";

    private static final long serialVersionUID = 1L;

    /**
     * Private ctor.
     */
    private MalformedResponseFailure(final String reason, final String message) {
        // Private so only the factories below can build one; both share the MALFORMED_RESPONSE
        // code and differ by reason.
        super("MALFORMED_RESPONSE", reason, message);
    }

    /**
     * Constructs and returns an empty malformed response failure.
     * @return The failure
     */
    public static final MalformedResponseFailure empty() {
        // The empty case carries no message, only the EMPTY reason.
        return new MalformedResponseFailure(EMPTY_REASON, null);
    }

    /**
     * Constructs and returns a missing field malformed response failure.
     * @param field The missing field
     * @return The failure
     */
    public static final MalformedResponseFailure missingField(final String field) {
        // The missing field name becomes the message, so callers can see which field was absent.
        return new MalformedResponseFailure(MISSING_FIELD_REASON, field);
    }

}
