package com.amazon.android.a.a.a;

import android.os.Bundle;
import android.os.RemoteException;

import com.amazon.android.AmazonAppstoreService;
import com.amazon.android.manager.sync.a_2;
import com.amazon.android.framework.task.config.h;
import com.amazon.android.framework.task.scheduler.SchedulerType;
import com.amazon.android.framework.task.scheduler.d;
import com.amazon.c.a.j;

/**
 * Task to sync metrics.
 *
 */
@d(a = SchedulerType.BACKGROUND_TASK_SCHEDULER)
public final class a extends h {
    /**
     * Task name.
     */
    private static final String c = "sync_metrics";
    /**
     * Metric sync key.
     */
    private static final String d = "metricBatch";
    /**
     * Task ID.
     */
    private static final String e = "IAP_SYNCMET";

    /**
     * Creates a new task with metric Bundle.
     * @param request the parent request
     * @param metricBundle Bundle containing metrics to be synced
     */
    public a(final a_2 request, final Bundle metricBundle) {
        // The parent request's RequestId must be non-null, since its string form is passed as the
        // task identifier.
        super(request, c, "1.0", request.d().toString(),
        AmazonAppstoreService.SDK_VERSION, e);
        // The whole metric bundle is stored under the "metricBatch" key.
        a(d, metricBundle);
        b(false);
    }

    @Override
    protected boolean b(final j response)
    throws RemoteException, com.amazon.android.framework.c.b {
        // Every response counts as success, and its content is never inspected.
        return true;
    }
}
