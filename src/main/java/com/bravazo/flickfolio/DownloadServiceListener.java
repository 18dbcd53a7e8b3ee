/*
 * A one-method callback for download statistic changes; implementers must not assume they are on
 * the UI thread.
 */
package com.bravazo.flickfolio;

/**
 * Told by the sync service whenever its download statistics change. It may be called on the
 * service's thread.
 */
public interface DownloadServiceListener {
	public void downloadsChanged();
}
