package com.amazon.android.a;

import android.content.Context;
import android.os.Bundle;

import com.amazon.android.model.RequestId;

/**
 *
 * This class dispatches the metric sync to the request handler and holds the application
 * context.
 */
public class a_2 {
    /**
     * Logger.
     */
    private static final com.amazon.android.framework.n.c_2 a = new com.amazon.android.framework.n.c_2("AmazonAppstoreManager");
    /**
     * Tag.
     */
    private static String b = "a";
    /**
     * Shared instance.
     */
    private static a_2 c = new a_2();

    /**
     * Application context.
     */
    private Context e;
    /**
     * Request handler.
     */
    private c_2 d;

    /**
     * Empty constructor.
     */
    private a_2() { }

    /**
     * Stores the application context and obtains the request handler.
     *
     * @param context android app context
     */
    public void a(final Context context) {

        // The log happens before the null check, so a null context is still logged.
        a.a("AmazonAppstoreManager Context: " + context);
        if (context == null) {
            throw new IllegalArgumentException("Context cannot be null");
        }
        // Only the application context is kept, so an Activity passed in is not retained.
        this.e = context.getApplicationContext();
        // The handler may come back null. a(Bundle) then drops every sync with only a log line.
        d = b_2.a().a(e);
        if (d == null) {
            a.a("AmazonAppstoreManager requestHandler is null");
        }
    }

    /**
     * Returns the associated application context.
     *
     * @return Context
     */
    public Context a() {
        return e;
    }

    /**
     * Syncs the metrics.
     * Safe to call even before SDK initialization.
     * Ignores empty bundles.
     *
     * @param metricBundle bundle containing metrics to be synced
     */
    public void a(final Bundle metricBundle) {

        // Null or empty bundles are rejected before the handler is checked, so this works even
        // before a(Context) has run.
        if (metricBundle == null || metricBundle.isEmpty()) {
            a.a("Empty metric bundle, skipping sync");
            return;
        }
        if (d == null) {
            a.a("AmazonAppstoreManager requestHandler is null. Not syncing metrics");
            return;
        }

        a.a("Syncing metrics via Bundle with keys: " + metricBundle.keySet());
        // Each sync gets a fresh RequestId.
        final RequestId requestId = new RequestId();
        d.a(requestId, metricBundle);
    }

    /**
     * Returns the shared instance.
     * @return the shared instance
     */
    public static a_2 b() {
        // The instance is created at class load, never lazily.
        return c;
    }
}
