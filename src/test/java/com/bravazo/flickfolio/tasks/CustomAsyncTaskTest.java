/*
 * Tests the task base class that loaders and screen tasks rest on, using a Recorder whose
 * doInBackground blocks on a latch so the test decides when the work ends. The main looper is
 * pumped by hand until onPostExecute or onCancelled records something. One test checks result
 * delivery against cancel. The other restarts an SMBGalleryBaseAsyncTask pool while one task runs
 * and another is queued.
 */
package com.bravazo.flickfolio.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.bravazo.sharedlibrary.tasks.SMBGalleryBaseAsyncTask;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The task model every loader and screen task rests on: results, cancel and the pools' restart. */
@RunWith(RobolectricTestRunner.class)
public class CustomAsyncTaskTest {

    /** Records which of the main-thread callbacks ran. */
    static class Recorder {
        String delivered = null;
        boolean cancelled = false;
        boolean ranInBackground = false;
        /**
         * started tells the test that the background work has begun, and release holds that work
         * until the test counts it down. The five-second bound keeps a missed countdown from
         * hanging the test.
         */
        final CountDownLatch started = new CountDownLatch(1);
        final CountDownLatch release = new CountDownLatch(1);

        String work() {
            ranInBackground = true;
            started.countDown();
            try {
                release.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                return "interrupted";
            }
            return "done";
        }

        void await() throws InterruptedException {
            // Under Robolectric the callbacks run on the paused main looper, so it is idled up to
            // 500 times with 10 ms sleeps, about five seconds. The loop stops as soon as either
            // callback has recorded.
            for (int i = 0; i < 500 && delivered == null && !cancelled; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
        }
    }

    static class Task extends CustomAsyncTask<Object, Void, String> {
        final Recorder r = new Recorder();

        @Override
        protected String doInBackground(Object... params) {
            return r.work();
        }

        @Override
        protected void onPostExecute(String result) {
            r.delivered = result;
        }

        @Override
        protected void onCancelled() {
            r.cancelled = true;
        }
    }

    static class SMBTask extends SMBGalleryBaseAsyncTask<Object, Void, String> {
        final Recorder r = new Recorder();

        /**
         * Exposes the protected getPool so the test can restart the pool the task was submitted
         * to.
         */
        Pool pool() {
            return getPool();
        }

        @Override
        protected String doInBackground(Object... params) {
            return r.work();
        }

        @Override
        protected void onPostExecute(String result) {
            r.delivered = result;
        }

        @Override
        protected void onCancelled() {
            r.cancelled = true;
        }
    }

    @Test
    public void resultReachesTheMainThreadUnlessCancelled() throws Exception {
        Task done = new Task();
        done.execute();
        done.r.release.countDown();
        done.r.await();
        assertEquals("done", done.r.delivered);
        assertFalse(done.r.cancelled);

        Task cancelled = new Task();
        cancelled.execute();
        // Waiting for started makes sure cancel hits a task that is already running, not one still
        // queued.
        assertTrue(cancelled.r.started.await(5, TimeUnit.SECONDS));
        assertTrue(cancelled.cancel(true));
        cancelled.r.await();
        assertEquals(null, cancelled.r.delivered);
        assertTrue(cancelled.r.cancelled);
        // What a cache would store for the cancelled task is dropped.
        assertFalse(cancelled.runIfNotCancelled(() -> { throw new AssertionError("ran after cancel"); }));
    }

    @Test
    public void restartDropsTheWaitingTasksOnly() throws Exception {
        SMBTask running = new SMBTask();
        SMBTask waiting = new SMBTask();
        running.execute();
        // running must be inside doInBackground before waiting is submitted. The test relies on
        // waiting still being queued behind it when the pool restarts.
        assertTrue(running.r.started.await(5, TimeUnit.SECONDS));
        waiting.execute();

        // The restart happens while running is still blocked on release, so it can only drop the
        // queued task. The asserts below check that running still delivers "done" and waiting is
        // cancelled without having run.
        running.pool().restart();
        running.r.release.countDown();
        running.r.await();
        waiting.r.await();

        assertEquals("done", running.r.delivered);
        assertTrue(waiting.r.cancelled);
        assertFalse(waiting.r.ranInBackground);
    }
}
