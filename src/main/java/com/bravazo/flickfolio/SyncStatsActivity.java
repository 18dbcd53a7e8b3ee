/*
 * Shows synchronization statistics and offers controls to force a sync, stop it, or delete
 * downloads. onCreate wires the three buttons, binds to SyncService with this activity as the
 * connection, and calls populate. Once connected, the binder gets this activity as its download
 * listener, and downloadsChanged refreshes the stats and buttons on the UI thread. populate reads
 * per-user counters from preferences whose keys end with the "currentUser" value, while
 * calculateButtons shows either the force-on and delete buttons or the stop button depending on
 * whether the service is running.
 */
package com.bravazo.flickfolio;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bravazo.flickfolio.operations.Bravazo;
import com.bravazo.flickfolio.tasks.DeleteDownloadsAsyncTask;

import java.io.File;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class SyncStatsActivity extends SnapCompatLockActivity implements IProgress, ServiceConnection, DownloadServiceListener {
	private DateFormat			m_formatter			= null;
	private MaterialDialog		m_progressDialog	= null;
	private Button				m_forceOnButton		= null;
	private Button				m_forceOffButton	= null;
	private Button				m_deleteDownloads	= null;
	private SyncServiceBinder	m_service			= null;
	/**
	 * Bytes per megabyte. Sizes are divided by it with integer division, so 1,572,864 bytes (1.5
	 * MB) shows as 1MB.
	 */
	private static final long	MB					= 1024 * 1024;

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.syncstats);
		setTitle(R.string.settings_autostats);
		SDKHelper.homeUp(this);

		m_formatter = SimpleDateFormat.getDateTimeInstance(SimpleDateFormat.MEDIUM, SimpleDateFormat.SHORT);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		// A missing user becomes "", so the stat keys still resolve; for example, the key is then
		// just "SyncDate".
		String currentUser = prefs.getString("currentUser", null);
		if (currentUser == null)
			currentUser = "";

		boolean isAutoUpload = prefs.getBoolean("autoupload", false);
		boolean isSync = prefs.getBoolean("synchronize", false);
		m_forceOnButton = (Button) findViewById(R.id.forcebutton);
		// The label switches to force-download when auto-upload is off or the Constants flag
		// checked here is true.
		if (Constants.AMAZON || !isAutoUpload)
			m_forceOnButton.setText(R.string.forcedownload);
		if (!isAutoUpload && !isSync)
			m_forceOnButton.setVisibility(View.GONE);

		m_forceOnButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// On yes, the dialog starts SyncService with the "forceon" extra and then
				// recomputes the buttons; on no, it only closes.
				MaterialDialog dialog = new MaterialDialog.Builder(SyncStatsActivity.this).title(R.string.forcedownloads).content(R.string.forcewarning).positiveText(R.string.dialog_yes).positiveFocus(true).onPositive(new MaterialDialog.SingleButtonCallback() {
					@Override
					public void onClick(MaterialDialog dialog, DialogAction which) {
						Intent intent = new Intent();
						intent.setClass(SyncStatsActivity.this, SyncService.class);
						intent.putExtra("forceon", true);
						startService(intent);
						calculateButtons();
					}

				}).negativeText(R.string.dialog_no).build();
				dialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog_corners);
				dialog.show();
			}
		});

		m_forceOffButton = (Button) findViewById(R.id.stopbutton);
		// The stop button starts hidden; calculateButtons shows it only while the bound service
		// reports that it is running.
		m_forceOffButton.setVisibility(View.GONE);
		m_forceOffButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(SyncStatsActivity.this, SyncService.class);
				intent.putExtra("forceoff", true);
				startService(intent);
				calculateButtons();
			}
		});

		m_deleteDownloads = (Button) findViewById(R.id.button);

		m_deleteDownloads.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MaterialDialog dialog = new MaterialDialog.Builder(SyncStatsActivity.this).title(R.string.deletedownloads).content(R.string.deletewarning).positiveText(R.string.dialog_yes).positiveFocus(true).onPositive(new MaterialDialog.SingleButtonCallback() {
					@Override
					public void onClick(MaterialDialog dialog, DialogAction which) {
						String title = SyncStatsActivity.this.getResources().getString(R.string.app_name);
						String message = SyncStatsActivity.this.getResources().getString(R.string.deleting);
						MaterialDialog busyProgress = MyProgressDialog.show(SyncStatsActivity.this, title, message, true, false);
						// The busy dialog is stored through setProgress, so stopProgress or
						// onPause can dismiss it.
						setProgress(busyProgress);
						SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
						String currentUser = prefs.getString("currentUser", null);
						if (currentUser == null)
							currentUser = "";
						SharedPreferences.Editor editor = prefs.edit();
						// Zeroing this user's SyncDate makes populate show the not-yet-completed
						// text instead of a date.
						editor.putLong("SyncDate" + currentUser, 0);
						SDKHelper.commit(editor);

						DeleteDownloadsAsyncTask task = new DeleteDownloadsAsyncTask(SyncStatsActivity.this);
						task.execute();

					}

				}).negativeText(R.string.dialog_no).build();
				dialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog_corners);
				dialog.show();
			}
		});
		// Binds through the application context with BIND_AUTO_CREATE; onDestroy unbinds through
		// that same context.
		getApplicationContext().bindService(new Intent(getApplicationContext(), SyncService.class), this, Context.BIND_AUTO_CREATE);

		// populate runs before the binder arrives, so the status reads "calculating" until
		// onServiceConnected calls downloadsChanged.
		populate();

		if ((getIntent() != null) && getIntent().getBooleanExtra("startSync", false)) {
			// The extra is removed before acting, so later reads of this intent no longer see the
			// flag.
			getIntent().removeExtra("startSync");
			// performClick only opens the confirmation dialog; the sync still waits for the user's
			// yes.
			m_forceOnButton.performClick();
		}

		if ((getIntent() != null) && getIntent().getBooleanExtra("startDelete", false)) {
			getIntent().removeExtra("startDelete");
			// Repeats the steps of the delete dialog's yes button, but without asking first.
			setProgress(MyProgressDialog.show(SyncStatsActivity.this, getResources().getString(R.string.app_name), getResources().getString(R.string.deleting), true, false));
			SharedPreferences.Editor editor = prefs.edit();
			editor.putLong("SyncDate" + currentUser, 0);
			SDKHelper.commit(editor);
			DeleteDownloadsAsyncTask task = new DeleteDownloadsAsyncTask(SyncStatsActivity.this);
			task.execute();
		}
	}

	@Override
	public void downloadsChanged() {
		// populate and calculateButtons touch views, so they are posted with runOnUiThread, which
		// lets this listener be called from any thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				populate();
				calculateButtons();
			}

		});
	}

	public void calculateButtons() {
		// With no binder yet, the idle layout is shown: force-on and delete visible, stop hidden.
		if (m_service != null && m_service.isRunning()) {
			m_forceOnButton.setVisibility(View.GONE);
			m_forceOffButton.setVisibility(View.VISIBLE);
			m_deleteDownloads.setVisibility(View.GONE);
		}
		else {
			m_forceOnButton.setVisibility(View.VISIBLE);
			m_forceOffButton.setVisibility(View.GONE);
			m_deleteDownloads.setVisibility(View.VISIBLE);
		}
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		boolean isAutoUpload = prefs.getBoolean("autoupload", false);
		boolean isSync = prefs.getBoolean("synchronize", true);
		// This check runs last, so it overrides the visibility set above.
		if (!isAutoUpload && !isSync)
			m_forceOnButton.setVisibility(View.GONE);

	}

	@Override
	protected void onDestroy() {
		// The download listener is detached before unbinding, and only if the binder arrived.
		if (m_service != null)
			m_service.removeDownloadServiceListener();
		getApplicationContext().unbindService(this);
		super.onDestroy();
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		Bravazo.log("onServiceConnected");
		m_service = null;
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		Bravazo.log("onServiceConnected - " + service);
		m_service = (SyncServiceBinder) service;
		// Any listener already set is removed before this activity registers itself;
		// downloadsChanged then fills the stats and buttons right away.
		m_service.removeDownloadServiceListener();
		m_service.setDownloadServiceListener(this);
		downloadsChanged();
	}

	public void populate() {

		DecimalFormat.getInstance().setMaximumFractionDigits(2);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

		String currentUser = prefs.getString("currentUser", null);
		if (currentUser == null)
			currentUser = "";

		long syncDate = prefs.getLong("SyncDate" + currentUser, 0);
		// The default of -1 means no sync stats are stored, and it hides the stats rows below.
		int syncAlbums = prefs.getInt("SyncAlbums" + currentUser, -1);
		int syncThumbnails = prefs.getInt("SyncThumbnails" + currentUser, 0);
		int syncPrints = prefs.getInt("SyncPrints" + currentUser, 0);
		long syncThumbnailSize = prefs.getLong("SyncThumbSize" + currentUser, 0);
		long syncPrintSize = prefs.getLong("SyncPrintSize" + currentUser, 0);
		long availableSize = 0;
		String dataDirectory = SDKHelper.getDataDirectoryProperty(this);

		File storageLocation = new File(dataDirectory + SDKHelper.getStorageLocation(this));
		// All stat fields, including the sync date, update only when the storage location exists;
		// otherwise they keep their earlier text.
		if (storageLocation.exists()) {
			try {
				StatFs stat = new StatFs(storageLocation.getPath());
				long blockSize = stat.getBlockSizeLong();
				long availableBlocks = stat.getBlockCountLong();
				// Example: 1,000,000 blocks of 4,096 bytes give 4,096,000,000 bytes, which shows
				// as 3906MB.
				availableSize = availableBlocks * blockSize;
				TextView t = (TextView) findViewById(R.id.syncdate);
				if (syncDate != 0)
					t.setText(m_formatter.format(new Date(syncDate)));
				else
					t.setText(R.string.error_notyetcompleted);
				t = (TextView) findViewById(R.id.galleries);
				if (syncAlbums != -1) {
					t.setText("" + syncAlbums);
					t = (TextView) findViewById(R.id.thumbnails);
					t.setText("" + syncThumbnails + " (" + syncThumbnailSize / MB + "MB)");
					t = (TextView) findViewById(R.id.photos);
					t.setText("" + syncPrints + " (" + syncPrintSize / MB + "MB)");
					t = (TextView) findViewById(R.id.usage);
					// Both sizes are summed before dividing, so two 629,146-byte totals (about 0.6
					// MB each) show as 1MB, not 0MB.
					t.setText("" + ((syncPrintSize + syncThumbnailSize) / MB) + "MB out of " + (availableSize / MB) + "MB");

					findViewById(R.id.galleriesRow).setVisibility(View.VISIBLE);
					findViewById(R.id.thumbnailRow).setVisibility(View.VISIBLE);
					findViewById(R.id.photoRow).setVisibility(View.VISIBLE);
					findViewById(R.id.usageRow).setVisibility(View.VISIBLE);
					findViewById(R.id.statsLabel).setVisibility(View.VISIBLE);

				}
				else {
					findViewById(R.id.galleriesRow).setVisibility(View.GONE);
					findViewById(R.id.thumbnailRow).setVisibility(View.GONE);
					findViewById(R.id.photoRow).setVisibility(View.GONE);
					findViewById(R.id.usageRow).setVisibility(View.GONE);
					findViewById(R.id.statsLabel).setVisibility(View.GONE);
				}
			}
			catch (Throwable t) {
				// Any failure from StatFs or the view updates is logged and skips the rest of the
				// stats, but the status line below is still set.
				Bravazo.log("", t);
			}
		}

		String status = null;
		TextView t = (TextView) findViewById(R.id.status);
		// Shows the service's last status, or the calculating text while unbound or before any
		// status exists.
		if (m_service != null) {
			status = m_service.getLastStatus();
			if (status != null)
				t.setText(status);
			else
				t.setText(R.string.calculating);
		}
		else
			t.setText(R.string.calculating);
	}

	@Override
	public void stopProgress() {
		// A failed dismiss prints its stack trace, and the field is cleared anyway, so repeated
		// calls are harmless.
		if (m_progressDialog != null) {
			try {
				m_progressDialog.dismiss();
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			m_progressDialog = null;
		}
	}

	@Override
	public void setProgress(MaterialDialog progress) {
		m_progressDialog = progress;

	}

	@Override
	protected void onPause() {
		stopProgress();
		super.onPause();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

}
