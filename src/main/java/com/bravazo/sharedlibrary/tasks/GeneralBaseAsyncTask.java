/*
 * Subclasses implement the no-argument doInBackground, and the final varargs override drops any
 * parameters. The pool's limit is Integer.MAX_VALUE, so each job gets a thread at once and never
 * waits.
 */
package com.bravazo.sharedlibrary.tasks;

/**
 * Base of one-off tasks of the shared library (such as testing a connection): each runs at once on
 * a thread of its own, and its work takes no parameters.
 */
public abstract class GeneralBaseAsyncTask<Params, Progress, Result> extends BaseAsyncTask<Params, Progress, Result> {

    private static final Pool sPool = new Pool(Integer.MAX_VALUE);

    protected abstract Result doInBackground();

    @Override
    protected final Result doInBackground(Params... params) {
        return doInBackground();
    }

    @Override
    protected Pool getPool() {
        return sPool;
    }
}
