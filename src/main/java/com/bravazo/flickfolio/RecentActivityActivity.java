/*
 * Screen that lists recent account activity in a RecyclerView with swipe-to-refresh, loading it
 * through GetRecentActivityAsyncTask, which is handed this activity. setAdapter shows the entries
 * or a no-activity placeholder, and stopProgress clears both the refresh spinner and any held
 * progress dialog. Per-entry actions open favorites or comments dialogs. A user popup or the
 * context menu leads to that user's stream, their favorites or a follow confirmation. The event
 * picked for the popup is kept in mContextEvent until a menu item handles it.
 */
package com.bravazo.flickfolio;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupMenu;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bravazo.flickfolio.data.SnapAlbum;
import com.bravazo.flickfolio.data.SnapAlbumType;
import com.bravazo.flickfolio.data.SnapImage;
import com.bravazo.flickfolio.operations.SnapAlbumOperations;
import com.bravazo.flickfolio.operations.Bravazo;
import com.bravazo.flickfolio.storage.Account;
import com.bravazo.flickfolio.tasks.FollowAsyncTask;
import com.bravazo.flickfolio.tasks.GetRecentActivityAsyncTask;

import java.io.File;
import java.util.List;

public class RecentActivityActivity extends SnapCompatLockActivity implements IProgress {
    /**
     * Holds whichever progress dialog was shown last (initial load, setProgress, a follow request,
     * or the favorites and comments helpers) so stopProgress can dismiss it.
     */
    private MaterialDialog			m_progressDialog = null;
	private Bravazo mBravazo = null;
	private SwipeRefreshLayout mSwipeLayout;
	/**
	 * Activity event chosen in showUserPopup; onContextItemSelected reads it and returns false
	 * while it is null.
	 */
	private SnapAlbumType mContextEvent;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.recentactivity);
		setTitle(R.string.set_recentactivity);

		SDKHelper.homeUp(this);

		mSwipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefresh);
		mSwipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				refresh();
			}
		});

		RecyclerView recyclerView = getRecyclerView();
		recyclerView.setHasFixedSize(true);
		recyclerView.setItemViewCacheSize(6);

		// Tablets get a grid with 3 columns when the screen is wider than tall and 2 otherwise;
		// phones get a single-column list. Orientation is checked only here, at creation.
		if (SDKHelper.isTablet(RecentActivityActivity.this)) {
			WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
			DisplayMetrics metrics = new DisplayMetrics();
			wm.getDefaultDisplay().getMetrics(metrics);
			int width = metrics.widthPixels;
			int height = metrics.heightPixels;
			if (width > height)
				recyclerView.setLayoutManager(new GridLayoutManager(this, 3));
			else
				recyclerView.setLayoutManager(new GridLayoutManager(this, 2));
		}
		else {
			recyclerView.setLayoutManager(new LinearLayoutManager(this));
		}

		registerForContextMenu(recyclerView);
		
		Account account = (Account)getIntent().getSerializableExtra("account");
		mBravazo = Bravazo.getInstance(this, account);

		SharedPreferences _prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		long lastRecentActivity = _prefs.getLong("lastRecentActivity", 0);
		boolean force = false;
		// A forced reload is requested when the stored time of the last load is more than
		// 7,200,000 ms (2 hours) old and the device is connected. With no stored value the default
		// of 0 always counts as stale, so the first connected run forces a reload.
		if (System.currentTimeMillis() - lastRecentActivity > 7200000 && SDKHelper.isConnected(this)) {
			force = true;
		}
		// The blocking dialog is stored so stopProgress can dismiss it.
		m_progressDialog = MyProgressDialog.show(this, getResources().getString(R.string.app_name), getResources().getString(R.string.loading), true, false);
		new GetRecentActivityAsyncTask(this, force).execute();
	}

	/**
	 * Swipe refresh always forces a reload and shows a refreshing message instead of the blocking
	 * dialog.
	 */
	public void refresh() {
		Constants.showError(this, R.string.message_refreshing, Constants.DURATION_ERROR);
		new GetRecentActivityAsyncTask(this, true).execute();
	}

	/**
	 * With no items the current adapter is left in place and the placeholder is shown; otherwise
	 * the placeholder is hidden and the new adapter installed.
	 */
	public void setAdapter(ActivityViewHolder.Adapter adapter) {
		int count = adapter.getItemCount();
		if (count > 0) {
			RecyclerView recyclerView = getRecyclerView();
			if (recyclerView != null) {
				View view = findViewById(R.id.noactivity);
				view.setVisibility(View.GONE);
				recyclerView.setAdapter(adapter);
			}
		}
		else {
			View view = findViewById(R.id.noactivity);
			if (view != null)
				view.setVisibility(View.VISIBLE);
		}
	}

	RecyclerView getRecyclerView() {
		return (RecyclerView)findViewById(R.id.recyclerView);
	}

	public void onDestroy() {
		if (getRecyclerView() != null)
			unregisterForContextMenu(getRecyclerView());
	    super.onDestroy();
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

	/**
	 * Builds the cached path .RECENTACTIVITY/.<id>/<id>_<secret>_z.jpg for the entry's photo,
	 * creating the directory first. It passes a SnapImage carrying only the id to the favorites
	 * dialog, and that dialog replaces m_progressDialog.
	 */
	public void showFavorites(SnapAlbumType entry) {
		String id = (String)entry.get("id");
		String secret = (String)entry.get("secret");

		String dstPath = ".RECENTACTIVITY/." + id + "/";
		File photoFile = SDKHelper.getPhotoFile(this, dstPath);
		photoFile.mkdirs();
		File file = new File(photoFile, id+"_"+secret+"_z.jpg");
		file = SDKHelper.getExistingPhotoFile(this, dstPath + file.getName());
		String path = file.getAbsolutePath();
		
		SnapAlbum recentActivity = SnapAlbumOperations.getRecentActivity(this);
		SnapImage image = new SnapImage();
		image.put("id", entry.get("id"));
		
		m_progressDialog = ImageContextMenu.showFavorited(this, mBravazo, recentActivity, image, path);
	}

	/**
	 * Same path and image setup as showFavorites, but opens the comments view.
	 */
	public void showComments(SnapAlbumType entry) {
		String id = (String)entry.get("id");
		String secret = (String)entry.get("secret");

		String dstPath = ".RECENTACTIVITY/." + id + "/";
		File photoFile = SDKHelper.getPhotoFile(this, dstPath);
		photoFile.mkdirs();
		File file = new File(photoFile, id+"_"+secret+"_z.jpg");
		file = SDKHelper.getExistingPhotoFile(this, dstPath + file.getName());
		String path = file.getAbsolutePath();

		SnapAlbum recentActivity = SnapAlbumOperations.getRecentActivity(this);
		SnapImage image = new SnapImage();
		image.put("id", entry.get("id"));

		m_progressDialog = ImageContextMenu.showImageComments(this, mBravazo, recentActivity, image, path);
	}

	public void showUserPopup(View v, SnapAlbumType entry, int position) {
		// position indexes the entry's "activity" list; a null list or a position past its end
		// shows no popup.
		List<SnapAlbumType> activity = (List<SnapAlbumType>)entry.get("activity");
		if (activity != null && position < activity.size()) {
			mContextEvent = activity.get(position);
			PopupMenu popup = new PopupMenu(getSupportActionBar().getThemedContext(), v);
			MenuInflater menuInflater = popup.getMenuInflater();
			menuInflater.inflate(R.menu.usercontextmenu, popup.getMenu());
			// Popup choices go through onContextItemSelected, so the popup and the long-press
			// context menu share one handler.
			popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					return onContextItemSelected(item);
				}
			});
			popup.show();
		}
	}

	@Override
	protected void onResume() {
		// Read again on every resume, so a change to the swipe setting (on by default) takes
		// effect when the user returns.
		SharedPreferences _prefs = PreferenceManager.getDefaultSharedPreferences(this);

		boolean swipe = _prefs.getBoolean("swipeToRefresh", true);
		mSwipeLayout.setEnabled(swipe);

		super.onResume();
	}

	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.usercontextmenu, menu);
	}

	public boolean onContextItemSelected(MenuItem item) {
		RecyclerView recyclerView = getRecyclerView();
		// Unregistering happens before the null check, so after any selection the list gives no
		// long-press context menu until the activity is created again.
		unregisterForContextMenu(recyclerView);

		if (mContextEvent == null)
			return false;

		switch (item.getItemId()) {
			case R.id.viewstream:
				Intent intent = new Intent();
				intent.setClass(this, ThumbnailActivity.class);
				intent.putExtra("account", mBravazo.getAccount());

				SnapAlbum album = new SnapAlbum();
				album.put("contact", true);
				album.put("username", mContextEvent.get("username"));
				// The stream album's id is the event's user value, with "contact" set and the
				// username copied over.
				album.put("id", mContextEvent.get("user"));

				intent.putExtra("album", album);
				startActivity(intent);
				return true;

			case R.id.viewfavorites:
				intent = new Intent();
				intent.setClass(this, ThumbnailActivity.class);
				intent.putExtra("account", mBravazo.getAccount());

				album = new SnapAlbum();
				album.put("contact", true);
				album.put("favorites", true);
				album.put("username", mContextEvent.get("username"));
				album.put("owner", mContextEvent.get("user"));
				// The favorites album id is the user value with "favorites" appended; for example,
				// user "42" gives "42favorites". The owner keeps the plain user value.
				album.put("id", mContextEvent.get("user") + "favorites");

				intent.putExtra("album", album);
				startActivity(intent);
				return true;

			case R.id.follow:
				MaterialDialog dialog = new MaterialDialog.Builder(this)
						.title("Follow")
						.content("Are you sure you want to follow " + mContextEvent.get("username") + "?")
						.positiveText(R.string.dialog_yes)
						.positiveFocus(true)
						.onPositive(new MaterialDialog.SingleButtonCallback() {
							@Override
							public void onClick(MaterialDialog dialog, DialogAction which) {
								// mContextEvent is read when Yes is tapped, not when the dialog
								// was built; the new progress dialog is stored so stopProgress can
								// close it.
								MaterialDialog progressDialog = MyProgressDialog.show(RecentActivityActivity.this, "Following", "Adding Contact...", true, false);
								m_progressDialog = progressDialog;
								new FollowAsyncTask(RecentActivityActivity.this, mBravazo, (String)mContextEvent.get("user"), true).execute();
							}
						})
						.negativeText(R.string.dialog_no)
						.build();
				dialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog_corners);
				dialog.show();
				
				return true;
			default:
		}

		return super.onContextItemSelected(item);
	}

	public void stopProgress() {
		mSwipeLayout.setRefreshing(false);

		// m_progressDialog is not cleared, so later calls dismiss the same dialog again; an
		// exception from dismiss is printed and otherwise ignored.
		if (m_progressDialog != null) {
			try {
				m_progressDialog.dismiss();		
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public Bravazo getFlickr() {
		return mBravazo;
	}
	
	/**
	 * Replaces any dialog already held without dismissing it; stopProgress then dismisses only
	 * this new one.
	 */
	public void setProgress(MaterialDialog dialog) {
		m_progressDialog = dialog;
	}

	@Override
	protected void onPause() {
		// Leaving the screen stops the refresh spinner and dismisses any held progress dialog.
		stopProgress();
		super.onPause();
	}
}
