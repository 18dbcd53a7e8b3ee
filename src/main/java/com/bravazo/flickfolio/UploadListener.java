/*
 * Callback for a change in one queued upload's status or progress; it receives that upload's data.
 */
package com.bravazo.flickfolio;

import com.bravazo.flickfolio.data.UploadData;

/**
 * Told by the sync service whenever the status or progress of one queued upload changes. It may
 * be called on the service's thread.
 */
public interface UploadListener {
	public void changed(UploadData data);
}
