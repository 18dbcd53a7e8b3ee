package com.bravazo.sharedlibrary.tasks;

/**
 * Base of the tasks that load thumbnails from the photo service or the device: a small pool of its own, so a grid full of thumbnails can't hold up the full-size images.
 */
public abstract class ThumbBaseAsyncTask<Params, Progress, Result> extends BaseAsyncTask<Params, Progress, Result> {

    private static Pool sPool = null;

    private static synchronized Pool pool() {
        if (sPool == null)
            sPool = new Pool(Math.max(2, Math.min(4, Runtime.getRuntime().availableProcessors())));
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
