package com.bravazo.flickfolio;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.appcompat.widget.Toolbar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.bravazo.flickfolio.adapters.AlbumListAdapter;
import com.bravazo.flickfolio.adapters.CategoriesListAdapter;
import com.bravazo.flickfolio.data.SnapImage;
import com.bravazo.flickfolio.operations.Bravazo;
import com.bravazo.flickfolio.storage.Account;
import com.bravazo.flickfolio.storage.AccountFile;
import com.bravazo.flickfolio.tasks.DeleteAccountAsyncTask;
import com.bravazo.flickfolio.tasks.GetAlbumImageAsyncTask;
import com.bravazo.flickfolio.tasks.GetAlbumImagesAsyncTask;
import com.bravazo.flickfolio.tasks.GetImageAsyncTask;
import com.bravazo.flickfolio.tasks.SMBGetImageAsyncTask;
import com.bravazo.sharedlibrary.Analytics;
import com.bravazo.sharedlibrary.LoadLocalAlbums;
import com.bravazo.sharedlibrary.LoadLocalPhotos;
import com.bravazo.sharedlibrary.LoadSMBPhotos;
import com.bravazo.sharedlibrary.LocalTabHelper;
import com.bravazo.sharedlibrary.PhotoUtils;
import com.bravazo.sharedlibrary.RemoteConfig;
import com.bravazo.sharedlibrary.ReviewUtils;
import com.bravazo.sharedlibrary.SMBConnection;
import com.bravazo.sharedlibrary.SharedConstants;
import com.bravazo.sharedlibrary.tasks.GalleryBaseAsyncTask;
import com.bravazo.sharedlibrary.tasks.SMBThumbBaseAsyncTask;
import com.bravazo.sharedlibrary.tasks.ThumbBaseAsyncTask;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class SelectAlbumActivity extends CastActivity implements IProgress, IRefresh, AdapterView.OnItemClickListener {
	private   List<Account>    m_accounts = null;
	private   Bravazo         m_bravazo = null;
	private   boolean          m_categories = false;
	private   EditText         m_searchField = null;
	private   String           m_startingFolder = null;
	private   View.OnClickListener mAccountsListener = null;
	private SwipeRefreshLayout mSwipeLayout = null;
	private   LocalTabHelper   mLocalTabHelper = null;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Analytics.initMixpanel(this);
		checkLogging(this);
        try {
            // Each call sets up a task pool's thread limit early. One Throwable skips the
            // remaining calls but never aborts onCreate.
            ThumbBaseAsyncTask.getMaxThreads();
            SMBThumbBaseAsyncTask.getMaxThreads();
            GetAlbumImageAsyncTask.getMaxThreads();
            GetAlbumImagesAsyncTask.getMaxThreads();
            GetImageAsyncTask.getMaxThreads();
            SMBGetImageAsyncTask.getMaxThreads();
            GalleryBaseAsyncTask.getMaxThreads();
         } catch (Throwable e) {
        }
		// On phones and tablets, a second launcher MAIN intent into an existing task finishes this
		// copy, so the running task comes forward instead of a duplicate stacking on top.
		if (!SharedConstants.isTV(this)) {
			Intent intent = getIntent();
			if (!isTaskRoot()) {
				String action = intent.getAction();
				if  (intent.hasCategory(Intent.CATEGORY_LAUNCHER) || intent.hasCategory(Intent.CATEGORY_LEANBACK_LAUNCHER)) {
					if (Intent.ACTION_MAIN.equals(action)) {
						finish();
						// Returning here keeps the rest of setup from running on a finishing
						// activity.
						return;
					}
				}
			}
		}
		SDKHelper.setPrivateWindow(this);

		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		m_categories = pref.getBoolean("categories", false);
		Bravazo.log("Started app...");
		try {
			// If the main layout cannot be inflated, the empty layout and a dialog are shown
			// instead. Dismissing the dialog finishes the activity.
			setContentView(R.layout.main);
		} catch (final Exception e) {
			Bravazo.log("", e);
			setContentView(R.layout.empty);
			MaterialDialog dialog = new MaterialDialog.Builder(this)
					.title(R.string.app_name)
					.content("Unable to find necessary resources within the app package.\n\nIf this app was side loaded, the APK file likely lacks the correct packaged resources for this device.")
					.positiveText(R.string.dialog_ok)
					.dismissListener(new DialogInterface.OnDismissListener() {
						public void onDismiss(DialogInterface dialogInterface) {
							finish();
						}
					})
					.autoDismiss(true)
					.build();
			dialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog_corners);
			dialog.show();
			// Everything below needs views from R.layout.main, so setup stops here when only the
			// empty layout is shown.
			return;
		}
		
		Toolbar toolbar = (Toolbar) findViewById(R.id.actionbar);
		setSupportActionBar(toolbar);

		setTitle("flickfolio");
		toolbar.setTitle("flickfolio");
		toolbar.setTitleTextAppearance(this, R.style.TitleTextAppearance);
		// Start insets are zeroed when local photos are enabled, or on devices that are neither TV
		// nor tablet.
		if (pref.getBoolean("enable_local_photos", false) || (!SDKHelper.isTV(this) && !SDKHelper.isTablet(this))) {
			toolbar.setTitleMarginStart(0);
			toolbar.setContentInsetStartWithNavigation(0);
			toolbar.setContentInsetsAbsolute(0, 0);
		}
		
        toolbar.setNavigationIcon(R.drawable.ic_person_settings);
        toolbar.setNavigationOnClickListener(mAccountsListener = new View.OnClickListener() { 
        	@Override 
            public void onClick(View v) { 
        		Analytics.logEvent("action_accounts");
				final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
				final BottomSheetDialog dialog = new BottomSheetDialog(SelectAlbumActivity.this, R.style.BottomSheetDialog);
				final View bottomLayout = getLayoutInflater().inflate(R.layout.account_settings_bottomsheet, null);
				// This is final so the listeners below can capture it. It is assigned in every
				// branch and is non-null only on the network tab with an active connection.
				final SMBConnection activeNetworkShare;
				if (SDKHelper.isTV(SelectAlbumActivity.this)) {
					// Padding is the "calibrate" preference plus 2, applied in pixels to every
					// side. A calibrate value of 10 gives 12.
					int padding = pref.getInt("calibrate", 0)+2;
					bottomLayout.setPadding(padding, padding, padding, padding);
					View nested = bottomLayout.findViewById(R.id.nested_layout);
					if (nested != null)
						nested.setPadding(SDKHelper.scaleToDPI(SelectAlbumActivity.this, 8), 0, SDKHelper.scaleToDPI(SelectAlbumActivity.this, 8), 0);
				}
				bottomLayout.findViewById(R.id.bottom_sheet_header).setVisibility(View.VISIBLE);
				((TextView)bottomLayout.findViewById(R.id.bottom_sheet_header_title)).setText(R.string.settings_account);
				ImageView imageIcon = (ImageView)bottomLayout.findViewById(R.id.bottom_sheet_header_icon);
				imageIcon.setImageResource(R.drawable.ic_person_settings);
				if (pref.getBoolean("enable_local_photos", false)) {
					if (LocalTabHelper.isServicePhotos(SelectAlbumActivity.this)) {
						String user = pref.getString("currentUser", null);
						if (user == null)
							user = pref.getString("baseUser", getResources().getString(com.bravazo.sharedlibrary.R.string.account_default));
						((TextView)bottomLayout.findViewById(R.id.bottom_sheet_header_title)).setText(user);
						imageIcon.setImageResource(R.drawable.ic_person);
						activeNetworkShare = null;
					}
					else if (LocalTabHelper.isNetworkPhotos(SelectAlbumActivity.this)) {
						imageIcon.setImageResource(2131231087);
						activeNetworkShare = PhotoUtils.activeNetwork(SelectAlbumActivity.this);
						if (activeNetworkShare == null)
							((TextView)bottomLayout.findViewById(R.id.bottom_sheet_header_title)).setText(2131953406);
						else
							((TextView)bottomLayout.findViewById(R.id.bottom_sheet_header_title)).setText(activeNetworkShare.getShare());
					}
					else {
						String activeStorage = LoadLocalAlbums.activeStorage(SelectAlbumActivity.this);
						if (activeStorage == null) {
							if (SharedConstants.isTV(SelectAlbumActivity.this))
								((TextView)bottomLayout.findViewById(R.id.bottom_sheet_header_title)).setText(com.bravazo.sharedlibrary.R.string.tab_this_device_long);
							else
								((TextView)bottomLayout.findViewById(R.id.bottom_sheet_header_title)).setText(2131953409);
						}
						else {
							((TextView)bottomLayout.findViewById(R.id.bottom_sheet_header_title)).setText(LoadLocalAlbums.labelForStorageVolume(SelectAlbumActivity.this, activeStorage));
						}
						imageIcon.setImageResource(2131231009);
						activeNetworkShare = null;
					}
				}
				else {
					activeNetworkShare = null;
				}

				bottomLayout.findViewById(R.id.action_addaccount).setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						Analytics.logEvent("action_add_account");
						if (!SDKHelper.isConnected(SelectAlbumActivity.this)) {
							dialog.dismiss();
							if (LocalTabHelper.isNetworkPhotos(SelectAlbumActivity.this))
								Constants.showOKDialog(SelectAlbumActivity.this, 2131952089, 2131952775);
							else
								Constants.showOKDialog(SelectAlbumActivity.this, 2131952089, 2131952057);
						}
						else {
							if (LocalTabHelper.isNetworkPhotos(SelectAlbumActivity.this)) {
								SMBConnection.addNetwork(SelectAlbumActivity.this, mLocalTabHelper, null);
								dialog.dismiss();
							}
							else {
								boolean autoupload = pref.getBoolean("autoupload", false);
								// A default user with auto upload on sees a notice first, and
								// startNewAccount runs only from its OK button. The sheet is
								// dismissed either way.
								if (SDKHelper.isDefaultUser(SelectAlbumActivity.this) && autoupload) {
									MaterialDialog mdialog = new MaterialDialog.Builder(SelectAlbumActivity.this)
											.content(R.string.default_auto_uploads)
											.positiveText(R.string.dialog_ok)
											.positiveFocus(true)
											.onPositive(new MaterialDialog.SingleButtonCallback() {
												@Override
												public void onClick(MaterialDialog dialog, DialogAction which) {
													startNewAccount(true);
												}
											})
											.build();
									mdialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog_corners);
									mdialog.show();
								}
								else
									startNewAccount(true);
								dialog.dismiss();
							}
						}
					}
				});
				if (LocalTabHelper.isLocalPhotos(SelectAlbumActivity.this)) {
					bottomLayout.findViewById(R.id.action_addaccount).setVisibility(View.GONE);
				}
				else if (LocalTabHelper.isNetworkPhotos(SelectAlbumActivity.this)) {
					((BottomSheetItem)bottomLayout.findViewById(R.id.action_addaccount)).setText(getResources().getString(com.bravazo.sharedlibrary.R.string.network_share_add));
				}

				bottomLayout.findViewById(R.id.action_editaccount).setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						if (!SDKHelper.isConnected(SelectAlbumActivity.this)) {
							dialog.dismiss();
							if (LocalTabHelper.isNetworkPhotos(SelectAlbumActivity.this))
								Constants.showOKDialog(SelectAlbumActivity.this, 2131952089, 2131952775);
							else
								Constants.showOKDialog(SelectAlbumActivity.this, 2131952089, 2131952057);
						}
						else {
							if (LocalTabHelper.isNetworkPhotos(SelectAlbumActivity.this)) {
								SMBConnection.addNetwork(SelectAlbumActivity.this, mLocalTabHelper, activeNetworkShare);
								dialog.dismiss();
							}
							else {
								// Outside the network tab this item is hidden (see below), so a
								// click here only closes the sheet.
								dialog.dismiss();
							}
						}
					}
				});
				if (LocalTabHelper.isNetworkPhotos(SelectAlbumActivity.this)) {
					((BottomSheetItem)bottomLayout.findViewById(R.id.action_editaccount)).setVisibility(View.VISIBLE);
				}
				else {
					((BottomSheetItem)bottomLayout.findViewById(R.id.action_editaccount)).setVisibility(View.GONE);
				}
				final String activeStorage = LoadLocalAlbums.activeStorage(SelectAlbumActivity.this);
				if (LocalTabHelper.isLocalPhotos(SelectAlbumActivity.this)) {
					// The tree toggle is hidden when no storage is active and for the combined
					// all-storage entry.
					if (activeStorage == null || LoadLocalAlbums.isAllLocalStorage(activeStorage)) {
						bottomLayout.findViewById(R.id.action_showtree).setVisibility(View.GONE);
					}
					else {
						final boolean useTree = LoadLocalAlbums.useTree(SelectAlbumActivity.this, activeStorage);

						bottomLayout.findViewById(R.id.action_showtree).setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								Analytics.logEvent("action_showtree");
								SharedPreferences.Editor editor = pref.edit();
								// Tree preferences are keyed per storage, with the storage id
								// passed through Uri.encode. The override flag records an explicit
								// user choice, and the second key stores the inverse of the value
								// read when the sheet opened.
								editor.putBoolean("use_tree_override" + Uri.encode(activeStorage), true);
								editor.putBoolean("use_tree_" + Uri.encode(activeStorage), !useTree);
								editor.apply();
								populateList(true, false, LocalTabHelper.TYPE_LOCAL);
								dialog.dismiss();
							}
						});
						((BottomSheetItem)bottomLayout.findViewById(R.id.action_showtree)).setSwitchListener(new CompoundButton.OnCheckedChangeListener() {
							public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
								// Flipping the switch forwards to the row click, so both paths
								// write the same preferences and repopulate.
								bottomLayout.findViewById(R.id.action_showtree).callOnClick();
							}
						}, useTree);
						bottomLayout.findViewById(R.id.action_showtree).setVisibility(View.VISIBLE);
					}
					LinearLayout accounts = (LinearLayout)bottomLayout.findViewById(R.id.accounts);
					List<String> storageVolumes = LoadLocalAlbums.sStorageVolumes;
					// Volumes are listed only when there are at least two. Otherwise the section
					// is hidden and the separator shown, and the logout handler reads that
					// separator's visibility.
					if (storageVolumes.size() > 1) {
						// The combined all-storage entry appears only when
						// PREF_SHOW_ALL_LOCAL_STORAGE is set.
						if (pref.getBoolean(LoadLocalAlbums.PREF_SHOW_ALL_LOCAL_STORAGE, false)) {
							BottomSheetItem item = new BottomSheetItem(SelectAlbumActivity.this);
							item.setText(LoadLocalAlbums.labelForStorageVolume(SelectAlbumActivity.this, LoadLocalAlbums.ALL_LOCAL_STORAGE));
							if (LoadLocalAlbums.isAllLocalStorage(activeStorage)) {
								item.setImageResource(R.drawable.ic_check);
							}
							else {
								item.setImageResource(0);
							}
							item.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {
									dialog.dismiss();
									String app = getResources().getString(R.string.app_name);
									String message = getResources().getString(R.string.loading);
									setProgress(MyProgressDialog.show(SelectAlbumActivity.this, app, message, true, false));
									LoadLocalAlbums.setActiveStorage(SelectAlbumActivity.this, LoadLocalAlbums.ALL_LOCAL_STORAGE);
									TextView title = (TextView)findViewById(R.id.title);
									title.setText(LoadLocalAlbums.labelForStorageVolume(SelectAlbumActivity.this, LoadLocalAlbums.ALL_LOCAL_STORAGE));
									title.requestLayout();
									// Switching storage resets the starting folder to that
									// storage's root before the list reloads.
									m_startingFolder = LocalTabHelper.getLocalStartingLocation(SelectAlbumActivity.this, "root");
									populateList(true, false, LocalTabHelper.TYPE_LOCAL);
								}
							});
							accounts.addView(item);
						}
						for (final String volume : storageVolumes) {
							BottomSheetItem item = new BottomSheetItem(SelectAlbumActivity.this);
							item.setText(LoadLocalAlbums.labelForStorageVolume(SelectAlbumActivity.this, volume));
							if (volume.equals(activeStorage)) {
								item.setImageResource(R.drawable.ic_check);
							}
							else {
								item.setImageResource(0);
							}
							item.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {
									dialog.dismiss();
									String app = getResources().getString(R.string.app_name);
									String message = getResources().getString(R.string.loading);
									setProgress(MyProgressDialog.show(SelectAlbumActivity.this, app, message, true, false));
									// The new storage is made active before the title and starting
									// folder are read, because both depend on it.
									LoadLocalAlbums.setActiveStorage(SelectAlbumActivity.this, volume);
									TextView title = (TextView)findViewById(R.id.title);
									title.setText(LoadLocalAlbums.labelForStorageVolume(SelectAlbumActivity.this, volume));
									title.requestLayout();
									m_startingFolder = LocalTabHelper.getLocalStartingLocation(SelectAlbumActivity.this, "root");
									populateList(true, false, LocalTabHelper.TYPE_LOCAL);
								}
							});
							accounts.addView(item);
						}
					}
					else {
						bottomLayout.findViewById(R.id.account_section).setVisibility(View.GONE);
						bottomLayout.findViewById(R.id.action_noaccounts_seperator).setVisibility(View.VISIBLE);
					}
				}
				else if (LocalTabHelper.isNetworkPhotos(SelectAlbumActivity.this)) {
					LinearLayout accounts = (LinearLayout)bottomLayout.findViewById(R.id.accounts);
					List<SMBConnection> connections = LoadSMBPhotos.loadSMBConnections(SelectAlbumActivity.this);
					// As with volumes, shares are listed only when there are two or more.
					if (connections.size() > 1) {
						for (final SMBConnection connection : connections) {
							BottomSheetItem item = new BottomSheetItem(SelectAlbumActivity.this);
							item.setText(connection.toDisplayName());
							// activeNetworkShare may be null here, in which case no entry gets the
							// check mark.
							if (connection.equals(activeNetworkShare)) {
								item.setImageResource(R.drawable.ic_check);
							}
							else {
								item.setImageResource(0);
							}
							item.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {
									dialog.dismiss();
									String app = getResources().getString(R.string.app_name);
									String message = getResources().getString(R.string.loading);
									setProgress(MyProgressDialog.show(SelectAlbumActivity.this, app, message, true, false));
									LoadSMBPhotos.makeActiveConnection(SelectAlbumActivity.this, connection);
									TextView title = (TextView)findViewById(R.id.title);
									title.setText(connection.getShare());
									title.requestLayout();
									m_startingFolder = LocalTabHelper.getLocalStartingLocation(SelectAlbumActivity.this, "root");
									populateList();
								}
							});
							accounts.addView(item);
						}
					}
					else {
						bottomLayout.findViewById(R.id.account_section).setVisibility(View.GONE);
						bottomLayout.findViewById(R.id.action_noaccounts_seperator).setVisibility(View.VISIBLE);
					}
				}
				else if (LocalTabHelper.isServicePhotos(SelectAlbumActivity.this)) {
					// Index 0 is always the "Default" entry, and stored account names follow in
					// their saved order.
					List<String> addedAccounts = new ArrayList<String>();
					addedAccounts.add("Default");
					String accounts = pref.getString("userAccounts", null);
					boolean addDefault = true;
					String firstName = null;
					if (accounts != null) {
						// StringTokenizer treats "<&&>" as a set of the single characters '<', '&'
						// and '>'. "a<&&>b" yields "a" and "b", and a name containing any of these
						// characters is split as well.
						StringTokenizer st = new StringTokenizer(accounts,"<&&>");
						while(st.hasMoreElements()) {
							accounts = st.nextToken();
							addedAccounts.add(accounts);
							if (addDefault) {
								addDefault = false;
								firstName = accounts;
							}
						}
					}
					// The Default entry is dropped only when a current user is saved.
					String user = pref.getString("currentUser", null);
					if (user != null) {
						if (SDKHelper.isDefaultUser(SelectAlbumActivity.this))
							addedAccounts.remove(0);
						else if ((addedAccounts.size() > 1) && (addedAccounts.get(1) == firstName)) {
							addedAccounts.remove(0);
						}
					}
					LinearLayout aLayout = (LinearLayout)bottomLayout.findViewById(R.id.accounts);
					// The account list is shown only with two or more entries; a single entry
					// hides the section.
					if (addedAccounts.size() > 1) {
						for (final String account : addedAccounts) {
                            String addedAccount = account;
							if (addedAccount == null) addedAccount = "Default";
							BottomSheetItem item = new BottomSheetItem(SelectAlbumActivity.this);
							item.setText(addedAccount);
							// The current user gets the check mark. With no saved current user,
							// "Default" gets it.
							if (addedAccount.equals(user) || (user == null && addedAccount.equals("Default"))) {
								item.setImageResource(R.drawable.ic_check);
							}
							else {
								item.setImageResource(0);
							}
							item.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {
									dialog.dismiss();
									String app = getResources().getString(R.string.app_name);
									String message = getResources().getString(R.string.loading);
									setProgress(MyProgressDialog.show(SelectAlbumActivity.this, app, message, true, false));
									// Posting lets the progress dialog appear before the switch
									// work runs on the main thread.
									new Handler().post(new Runnable() {
										public void run() {
											try {
												Intent updateIntent = new Intent();
												updateIntent.setClass(SelectAlbumActivity.this, SyncService.class);
												// The sync service is started with "forceoff" before
												// the user changes. Any failure to start it is
												// ignored, so the switch still happens.
												updateIntent.putExtra("forceoff", true);
												startService(updateIntent);
											} catch (Throwable e) { }
											SharedPreferences.Editor editor = pref.edit();
											// Choosing "Default" removes currentUser rather than
											// storing the literal name.
											if (!account.equals("Default")) {
												editor.putString("currentUser", account);
											}
											else {
												editor.remove("currentUser");
											}
											SDKHelper.commit(editor);
											
											// Memory caches are cleared so images cached for the
											// previous account are not shown for the new one.
											Bravazo.clearMemoryCaches();
											
									    	Intent intent = new Intent(SelectAlbumActivity.this, SelectAlbumActivity.class);
									    	// The activity restarts with CLEAR_TOP, so it rebuilds
									    	// under the newly saved user.
									    	intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
									    	startActivity(intent);
										}
									});
								}
							});
							aLayout.addView(item);
						}
					}
					else {
						bottomLayout.findViewById(R.id.account_section).setVisibility(View.GONE);
						bottomLayout.findViewById(R.id.action_noaccounts_seperator).setVisibility(View.VISIBLE);
					}
				}
				else {
					bottomLayout.findViewById(R.id.account_section).setVisibility(View.GONE);
					bottomLayout.findViewById(R.id.action_noaccounts_seperator).setVisibility(View.VISIBLE);
				}

				bottomLayout.findViewById(R.id.action_logout).setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						Analytics.logEvent("action_logout");
						String message = getResources().getString(com.bravazo.sharedlibrary.R.string.are_you_sure_logout);
						if (LocalTabHelper.isNetworkPhotos(SelectAlbumActivity.this)) {
							message = getResources().getString(com.bravazo.sharedlibrary.R.string.disconnect_are_you_sure, activeNetworkShare.toString());
						}
						else if (pref.getBoolean("enable_local_photos", false)) {
							// A visible separator means no account or volume list was shown. In
							// that case, with local photo permission or an active network
							// connection, the stronger logout warning is used.
							if (bottomLayout.findViewById(R.id.action_noaccounts_seperator).getVisibility() == View.VISIBLE) {
								if (LoadLocalPhotos.hasLocalPhotosPermission(SelectAlbumActivity.this) || LoadSMBPhotos.activeConnection(SelectAlbumActivity.this) != null)
									message = getResources().getString(com.bravazo.sharedlibrary.R.string.online_logout_warning);
							}
						}
						MaterialDialog confirmDialog = new MaterialDialog.Builder(SelectAlbumActivity.this)
								.content(message)
								.positiveText(R.string.dialog_yes)
								.positiveFocus(true)
								.onPositive(new MaterialDialog.SingleButtonCallback() {
									@Override
									public void onClick(MaterialDialog dialog, DialogAction which) {
										if (LocalTabHelper.isNetworkPhotos(SelectAlbumActivity.this)) {
											// The album grid is emptied before disconnecting, so
											// entries from the old share are not shown.
											if (getListAdapter() instanceof AlbumListAdapter) {
												((AlbumListAdapter)getListAdapter()).setAlbums(new SnapImage[0]);
												((AlbumListAdapter)getListAdapter()).notifyDataSetChanged();
											}
											LoadSMBPhotos.disconnectActiveConnection(SelectAlbumActivity.this);
											SMBConnection newConnection = LoadSMBPhotos.activeConnection(SelectAlbumActivity.this);
											m_startingFolder = LocalTabHelper.getLocalStartingLocation(SelectAlbumActivity.this, "root");
											// When no connection remains, the title falls back to
											// a fixed string, the list repopulates, and the
											// add-network flow opens.
											if (newConnection == null) {
												((TextView)findViewById(R.id.title)).setText(2131953406);
												((TextView)findViewById(R.id.title)).requestLayout();
												populateList();
												SMBConnection.addNetwork(SelectAlbumActivity.this, mLocalTabHelper, null);
											}
											else {
												((TextView)findViewById(R.id.title)).setText(newConnection.getShare());
												((TextView)findViewById(R.id.title)).requestLayout();
												populateList(true, false, LocalTabHelper.activeTab(SelectAlbumActivity.this));
											}
										}
										else {
											String app = getResources().getString(R.string.app_name);
											String message = getResources().getString(R.string.deleting);
											MaterialDialog progress = MyProgressDialog.show(SelectAlbumActivity.this, app, message, true, false);
		
											setProgress(progress);
											// A null currentUser is passed through as is when the
											// default account is being deleted.
											String user = pref.getString("currentUser", null);
		
				                            new DeleteAccountAsyncTask(SelectAlbumActivity.this, user).execute();
										}
									}
								})
								.negativeText(R.string.dialog_no)
								.build();
						confirmDialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog_corners);
						confirmDialog.show();
						// The confirmation dialog is shown first and the sheet closed afterwards.
						// The confirmation does not depend on the sheet staying open.
						dialog.dismiss();
					}
				});
				// On the network tab without an active share there is nothing to disconnect, so
				// the item is hidden. Otherwise its label names the share.
				if (LocalTabHelper.isNetworkPhotos(SelectAlbumActivity.this)) {
					if (activeNetworkShare == null) {
						((BottomSheetItem)bottomLayout.findViewById(R.id.action_logout)).setVisibility(View.GONE);
					}
					else {
						((BottomSheetItem)bottomLayout.findViewById(R.id.action_logout)).setText(getResources().getString(com.bravazo.sharedlibrary.R.string.network_share_disconnect, activeNetworkShare.getShare()));
					}
				}
				else if (LocalTabHelper.isLocalPhotos(SelectAlbumActivity.this)) {
					((BottomSheetItem)bottomLayout.findViewById(R.id.action_logout)).setVisibility(View.GONE);
				}

				bottomLayout.findViewById(R.id.action_changelocation).setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						Analytics.logEvent("action_changelocation");
			    		dialog.dismiss();
			    		Intent intent = new Intent();
			    		intent.setClass(SelectAlbumActivity.this, AlbumSelector.class);
			    		intent.putExtra("action", AlbumSelector.ACTION_SET_STARTING_FOLDER);
			    		// The chosen folder comes back through the activity result with request
			    		// code 202.
			    		startActivityForResult(intent, 202);
					}
				});
				// Changing location and choosing slideshow folders both need an active share on
				// the network tab, or photo permission on the local tab.
				if (LocalTabHelper.isNetworkPhotos(SelectAlbumActivity.this)) {
					if (activeNetworkShare == null) {
						bottomLayout.findViewById(R.id.action_changelocation).setVisibility(View.GONE);
					}
				}
				else if (LocalTabHelper.isLocalPhotos(SelectAlbumActivity.this) && !LoadLocalPhotos.hasLocalPhotosPermission(SelectAlbumActivity.this)) {
					bottomLayout.findViewById(R.id.action_changelocation).setVisibility(View.GONE);
				}
				
				bottomLayout.findViewById(R.id.action_selectfolders).setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
			    		dialog.dismiss();
				    	Intent intent = new Intent(SelectAlbumActivity.this, SlideshowAlbumsActivity.class);
				    	startActivity(intent);
					}
				});
				if (LocalTabHelper.isNetworkPhotos(SelectAlbumActivity.this)) {
					if (activeNetworkShare == null) {
						bottomLayout.findViewById(R.id.action_selectfolders).setVisibility(View.GONE);
					}
				}
				else if (LocalTabHelper.isLocalPhotos(SelectAlbumActivity.this) && !LoadLocalPhotos.hasLocalPhotosPermission(SelectAlbumActivity.this)) {
					bottomLayout.findViewById(R.id.action_selectfolders).setVisibility(View.GONE);
				}

				bottomLayout.findViewById(R.id.action_settings).setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
			    		handleOptionSelected(R.id.settings);
			    		dialog.dismiss();
					}
				});
				dialog.setContentView(bottomLayout);
				// The expanded state is set before show so the sheet opens fully rather than
				// peeking.
				dialog.getBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);
				dialog.setOnShowListener(new DialogInterface.OnShowListener() {
					public void onShow(DialogInterface arg0) {
						// Focus goes to the first action once the sheet is visible. Requesting it
						// earlier would target views not yet attached.
						bottomLayout.findViewById(R.id.action_addaccount).requestFocus();
					}
				});
				dialog.show();
				ReviewUtils.accountSheet(SelectAlbumActivity.this, SDKHelper.isTV(SelectAlbumActivity.this), Constants.AMAZON_STORE);
            } 
        }); 
        mSwipeLayout = (SwipeRefreshLayout)findViewById(R.id.swipeRefresh);
        mSwipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
        	@Override
			public void onRefresh() {
				refresh();
			}
        });        
        // These calls run after the toolbar and swipe layout are set up, and before preferences
        // and the starting folder are read.
        addUploadButton();
        
        initHeader();
        configView();
		supportLocalPhotos();

		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
    	SharedPreferences.Editor editor = pref.edit();
    	// Every launch records the launch time and sets hideAlbums to true.
    	editor.putLong("lastUsed", System.currentTimeMillis());
        editor.putBoolean("hideAlbums", true);
    	SDKHelper.commit(editor);
        
    	// Service photos use the session's starting location. Local and network tabs always
    	// replace it with their own stored location.
    	m_startingFolder = SDKHelper.getSessionString(this, "startingLocation", "root");
        if (!LocalTabHelper.isServicePhotos(this))
			m_startingFolder = LocalTabHelper.getLocalStartingLocation(SelectAlbumActivity.this, "root");
        if (!Constants.DEBUG_NEWACCOUNT)
        	try {
				// A missing account file is only logged, and m_accounts stays null. Any other
				// failure is logged with its stack.
				m_accounts = AccountFile.read(SDKHelper.openFileInput(this, AccountFile.FILENAME));
			} catch (FileNotFoundException e1) {
				Bravazo.log("Account file "+AccountFile.FILENAME+" was not found.");
			} catch (Throwable t) {
				Bravazo.log("Error opening account file '"+AccountFile.FILENAME+"'", t);
			}
        
        final AbsListView listView = (AbsListView)findViewById(R.id.grid);
		listView.setOnItemClickListener(this);
		enableFastScroll(listView);
		// On TV, with the remote flag on, the fast scroll index is shown on every selection or
		// focus change.
		if (SDKHelper.isTV(SelectAlbumActivity.this) && RemoteConfig.bool("show_index_on_scroll")) {
			listView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					showFastScrollPosition();
				}
	
				@Override
				public void onNothingSelected(AdapterView<?> arg0) {
				}
			});
			listView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View view, boolean hasFocus) {
					showFastScrollPosition();
				}
			});
		}
        
        registerForContextMenu(listView);

		final Button searchButton = (Button)findViewById(R.id.searchButton);
		// m_searchField is assigned further down. This listener only runs on a click, after
		// onCreate has finished.
		searchButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String query = m_searchField.getText().toString();
				Intent intent = new Intent(SelectAlbumActivity.this, SearchActivity.class);
				intent.putExtra("query", query.trim());
				intent.putExtra("account", m_bravazo.getAccount());
	            startActivity(intent);
			}
		});
        
    	m_searchField = (EditText)findViewById(R.id.searchField);
    	m_searchField.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				String text = s.toString();
				// Filtering waits until an adapter exists. Any adapter other than
				// CategoriesListAdapter is treated as an AlbumListAdapter.
				if (getListView() == null || getListAdapter() == null)
					return;
				if (getListAdapter() instanceof CategoriesListAdapter)
                    ((CategoriesListAdapter)getListAdapter()).filter(text);
				else
                    ((AlbumListAdapter)getListAdapter()).filter(text);
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
    	});
    	m_searchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
    	    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
    	    	String query = m_searchField.getText().toString();
    	    	// Blank or whitespace-only queries are not consumed, so the IME handles the action
    	    	// itself.
    	    	if (query.trim().equals(""))
    	    		return false;
    	        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
    	        	// The search action opens SearchActivity through the button, calls onSearch,
    	        	// and then clears both the field and the current filter.
    	        	searchButton.callOnClick();
					onSearch();
					if (getListAdapter() != null) {
						m_searchField.setText("");
						if (getListAdapter() instanceof AlbumListAdapter)
							((AlbumListAdapter)getListAdapter()).filter("");
						else if (getListAdapter() instanceof CategoriesListAdapter)
                            ((CategoriesListAdapter)getListAdapter()).filter("");
					}
    	            return true;
    	        }
    	        return false;
    	    }
    	});

        final ImageButton clearSearch = (ImageButton)findViewById(R.id.clearsearch);
    	clearSearch.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (getListAdapter() == null)
					return;
				m_searchField.setText("");
				if (getListAdapter() instanceof CategoriesListAdapter)
					((CategoriesListAdapter)getListAdapter()).filter("");
				else
					((AlbumListAdapter)getListAdapter()).filter("");
			}
		});
    	clearSearch.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
	    		// Focus moving onto the clear button closes any open soft keyboard.
	    		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
	    		if (imm != null) {
	    			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
	    		}
			}
    	});
    	if (!SDKHelper.isTV(this)) {
    		clearSearch.setBackgroundDrawable(null);
    	}
    	getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    	
    	// postCreate runs exactly once on every path: after the startup message is dismissed,
    	// after the sideload warning is dismissed, or right away.
    	String startupMessage = RemoteConfig.startupMessage();
        if (startupMessage != null) {
			MaterialDialog dialog = new MaterialDialog.Builder(this).title(R.string.app_name).content(startupMessage).positiveText(R.string.dialog_ok).dismissListener(new DialogInterface.OnDismissListener() {
                public void onDismiss(DialogInterface dialogInterface) {
                    postCreate(savedInstanceState);
                }
            }).autoDismiss(true).build();
			dialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog_corners);
			dialog.show();
        }
        else if (!SharedConstants.DEBUG_BUILD && SharedConstants.SIDELOAD && !pref.getBoolean("sideload_warning", false)) {
			SharedPreferences.Editor edit = pref.edit();
			// The flag is saved before the dialog shows, so the warning appears at most once even
			// if the activity dies before the dialog is dismissed.
			edit.putBoolean("sideload_warning", true);
			edit.apply();
        	MaterialDialog dialog = new MaterialDialog.Builder(this).title(com.bravazo.sharedlibrary.R.string.warning).content(com.bravazo.sharedlibrary.R.string.sideload_warning).positiveText(R.string.dialog_ok).dismissListener(new DialogInterface.OnDismissListener() {
                public void onDismiss(DialogInterface dialogInterface) {
                    postCreate(savedInstanceState);
                }
            }).positiveFocus(true).autoDismiss(true).build();
			dialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog_corners);
			dialog.show();
        }
        else {
            postCreate(savedInstanceState);
        }
    }

}
