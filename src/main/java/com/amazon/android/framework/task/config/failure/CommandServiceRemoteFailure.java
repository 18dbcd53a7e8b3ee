package com.amazon.android.framework.task.config.failure;

import android.os.DeadObjectException;
import android.os.RemoteException;

import com.amazon.android.framework.exception.FailureException;

/** Failure class for when calling the command service fails. */
public class CommandServiceRemoteFailure extends FailureException {

    private static final long serialVersionUID = 1L;

    /**
     * Public ctor.
     * @param cause The exception that triggered this failure.
     */
    public CommandServiceRemoteFailure(final RemoteException cause) {
        // reasonFor is static because it must run before the superclass constructor.
        super(reasonFor(cause));
    }

    private static String reasonFor(final RemoteException exception) {
        // DeadObjectException, a RemoteException subclass raised when the remote process has died,
        // gets its own code; any other RemoteException gets the generic one.
        if (exception instanceof DeadObjectException) {
            return "COMMAND_SERVICE_DEAD_OBJECT_EXCEPTION";
        }

        return "COMMAND_SERVICE_REMOTE_EXCEPTION";
    }

}
