/*
 * In BaseAsyncTask, cancel returns false when the task is already cancelled or finished, and both
 * cancel and runIfNotCancelled hold the task's lock, which is what makes a cancel wait.
 */
package com.bravazo.sharedlibrary.tasks;

/**
 * A background task as the loaders, caches and adapters see it: they may cancel it, ask whether it
 * was cancelled, and store a result only while it is still wanted.
 */
public interface ICancelTask {
    /** Starts the task. */
    void execute();

    boolean cancel(boolean mayInterruptIfRunning);

    boolean isCancelled();

    /**
     * Runs the action unless the task is cancelled, and returns whether it ran. A cancel that
     * arrives meanwhile waits until the action is done.
     */
    boolean runIfNotCancelled(Runnable action);
}
