/*
 * Shuts down the given executor and blocks until it has terminated, waiting in one-day slices. The
 * first interrupt while waiting escalates to shutdownNow, and the thread's interrupt flag is set
 * again once termination is reached. Above SDK 23 the common ForkJoinPool is left untouched.
 */
package com.bravazo.flickfolio;

import android.os.Build;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;

public final class Prefetcher$PrefetchPoolGallery$$ExternalSyntheticAutoCloseableForwarder0 {
    /* synthetic */ public static void shutdownAndAwait(ExecutorService $this) {
        if (Build.VERSION.SDK_INT <= 23 || $this != ForkJoinPool.commonPool()) {
            boolean terminated = $this.isTerminated();
            if (!terminated) {
                $this.shutdown();
                boolean interrupted = false;
                while (!terminated) {
                    try {
                        terminated = $this.awaitTermination(1L, TimeUnit.DAYS);
                    } catch (InterruptedException unused) {
                        // Only the first interrupt calls shutdownNow; later interrupts just keep
                        // the loop waiting.
                        if (!interrupted) {
                            $this.shutdownNow();
                            interrupted = true;
                        }
                    }
                }
                if (interrupted) {
                    Thread.currentThread().interrupt();
                }
            }
        }
    }
}
