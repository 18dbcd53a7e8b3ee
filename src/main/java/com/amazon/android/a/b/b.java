/*
 * Collects metric events in a concurrent queue and sends them in batches as an Android Bundle.
 * Each recorded event is queued, then c() checks whether 30 events wait or 30 seconds have passed
 * since the last flush. If so, b() drains the queue under the write lock, splits events into IAP
 * and SSI lists and hands the batch to the shared a_2 dispatcher. One lazily created instance
 * holds the queue, lock, flush time and session id.
 */
package com.amazon.android.a.b;

import android.content.Context;
import android.os.Bundle;

import com.amazon.android.manager.a_2;
import com.amazon.android.framework.n.c_2;
import com.amazon.android.framework.task.config.j;
import com.amazon.android.model.MetricData;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Queues up metrics and sends them together in batches.
 *
 * Thread-safe implementation that manages metric collection and batch sending.
 * Metrics are sent when the queue reaches 30 items or after 30 seconds since the last send.
 */
public class b {
    private static final String c = "MetricManager";
    private static final int d = 30;
    private static final long e = 30_000; // 30 seconds
    private static final String f = "name";
    private static final String g = "fulfillmentStatus";
    private static final String h = "requestId";
    private static final String i = "sessionId";
    private static final String j = "receipts";
    private static final String k = "timestamp";
    /**
     * Name prefix that sends an event to the ssiMetrics list; every other name goes to iapMetrics.
     */
    private static final String l = "SSI";
    private static final String m = "iapMetrics";
    private static final String n = "ssiMetrics";
    /**
     * b() calls d() on this before each flush; a false result discards everything queued.
     */
    @com.amazon.android.framework.j.a
    j a;
    private static b o;
    private static final c_2 b = new c_2("MetricManager");
    private Context s;
    private boolean t = false;

    // Thread-safe queue for metrics
    private final ConcurrentLinkedQueue<a> p = new ConcurrentLinkedQueue<>();
    private final ReentrantReadWriteLock r = new ReentrantReadWriteLock();
    /**
     * Time of the last flush; it starts at construction, so the first 30-second window counts from
     * when the singleton is created.
     */
    private long q = System.currentTimeMillis();
    /**
     * One random id per manager instance, stamped on every event as sessionId, so all batches from
     * this instance share it.
     */
    private final String u = UUID.randomUUID().toString();

    private b() {
    }

    public static synchronized b a() {
        if (o == null) {
            o = new b();
        }
        return o;
    }

    public void a(Context context) {
    if (context == null) {
         b.a("MetricManager Context cannot be null");
            return;
        }
        // Singleton: prevent re-initialization
        if (this.s != null) {
            return;
        }
        this.s = context.getApplicationContext();
        this.t = true;
        b.a("MetricManager initialized with context: " + s.getPackageName());
    }

    public void a(String metricName, MetricData metricData, long timeMillis) {
        if (metricName == null || metricName.trim().isEmpty()) {
            b.a("Metric name cannot be null or empty");
            return;
        }

        // Exceptions while building, queuing, logging or checking the flush are caught and logged
        // rather than passed to the caller.
        try {
            a metricEvent = new a(metricName, metricData, timeMillis);

            p.offer(metricEvent);
            b.b("Added metric: " + metricName);
            if (metricData != null)
                b.a("Added metric: " + metricName + " (queue size: " + p.size() + ") and bundle " + metricData.toJSON());
            else
                b.a("Added metric: " + metricName + " (queue size: " + p.size() + ")");
            // The flush condition is checked here on each added metric, so with no further records
            // queued events wait until a later call reaches c() or b() runs.
            c();

        } catch (Exception e) {
            b.a("Error adding metric: " + e.getMessage());
        }
    }

    public void b() {
        // When metrics are not supported the queue is cleared, so those events are dropped rather
        // than kept for later.
        if(!a.d()) {
            b.a("SDK metric is not supported. Not syncing metrics.");
            p.clear();
            return;
        }

        // The write lock makes drain, timestamp update and send one step and holds off other
        // threads' c() checks meanwhile.
        r.writeLock().lock();
        try {
            // Get all metrics from the queue
            List<a> metricsToSend = new ArrayList<>();
            a event;
            // poll drains until empty; events offered during the drain are taken too, since offer
            // does not need the lock.
            while ((event = p.poll()) != null) {
                metricsToSend.add(event);
            }

            if (metricsToSend.isEmpty()) {
                b.a("No metrics to flush");
                return;
            }

            b.a("Flushing " + metricsToSend.size() + " metrics");

            // Update last flush time before sending
            q = System.currentTimeMillis();
            b.a("Updated lastFlushTimeMs to: " + q);

            // Because q was already reset, a failure while building or sending still restarts the
            // 30-second window, and drained events are not re-queued.
            Bundle metricBundle = a(metricsToSend);

            b.a("Created Bundle with " + metricsToSend.size() + " metrics" + metricBundle.toString() );

            try {
                // Sync metricBundle via a_2
                a_2.b().a(metricBundle);
            } catch (Exception e) {
                b.a("Error sending metrics bundle: " + e.getMessage());
            }

        } catch (Exception e) {
            b.a("Error flushing metrics: " + e.getMessage());
        } finally {
            r.writeLock().unlock();
        }
    }

    /**
     * Check if we need to auto-flush based on queue size or time since last flush.
     * Thread-safe check that triggers flush if needed.
     */
    private void c() {
        r.readLock().lock();
        try {
            // Example: with q ten seconds old, the 30th queued event triggers a flush; with one
            // event queued, a call 30000 ms after q triggers it too.
            int queueSize = p.size();
            long currentTimeMs = System.currentTimeMillis();
            long timeSinceLastFlush = currentTimeMs - q;

            // Check if we need to flush based on conditions
            if (queueSize >= d || timeSinceLastFlush >= e) {
                b.a("Auto-flush triggered: size=" + queueSize +
                        ", age=" + timeSinceLastFlush + "ms");

                // Release the read lock; flush takes the write lock
                r.readLock().unlock();
                // The read lock was released just before: ReentrantReadWriteLock cannot upgrade a
                // read hold to a write hold, so b() would otherwise block forever.
                b();
            }
        } finally {
            // getReadHoldCount counts this thread's holds, so the unlock runs only when the flush
            // branch did not already release it.
            if (r.getReadHoldCount() > 0) {
                r.readLock().unlock();
            }
        }
    }

    private Bundle a(final List<a> metrics) {
        Bundle bundle = new Bundle();

        final ArrayList<Bundle> iapList = new ArrayList<>();
        final ArrayList<Bundle> ssiList = new ArrayList<>();

        for (final a metricEvent : metrics) {
            final Bundle metricBundle = new Bundle();
            metricBundle.putString(f, metricEvent.a());
            metricBundle.putLong(k, metricEvent.c());
            metricBundle.putString(i, u);


            a(metricBundle, metricEvent.b());

            // SSI_LOGIN_SUCCESS lands in ssiList and IAP_PUR in iapList; the prefix match is
            // case-sensitive.
            if (metricEvent.a().startsWith(l)){
                ssiList.add(metricBundle);
            } else {
                iapList.add(metricBundle);
            }
        }

        bundle.putParcelableArrayList(m, iapList);
        bundle.putParcelableArrayList(n, ssiList);

        return bundle;
    }

    private void a(final Bundle metricBundle, final MetricData metricData) {
        // Null metric data adds nothing; each optional field is copied only when present, and
        // receipts only when non-empty, into a new list.
        if (metricData != null) {
            // Add the other data if available
            if (metricData.getRequestId() != null) {
                metricBundle.putString(h, metricData.getRequestId());
            }

            if (metricData.getReceipts() != null && !metricData.getReceipts().isEmpty()) {
                metricBundle.putStringArrayList(j, new ArrayList<>(metricData.getReceipts()));
            }

            if (metricData.getFulfillmentStatus() != null) {
                metricBundle.putString(g, metricData.getFulfillmentStatus());
            }
           }
    }

    /**
     * Internal class to hold metric events.
     */
    private static class a {
        private final String a;
        private final MetricData b;
        private final long c;

        public a(String name, MetricData data, long currentTimeMillis) {
            this.a = name;
            this.b = data;
            this.c = currentTimeMillis;
        }

        public String a() { return a; }
        public MetricData b() { return b; }
        public long c() { return c; }
    }
}
