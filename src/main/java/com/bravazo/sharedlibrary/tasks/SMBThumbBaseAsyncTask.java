/*
 * All subclasses share one static two-thread pool, apart from the single-thread full-size share
 * pool, so thumbnails and a full-size image can load at once; restart cancels only queued
 * thumbnail jobs.
 */
package com.bravazo.sharedlibrary.tasks;

/**
 * Base of the tasks that load thumbnails from a network share: two at a time, since they share the connection to the server.
 */
public abstract class SMBThumbBaseAsyncTask<Params, Progress, Result> extends BaseAsyncTask<Params, Progress, Result> {

    private static final Pool sPool = new Pool(2);

    /** The pool's thread limit. */
    public static int getMaxThreads() {
        return sPool.getMaxThreads();
    }

    /** Drops the waiting tasks, as when their screen is left; running ones finish. */
    public static void restart() {
        sPool.restart();
    }

    @Override
    protected Pool getPool() {
        return sPool;
    }
}
