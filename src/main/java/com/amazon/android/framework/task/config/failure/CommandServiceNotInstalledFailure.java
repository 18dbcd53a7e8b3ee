package com.amazon.android.framework.task.config.failure;

import com.amazon.android.framework.exception.FailureException;

/** Failure class for when the command service is not installed. */
public class CommandServiceNotInstalledFailure extends FailureException {

    private static final long serialVersionUID = 1L;

    /**
     * Public ctor.
     */
    public CommandServiceNotInstalledFailure() {
        // The code is a literal with no public constant, so matching it needs this exact string.
        super("COMMAND_SERVICE_NOT_INSTALLED");
    }

}
