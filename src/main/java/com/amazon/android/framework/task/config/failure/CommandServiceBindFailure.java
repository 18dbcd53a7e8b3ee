package com.amazon.android.framework.task.config.failure;

import com.amazon.android.framework.exception.FailureException;

/** Failure class for when binding to the command service fails. */
public class CommandServiceBindFailure extends FailureException {

    private static final long serialVersionUID = 1L;

    /**
     * Public ctor.
     */
    public CommandServiceBindFailure() {
        // The code is a literal with no public constant, so matching it needs the same string.
        super("COMMAND_SERVICE_BIND_FAILURE");
    }

}
