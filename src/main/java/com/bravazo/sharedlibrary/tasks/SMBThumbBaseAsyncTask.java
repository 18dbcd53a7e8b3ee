package com.bravazo.sharedlibrary.tasks;

/**
 * Base of the tasks that load thumbnails from a network share: two at a time, since they share the connection to the server.
 */
public abstract class SMBThumbBaseAsyncTask<Params, Progress, Result> extends BaseAsyncTask<Params, Progress, Result> {

    private static Pool sPool = null;

    private static synchronized Pool pool() {
        if (sPool == null)
            sPool = new Pool(2);
        return sPool;
    }

    /** Sets up the pool on first use and returns its thread limit. */
    public static int getMaxThreads() {
        return pool().getMaxThreads();
    }

    /** Drops the waiting tasks, as when their screen is left; running ones finish. */
    public static void restart() {
        pool().restart();
    }

    @Override
    protected Pool getPool() {
        return pool();
    }
}
