/*
 * Contract a sync service binder offers its clients: reading upload entries and the last status,
 * cancelling one or all uploads, clearing, checking whether it is running, and attaching or
 * removing listeners.
 */
package com.bravazo.flickfolio;

import com.bravazo.flickfolio.data.UploadData;

import java.util.List;

public interface SyncServiceBinder {
	public List<UploadData> getUploadData();

	public void cancel(UploadData data);

	public void cancel();

	public void clear();

	public boolean isRunning();

	public void setListener(UploadData data, UploadListener listener);

	public void setDownloadServiceListener(DownloadServiceListener listener);

	public void setUploadServiceListener(UploadServiceListener listener);

	public String getLastStatus();

	public void removeDownloadServiceListener();

}
