/*
 * Carries a TaskResult as a checked exception, so code that catches it can read that result back
 * through getResult.
 */
package com.amazon.android.framework.task.config.failure;

import com.amazon.android.framework.task.config.TaskResult;

public class TaskResultException extends Exception {

    private static final long serialVersionUID = 1L;

    private final TaskResult result;

    /**
     * No message or cause is given to the superclass, so the stored result is the exception's only
     * payload.
     */
    public TaskResultException(final TaskResult result) {
        this.result = result;
    }

    public TaskResult getResult() {
        return result;
    }
}
