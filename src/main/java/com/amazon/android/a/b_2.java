package com.amazon.android.a;

import android.app.Application;
import android.content.Context;

import com.amazon.android.manager.sync.b;
import com.amazon.android.a.c.a;

/**
 *
 * Returns the request handler, creating it once.
 */
public final class b_2 {

    /**
     * Class name.
     */
    private static final String b = b_2.class.getName();
    /**
     * Instance.
     */
    private static b_2 a = new b_2();

    /**
     * Private constructor to prevent instantiation.
     */
    private b_2() {
        super();
    }

    /**
     * Returns the shared instance.
     */
    public static b_2 a() {
        return a;
    }

    /**
     * Handler.
     */
    private static volatile c_2 c;

    /**
     * Returns the handler.
     *
     * @param context Android context
     * @return the request handler
     */
    public c_2 a(final Context context) {

        // This is double-checked locking. The volatile field ensures other threads see the fully
        // built handler.
        if (null == c) {
            synchronized (b_2.class) {
        // Once set, the handler never changes, so the context of later calls is ignored.
        if (null == c) {
            // The application context must be an Application, or the cast throws
            // ClassCastException.
            if (com.amazon.android.a_2.a((Application) context
                .getApplicationContext())) {
                        c = new a();
            } else {
                        c = new b();
                    }
                }
            }
        }

        return c;
    }
}
