package com.amazon.android.a.a;

import android.os.Bundle;

import com.amazon.android.manager.c_2;
import com.amazon.android.model.RequestId;

/**
 * 
 * Request handler responsible for running the metric sync request.
 * 
 * 
 */
public final class b implements c_2 {
	@Override
	public void a(final RequestId requestId,
			final Bundle metricBundle) {
		// A new request is built for each bundle and started at once through e().
		final com.amazon.android.a.a.a.b syncRequest = new com.amazon.android.a.a.a.b(
				requestId, metricBundle);
		syncRequest.e();
	}
}
