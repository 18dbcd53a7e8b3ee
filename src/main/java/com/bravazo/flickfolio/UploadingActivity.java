/*
 * Shows the upload queue held by the sync service and lets the user cancel, clear or retry it. The
 * service binder comes from the host activity's m_service field, so the host must be an
 * UploaderActivity and, for retry, also a ServiceConnection. onCreateView builds a list adapter
 * from the service's upload data, scrolls to the first item whose status is neither 2 nor -2, and
 * sets button states through calculateEnablement. It then registers itself as the service's
 * listener, so uploadsChanged later rebuilds the adapter. The clear and retry buttons restart
 * SyncService with an intent and rebuild the list locally.
 */
package com.bravazo.flickfolio;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.bravazo.flickfolio.adapters.UploadingListAdapter;
import com.bravazo.flickfolio.data.UploadData;

import java.util.ArrayList;

public class UploadingActivity extends Fragment implements UploadServiceListener {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Lets this fragment take part in the host's options menu callbacks.
		this.setHasOptionsMenu(true);
	}

	/**
	 * Returns null when detached, or when the host has not bound the service by the end of the
	 * wait. The wait is 40 sleeps of 100 ms on the calling thread, and is skipped on the UI thread,
	 * where the callers here run.
	 */
	public SyncServiceBinder getService() {
		// The casts below need an attached host, so a detached fragment returns null early.
		if (getActivity() == null) {
			return null;
		}
		// wait up to 4 seconds for the activity to bind the service
		for (int i = 0; Looper.myLooper() != Looper.getMainLooper()
				&& ((UploaderActivity) getActivity()).m_service == null && i < 4000; i += 100) {
			try {
				Thread.sleep(100);
			} catch (Exception e) {
			}
		}
		// Throws ClassCastException if the host is not an UploaderActivity.
		return ((UploaderActivity) getActivity()).m_service;
	}

	public ListView getListView() {
		View view = getView();
		if (view != null) {
			// Null before onCreateView has run or after the view is destroyed.
			return (ListView) view.findViewById(R.id.list);
		} else {
			return null;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.uploading, container, false);

		((TextView) view.findViewById(R.id.nophotos)).setText(R.string.loading);
		view.findViewById(R.id.cancel).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Reads the field directly instead of calling getService, so the click never waits
				// and does nothing while unbound.
				if (((UploaderActivity) getActivity()).m_service != null) {
					((UploaderActivity) getActivity()).m_service.cancel();
				}
			}
		});

		view.findViewById(R.id.clear).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Sends an empty list with the reset flag to the service, then shows an empty
				// adapter locally. calculateEnablement sees count 0, shows the no-photos text and
				// disables cancel.
				Intent i = new Intent();
				i.setClass(getActivity(), SyncService.class);
				i.putExtra("UploadData", new ArrayList<UploadData>());
				i.putExtra("reset", true);
				getActivity().startService(i);
				ArrayList<UploadData> uploads = new ArrayList<UploadData>();
				UploadingListAdapter adapter = new UploadingListAdapter(UploadingActivity.this, uploads);
				((ListView) getView().findViewById(R.id.list)).setAdapter(adapter);
				// These visibilities must be set before calculateEnablement, because its
				// empty-list branch changes only the cancel button's enabled state, not
				// visibility.
				getView().findViewById(R.id.clear).setVisibility(View.GONE);
				getView().findViewById(R.id.retry).setVisibility(View.GONE);
				getView().findViewById(R.id.cancel).setVisibility(View.VISIBLE);
				calculateEnablement(getView());

			}
		});
		view.findViewById(R.id.retry).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// getService is called again on each use below and is assumed to stay non-null for
				// the rest of the click.
				if (getService() == null) {
					return;
				}
				UploadingListAdapter adapter = new UploadingListAdapter(UploadingActivity.this, getService().getUploadData());
				int count = adapter.getCount();
				for (int i = 0; i < count; i++) {
					UploadData ud = (UploadData) adapter.getItem(i);
					// Picks the first item that is neither 2 nor -2. For statuses [2, -2, 0] it
					// selects index 2.
					if (ud.m_status != 2L && ud.m_status != -2L) {
						((ListView) getView().findViewById(R.id.list)).setSelection(i);
						break;
					}
				}
				// Runs before setAdapter below, so it reads the ListView's previous adapter and
				// the statuses before reset.
				calculateEnablement(getView());
				// reset failed uploads so they are sent again
				for (int i = 0; i < count; i++) {
					UploadData ud = (UploadData) adapter.getItem(i);
					if (ud.m_status == -2L) {
						ud.m_status = -1L;
					}
				}
				((ListView) getView().findViewById(R.id.list)).setAdapter(adapter);
				// Unlike clear, this intent carries no reset extra, only the service's current
				// upload data.
				Intent i = new Intent();
				i.setClass(getActivity(), SyncService.class);
				i.putExtra("UploadData", (ArrayList<UploadData>) getService().getUploadData());
				getActivity().startService(i);
				getView().findViewById(R.id.clear).setVisibility(View.GONE);
				getView().findViewById(R.id.retry).setVisibility(View.GONE);
				getView().findViewById(R.id.cancel).setVisibility(View.VISIBLE);
				// Needs the host to implement ServiceConnection, or the cast throws.
				getActivity().bindService(new Intent(getActivity(), SyncService.class), (ServiceConnection) (getActivity()),
						Context.BIND_AUTO_CREATE);
			}
		});

		// Both stay hidden unless calculateEnablement finds that every item has failed.
		view.findViewById(R.id.clear).setVisibility(View.GONE);
		view.findViewById(R.id.retry).setVisibility(View.GONE);
		((ListView) view.findViewById(R.id.list)).setFastScrollEnabled(false);
		SDKHelper.setFastScrollThumbColor((ListView) view.findViewById(R.id.list), getResources().getColor(R.color.accent));

		// Callers here run on the UI thread, so this does not wait. If it returns null, the
		// loading text stays, no adapter is set and no listener is registered.
		SyncServiceBinder service = getService();
		if (service == null) {
			return view;
		}

		UploadingListAdapter adapter = new UploadingListAdapter(this, service.getUploadData());
		((ListView) view.findViewById(R.id.list)).setAdapter(adapter);
		int count = adapter.getCount();
		for (int i = 0; i < count; i++) {
			UploadData ud = (UploadData) adapter.getItem(i);
			if (ud.m_status != 2L && ud.m_status != -2L) {
				((ListView) view.findViewById(R.id.list)).setSelection(i);
				break;
			}
		}
		calculateEnablement(view);
		// After this, the service reports changes through uploadsChanged.
		getService().setUploadServiceListener(this);
		return view;
	}

	public void calculateEnablement(View view) {
		// Expects the list to already have an adapter, since getAdapter is dereferenced directly.
		if (((ListView) view.findViewById(R.id.list)).getAdapter().getCount() > 0) {
			// Stays true only if every item is -2. [-2, -2] shows clear and retry and hides
			// cancel; [-2, 1] just enables cancel.
			boolean allfailed = true;
			int count = ((ListView) view.findViewById(R.id.list)).getAdapter().getCount();
			for (int i = 0; i < count; i++) {
				UploadData ud = (UploadData) ((ListView) view.findViewById(R.id.list)).getAdapter().getItem(i);
				if (ud.m_status != -2L) {
					allfailed = false;
					break;
				}
			}
			view.findViewById(R.id.list).setVisibility(View.VISIBLE);
			view.findViewById(R.id.nophotos).setVisibility(View.GONE);
			if (allfailed) {
				view.findViewById(R.id.clear).setVisibility(View.VISIBLE);
				view.findViewById(R.id.retry).setVisibility(View.VISIBLE);
				view.findViewById(R.id.cancel).setVisibility(View.GONE);
			} else {
				// In this branch the clear, retry and cancel visibilities are left as they were.
				view.findViewById(R.id.cancel).setEnabled(true);
			}
		} else {
			view.findViewById(R.id.list).setVisibility(View.GONE);
			((TextView) view.findViewById(R.id.nophotos)).setText(R.string.error_nouploadphotos);
			view.findViewById(R.id.nophotos).setVisibility(View.VISIBLE);
			view.findViewById(R.id.cancel).setEnabled(false);
		}
	}

	@Override
	public void uploadsChanged() {
		final Activity activity = getActivity();
		if (activity != null) {
			// View changes are posted to the UI thread because this callback can be invoked from
			// outside it.
			activity.runOnUiThread(new Runnable() {
				public void run() {
					View view = getView();
					// Null once the fragment's view is destroyed, so late notifications are
					// dropped.
					if (view != null) {
						ListView lv = (ListView) view.findViewById(R.id.list);
						if (lv != null) {
							lv.setAdapter(new UploadingListAdapter(UploadingActivity.this, getService().getUploadData()));
							calculateEnablement(getView());
						}
					}
				}
			});
		}
	}

	/**
	 * Both delegates need a bound service; getService returning null would throw here.
	 */
	public void cancel(UploadData ud) {
		getService().cancel(ud);
	}

	public void setStatusListener(UploadData ud, UploadListener listener) {
		getService().setListener(ud, listener);
	}

}
