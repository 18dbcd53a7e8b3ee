/*
 * Wraps a metric Bundle in a sync request whose constructor attaches the sync-metrics task built
 * from itself and that bundle; its callbacks do nothing.
 */
package com.amazon.android.a.a.a;

import android.os.Bundle;

import com.amazon.android.manager.sync.a_2;
import com.amazon.android.model.RequestId;

public final class b extends a_2 {

    private final Bundle c;

    public b(final RequestId requestId, final Bundle bundle) {
        super(requestId);
        this.c = bundle;
        a(new a(this, this.c));
    }

    @Override
    public void b() {
        // do nothing
    }

    @Override
    public void c() {
        // do nothing
    }
}
