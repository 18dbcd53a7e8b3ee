package com.amazon.android;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.amazon.android.a.a_2;
import com.amazon.android.metrics.b;
import com.amazon.android.framework.n.c_2;
import com.amazon.android.model.MetricData;
import com.amazon.android.model.MetricKey;

/**
 * Android service for handling Amazon AppStore requests.
 */
public final class AmazonAppstoreService extends Service {
    /**
     * Returns the SDK Version.
     */
    public static final String SDK_VERSION = "2.10.9.0";

    /**
     * Shared by every instance and by the static methods.
     */
    private static final c_2 LOGGER = new c_2("AmazonAppstoreService");

    /**
     * Every bind returns this same binder. A caller in the same process can reach the running
     * service through its a() method.
     */
    private final IBinder localBinder = new a();

    /**
     * Provides IBinder.
     * <p/>
     * {@inheritDoc}
     */
    @Override
    public IBinder onBind(final Intent intent) {
        return localBinder;
    }

    /**
     * Initializes the Amazon Appstore SDK.
     *
     * @param context the Android {@link Context} to inject
     */
    public static void initializeAmazonAppstoreService(final Context context) {
        a_2.b().a(context);
    }

    /**
     * Records a metric with associated data to be synced.
     * Metrics are synced automatically when queue reaches 30 metrics or after 30 seconds.
     *
     * @param metric the metric type to record
     * @param metricData the metric data to be sent
     */
    public static void recordMetric(final MetricKey metric, final MetricData metricData) {
        // metric must not be null, because getValue() is called before anything is queued.
        LOGGER.a("Recording metric " + metric.getValue());
        // The timestamp is taken here at the call, not when the metric is later sent.
        b.a().a(metric.getValue(), metricData,
            System.currentTimeMillis());
    }

    /**
     * Records a metric without associated data to be synced.
     * Metrics are synced automatically when queue reaches 30 metrics or after 30 seconds.
     *
     * @param metric the metric type to record
     */
    public static void recordMetric(final MetricKey metric) {
        // The two-argument overload logs again, so this path writes two log lines per metric.
        LOGGER.a("Recording metric " + metric.getValue());
        recordMetric(metric, null);
    }

    private class a extends Binder {

        /**
         * Gets the Amazon AppStore Service.
         *
         * @return the Amazon AppStore Service
         */
        public AmazonAppstoreService a() {
            // Returns the enclosing service instance itself.
            return AmazonAppstoreService.this;
        }

    }

}
