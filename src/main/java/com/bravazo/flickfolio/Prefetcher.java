/*
 * Runs background prefetches of album images on two thread pools, one for thumbnails and one for
 * full gallery images, each ordered by a priority queue. enqueueThumbnails and enqueueGallery
 * start a new generation of the matching pool, filter the images, and submit one PrefetchRunnable
 * per eligible image, tagged with its list position and that generation. A restart or cancelAll
 * bumps the generation counters. runIfGenerationCurrent checks those counters under the class
 * lock, which lets a caller skip work left over from an older request. The pools and generation
 * counters are static fields shared by every caller.
 */
package com.bravazo.flickfolio;

import android.app.Activity;
import android.content.Context;

import com.bravazo.flickfolio.data.SnapAlbum;
import com.bravazo.flickfolio.data.SnapImage;
import com.bravazo.flickfolio.operations.Bravazo;
import com.bravazo.sharedlibrary.LoadLocalBitmap;
import com.bravazo.sharedlibrary.PhotoUtils;
import com.bravazo.sharedlibrary.RemoteConfig;

import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.RunnableFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class Prefetcher {
    /**
     * Byte budget of 4,194,304 bytes that caps how many local-album thumbnails are prefetched on
     * TV; see getThumbnailPrefetchCount.
     */
    private static final long LOCAL_TV_THUMBNAIL_BUDGET_BYTES = 4L * 1024L * 1024L;
    /**
     * Floor on that capped count, so large thumbnails still get a few prefetches.
     */
    private static final long MIN_LOCAL_TV_THUMBNAILS = 4;

    public static void enqueueThumbnails(Activity activity, Bravazo bravazo, SnapAlbum album, List<SnapImage> images) {
        enqueueImages(activity, bravazo, album, images, "thumbnail");
    }

    public static void enqueueGallery(Activity activity, Bravazo bravazo, SnapAlbum album, List<SnapImage> images) {
        enqueueImages(activity, bravazo, album, images, "image");
    }

    /**
     * Local and DLNA albums prefetch thumbnails whatever the remote config says; other albums
     * depend on the "prefetch_thumbnails" flag. A null album never qualifies.
     */
    public static boolean shouldPrefetchThumbnails(SnapAlbum album) {
        return album != null && (PhotoUtils.isLocalType(album.m_data) || PhotoUtils.isDLNA(album.m_data) || RemoteConfig.bool("prefetch_thumbnails"));
    }

    /**
     * DLNA albums never get gallery prefetch, even with the "prefetch_gallery" flag on; local
     * albums always qualify.
     */
    public static boolean shouldPrefetchGallery(SnapAlbum album) {
        return album != null && !PhotoUtils.isDLNA(album.m_data) && (PhotoUtils.isLocalType(album.m_data) || RemoteConfig.bool("prefetch_gallery"));
    }

    /**
     * Checks run in order: null items and local sub-album entries are rejected first, DLNA items
     * qualify only with a non-blank thumbnail URL, network videos are rejected, and anything else
     * is accepted.
     */
    static boolean canPrefetchThumbnail(SnapImage image) {
        if (image == null) {
            return false;
        }
        if (isUndownloadableLocalAlbum(image)) {
            return false;
        }
        if (PhotoUtils.isDLNA(image.m_data)) {
            return hasThumbnailResource(image);
        }
        if (PhotoUtils.isNetworkVideo(image.m_data)) {
            return false;
        }
        return true;
    }

    static boolean canPrefetchGallery(SnapImage image) {
        return image != null && !PhotoUtils.isDLNA(image.m_data);
    }

    private static boolean hasThumbnailResource(SnapImage image) {
        // The property must be a String with non-whitespace content; a missing value or a value of
        // another type counts as no resource.
        Object thumbnailResource = image.get(PhotoUtils.getPROP_THUMBNAIL_URL());
        return thumbnailResource instanceof String && !((String)thumbnailResource).trim().isEmpty();
    }

    /**
     * A local item counts as an album if isAlbum says so, its is-album property is Boolean TRUE,
     * or its id string starts with "local2.album"; non-local items never match.
     */
    private static boolean isUndownloadableLocalAlbum(SnapImage image) {
        if (!PhotoUtils.isLocalType(image.m_data)) {
            return false;
        }
        Object id = image.get("id");
        return image.isAlbum() ||
                Boolean.TRUE.equals(image.get(PhotoUtils.getPROP_IS_ALBUM())) ||
                (id instanceof String && ((String)id).startsWith("local2.album"));
    }

    /**
     * Clamps a negative candidate count to 0. Only for local albums on TV is the count also capped
     * by the byte budget, at 4 bytes per pixel of a square thumbnail. Example: size 256 gives
     * 262,144 bytes, and 4,194,304 / 262,144 = 16, so 40 candidates become 16. Size 1024 gives a
     * budget of 1, which is raised to the floor of 4.
     */
    static long getThumbnailPrefetchCount(Context context, SnapAlbum album, long candidateCount) {
        long cappedCount = Math.max(0, candidateCount);
        if (context != null && album != null && SDKHelper.isTV(context) && PhotoUtils.isLocalType(album.m_data)) {
            long thumbSize = LoadLocalBitmap.getThumbnailSize(context);
            // Math.max(1, ...) keeps a thumbnail size of 0 from causing a division by zero.
            long thumbBytes = Math.max(1, thumbSize * thumbSize * 4);
            long byteBudgetCount = Math.max(MIN_LOCAL_TV_THUMBNAILS, LOCAL_TV_THUMBNAIL_BUDGET_BYTES / thumbBytes);
            return Math.min(cappedCount, byteBudgetCount);
        }
        return cappedCount;
    }

    private static void enqueueImages(Activity activity, Bravazo bravazo, SnapAlbum album, List<SnapImage> images, String type) {
        try {
            // Prefetching happens only on Wi-Fi or for local albums; otherwise nothing is
            // restarted or queued.
            if (SDKHelper.isWIFI(activity) || PhotoUtils.isLocal(album.m_data)) {
                // Restarting first clears or replaces the pool and yields the new generation, so
                // tasks pending from the previous call are dropped before these are added.
                long generation = type.equals("thumbnail") ? restartThumbnails(activity) : restartGallery(activity);
                int prefetch = 0;
                for (SnapImage image : images) {
                    if (type.equals("thumbnail") ? canPrefetchThumbnail(image) : canPrefetchGallery(image)) {
                        PrefetchRunnable prefetchItem = new PrefetchRunnable(activity, bravazo, album, image, type, prefetch, generation);
                        if (type.equals("thumbnail"))
                            EXECUTOR.submit(prefetchItem);
                        else
                            GALLERY_EXECUTOR.submit(prefetchItem);
                    }
                    // The index advances for every image, skipped ones included, so each task
                    // carries its position in the full list rather than among the eligible images.
                    prefetch++;
                }
            }
        } catch (Throwable t) {
            Bravazo.log("", t);
        }
    }


    /**
     * Bumps the thumbnail generation. A running pool is reused after its pending queue is cleared;
     * a shut-down pool is replaced. TV devices use 2 threads, others 8.
     */
    public static synchronized long restartThumbnails(Context context) {
        THUMBNAIL_GENERATION++;
        int maximumPoolSize = context != null && SDKHelper.isTV(context) ? PrefetchPoolThumbnails.TV_POOL_SIZE : PrefetchPoolThumbnails.MAX_POOL_SIZE;
        if (EXECUTOR.isShutdown()) {
            EXECUTOR = new PrefetchPoolThumbnails(maximumPoolSize);
        }
        else {
            EXECUTOR.getQueue().clear();
            // The pool must never have a maximum below its core size, so when growing the maximum
            // is raised first and when shrinking the core is lowered first. Example: going from 8
            // to 2 sets core 2 then max 2; going from 2 to 8 sets max 8 then core 8.
            if (maximumPoolSize > EXECUTOR.getMaximumPoolSize()) {
                EXECUTOR.setMaximumPoolSize(maximumPoolSize);
                EXECUTOR.setCorePoolSize(maximumPoolSize);
            }
            else {
                EXECUTOR.setCorePoolSize(maximumPoolSize);
                EXECUTOR.setMaximumPoolSize(maximumPoolSize);
            }
        }
        return THUMBNAIL_GENERATION;
    }

    /**
     * The gallery pool is always discarded: shutdownNow interrupts the running task and drops
     * queued ones, and a fresh single-thread pool takes its place.
     */
    public static synchronized long restartGallery(Context context) {
        GALLERY_GENERATION++;
        GALLERY_EXECUTOR.shutdownNow();
        GALLERY_EXECUTOR = new PrefetchPoolGallery(PrefetchPoolGallery.MAX_POOL_SIZE);
        return GALLERY_GENERATION;
    }

    /**
     * A generation is current only if it equals the latest counter for its type; any type other
     * than "thumbnail" is compared with the gallery counter.
     */
    static synchronized boolean isGenerationCurrent(String type, long generation) {
        return "thumbnail".equals(type) ? generation == THUMBNAIL_GENERATION : generation == GALLERY_GENERATION;
    }

    /**
     * The check and the action run under the same class lock as the restart methods, so no restart
     * can bump the generation between the two.
     */
    static synchronized boolean runIfGenerationCurrent(String type, long generation, Runnable action) {
        if (!isGenerationCurrent(type, generation)) {
            return false;
        }
        action.run();
        return true;
    }

    /**
     * Invalidates both generations. Thumbnail threads stay alive with an empty queue, while the
     * gallery pool stays shut down until the next restartGallery replaces it.
     */
    public static synchronized void cancelAll() {
        THUMBNAIL_GENERATION++;
        GALLERY_GENERATION++;
        EXECUTOR.getQueue().clear();
        GALLERY_EXECUTOR.shutdownNow();
    }

    public static class PrefetchPoolThumbnails extends ThreadPoolExecutor {
        private final static int MAX_POOL_SIZE = 8;
        private final static int TV_POOL_SIZE = 2;

        /**
         * Core and maximum are both poolSize, so the thread count is fixed; threads run at minimum
         * priority so they yield to normal-priority threads.
         */
        public PrefetchPoolThumbnails(int poolSize) {
            super(poolSize, poolSize,
                1, TimeUnit.MINUTES,
                new PriorityBlockingQueue<Runnable>(),
                new ThreadFactory() {
                    public Thread newThread(Runnable r) {
                        Thread t = Executors.defaultThreadFactory().newThread(r);
                        t.setPriority(Thread.MIN_PRIORITY);
                        return t;
                    }
                });
        }

        /**
         * submit wraps each task through this hook, so every submitted Runnable must be a
         * PrefetchRunnable for the cast in PrefetchRunnableFuture to succeed.
         */
        protected <T> RunnableFuture<T> newTaskFor(Runnable runnable, T value) {
            return new PrefetchRunnableFuture<T>(runnable, value);
        }
    }

    public static class PrefetchPoolGallery extends ThreadPoolExecutor {
        /**
         * One thread, so gallery images are fetched one at a time in priority order.
         */
        private final static int MAX_POOL_SIZE = 1;

        public PrefetchPoolGallery(int poolSize) {
            super(poolSize, poolSize,
                1, TimeUnit.MINUTES,
                new PriorityBlockingQueue<Runnable>(),
                new ThreadFactory() {
                    public   Thread newThread(Runnable r) {
                        Thread t = Executors.defaultThreadFactory().newThread(r);
                        t.setPriority(Thread.MIN_PRIORITY);
                        return t;
                    }
                });
        }

        /**
         * Same wrapping as the thumbnail pool, which gives the priority queue comparable entries.
         */
        protected <T> RunnableFuture<T> newTaskFor(Runnable runnable, T value) {
            return new PrefetchRunnableFuture<T>(runnable, value);
        }
    }

    // Wraps a task and takes over its priority so it can be ordered on the priority queue
    private static class PrefetchRunnableFuture<T> extends FutureTask<T> implements Comparable<PrefetchRunnableFuture<T>> {
        /**
         * Read once at construction from the wrapped task's getPriority.
         */
        private final long m_priority;

        public PrefetchRunnableFuture(Runnable runnable, T result) {
            super(runnable, result);
            m_priority = ((PrefetchRunnable) runnable).getPriority();
        }

        /**
         * Ascending order, so the PriorityBlockingQueue hands out the task with the smallest
         * priority value first; equal values have no defined order.
         */
        public int compareTo(PrefetchRunnableFuture<T> other) {
            long left = m_priority;
            long right = other.m_priority;
            return left == right ? 0 : (left > right ? 1 : -1);
        }
    }

    /**
     * Generation counters start at 0 and are only ever incremented, by the restart methods and
     * cancelAll.
     */
    private static PrefetchPoolThumbnails EXECUTOR = new PrefetchPoolThumbnails(PrefetchPoolThumbnails.MAX_POOL_SIZE);
    private static long THUMBNAIL_GENERATION = 0;
    private static PrefetchPoolGallery GALLERY_EXECUTOR = new PrefetchPoolGallery(PrefetchPoolGallery.MAX_POOL_SIZE);
    private static long GALLERY_GENERATION = 0;
}
