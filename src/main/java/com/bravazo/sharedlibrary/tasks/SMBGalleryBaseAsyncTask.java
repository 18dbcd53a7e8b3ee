/*
 * All subclasses share one single-thread static pool, so these loads run one after another in
 * submission order. The pool is private and has no restart, so its queue is never drained.
 */
package com.bravazo.sharedlibrary.tasks;

/**
 * Base of the tasks that load full-size images from a network share: one at a time over the connection to the server.
 */
public abstract class SMBGalleryBaseAsyncTask<Params, Progress, Result> extends BaseAsyncTask<Params, Progress, Result> {

    private static final Pool sPool = new Pool(1);

    /** The pool's thread limit. */
    public static int getMaxThreads() {
        return sPool.getMaxThreads();
    }

    @Override
    protected Pool getPool() {
        return sPool;
    }
}
