package com.amazon.android.a.a;

import com.amazon.android.framework.i.a;
import com.amazon.android.framework.task.config.h;
import com.amazon.android.model.RequestId;

public class a_2 extends a {

    private static final String c = "a";
    private RequestId d;

    /**
     * Creates a request with the given id.
     */
    public a_2(final RequestId requestId) {
        super();
        this.d = requestId;
    }

    /**
     * Set the task for this sync request.
     */
    @Override
    protected void a(final h task) {
        // The task goes into the inherited field that e() checks.
        this.b_3 = task;
    }

    public RequestId d() {
        return d;
    }

    /**
     * Returns the inherited {@code a_4} value.
     */
    @Override
    public com.amazon.android.framework.i.b a() {
        // Exposes the inherited a_4 field unchanged.
        return a_4;
    }

    @Override
    public void b() {
        // do nothing
    }

    @Override
    public void c() {
        // do nothing
    }

    /**
     * Runs the task when one is set.
     */
    public void e() {
        // With no task set, b() runs instead, which here does nothing.
        if (null != b_3) {
            b_3.m();
        } else {
            b();
        }
    }

}
