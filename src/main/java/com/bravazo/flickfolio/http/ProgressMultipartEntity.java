/*
 * Takes upload progress from HttpUtils and shows it in the uploading list: each callback is posted
 * to the UI thread, stored in the UploadData's m_progress and followed by a refresh of the list
 * adapter.
 */
package com.bravazo.flickfolio.http;

import android.app.Activity;
import android.widget.ListView;

import com.bravazo.flickfolio.UploadingActivity;
import com.bravazo.flickfolio.adapters.UploadingListAdapter;
import com.bravazo.flickfolio.data.UploadData;
import com.bravazo.flickfolio.operations.Bravazo;
import com.bravazo.sharedlibrary.HttpUtils;

public class ProgressMultipartEntity implements HttpUtils.Companion.HttpProgress {
    UploadData data;

    public ProgressMultipartEntity(UploadData data) {
        this.data = data;
    }

    @Override
    public void publishProgress(final int progress) {
		try {
			// Progress is dropped when the upload size is zero or no screen is attached.
			if (data != null && data.m_size != 0L && data.m_activity != null) {
				Activity fa = data.m_activity.getActivity();
				if (fa != null) {
					fa.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// Checked again on the UI thread because the attached screen can be
							// cleared between posting and running.
							if (data != null && data.m_activity != null) {
								data.m_progress = progress;
								ListView lv = ((UploadingActivity) data.m_activity).getListView();
								if (lv != null) {
									UploadingListAdapter ula = (UploadingListAdapter) lv.getAdapter();
									ula.notifyDataSetChanged();
								}
							}
						}
					});
				}
			}
		} catch (Throwable t) {
			Bravazo.log("", t);
		}
    }
}
