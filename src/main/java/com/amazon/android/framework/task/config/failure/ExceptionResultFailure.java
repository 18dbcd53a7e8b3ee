package com.amazon.android.framework.task.config.failure;

import android.os.RemoteException;

import com.amazon.android.framework.exception.FailureException;
import com.amazon.remote.command.ExceptionResult;

/** Represents a failure response due to an ExceptionResult. */
public class ExceptionResultFailure extends FailureException {

    /** Failure code constant. */
    public static final String CODE = "EXCEPTION_RESULT_FAILURE";

    private static final long serialVersionUID = 1L;

    /**
     * Public ctor.
     * @param result The result that triggered this failure.
     */
    public ExceptionResultFailure(final ExceptionResult result) throws RemoteException {
        // getErrorMessage may throw RemoteException, which escapes this constructor, so creating
        // this failure can itself fail.
        super(CODE, result.getErrorMessage());
    }
}
