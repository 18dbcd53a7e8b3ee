/*
 * All subclasses share one static pool, sized from the processor count when the class loads, and
 * getMaxThreads reports that size.
 */
package com.bravazo.sharedlibrary.tasks;

/**
 * Base of the tasks that load thumbnails from the photo service or the device: a small pool of its own, so a grid full of thumbnails can't hold up the full-size images.
 */
public abstract class ThumbBaseAsyncTask<Params, Progress, Result> extends BaseAsyncTask<Params, Progress, Result> {

    /**
     * Clamped to 2..4: one processor gives 2, three give 3, eight give 4.
     */
    private static final Pool sPool = new Pool(Math.max(2, Math.min(4, Runtime.getRuntime().availableProcessors())));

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
