package com.bravazo.flickfolio;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.bravazo.flickfolio.adapters.AlbumListAdapter;
import com.bravazo.flickfolio.adapters.CategoriesListAdapter;
import com.bravazo.flickfolio.operations.Bravazo;
import com.bravazo.flickfolio.tasks.SendLogsAsyncTask;
import com.bravazo.sharedlibrary.Analytics;
import com.bravazo.sharedlibrary.IAP;
import com.bravazo.sharedlibrary.LocalTabHelper;
import com.bravazo.sharedlibrary.RefreshUtils;

@SuppressWarnings("deprecation")
public class SelectAlbumActivity extends CastActivity implements IProgress, IRefresh, AdapterView.OnItemClickListener { 
	private Bravazo m_bravazo = null;
	private MaterialDialog m_progressDialog = null;
	private EditText m_searchField = null;
	private String m_startingFolder = null;
	private View.OnClickListener mAccountsListener = null;

	private void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(m_searchField.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	}

	private void showKeyboard(View v) {
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(v, 0);
	}

	private void onSearch() {
		onSearch(false);
	}

	/**
	 * Toggles between the search bar and the sort bar. keepOpen only matters when search is
	 * hidden: if true, nothing opens. When search is already visible, it is always closed.
	 */
	private void onSearch(boolean keepOpen) {
		Analytics.logTrialAction(this, "search");
		final View searchLayout = findViewById(R.id.search_layout);
		final View sortLayout = findViewById(R.id.sort_layout);
		if (searchLayout.getVisibility() == View.VISIBLE) {
			// Closing clears both the field and the adapter filter, so the full list comes back;
			// with no adapter set, only the layouts switch.
			if (getListAdapter() != null) {
				m_searchField.setText("");
				// Any adapter that is not a CategoriesListAdapter is cast to AlbumListAdapter, so
				// a third adapter type would throw ClassCastException here.
				if (getListAdapter() instanceof CategoriesListAdapter)
					((CategoriesListAdapter)getListAdapter()).filter("");
				else
					((AlbumListAdapter)getListAdapter()).filter("");
			}
			searchLayout.setVisibility(View.GONE);
			hideKeyboard();
			sortLayout.setVisibility(View.VISIBLE);
			ViewTreeObserver observer = sortLayout.getViewTreeObserver();
			if (observer.isAlive()) {
				observer.addOnGlobalLayoutListener (new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						// The listener removes itself before recalculating, so each toggle adds
						// exactly one listener that runs once after the next layout pass; without
						// the removal, listeners would pile up and recalculate on every layout.
						sortLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
						recalculateHeaderSizes();
					}
				});
			}
		}
		else {
			if (keepOpen == false) {
				sortLayout.setVisibility(View.GONE);
				searchLayout.setVisibility(View.VISIBLE);
				findViewById(R.id.searchField).requestFocus();
				showKeyboard(m_searchField);
				ViewTreeObserver observer = searchLayout.getViewTreeObserver();
				if (observer.isAlive()) {
					observer.addOnGlobalLayoutListener (new ViewTreeObserver.OnGlobalLayoutListener() {
						@Override
						public void onGlobalLayout() {
							searchLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
							recalculateHeaderSizes();
						}
					});
				}
			}
		}
	}

	/**
	 * The menu key is sent straight to onKeyDown/onKeyUp instead of the default dispatch, so
	 * pressing it opens the overflow sheet on ACTION_DOWN. All other keys take the normal path.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		int action = event.getAction();
		int keyCode = event.getKeyCode();
		boolean keyDown = action == KeyEvent.ACTION_DOWN;
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			if (keyDown)
				return onKeyDown(keyCode, event);
			return onKeyUp(keyCode, event);
		}
		else
			return super.dispatchKeyEvent(event);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			handleOptionSelected(R.id.overflow);
			return true;
		}
		// Media play and play/pause keys go through the same entitlement checks as the slideshow
		// menu item.
		if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY) {
			handleOptionSelected(R.id.slideshow);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return handleOptionSelected(item.getItemId());
	}
   
	/**
	 * Shared by the options menu, hardware keys and the bottom-sheet items. It returns true for
	 * every id it knows, even when nothing visible happens, and false otherwise.
	 */
	public boolean handleOptionSelected(int id) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		switch (id) {
			case R.id.accounts: {
				if (IAP.isEntitled(this)) {
					Intent intent = new Intent(SelectAlbumActivity.this, AccountsActivity.class);
					startActivity(intent);
				}
				else
					IAP.show(this);
				return true;
			}

			case R.id.uploads: {
				if (IAP.isEntitled(this)) {
					Intent intent = new Intent(SelectAlbumActivity.this, UploaderActivity.class);
					startActivity(intent);
				}
				else
					IAP.show(this);
				return true;
			}

			case R.id.sendLogs: {
				m_progressDialog = MyProgressDialog.show(SelectAlbumActivity.this, getString(R.string.app_name), "Sending Logs", true, false);
				new SendLogsAsyncTask(SelectAlbumActivity.this).execute();
				return true;
			}
			case R.id.refresh: {
				Analytics.logEvent("action_refresh");
				// -1 tells RefreshUtils there is no adapter yet, as distinct from an empty list of
				// 0.
				int size = -1;
				BaseAdapter arrayAdapter = (BaseAdapter)getListView().getAdapter();
				if (arrayAdapter != null)
					size = arrayAdapter.getCount();
				if (RefreshUtils.shouldForegroundRefresh(SelectAlbumActivity.this, LocalTabHelper.refreshVariable(this, LocalTabHelper.activeTab(this)), size)) {
					refresh();
				}
				return true;
			}

			case R.id.search: {
				Analytics.logEvent("action_search");
				if (IAP.isEntitled(this))
					onSearch();
				else
					IAP.show(this);
				return true;
			}
			case R.id.slideshow: {
				Analytics.logEvent("action_slideshow");
				// The business-upgrade prompt takes precedence over entitlement. Entitled trial
				// users may get the slideshow offer instead of the slideshow.
				if (IAP.promptBusinessUpgrade(this)) {
					IAP.show(this, true);
				}
				else if (IAP.isEntitled(this)) {
					if (IAP.isTrial(this) && IAP.canShowOnSlideshow(this))
						IAP.showOnSlideshow(this);
					else
						startSlideshow();
				}
				else
					IAP.show(this);
				return true;
			}
			case R.id.hide: {
				SharedPreferences hidePrefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
				SharedPreferences.Editor prefsEditor = hidePrefs.edit();
				// The stored default is true, so the first toggle writes false. The list is then
				// rebuilt to match.
				prefsEditor.putBoolean("hideAlbums", !hidePrefs.getBoolean("hideAlbums", true));
				SDKHelper.commit(prefsEditor);
				populateList(false, true, LocalTabHelper.activeTab(this));
				return true;
			}

			case R.id.overflow: {
				Analytics.logEvent("action_overflow");
				final BottomSheetDialog dialog = new BottomSheetDialog(this, R.style.BottomSheetDialog);
				final View layout = getLayoutInflater().inflate(R.layout.account_bottomsheet, null);
				if (SDKHelper.isTV(this)) {
					// On TV, padding is the saved calibration plus 2 pixels on each side. For
					// example, calibrate 10 gives 12.
					int pad = prefs.getInt("calibrate", 0) + 2;
					layout.setPadding(pad, pad, pad, pad);
					View nested_layout = layout.findViewById(R.id.nested_layout);
					if (nested_layout != null)
						nested_layout.setPadding(SDKHelper.scaleToDPI(this, 8), 0, SDKHelper.scaleToDPI(this, 8), 0);
				}
				((TextView)(layout.findViewById(R.id.bottom_sheet_header_title))).setText("flickfolio");
				((TextView)(layout.findViewById(R.id.bottom_sheet_header_title))).setTextAppearance(R.style.TitleTextAppearance);
				((ImageView)(layout.findViewById(R.id.bottom_sheet_header_icon))).setImageResource(R.drawable.icon);
				layout.findViewById(R.id.action_sendlogs).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						handleOptionSelected(R.id.sendLogs);
						dialog.dismiss();
					}
				});
				if (!Constants.DEBUG_EMAIL) {
					layout.findViewById(R.id.action_sendlogs).setVisibility(View.GONE);
				}
				layout.findViewById(R.id.action_sort).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Analytics.logEvent("action_sort");
						View sort_button = findViewById(R.id.sort_button);
						if (sort_button != null)
							sort_button.callOnClick();
						dialog.dismiss();
					}
				});

				layout.findViewById(R.id.action_grid).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Analytics.logEvent("layout_button");
						View view = findViewById(R.id.layout_button);
						if (view != null)
							view.callOnClick();
						dialog.dismiss();
					}
				});

				boolean checked = LocalTabHelper.isThumbnails(getBaseContext());
				((BottomSheetItem)(layout.findViewById(R.id.action_grid))).setSwitchListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						layout.findViewById(R.id.action_grid).callOnClick();
					}}, checked);

				layout.findViewById(R.id.action_new_folder).setVisibility(View.GONE);

				layout.findViewById(R.id.action_uploads).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Analytics.logEvent("action_uploads");
						Analytics.logTrialAction(SelectAlbumActivity.this, "upload");
						handleOptionSelected(R.id.uploads);
						dialog.dismiss();
					}
				});
				// Uploads are hidden on TV, in either read-only mode, and for any tab that is not
				// service photos.
				if (SDKHelper.isTV(this) || prefs.getBoolean("read_only", false) || prefs.getBoolean("force_read_only", false))
					layout.findViewById(R.id.action_uploads).setVisibility(View.GONE);
				else 
					if (!LocalTabHelper.isServicePhotos(this))
						layout.findViewById(R.id.action_uploads).setVisibility(View.GONE);

				layout.findViewById(R.id.action_showhidden).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Analytics.logEvent("action_showhidden");
						handleOptionSelected(R.id.hide);
						dialog.dismiss();
					}
				});
				layout.findViewById(R.id.action_showrecent).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Analytics.logEvent("action_showrecent");
						// The session values and m_startingFolder are all set before refresh()
						// runs.
						SDKHelper.setSessionBoolean(SelectAlbumActivity.this, "IncreasePhotoLimit", true);
						SDKHelper.setSessionBoolean(SelectAlbumActivity.this, "forceAlbums", false);
						SDKHelper.setSessionString(SelectAlbumActivity.this, "startingLocation", "PHOTOSTREAM");
						SDKHelper.setSessionString(SelectAlbumActivity.this, "startingLocationLabel", getResources().getString(R.string.set_recentphotostream));
						m_startingFolder = "PHOTOSTREAM";
						dialog.dismiss();
						refresh();
					}
				});
				layout.findViewById(R.id.action_showrecent).setVisibility(View.GONE);
				layout.findViewById(R.id.action_showalbums).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Analytics.logEvent("action_showalbums");
						SDKHelper.setSessionBoolean(SelectAlbumActivity.this, "IncreasePhotoLimit", false);
						SDKHelper.setSessionBoolean(SelectAlbumActivity.this, "forceAlbums", true);
						SDKHelper.setSessionString(SelectAlbumActivity.this, "startingLocation", "root");
						SDKHelper.setSessionString(SelectAlbumActivity.this, "startingLocationLabel", "All Albums");
						m_startingFolder = "root";
						dialog.dismiss();
						refresh();
					}
				});
				layout.findViewById(R.id.action_showalbums).setVisibility(View.GONE);
				boolean hidealbums = prefs.getBoolean("hideAlbums", true);
				((BottomSheetItem)(layout.findViewById(R.id.action_showhidden))).setSwitchListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						layout.findViewById(R.id.action_showhidden).callOnClick();
					}}, !hidealbums);
				// Only "root" or a folder id containing "_root" keeps show-hidden available. Any
				// other folder, including null, hides show-hidden and show-recent.
				if ("root".equals(m_startingFolder)) {
					layout.findViewById(R.id.action_showalbums).setVisibility(View.GONE);
				}
				else if (m_startingFolder != null && m_startingFolder.contains("_root")) { 
					layout.findViewById(R.id.action_showalbums).setVisibility(View.GONE);
				}
				else {
					layout.findViewById(R.id.action_showhidden).setVisibility(View.GONE);
					layout.findViewById(R.id.action_showrecent).setVisibility(View.GONE);
				}
				
				layout.findViewById(R.id.action_forceoffline).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Analytics.logEvent("action_forceoffline");
						Intent intent = new Intent();
						intent.setClass(SelectAlbumActivity.this, SyncStatsActivity.class);
						intent.putExtra("startSync", true);
						startActivity(intent);
						dialog.dismiss();
					}
				});
				if (!prefs.getBoolean("synchronize", true))
					layout.findViewById(R.id.action_forceoffline).setVisibility(View.GONE);
				
				layout.findViewById(R.id.action_addbusiness).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Analytics.logEvent("action_addbusiness");
						IAP.show(SelectAlbumActivity.this, true);
						dialog.dismiss();
					}
				});
				layout.findViewById(R.id.action_addbusiness).setVisibility(View.GONE);

				layout.findViewById(R.id.action_accounts).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Analytics.logEvent("action_accounts");
						dialog.dismiss();
						// The sheet is dismissed first. mAccountsListener starts as null and must
						// be assigned before this sheet can be opened, or this call throws.
						mAccountsListener.onClick(v);
					}
				});

				if (LocalTabHelper.isLocalPhotos(this)) {
					((BottomSheetItem)(layout.findViewById(R.id.action_accounts))).setText(getResources().getString(com.bravazo.sharedlibrary.R.string.local_storage_location));
					((BottomSheetItem)(layout.findViewById(R.id.action_accounts))).setImageResource(R.drawable.ic_local_storage);
				}
				else if (LocalTabHelper.isNetworkPhotos(this)){
					((BottomSheetItem)(layout.findViewById(R.id.action_accounts))).setText(getResources().getString(com.bravazo.sharedlibrary.R.string.network_shares_location));
					((BottomSheetItem)(layout.findViewById(R.id.action_accounts))).setImageResource(R.drawable.ic_thumbnails);
				}

				layout.findViewById(R.id.action_changelocation).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Analytics.logEvent("action_changelocation");
						dialog.dismiss();
						Intent intent = new Intent(SelectAlbumActivity.this, AlbumSelector.class);
						intent.putExtra("action", AlbumSelector.ACTION_SET_STARTING_FOLDER);
						// Request code 202 is also used for settings, so the result handler cannot
						// tell the two apart by code alone.
						SelectAlbumActivity.this.startActivityForResult(intent, 202);
					}
				});
				// Changing the starting location is hidden when the setting is locked or local
				// photos are enabled.
				if (prefs.getBoolean("hide_starting_setting", false) || prefs.getBoolean("enable_local_photos", false)) {
					layout.findViewById(R.id.action_changelocation).setVisibility(View.GONE);
				}

				layout.findViewById(R.id.action_settings).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						handleOptionSelected(R.id.settings);
						dialog.dismiss();
					}
				});

				layout.findViewById(R.id.action_refresh).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Analytics.logEvent("action_refresh");
						dialog.dismiss();
						refresh();
					}
				});
				layout.findViewById(R.id.action_refresh).setVisibility(View.VISIBLE);

				dialog.setContentView(layout);
				// The sheet opens fully expanded rather than peeking, so every item is reachable.
				dialog.getBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);
				dialog.setOnShowListener(new DialogInterface.OnShowListener() {

					@Override
					public void onShow(DialogInterface dialog) {
						// Focus goes to Settings when the sheet appears, giving D-pad users a
						// fixed starting item.
						layout.findViewById(R.id.action_settings).requestFocus();
					}
				});
				dialog.show();
				return true;
			}

			case R.id.settings: {
				Analytics.logEvent("action_settings");
				// With no m_bravazo, nothing opens, but the item is still reported as handled.
				if (m_bravazo != null) {
					Intent intent = new Intent(SelectAlbumActivity.this, SettingsActivity.class);
					intent.putExtra("account", m_bravazo.getAccount());
					startActivityForResult(intent, 202);
				}
				return true;
			}
		}
		return false;
	}
}
