/*
 * A task passes from start on the caller's thread, to Job.run on a pool thread, to the callback
 * postFinish posts to the main thread, and each stage reads the task's flags under the task's own
 * lock. mStarted makes starting one-shot, mCancelled is set by cancel and read by run, the
 * callback and runIfNotCancelled, and mFinished, set just before the callback, makes later cancels
 * return false. mThread holds the worker only while doInBackground runs, so an interrupt reaches
 * only this task's work. Pool.restart ends queued jobs through the same postFinish path.
 */
package com.bravazo.sharedlibrary.tasks;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The task model of the app's loaders: doInBackground runs on the pool the subclass names, then
 * onPostExecute runs on the main thread with its result, or onCancelled if the task was cancelled
 * in the meantime, so a cancelled task never delivers its result.
 */
public abstract class BaseAsyncTask<Params, Progress, Result> implements ICancelTask {

    private static final Handler sMainHandler = new Handler(Looper.getMainLooper());

    private boolean mCancelled = false;
    private boolean mStarted = false;
    private boolean mFinished = false;
    private Thread mThread = null;

    /** The pool this task runs on. */
    protected abstract Pool getPool();

    protected abstract Result doInBackground(Params... params);

    protected void onPreExecute() {
    }

    protected void onPostExecute(Result result) {
    }

    protected void onCancelled(Result result) {
        onCancelled();
    }

    protected void onCancelled() {
    }

    /**
     * Starts the task; a task runs once only.
     */
    @SafeVarargs
    public final BaseAsyncTask<Params, Progress, Result> execute(final Params... params) {
        start(params);
        return this;
    }

    /** Starts the task with no parameters (doInBackground gets null). */
    @Override
    public final void execute() {
        // doInBackground receives null here, not an empty array, so a subclass that reads params
        // must allow for it.
        start(null);
    }

    private void start(Params[] params) {
        synchronized (this) {
            // Check and set happen under one lock, so of two racing calls only the first starts.
            if (mStarted)
                throw new IllegalStateException("Cannot execute task: the task has already been executed");
            mStarted = true;
        }
        // Runs on the caller's thread before the job is queued, so it always comes before
        // doInBackground.
        onPreExecute();
        getPool().submit(new Job<Params, Result>(this, params));
    }

    @Override
    public synchronized boolean cancel(boolean mayInterruptIfRunning) {
        // A cancel after doInBackground returns, but before the main-thread callback, still
        // returns true, and the result then goes to onCancelled instead of onPostExecute.
        if (mCancelled || mFinished)
            return false;
        mCancelled = true;
        if (mayInterruptIfRunning && mThread != null)
            mThread.interrupt();
        return true;
    }

    @Override
    public synchronized boolean isCancelled() {
        return mCancelled;
    }

    @Override
    public synchronized boolean runIfNotCancelled(Runnable action) {
        if (mCancelled)
            return false;
        action.run();
        return true;
    }

    private Result run(Params[] params) {
        synchronized (this) {
            // Cancelled while still queued: doInBackground is skipped and the callback gets null.
            if (mCancelled)
                return null;
            mThread = Thread.currentThread();
        }
        try {
            return doInBackground(params);
        } finally {
            synchronized (this) {
                mThread = null;
                // An interrupt meant for this task must not reach the next task on this thread.
                Thread.interrupted();
            }
        }
    }

    private void postFinish(final Result result) {
        sMainHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (BaseAsyncTask.this) {
                    // Set before the check, so from here on a cancel returns false and can't
                    // switch the callback chosen.
                    mFinished = true;
                }
                if (isCancelled())
                    onCancelled(result);
                else
                    onPostExecute(result);
            }
        });
    }

    private static final class Job<P, R> implements Runnable {
        final BaseAsyncTask<P, ?, R> mTask;
        final P[] mParams;

        Job(BaseAsyncTask<P, ?, R> task, P[] params) {
            mTask = task;
            mParams = params;
        }

        @Override
        public void run() {
            R result = null;
            try {
                // postFinish is in finally, so a throwing doInBackground still gets a callback
                // with null before the exception reaches the pool thread.
                result = mTask.run(mParams);
            } finally {
                mTask.postFinish(result);
            }
        }
    }

    /**
     * A pool of at most maxThreads threads with a first-come queue. restart() drops the tasks
     * still waiting (they are cancelled and get onCancelled); running tasks go on.
     */
    public static class Pool {
        private final ThreadPoolExecutor mExecutor;

        public Pool(int maxThreads) {
            // Core and maximum sizes are equal and the queue is unbounded, so threads grow to
            // maxThreads and then jobs wait in order; idle threads end after 30 seconds, down to
            // none.
            mExecutor = new ThreadPoolExecutor(maxThreads, maxThreads, 30, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
            mExecutor.allowCoreThreadTimeOut(true);
        }

        public int getMaxThreads() {
            return mExecutor.getMaximumPoolSize();
        }

        void submit(Runnable job) {
            mExecutor.execute(job);
        }

        public void restart() {
            List<Runnable> waiting = new ArrayList<Runnable>();
            mExecutor.getQueue().drainTo(waiting);
            for (Runnable runnable : waiting) {
                Job<?, ?> job = (Job<?, ?>) runnable;
                // The task is marked cancelled first, so the posted callback calls
                // onCancelled(null); jobs a thread has already taken are not in the queue and run
                // on.
                job.mTask.cancel(false);
                job.mTask.postFinish(null);
            }
        }
    }
}
