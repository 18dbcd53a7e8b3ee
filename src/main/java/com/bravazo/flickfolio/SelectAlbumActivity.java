package com.bravazo.flickfolio;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.bravazo.flickfolio.data.SnapAlbum;
import com.bravazo.flickfolio.data.SnapImage;
import com.bravazo.flickfolio.operations.Bravazo;
import com.bravazo.flickfolio.storage.Account;
import com.bravazo.flickfolio.tasks.GetAlbumsAsyncTask;
import com.bravazo.sharedlibrary.Analytics;
import com.bravazo.sharedlibrary.LocalTabHelper;
import java.util.List;
import java.util.Timer;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import androidx.appcompat.widget.Toolbar;
import com.afollestad.materialdialogs.DialogAction;
import com.bravazo.flickfolio.adapters.AlbumListAdapter;
import com.bravazo.flickfolio.adapters.CategoriesListAdapter;
import com.bravazo.flickfolio.storage.AccountFile;
import com.bravazo.flickfolio.tasks.DeleteAccountAsyncTask;
import com.bravazo.flickfolio.tasks.GetAlbumImageAsyncTask;
import com.bravazo.flickfolio.tasks.GetAlbumImagesAsyncTask;
import com.bravazo.flickfolio.tasks.GetImageAsyncTask;
import com.bravazo.flickfolio.tasks.SMBGetImageAsyncTask;
import com.bravazo.sharedlibrary.LoadLocalAlbums;
import com.bravazo.sharedlibrary.LoadLocalPhotos;
import com.bravazo.sharedlibrary.LoadSMBPhotos;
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
import java.util.StringTokenizer;
import android.view.Gravity;
import android.widget.FrameLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.bravazo.flickfolio.operations.SnapAlbumOperations;
import com.bravazo.sharedlibrary.CrashlyticUtils;
import com.bravazo.sharedlibrary.IAP;
import com.bravazo.sharedlibrary.WizardActivity;
import android.content.SharedPreferences.Editor;
import android.content.res.Configuration;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.widget.GridView;
import android.widget.ListAdapter;
import com.bravazo.flickfolio.tasks.LoadStartupAlbumsAsyncTask;
import com.bravazo.sharedlibrary.WhatsNew;
import com.bravazo.sharedlibrary.weather.SnapWeatherOperations;
import java.util.Locale;
import android.view.ViewTreeObserver;
import com.bravazo.sharedlibrary.IAPActivity;
import java.text.DateFormat;
import java.util.Date;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;
import android.app.ActivityOptions;
import android.content.pm.PackageManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.BaseAdapter;
import com.bravazo.flickfolio.tasks.PlayVideoTask;
import com.bravazo.flickfolio.tasks.PreloadVideoTask;
import com.bravazo.sharedlibrary.Logger;
import com.bravazo.sharedlibrary.RefreshUtils;
import java.io.File;
import java.util.Arrays;
import com.bravazo.flickfolio.tasks.SendLogsAsyncTask;
import com.bravazo.flickfolio.exceptions.UserException;
import com.bravazo.flickfolio.tasks.StartSlideshowTask;
import java.util.HashMap;

/**
 * Hosts the R.id.grid view and lays it out either as fixed-width thumbnail columns or as a
 * single-column list. On first run it also seeds default preferences, and on later runs it applies
 * one-time preference migrations.
 *
 * Top-level screen listing albums and folders for the active tab. It also routes the results of
 * every child activity it starts.
 */
public class SelectAlbumActivity extends CastActivity implements IProgress, IRefresh, AdapterView.OnItemClickListener {
	private List<Account> m_accounts = null;
	private Bravazo m_bravazo = null;
	private MaterialDialog m_progressDialog = null;
	private int m_position = 0;
	private boolean m_categories = false;
	private boolean m_albumLaunch = false;
	private SnapImage[] m_albums = null;
	
	private boolean m_nagged = false;
	private SwipeRefreshLayout mSwipeLayout;

	private EditText m_searchField = null;
	private String m_startingFolder = null;
	private LocalTabHelper mLocalTabHelper;

	private View.OnClickListener mAccountsListener = null;
	int m_columnWidth = -1;
	public boolean foundNothing = false;
	private Object mProgressLock = new Object();
	Timer mProgressTimer = new Timer();
	long mLastResume = 0L;
	
	@Override
	public void onStart() {
		super.onStart();
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}
	
	public static void assignTheme(Activity context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getBaseContext());
		String theme = prefs.getString("theme", "0");
		
		// When introDialog is false and migrated2021 is not set, the stored theme is overridden
		// with "20", which falls through to dark mode below.
		if (!prefs.getBoolean("introDialog", true) && !prefs.getBoolean("migrated2021", false))
		{
			theme = "20";
		}

		// "0" follows the system, "10" forces light, and any other value, including "20", forces
		// dark.
		if (theme.equals("0"))
			AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
		else if (theme.equals("10"))
			AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
		else
			AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
	}

	int mCurrentSort = -1;
	/**
	 * Stores the chosen sort and reloads the list. Picking the mode that is already stored flips
	 * its reverse flag; picking a different mode always resets it to false.
	 */
	public void sortSelected(BottomSheetDialog dialog, BottomSheetItem bsl, int mode) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		boolean reverseSort = false;
		// Category lists keep one global sort under fixed keys with default mode 12; album lists
		// keep a sort per active tab, defaulting to SnapAlbum.defaultSort.
		if (m_categories) {
			if (prefs.getInt("sortCategories2", 12) == mode) {
				reverseSort = prefs.getBoolean("reverseSortCategories2", false);
				reverseSort = !reverseSort;
			}
			SharedPreferences.Editor edit = prefs.edit();
			edit.putInt("sortCategories2", mode);
			edit.putBoolean("reverseSortCategories2", reverseSort);
			edit.apply();
		}
		else {
			if (prefs.getInt(LocalTabHelper.sortAlbumsVariable(this, LocalTabHelper.activeTab(this)), SnapAlbum.defaultSort(this)) == mode) {
				reverseSort = prefs.getBoolean(LocalTabHelper.reverseSortAlbumsVariable(this, LocalTabHelper.activeTab(this)), false);
				reverseSort = !reverseSort;
			}
			SharedPreferences.Editor edit = prefs.edit();
			edit.putInt(LocalTabHelper.sortAlbumsVariable(this, LocalTabHelper.activeTab(this)), mode);
			edit.putBoolean(LocalTabHelper.reverseSortAlbumsVariable(this, LocalTabHelper.activeTab(this)), reverseSort);
			edit.apply();
		}
		// apply() updates the in-memory preferences at once, so the header reads the new mode and
		// direction before the disk write finishes.
		fillSortHeader();

		// The list is fetched again so the new order is shown.
		GetAlbumsAsyncTask task = new GetAlbumsAsyncTask(this, false, true, LocalTabHelper.activeTab(this));
		task.execute();
	}

	/**
	 * Shows an arrow only on the row whose mode matches the stored sort. reverseIndicator(mode)
	 * swaps which arrow means reversed for that mode.
	 */
	public void applySortIndicator(BottomSheetItem bsl, int mode) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		int sortDefinedMode = prefs.getInt(LocalTabHelper.sortAlbumsVariable(this, LocalTabHelper.activeTab(this)), SnapAlbum.defaultSort(getBaseContext()));
		if (m_categories) {
			sortDefinedMode = prefs.getInt("sortCategories2", 12);
		}
		if (sortDefinedMode == mode) {
			boolean reverseSort = prefs.getBoolean(LocalTabHelper.reverseSortAlbumsVariable(this, LocalTabHelper.activeTab(this)), false);
			if (m_categories) {
				reverseSort = prefs.getBoolean("reverseSortCategories2", false);
			}
			if (reverseSort) {
				bsl.setImageResource(reverseIndicator(mode) ? R.drawable.ic_arrowdown : R.drawable.ic_arrowup);
			} else {
				bsl.setImageResource(reverseIndicator(mode) ? R.drawable.ic_arrowup : R.drawable.ic_arrowdown);
			}
		} else {
			// Resource 0 clears the arrow on rows that are not the active sort.
			bsl.setImageResource(0);
		}
	}

	/**
	 * Updates the header title and arrow from the stored sort, using the category keys when
	 * m_categories is set.
	 */
	public void fillSortHeader() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		int mode = prefs.getInt(LocalTabHelper.sortAlbumsVariable(this, LocalTabHelper.activeTab(this)), SnapAlbum.defaultSort(this));
		
		if (m_categories)
			mode = prefs.getInt("sortCategories2", 12);
		
		ImageView sortDirection = findViewById(R.id.sort_direction);
		TextView sortTitle = findViewById(R.id.sort_title);
		sortTitle.setTypeface(null, Typeface.NORMAL);
		// Mode codes match the bottom sheet rows: 12 default, 0 name, 3 date updated, 9 albums, 10
		// photos. Any other value leaves the title text unchanged.
		switch (mode) {
			case 12:
				sortTitle.setText(R.string.default_sort);
				break;
			
			case 0:
				sortTitle.setText(R.string.name);
				break;
			
			case 3:
				sortTitle.setText(R.string.date_updated);
				break;
			
			case 9:
				sortTitle.setText(R.string.albums);
				break;
			
			case 10:
				sortTitle.setText(R.string.sort_photos);
				break;
			
		}
		mCurrentSort = mode;
		boolean reverseSort = prefs.getBoolean(LocalTabHelper.reverseSortAlbumsVariable(this, LocalTabHelper.activeTab(this)), false);
		if (m_categories)
			reverseSort = prefs.getBoolean("reverseSortCategories2", false);
		if (reverseSort)
			sortDirection.setImageResource(reverseIndicator(mode) ? R.drawable.ic_arrowdown : R.drawable.ic_arrowup);
		else
			sortDirection.setImageResource(reverseIndicator(mode) ? R.drawable.ic_arrowup : R.drawable.ic_arrowdown);
	}

	/**
	 * Wires the sort and layout buttons, then fills the header from the stored sort.
	 */
	public void initHeader() {
		View sortButton = findViewById(R.id.sort_button);
		sortButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Analytics.logEvent("sort_button");
				final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
				final BottomSheetDialog dialog = new BottomSheetDialog(SelectAlbumActivity.this, R.style.BottomSheetDialog);
				View bottomsheet = getLayoutInflater().inflate(R.layout.account_sort_bottomsheet, null);
				if (SDKHelper.isTV(SelectAlbumActivity.this)) {
					// On TV the sheet is padded by the stored calibrate value plus 2, so calibrate
					// 0 gives 2 pixels on each side.
					int calibrate = 2 + prefs.getInt("calibrate", 0);
					bottomsheet.setPadding(calibrate, calibrate, calibrate, calibrate);
					View nestedLayout = bottomsheet.findViewById(R.id.nested_layout);
					if (nestedLayout != null) {
						nestedLayout.setPadding(SDKHelper.scaleToDPI(SelectAlbumActivity.this, 8), 0, SDKHelper.scaleToDPI(SelectAlbumActivity.this, 8), 0);
					}
				}
				bottomsheet.findViewById(R.id.bottom_sheet_header).setVisibility(View.VISIBLE);
				((TextView)bottomsheet.findViewById(R.id.bottom_sheet_header_title)).setText(R.string.menu_sort);
				((ImageView)bottomsheet.findViewById(R.id.bottom_sheet_header_icon)).setImageResource(R.drawable.ic_sort);
				
				bottomsheet.findViewById(R.id.sort_default).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						sortSelected(dialog, (BottomSheetItem)v, 12);
						dialog.dismiss();
					}
				});
				applySortIndicator((BottomSheetItem)bottomsheet.findViewById(R.id.sort_default), 12);
				
				// The default row exists only for the photos service. Its focus target in onShow
				// follows the same check.
				if (!LocalTabHelper.isServicePhotos(SelectAlbumActivity.this)) {
					bottomsheet.findViewById(R.id.sort_default).setVisibility(View.GONE);
				}
				
				bottomsheet.findViewById(R.id.sort_name).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						sortSelected(dialog, (BottomSheetItem)v, 0);
						dialog.dismiss();
					}
				});
				applySortIndicator((BottomSheetItem)bottomsheet.findViewById(R.id.sort_name), 0);
				
				// The date created row is always hidden here.
				bottomsheet.findViewById(R.id.sort_datecreated).setVisibility(View.GONE);

				bottomsheet.findViewById(R.id.sort_datemodified).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						sortSelected(dialog, (BottomSheetItem)v, 3);
						dialog.dismiss();
					}
				});
				// Categories cannot sort by date updated, and album lists cannot sort by album or
				// photo count. Hidden rows get no indicator.
				if (m_categories)
					bottomsheet.findViewById(R.id.sort_datemodified).setVisibility(View.GONE);
				else
					applySortIndicator((BottomSheetItem)bottomsheet.findViewById(R.id.sort_datemodified), 3);
				
				bottomsheet.findViewById(R.id.sort_albums).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						sortSelected(dialog, (BottomSheetItem)v, 9);
						dialog.dismiss();
					}
				});
				if (m_categories)
					applySortIndicator((BottomSheetItem)bottomsheet.findViewById(R.id.sort_albums), 9);
				else
					bottomsheet.findViewById(R.id.sort_albums).setVisibility(View.GONE);

				bottomsheet.findViewById(R.id.sort_photos).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						sortSelected(dialog, (BottomSheetItem)v, 10);
						dialog.dismiss();
					}
				});
				if (m_categories)
					applySortIndicator((BottomSheetItem)bottomsheet.findViewById(R.id.sort_photos), 10);
				else
					bottomsheet.findViewById(R.id.sort_photos).setVisibility(View.GONE);


				dialog.setContentView(bottomsheet);
				dialog.getBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);
				// Focus is set once the sheet is showing, so the first visible row receives it on
				// TV.
				dialog.setOnShowListener(new DialogInterface.OnShowListener() {
					@Override
					public void onShow(DialogInterface d) {
						if (LocalTabHelper.isServicePhotos(SelectAlbumActivity.this))
							bottomsheet.findViewById(R.id.sort_default).requestFocus();
						else
							bottomsheet.findViewById(R.id.sort_datemodified).requestFocus();
					}
				});
				dialog.show();
			}
		});

		final ImageButton layoutButton = findViewById(R.id.layout_button);
		layoutButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Analytics.logEvent("layout_button");
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
				// The layout is read before it is toggled. The button icon always shows the layout
				// a tap would switch to, so after switching to lists it shows thumbnails.
				boolean thumbnails = LocalTabHelper.isThumbnails(getBaseContext());
				LocalTabHelper.setThumbnails(getBaseContext(), !thumbnails);
				configView();
				if (thumbnails) {
					layoutButton.setImageResource(R.drawable.ic_thumbnails);
				} else {
					layoutButton.setImageResource(R.drawable.ic_lists);
				}
			}});

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		// Initial icon follows the same rule: in thumbnail layout it offers lists.
		if (LocalTabHelper.isThumbnails(getBaseContext())) {
			layoutButton.setImageResource(R.drawable.ic_lists);
		}
		else {
			layoutButton.setImageResource(R.drawable.ic_thumbnails);
		}
		
		fillSortHeader();
	}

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

	public void postCreate(Bundle savedInstanceState) {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		Intent intent = getIntent();

		// With no accounts loaded, any stale invalid_grant flag is cleared first so the relogin
		// branch below can't fire after a new account is added.
		if (m_accounts == null) {
			SharedPreferences.Editor editor = prefs.edit();
			editor.remove("invalid_grant");
			editor.apply();

			if (prefs.getBoolean("introDialog", true)) {
				Analytics.logEvent("login_prompt");
			}
			final MaterialDialog.SingleButtonCallback callback = new MaterialDialog.SingleButtonCallback() {
				@Override
				public void onClick(MaterialDialog dialog, DialogAction which) {

					WizardActivity.sHandler = new WizardActivity.Handler() {

						@Override
						public void onBack() {
							finish();
						}

						@Override
						public void connect(WizardActivity.METHOD method) {
							Analytics.logEvent("login_start");
							if (method == WizardActivity.METHOD.COMPUTER) {
								Analytics.logEvent("login_start_computer");
								startNewAccount(false, true);
								// These apply() writes are asynchronous and happen after the login
								// flow has already been started.
								SharedPreferences.Editor editor = prefs.edit();
								editor.putBoolean("computer_login", true);
								editor.apply();
							} else {
								Analytics.logEvent("login_start_browser");
								startNewAccount();
								SharedPreferences.Editor editor = prefs.edit();
								editor.putBoolean("computer_login", false);
								editor.apply();
							}
						}

						@Override
						public int connectBackground() {
							if (SharedConstants.isJapanese())
								return 2131231388;
							return 2131230917;
						}

						@Override
						public String connectDescription() {
							if (Constants.allowFlickrLogins()) {
								if (SDKHelper.isTV(SelectAlbumActivity.this))
									return getResources().getString(com.bravazo.sharedlibrary.R.string.flickfolio_welcome_tv_desc);
								else
									return getResources().getString(com.bravazo.sharedlibrary.R.string.flickfolio_welcome_phone_desc);
							} else
								return getResources().getString(com.bravazo.sharedlibrary.R.string.flickr_choose_login);
						}

						@Override
						public boolean showTip(final WizardActivity wizard) {
							// Returns true only when the tip dialog is shown. Both the OK button
							// and cancelling go on to doConnect(), so the tip never blocks
							// connecting. Touching outside can't cancel it.
							if (RemoteConfig.bool("show_tip") && !RemoteConfig.bool("flickr_direct")) {
								MaterialDialog dialog = new MaterialDialog.Builder(wizard).title(com.bravazo.sharedlibrary.R.string.wizard_hint)
										.content(R.string.oauth_warning).positiveText(2131952790).onPositive(new MaterialDialog.SingleButtonCallback() {
											@Override
											public void onClick(MaterialDialog dialog, DialogAction which) {
												wizard.doConnect();
											}
										}).canceledOnTouchOutside(false).cancelListener(new DialogInterface.OnCancelListener() {
											@Override
											public void onCancel(DialogInterface dialog) {
												wizard.doConnect();
											}
										}).positiveFocus(true).build();
								dialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog_corners);
								dialog.show();
								return true;
							} else
								return false;
						}
					};

					Intent intent = new Intent(SelectAlbumActivity.this, WizardActivity.class);
					intent.putExtra(WizardActivity.CONNECT, true);
					startActivity(intent);
				}
			};

			// Entitled users, or builds that allow Flickr logins, skip the existing-user question
			// and go straight to the wizard.
			if (IAP.isEntitled(this) || Constants.allowFlickrLogins()) {
				// Starting the wizard directly is safe here because the callback ignores both of
				// its arguments.
				callback.onClick(null, null);
			} else {
				String title = getString(R.string.app_name);
				String code8 = CrashlyticUtils.supportCode(this);
				// A support code, when one exists, replaces the app name as the dialog title.
				if (code8 != null)
					title = code8;

				MaterialDialog dialog = new MaterialDialog.Builder(this).title(title).content(getString(com.bravazo.sharedlibrary.R.string.flickr_existing_user)).positiveText(R.string.dialog_yes).onPositive(callback)
							.autoDismiss(true).dismissListener(new DialogInterface.OnDismissListener() {
								@Override
								public void onDismiss(DialogInterface di) {
									SharedConstants.okDialog(SelectAlbumActivity.this, getString(R.string.app_name), getString(com.bravazo.sharedlibrary.R.string.flickr_no_license), new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
											finish();
										}
									});
								}
							}).onNegative(new MaterialDialog.SingleButtonCallback() {
						@Override
						public void onClick(MaterialDialog dialog, DialogAction which) {

							SharedConstants.okDialog(SelectAlbumActivity.this, getString(R.string.app_name), getString(com.bravazo.sharedlibrary.R.string.flickr_no_license), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
									finish();
								}
							});
						}
					}).negativeText(R.string.dialog_no).positiveFocus(true).build();
				dialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog_corners);
				dialog.show();
			}
		} else if (prefs.getBoolean("invalid_grant", false)) {
			// The shared relogin text names Google, so the provider name is swapped before it is
			// shown.
			String message = getResources().getString(com.bravazo.sharedlibrary.R.string.relogin).replace("Google", "Flickr");

			MaterialDialog dialog = new MaterialDialog.Builder(this).title(R.string.connect).content(message).positiveText(R.string.login).onPositive(new MaterialDialog.SingleButtonCallback() {
					@Override
					public void onClick(MaterialDialog dialog, DialogAction which) {
						Analytics.logEvent("login_invalidgrant");
						startNewAccount();
					}
				}).canceledOnTouchOutside(false).cancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						SelectAlbumActivity.this.finish();
					}
				}).positiveFocus(true).build();
			dialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog_corners);
			dialog.show();
			// Returning here skips both list population and slideshow auto-start until the user
			// logs in again.
			return;
		} else if (intent != null && intent.getBooleanExtra("forceRefresh", false)) {
			Bravazo.log("forceRefresh on populateList");
			populateList(true, false, LocalTabHelper.activeTab(this));
		} else
			populateList();

		// Auto-start runs only on a fresh launch so rotation or recreation doesn't restart the
		// slideshow, but on TV it runs every time. It also needs the slideshowStart preference and
		// an entitlement, and waits 1000 ms.
		if ((SDKHelper.isTV(this) || savedInstanceState == null) && prefs.getBoolean("slideshowStart", false) && IAP.isEntitled(this)) {
			new Handler().postDelayed(new Runnable() {
				public void run() {
					startSlideshow();
				}
			}, 1000);
		}
	}

	/**
	 * Acts only when the preference and the helper disagree: it builds the tab helper when local
	 * photos are enabled and none exists, and tears it down when disabled. Otherwise repeated
	 * calls do nothing.
	 */
	public void supportLocalPhotos() {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		boolean supportLocal = prefs.getBoolean("enable_local_photos", false);
		if (supportLocal && mLocalTabHelper == null) {
			setTitle("");

			View localView = getLayoutInflater().inflate(2131558432, null);
			if (LocalTabHelper.isTopTabLayout(this)) {

				FrameLayout fl = (FrameLayout) findViewById(R.id.header_account);
				fl.setVisibility(View.VISIBLE);
				fl.addView(localView);

				fl = new FrameLayout(this);
				fl.setId(R.id.spinner);

				FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
				// The end margin leaves room in the toolbar for the buttons at its end.
				lp.setMarginEnd(SDKHelper.scaleToDPI(this, 128));
				fl.setLayoutParams(lp);

				Toolbar toolbar = (Toolbar) findViewById(R.id.actionbar);
				toolbar.addView(fl);

				ImageButton iv = (ImageButton) findViewById(R.id.layout_button);
				LinearLayout ll = (LinearLayout) findViewById(R.id.sort_button);
				FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) ll.getLayoutParams();
				layoutParams.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
				// Keeps the sort button to the left of the layout button: that button's width plus
				// its end margin plus 40 dp. If the layout button hasn't been laid out yet,
				// getWidth() is 0 and only the margin and 40 dp apply.
				layoutParams.setMarginEnd(iv.getWidth() + ((FrameLayout.LayoutParams) iv.getLayoutParams()).getMarginEnd() + SDKHelper.scaleToDPI(SelectAlbumActivity.this, 40));
			} else {
				Toolbar toolbar = (Toolbar) findViewById(R.id.actionbar);
				toolbar.addView(localView);
			}

			Toolbar toolbar = (Toolbar) findViewById(R.id.actionbar);
			// The title and navigation icon are cleared so the account selector owns the toolbar.
			toolbar.setTitle("");
			toolbar.setNavigationIcon(null);
			localView.setOnClickListener(mAccountsListener);
			final ImageView accountsIcon = (ImageView) localView.findViewById(com.bravazo.sharedlibrary.R.id.account_icon);
			final TextView accounts = (TextView) localView.findViewById(com.bravazo.sharedlibrary.R.id.account_location);

			mLocalTabHelper = new LocalTabHelper(this, new LocalTabHelper.Callback() {
				@Override
				public void showDLNA() {
				}

				@Override
				public void showLocal() {
					FirebaseCrashlytics.getInstance().setCustomKey("tab", "local");

					// The default label is set first and is replaced by the active storage
					// volume's label when one is selected.
					if (SharedConstants.isTV(SelectAlbumActivity.this))
						accounts.setText(com.bravazo.sharedlibrary.R.string.tab_this_device_long);
					else
						accounts.setText(2131953409);
					String view = LoadLocalAlbums.activeStorage(SelectAlbumActivity.this);
					if (view != null)
						accounts.setText(LoadLocalAlbums.labelForStorageVolume(SelectAlbumActivity.this, view));
					accountsIcon.setImageResource(2131231009);
					accounts.requestLayout();

					configView();
					m_startingFolder = LocalTabHelper.getLocalStartingLocation(SelectAlbumActivity.this, LocalTabHelper.TYPE_LOCAL, "root");
					// The old tab's albums are cleared before loading so they don't show under the
					// new tab while it loads.
					if (getListAdapter() instanceof AlbumListAdapter) {
						((AlbumListAdapter) getListAdapter()).setAlbums(new SnapImage[0]);
						((AlbumListAdapter) getListAdapter()).notifyDataSetChanged();
					}
					populateList(false, false, LocalTabHelper.TYPE_LOCAL);
					AbsListView lv = getListView();
					if (lv != null)
						lv.scrollTo(0, 0);
					fillSortHeader();
				}

				@Override
				public void showNetwork() {
					FirebaseCrashlytics.getInstance().setCustomKey("tab", "network");

					accounts.setText(2131953406);
					SMBConnection connection = LoadSMBPhotos.activeConnection(SelectAlbumActivity.this);
					if (connection != null)
						accounts.setText(connection.getShare());
					accountsIcon.setImageResource(2131231087);
					accounts.requestLayout();

					configView();
					m_startingFolder = LocalTabHelper.getLocalStartingLocation(SelectAlbumActivity.this, LocalTabHelper.TYPE_NETWORK, "root");
					if (getListAdapter() instanceof AlbumListAdapter) {
						((AlbumListAdapter) getListAdapter()).setAlbums(new SnapImage[0]);
						((AlbumListAdapter) getListAdapter()).notifyDataSetChanged();
					}
					populateList(false, false, LocalTabHelper.TYPE_NETWORK);
					AbsListView lv = getListView();
					if (lv != null)
						lv.scrollTo(0, 0);
					fillSortHeader();
				}

				@Override
				public void showService() {
					FirebaseCrashlytics.getInstance().setCustomKey("tab", "service");

					// Fallback order for the label: currentUser, then currentUserName, then the
					// registered IAP email, then baseUser, then the default account string.
					String user = prefs.getString("currentUser", null);
					if (user == null)
						user = prefs.getString("currentUserName", null);
					if (user == null)
						user = prefs.getString(IAP.IAP_REGISTERED_EMAIL, null);
					if (user == null)
						user = prefs.getString("baseUser", getResources().getString(com.bravazo.sharedlibrary.R.string.account_default));
					accounts.setText(user);
					accountsIcon.setImageResource(R.drawable.ic_person);
					accounts.requestLayout();

					configView();
					m_startingFolder = SDKHelper.getSessionString(SelectAlbumActivity.this, "startingLocation", "root");
					if (getListAdapter() instanceof AlbumListAdapter) {
						((AlbumListAdapter) getListAdapter()).setAlbums(new SnapImage[0]);
						((AlbumListAdapter) getListAdapter()).notifyDataSetChanged();
					}
					populateList(false, false, LocalTabHelper.TYPE_SERVICE);
					AbsListView lv = getListView();
					if (lv != null)
						lv.scrollTo(0, 0);
					fillSortHeader();
				}

				@Override
				public void refresh() {
					// Refresh reloads whichever tab is currently active.
					populateList(true, true, LocalTabHelper.activeTab(SelectAlbumActivity.this));
				}
			});
			mLocalTabHelper.applyFloatingContentPadding(getListView());
		} else if (!supportLocal && mLocalTabHelper != null) {
			SharedPreferences.Editor editor = prefs.edit();
			// The saved tab choice is dropped along with the helper so a disabled local tab isn't
			// restored later.
			editor.remove("local_tab");
			editor.apply();

			Toolbar toolbar = (Toolbar) findViewById(R.id.actionbar);
			toolbar.removeView(findViewById(com.bravazo.sharedlibrary.R.id.account_toolbar));
			mLocalTabHelper.remove();
			mLocalTabHelper = null;
		}
	}

	/**
	 * The album is captured from the session's starting location when this runs, so the button
	 * must be set up again after that location changes.
	 */
	public void addUploadButton() {
		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		String starting = SDKHelper.getSessionString(this, "startingLocation", "root");
		String startingLabel = SDKHelper.getSessionString(this, "startingLocationLabel", "/");
		final SnapAlbum album = new SnapAlbum();
		album.put("id", starting);
		album.put("title", startingLabel);

		ImageButton uploadButton = (ImageButton) findViewById(R.id.uploadbutton);
		uploadButton.setImageResource(R.drawable.ic_add_black_24dp);
		uploadButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Analytics.logEvent("action_upload");
				Analytics.logTrialAction(SelectAlbumActivity.this, "upload");
				SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(SelectAlbumActivity.this.getBaseContext());
				SharedPreferences.Editor editor = pref.edit();
				// The upload target is stored per user. With no current user the key is just
				// "UploadGallery".
				String id = pref.getString("currentUser", null);
				if (id == null)
					id = "";
				// The NOSET album id is stored as PHOTOSTREAM; any other id is stored as is.
				if ("NOSET".equals(album.get("id")))
					editor.putString("UploadGallery" + id, "PHOTOSTREAM");
				else
					editor.putString("UploadGallery" + id, (String) album.get("id"));
				editor.apply();

				Intent intent = new Intent(SelectAlbumActivity.this, UploaderActivity.class);
				intent.putExtra("pickPhotos", true);
				// request code for the uploader
				startActivityForResult(intent, 202);
			}
		});

		// Uploading is hidden at the root, on TV, while the local or network tab is active, for
		// albums isOtherAlbum() matches, and in read-only mode.
		if (PhotoUtils.isNetworkOrLocalActive(this) || starting.equals("/") || starting.equals("root") || SDKHelper.isTV(this) || SnapAlbumOperations.isOtherAlbum(album) || pref.getBoolean("readonly", false)) {
			uploadButton.setVisibility(View.GONE);
		} else {
			uploadButton.setVisibility(View.VISIBLE);
		}
	}

	@SuppressWarnings("deprecation")
	public void configView() {
		SDKHelper.enableOverflowMenu(this);
        
		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display disp = wm.getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        disp.getMetrics(dm);
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		GridView grid = (GridView)findViewById(R.id.grid);
		grid.setVisibility(View.VISIBLE);
		if (LocalTabHelper.isThumbnails(getBaseContext())) {
			int width = 0;
				// The "calibrate" margin is removed from both sides. For example, 1920 px with
				// calibrate 20 gives a width of 1880.
				width = dm.widthPixels - sp.getInt("calibrate", 0) * 2;
			int columnWidth = -1;
			
			// Each formula first subtracts the 2 px gaps between n columns, 2*(n-1), and then
			// divides by n. For example, a 1080 px portrait phone gets (1080-2)/2 = 539 px per
			// column.
			if (SDKHelper.isTV(this))
			{
				if (Constants.WINDOWS)
				{
					if (dm.widthPixels > dm.heightPixels)
						columnWidth = (width - 10) / 6;
					else
						columnWidth = (width - 6) / 4;
				}
				else
					columnWidth = (width - 8) / 5;
			}
			else if (SDKHelper.isTablet(this)) {
				// A landscape tablet uses 6 columns only when (width-12)/320 is at least 8, which
				// means a width of at least 2572 px. Otherwise it uses 5.
				if (dm.widthPixels > dm.heightPixels)
				{
			        // The SDK check comes first so that isInMultiWindowMode(), added in API 24, is
			        // never called on older releases.
			        if (Build.VERSION.SDK_INT >= 24 && isInMultiWindowMode()) {
			        	columnWidth = (width - 4) / 3;
			        }				
			        else if ((width - 12) / 320 > 7)
						columnWidth = (width - 10) / 6;
					else
						columnWidth = (width - 8) / 5;
				}
				else if (Build.VERSION.SDK_INT >= 24 && isInMultiWindowMode())
					columnWidth = (width - 2) / 2;
				else {
					// A portrait tablet uses 4 columns from a width of 1606 px upward, and 3
					// columns below that.
					if ((width - 6) / 320 > 4)
						columnWidth = (width - 6) / 4;
					else
						columnWidth = (width - 4) / 3;
				}
			} else if (dm.widthPixels > dm.heightPixels) {
			    if (Build.VERSION.SDK_INT >= 24 && isInMultiWindowMode())
        	        columnWidth = (width - 2) / 2;
			    else
				        columnWidth = (width - 6) / 4;
            } else
				columnWidth = (width - 2) / 2;
			// Because each column is slightly narrower than width/n, integer division gives back
			// n. For example, 1920/((1920-6)/4) = 1920/478 = 4.
			int numColumns = width / columnWidth;
			grid.setHorizontalSpacing(2);
			grid.setVerticalSpacing(2);
			grid.setColumnWidth(columnWidth);
			this.m_columnWidth = columnWidth;
			grid.setNumColumns(numColumns);
			
			// NO_STRETCH keeps the exact computed width, so getColumnWidth() matches what is
			// drawn.
			grid.setStretchMode(GridView.NO_STRETCH);
		} else {
			grid.setNumColumns(1);
			grid.setVerticalSpacing(2);
			grid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
		}
        // In multi-window mode, onAttachedToWindow() is re-run 100 ms later on this thread's
        // looper, after the current layout pass.
        if (Build.VERSION.SDK_INT >= 24 && isInMultiWindowMode()) {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    onAttachedToWindow();
                }
            }, 100);
        }
        if (this.mLocalTabHelper != null) {
            this.mLocalTabHelper.applyFloatingContentPadding(grid);
        }
	        
    }

	/**
	 * Returns -1 before any thumbnail layout has been done.
	 */
	public int getColumnWidth() {
		return this.m_columnWidth;
	}
	
	@Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        configView();
	}

 	public AbsListView getListView() {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		GridView grid = (GridView)findViewById(R.id.grid);
			WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
	        Display disp = wm.getDefaultDisplay();
	        DisplayMetrics dm = new DisplayMetrics();
	        disp.getMetrics(dm);
		return grid;
	}

	public ListAdapter getListAdapter() {
		return getListView().getAdapter();
	}

	/**
	 * On TV the grid takes focus once it has content, so D-pad input starts on it.
	 */
	public void setListAdapter(ListAdapter adapter) {
        getListView().setAdapter(adapter);
        if (SDKHelper.isTV(this))
            getListView().requestFocus();
	}

    public void startNewAccount() {
        startNewAccount(false);
    }

    public void startNewAccount(boolean add) {
        // With a single argument, the delayed TV login is used only when adding an account on TV.
        startNewAccount(add, add && SDKHelper.isTV(this));
    }

	public void startNewAccount(boolean add, boolean delayTV) {
		Intent intent = new Intent();
		boolean browser = false;
		// The browser flag is read only on TV, from the remote config key for the current store.
		// Elsewhere it stays false.
		if (SDKHelper.isTV(this))
		    if (SharedConstants.AMAZON_STORE)
		        browser = RemoteConfig.bool("flickr_browser_amazon");
		    else
		        browser = RemoteConfig.bool("flickr_browser_google");
		
		// TVLoginActivity is used only when delayTV is set and the browser flag is off. Every
		// other case goes to AltLoginActivity.
		if (!delayTV || browser)
			intent.setClass(this, AltLoginActivity.class);
		else
		{
			intent.setClass(this, TVLoginActivity.class);
		}
		if (add)
			intent.putExtra("add", true);
		// The result returns with request code 201.
		startActivityForResult(intent, 201);
	}

    public void displayIntroDialog() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

        Editor editor = sp.edit();
        editor.putBoolean("allowHidden", true);
        editor.apply();
        
		// "introDialog" defaults to true, so this branch runs only on the first launch. It flips
		// the flag so it never runs again.
		if (sp.getBoolean("introDialog", true)) {
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				public void run() {
					// The startup albums load starts 250 ms later, on the thread that called this
					// method.
					new LoadStartupAlbumsAsyncTask(SelectAlbumActivity.this).execute();
				}
			}, 250);
			editor = sp.edit();
			editor.putBoolean("introDialog", false);
			
			editor.putBoolean("swipe", true);
			editor.putBoolean("honorHidden", false);
			editor.putBoolean("honorHiddenPhotos", false);
			editor.putBoolean("2.2", false);
			editor.putBoolean("wifi", true);
			editor.putBoolean("albumFilter", true);
			editor.putBoolean("exploreInteresting", true);
			editor.putBoolean("exploreFavorites", true);
			editor.putBoolean("exploreContacts", true);
			editor.putBoolean("exploreGroups", true);
			editor.putBoolean("showThumbnailHint", true);
			editor.putBoolean("showImageHint", true);
			editor.putBoolean("showOverlayHint", true);
			editor.putBoolean("largeThumbnails", true);
			editor.putBoolean("nookStart", true);
			editor.putBoolean("nookStart2", true);
			editor.putBoolean("supportsExtraLargeThumbnails", true);
			editor.putBoolean("allowScrollMultiple", false);
			editor.putBoolean("newMounts", true);
			editor.putBoolean("instantuploadWIFI", true);
			editor.putBoolean("newTransitions", true);
			editor.putBoolean("newMay2015", true);
			editor.putBoolean("pauseVideos", false);
			editor.putBoolean("muteVideos", false);
			editor.putString("maxInteresting", "300");
			editor.putString("maxPhotostream", "1000");
			editor.putString("maxSet", "1000");
			editor.putString("maxGroups", "500");
			editor.putString("maxFavorites", "500");
			editor.putString("maxContacts", "500");
			editor.putInt("overlay", 0);
			editor.putString("slideshowInterval", "10");
			editor.putBoolean("slideshowVideos", true);
			editor.putBoolean("redoVideos", false);
			editor.putBoolean("allowHidden", true);
			editor.putBoolean("synchronize", false);
			
	        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
	        Display disp = wm.getDefaultDisplay();
	        DisplayMetrics dm = new DisplayMetrics();
	        disp.getMetrics(dm);
	        editor.putBoolean("albumThumbnails", true);
	        
			// Either dimension counts, so a 1600x900 screen qualifies in both orientations.
			if (dm.widthPixels >= 1600 || dm.heightPixels >= 1600)
			{
				editor.putBoolean("extraLargePhotos", true);
			}
			
				editor.putBoolean("showExtraLarge", false);
			
			// For example, 480 dpi turns this on, while 320 dpi leaves it off.
			editor.putBoolean("supportsHighDensityThumbnails", dm.densityDpi > 360);

			editor.putBoolean("targetSDK23", true);

			boolean pro = !RemoteConfig.bool("iap_free");
			if (pro)
				editor.putBoolean("showedKenBurns", true);
			
			editor.putBoolean("initAutoUpload", true);

            // Records at least 904 as the last seen version, which is the same floor that
            // WhatsNew.show uses on later launches.
            editor.putInt("whatsnew", Math.max(904, Constants.WHATS_NEW_VERSION));
            // Fresh installs mark every migration as done, so the guarded blocks in the else
            // branch never run for them.
            editor.putBoolean("migrated2021", true);
            editor.putBoolean("migrated2021July", true);
            
            editor.putString("theme_photos", "20");
            editor.putString("theme", "0");
			
			if (SDKHelper.isTV(this)) {
				// This overrides the "0" theme written above. The order matters.
				editor.putString("theme", "20");
				editor.putBoolean("synchronize", false);
			}
			
            editor.putString("swipeAnimation", SDKHelper.isTV(this) ? "normalfade" : "normal");
            editor.putString("slideshowAnimation", "normalfade");

            editor.putBoolean("slideshowOverscan", false);
            editor.putBoolean("slideshowClock", false);

            Locale locale = Locale.getDefault();
			// Only a US locale gets "units" on a fresh install. The July 2021 migration sets it
			// for every locale.
			if (locale != null && locale.getCountry() != null && Locale.getDefault().getCountry().equals("US"))
				editor.putString("units", SDKHelper.isEnglish() ? "imperial" : "metric");
            
            // The blur background is used only from API 25 (N_MR1) onward.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1)
                editor.putString("slideBackground", "blur");
            else
                editor.putString("slideBackground", "black");
            
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) 
            	editor.putString("slideshowBackground", "blur");
            else
            	editor.putString("slideshowBackground", "black");
            
            editor.putBoolean("new_overscan_settings", true);
            editor.putBoolean("new_animation_settings", true);
            editor.putBoolean("newAutoUpdate", true);
            editor.putBoolean("clearedVideoCache", true);
            editor.putBoolean("slideshowAutoRefresh", true);
            editor.putString("cropToFill", "never");
            editor.putBoolean("resetTVReview", true);
            editor.putBoolean("recentActivity", false);
            editor.putBoolean("noSet", false);
			// A trial length is stored only when remote config marks the app as free.
			if (RemoteConfig.bool("iap_free"))
	            editor.putLong("trialdays", RemoteConfig.number("trial_days"));
            editor.putBoolean("hide_search_filter", true);
            editor.putBoolean("slideshowDate", false);
            editor.putBoolean("weatherCurrent", false);
            editor.putBoolean("exo_cache", true);
            editor.putBoolean("decoder_fallback", true);
            editor.putBoolean("videoUsePhotoBackground", true);
            editor.putBoolean("showFilter", false);
            editor.putBoolean("hide_starting_setting", true);
            
            editor.putBoolean("force_surfaceview", !SDKHelper.isTV(this));

            editor.putBoolean("can_show_yearly", true);
            editor.putBoolean("duck_music", true);
            editor.putString("overlayMargin", "16");
            editor.putBoolean("exif_timestamps", true);

            editor.putBoolean("init_network_sort", true);
            editor.putInt(LocalTabHelper.sortAlbumsVariable(this, LocalTabHelper.TYPE_NETWORK), 0);
            editor.putInt(LocalTabHelper.sortThumbnailsVariable(this, LocalTabHelper.TYPE_NETWORK),
                    7);

            int defaultSort = 1;
            editor.putInt(LocalTabHelper.sortThumbnailsVariable(this, LocalTabHelper.TYPE_LOCAL), defaultSort);
            editor.putBoolean("enable_local_photos", true);

            editor.putBoolean("legacyDaydream", false);
            editor.putBoolean(LoadLocalAlbums.PREF_SHOW_ALL_LOCAL_STORAGE, true);

            editor.putLong("app_first_login", System.currentTimeMillis());

			// All defaults are committed before the weather location and analytics run.
			SDKHelper.commit(editor);
			SnapWeatherOperations.loadDefaultLocation(this);

            Analytics.logEvent("first_init");

            if (SDKHelper.isTV(this) && !SDKHelper.isChromebook(this)) {
                CalibrateActivity.startActivity(this);
                // On a TV that is not a Chromebook, this return skips the uploadPrivate migration
                // and the usecount increment for this launch.
                return; //no need to perform anything else
            } else {
                showStartWizard();
            }
		} else {
            // Each block below is guarded by a flag that defaults to false and is set when the
            // block runs, so each one runs at most once.
            if (!sp.getBoolean("init_network_sort", false)) {
                editor = sp.edit();
                editor.putInt(LocalTabHelper.sortAlbumsVariable(this, LocalTabHelper.TYPE_NETWORK), 0);
                editor.putInt(LocalTabHelper.sortThumbnailsVariable(this, LocalTabHelper.TYPE_NETWORK),
                        7);
                editor.apply();
            }
            
            if (!sp.getBoolean("exo_cache", false)) {
                editor = sp.edit();
                editor.putBoolean("exo_cache", true);
                editor.apply();
            }

            if (!sp.getBoolean("resetTVReview", false)) {
                editor = sp.edit();
                editor.putBoolean("resetTVReview", true);
                editor.remove("lastReviewTime");
                editor.apply();
            }

            // Converts the old boolean "overscan" into cropToFill "size" and removes the old key.
            if (sp.getBoolean("overscan", false)) {
                editor = sp.edit();
                editor.putString("cropToFill", "size");
                editor.remove("overscan");
                editor.apply();
            }
            
			if (!sp.getBoolean("new_overscan_settings", false) && sp.getString("slideshowBackground", "black").equals(sp.getString("slideBackground", "black"))) {
				// apply() updates the in-memory values at once, so after the block above has run,
				// "overscan" reads as false here.
				if (sp.getBoolean("slideshowOverscan", false) == sp.getBoolean("overscan", false)) {
	                editor = sp.edit();
	                editor.putBoolean("new_overscan_settings", true);
	                editor.apply();
				}
			}
			
			if (!sp.getBoolean("new_animation_settings", false) && (sp.getString("swipeAnimation", "normal").equals("normal") || sp.getString("swipeAnimation", "normal").equals("normalfade"))) {
                editor = sp.edit();
                editor.putBoolean("new_animation_settings", true);
                editor.apply();
			}
			
		    if (!sp.getBoolean("newAutoUpdate", false)) {
		        editor = sp.edit();
		        editor.putBoolean("slideshowAutoRefresh", true);
		        editor.putBoolean("newAutoUpdate", true);
		        editor.apply();
		    }
		    
            if (!sp.getBoolean("migrated2021", false)) {
                editor = sp.edit();
                
                editor.putBoolean("migrated2021", true);
                
                editor.putString("theme_photos", "20");
                editor.putString("theme", "20");
                
                // If parsing throws, the flag and theme changes are still applied below, so this
                // migration is not retried.
                try {
                    String syncAlbums = sp.getString("syncAlbums", "");
                    if (syncAlbums.length() > 0) {
                        // "syncAlbums" is a comma-separated list. Each entry becomes its own
                        // "sync" + album key set to false.
                        StringTokenizer st = new StringTokenizer(syncAlbums, ",");
                        while (st.hasMoreTokens()) {
                            String album = st.nextToken();
                            editor.putBoolean("sync" + album, false);
                            Bravazo.log("Robin - migrating sync to false for " + album);
                        }
                    }
                    editor.remove("syncAlbums");
                } catch (Throwable th) {
                    Bravazo.log("", th);
                }

                editor.apply();
            }
		    
            if (!sp.getBoolean("migrated2021July", false)) {
                editor = sp.edit();
                editor.putString("units", SDKHelper.isEnglish() ? "imperial" : "metric");
                
                editor.putBoolean("migrated2021July", true);
                
                if (sp.getBoolean("slideshowAlbumTitle", false)) {
                    editor.putBoolean("slideshowCaptions", false);
                }

                editor.apply();
                // A default weather location is loaded only when none is stored yet.
                String currentLoc = sp.getString("weatherLocation", null);
                if (currentLoc == null) {
                    SnapWeatherOperations.loadDefaultLocation(this);
                }
            }
            
            WhatsNew.show(this, 904, Constants.WHATS_NEW_VERSION);
		}
        // The default is true, so only an explicit false is migrated. That value is replaced by
        // "autouploadprivacy" set to "0".
        if (!sp.getBoolean("uploadPrivate", true)) {
            editor = sp.edit();
            editor.remove("uploadPrivate");
            editor.putString("autouploadprivacy", "0");
            SDKHelper.commit(editor);
        }

        // The first counted launch stores 1.
        int usecount = sp.getInt("usecount", 0) + 1;
        editor = sp.edit();
        editor.putInt("usecount", usecount);
        SDKHelper.commit(editor);
	}

	    public void showStartWizard()
	    {
	    	Analytics.logEvent("onboard_start");
	        WizardActivity.sHandler = new WizardActivity.Handler() {
	            @Override
	            public int trialBackground() {
	                if (PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getBoolean("expired_trial_login",false))
	                    return R.drawable.launcher_foreground;
	                if (RemoteConfig.bool("personal_trial")) {
	                    if (SDKHelper.isTV(SelectAlbumActivity.this))
	                        return com.bravazo.sharedlibrary.R.drawable.me6;
	                    return com.bravazo.sharedlibrary.R.drawable.me4;
	                }
	                return R.drawable.launcher_foreground;
	            }

	            @Override
	            public String trialDescription() {
	                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
	                long expiredTime = prefs.getLong("first_seen_time",0);
	                // A first_seen_time of 0 means no date is known, so the generic trial text is
	                // used instead of the expiry date.
	                if (prefs.getBoolean("expired_trial_login",false) && expiredTime > 0)
	                    return getResources().getString(com.bravazo.sharedlibrary.R.string.free_trial_expired, DateFormat.getDateInstance(DateFormat.LONG).format(new Date(expiredTime)));

	                // Rounds a partial day up, then caps at the configured trial length. For
	                // example, 36 hours left gives toDays 1 + 1 = 2 days, and min(14, 2) = 2 when
	                // trial_days is 14.
	                long trialdays = Math.min(RemoteConfig.number("trial_days"), TimeUnit.MILLISECONDS.toDays(IAP.trialRemaining(SelectAlbumActivity.this)) + 1);
	                String text = getResources().getString(com.bravazo.sharedlibrary.R.string.welcome_to_trial, trialdays);

	                if (RemoteConfig.bool("personal_trial")) {
	                    text = getResources().getString(com.bravazo.sharedlibrary.R.string.welcome_to_trial2, trialdays);
	                }
	                return text;
	            }

	            // -1: nothing to limit, 1: albums loaded, 0: still loading
	            @Override
	            public int limitIsLoaded() {
	                // foundNothing wins over the adapter state.
	                if (foundNothing)
	                    return -1;
	                ListAdapter adapter = getListAdapter();
	                // No adapter yet means the album task has not finished. An empty adapter means
	                // there is nothing to limit.
	                if (adapter != null) {
	                    if (adapter.getCount() > 0)
	                        return 1;
	                    else
	                        return -1;
	                }
	                return 0;
	            }

	            @Override
	            public void limitChoices(View layout) {
	                layout.findViewById(R.id.limit_warn).setVisibility(View.VISIBLE);
	            }

	            @Override
	            public void pickEverything() {
	            	Analytics.logEvent("onboard_pick_everything");
	            	// Clearing the starting location with forceAlbums set makes the next refresh
	            	// show every album.
	            	SDKHelper.setSessionBoolean(SelectAlbumActivity.this, "forceAlbums", true);
	            	SDKHelper.setSessionString(SelectAlbumActivity.this, "startingLocation", null);
	            	SDKHelper.setSessionString(SelectAlbumActivity.this, "startingLocationLabel", null);
	                refresh();
	            }

	            @Override
	            public void pickPhotostream() {
	            	Analytics.logEvent("onboard_pick_photostream");
	                SDKHelper.setSessionBoolean(SelectAlbumActivity.this, "forceAlbums", true);
	                SDKHelper.setSessionString(SelectAlbumActivity.this, "startingLocation", "PHOTOSTREAM");
	                SDKHelper.setSessionString(SelectAlbumActivity.this, "startingLocationLabel", getResources().getString(R.string.set_recentphotostream));
	                refresh();
	            }

	            @Override
	            public void pickFolder(WizardActivity parent) {
	            	Analytics.logEvent("onboard_pick_folder");

	            	Intent intent = new Intent();
	                intent.setClass(parent, AlbumSelector.class);
	                intent.putExtra("action", AlbumSelector.ACTION_SET_STARTING_FOLDER);
	                // Started from the wizard, so the result goes to the wizard and not to this
	                // activity.
	                parent.startActivityForResult(intent, 33);
	            }

	            @Override
	            public void pickCompleted() {
	            	Analytics.logEvent("onboard_pick_folder_complete");
	                refresh();
	                addUploadButton();

	            }

				@Override
				public void showPage(String page) {
					checkTrial();
				}

				@Override
				public int limitBackground() {
					return R.drawable.launcher_333_foreground;
				}
	        };

			// A user without entitlement is flagged as an expired-trial login. trialBackground and
			// trialDescription read that flag, and doRegistration forces the paywall path below.
			int doRegistration = 0;
	        if (!IAP.isEntitled(this)) {
	        	SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(this).edit();
				prefs.putBoolean("expired_trial_login", true);
	        	prefs.apply();
				doRegistration = 1;
			}
	        
	        if (Constants.allowFlickrLogins()) {
	            // Trial or unentitled users get the wizard with the paywall, and its result
	            // returns under PAYWALL_FINISH. Others get the plain job wizard with no result.
	            if (IAP.isTrial(this) || doRegistration == 1) {
	            	Analytics.logEvent("iap_start_trial");
	            	Analytics.logEvent("iap_onboard_start");
	            	Intent intent = new Intent(this, WizardActivity.class);
	                intent.putExtra(WizardActivity.JOBS, true);
	                intent.putExtra("paywall", true);
	                startActivityForResult(intent,WizardActivity.PAYWALL_FINISH);
	            } else {
	            	Intent intent = new Intent(this, WizardActivity.class);
	                intent.putExtra(WizardActivity.JOBS, true);
	                startActivity(intent);
	            }
	        }
	        else {
	            // When logins are not allowed, a trial or unentitled user only gets a license
	            // message with a support code. Pressing OK closes the activity.
	            if (IAP.isTrial(this) || !IAP.isEntitled(this)) {
	            	Bravazo.log("Jordan - license not found!", new Throwable());
		            String message = getString(com.bravazo.sharedlibrary.R.string.flickr_license_not_found, CrashlyticUtils.supportCode(this));
					SharedConstants.okDialog(this, getString(R.string.app_name), message, new DialogInterface.OnClickListener() {
	                    @Override
	                    public void onClick(DialogInterface dialog, int which) {
	                        finish();
	                    }
	                });
	            }
	            else {
	            	Intent intent = new Intent(this, WizardActivity.class);
	                intent.putExtra(WizardActivity.JOBS, true);
	                startActivity(intent);
	            }
	        }
	    }

		public void populateList() {
			displayIntroDialog();
	    	populateList(false, false, LocalTabHelper.activeTab(this));
		}
		
	public void populateList(boolean foreground, final boolean showFolder, final int tab) {
		// Clears any pending timer or open dialog first, so repeated calls don't stack progress
		// dialogs.
		stopProgress();
		if (!Constants.allowFlickrLogins()) {
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
			if (IAP.isRegistered(this)) {
				displayIntroDialog();
				// A registered user in trial or without entitlement has the current account
				// deleted, and no albums are loaded.
				if (IAP.isTrial(this) || !IAP.isEntitled(this)) {
					String alias = settings.getString("currentUser", null);
					new DeleteAccountAsyncTask(this, alias).execute();
					return;
				}
			}
			
		}
		
		// Everything below needs at least one account. Only the first account is used.
		if (m_accounts == null || m_accounts.size() == 0) {
			Bravazo.log("ERROR: m_accounts is null");
			return;
		}

		m_bravazo = Bravazo.getInstance(this, m_accounts.get(0));

		// Albums passed in the launch intent are sorted and shown directly, with no fetch task.
		Object serlist[] = (Object[]) getIntent().getSerializableExtra("album");
		if (serlist != null) {
			m_albumLaunch = true;

			m_albums = new SnapImage[serlist.length];
			for (int i = 0; i < serlist.length; i++)
				m_albums[i] = (SnapImage) serlist[i];

			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
			int sortby = settings.getInt(LocalTabHelper.sortAlbumsVariable(this, LocalTabHelper.activeTab(this)), SnapAlbum.defaultSort(this));
			boolean sortasc = settings.getBoolean(LocalTabHelper.reverseSortAlbumsVariable(this, LocalTabHelper.activeTab(this)), false);

			m_albums = m_bravazo.applySort(m_albums, sortby, sortasc, tab);

			Bravazo.log("SelectAlbumActivity::Before loading preset albums " + m_progressDialog);
			ListAdapter listAdapter = getListAdapter();
			if (listAdapter instanceof AlbumListAdapter) {
				AlbumListAdapter adapter = (AlbumListAdapter) listAdapter;
				// notifyDataSetChanged is called here only when setAlbums returns false.
				if (!adapter.setAlbums(m_albums)) {
					adapter.notifyDataSetChanged();
				}
			} else {
				setListAdapter(new AlbumListAdapter(this, m_bravazo, m_albums));
			}

			SDKHelper.invalidateOptionsMenu(this);
		} else {
			if (mProgressTimer != null)
				mProgressTimer.cancel();
			// A background load shows the progress dialog only if it is still running after one
			// second. A foreground load shows it at once.
			final int delay = foreground ? 0 : 1000;
			if (foreground) {
				synchronized (mProgressLock) {
					m_progressDialog = MyProgressDialog.show(this, getResources().getString(R.string.app_name), getResources().getString(R.string.loading), true, false);
				}
			} else {
				// A cancelled java.util.Timer cannot schedule again, so each background load needs
				// a fresh one.
				mProgressTimer = new Timer();
				mProgressTimer.schedule(new TimerTask() {
					@Override
					public void run() {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								synchronized (mProgressLock) {
									// stopProgress nulls the timer under the same lock, so a tick
									// already queued to the UI thread after stopping shows no
									// dialog.
									if (mProgressTimer != null) {
										String app_name = getResources().getString(R.string.app_name);
										String app_loading = getResources().getString(R.string.loading);
										m_progressDialog = MyProgressDialog.show(SelectAlbumActivity.this, app_name, app_loading, true, false);
									}
								}
							}
						});
					}
				}, delay);
			}
			// The task is started in both modes. The progress dialog, shown or still pending, is
			// left for stopProgress to clear.
			new GetAlbumsAsyncTask(SelectAlbumActivity.this,  foreground, showFolder, tab).execute();
		}
	}
	
	public SnapImage[] getAlbums() {
		// Returns albums only when they came from the launch intent. Fetched albums are never
		// returned here.
		if (m_albumLaunch)
			return m_albums;
		return null;
	}

	@Override
	public void stopProgress() {
		Bravazo.log("SelectAlbumActivity::stopProgress " + m_categories + " " + m_progressDialog);
		synchronized(mProgressLock) {
			try {
				// Cancelling can race with the timer's own thread, so errors are ignored. The
				// field is nulled either way so pending ticks see it gone.
				if (mProgressTimer != null) {
					mProgressTimer.cancel();
					mProgressTimer = null;
				}
			} catch (Throwable t) { }
		}
		if (mSwipeLayout != null) {
			mSwipeLayout.setRefreshing(false);
		}
		if (m_progressDialog != null) {
			// Dismissal may throw if the dialog's window is already gone. The reference is cleared
			// regardless.
			try {
				m_progressDialog.dismiss();
			} catch (Exception e) {
				e.printStackTrace();
			}
			m_progressDialog = null;
		}

	}

	@Override
	public void setProgress(MaterialDialog dialog) {
		Bravazo.log("SelectAlbumActivity::set progressDialog " + m_categories + " " + m_progressDialog);
		m_progressDialog = dialog;
	}
	
	public void checkDialog() {
		checkTrial();
		if (LocalTabHelper.activeTab(this) == LocalTabHelper.TYPE_LOCAL) {
			String storage = LoadLocalAlbums.activeStorage(this);
			if (storage != null) {
				TextView title = (TextView) findViewById(R.id.title);
				title.setText(LoadLocalAlbums.labelForStorageVolume(this, storage));
				title.requestLayout();
			}
		}
		final View empty = findViewById(R.id.emptyfolder);
		empty.setVisibility(View.GONE);
		// An empty list on the local or network tab shows inline text. On any other tab it offers
		// a reset to the root folder, and cancelling closes the activity.
		if (getListView().getCount() == 0) {
			if (LocalTabHelper.activeTab(this) == LocalTabHelper.TYPE_LOCAL) {
				String EMPTY_TEXT = getResources().getString(com.bravazo.sharedlibrary.R.string.empty_local);
				TextView text = (TextView) findViewById(R.id.emptyfolder);
				text.setText(EMPTY_TEXT);
				empty.setVisibility(View.VISIBLE);
			} else if (LocalTabHelper.activeTab(this) == LocalTabHelper.TYPE_NETWORK) {
				String EMPTY_TEXT = getResources().getString(com.bravazo.sharedlibrary.R.string.empty_network);
				// With an active connection the share is reachable but the folder is empty, so
				// different text is shown.
				if (LoadSMBPhotos.activeConnection(this) != null)
					EMPTY_TEXT = getResources().getString(com.bravazo.sharedlibrary.R.string.empty_folder);
				TextView text = (TextView) findViewById(R.id.emptyfolder);
				text.setText(EMPTY_TEXT);
				empty.setVisibility(View.VISIBLE);
			} else {
				SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
				String title = getResources().getString(R.string.empty_starting_folder);
				String message = getResources().getString(R.string.empty_starting_folder_reset);

				MaterialDialog.Builder builder = new MaterialDialog.Builder(this).title(title).content(message).positiveText(R.string.dialog_ok).positiveFocus(true).onPositive(new MaterialDialog.SingleButtonCallback() {
					@Override
					public void onClick(MaterialDialog dialog, DialogAction which) {
						SDKHelper.setSessionString(SelectAlbumActivity.this, "startingLocation", "root");
						SDKHelper.setSessionString(SelectAlbumActivity.this, "startingLocationLabel", "All Albums");

						m_startingFolder = "root";
						SelectAlbumActivity.this.refresh();
					}
				}).cancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						finish();
					}
				});
				MaterialDialog dialog = builder.build();
				dialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog_corners);
				dialog.show();
			}
		}
	}

	public void checkTrial() {
		// The banner state depends on an account, so nothing is done until one is loaded.
		if (m_accounts == null || m_accounts.size() == 0) {
			return;
		}
		View trial_layout = findViewById(R.id.trial_layout);
		if (IAP.isTrial(SelectAlbumActivity.this)) {
        	String trialText = (SDKHelper.isTV(this) ? getResources().getString(com.bravazo.sharedlibrary.R.string.trialdays_tv) : getResources().getString(com.bravazo.sharedlibrary.R.string.trialdays_phone));
	    	long trialdays = Math.min(RemoteConfig.number("trial_days"), TimeUnit.MILLISECONDS.toDays(IAP.trialRemaining(SelectAlbumActivity.this)) + 1);
	        ((TextView) findViewById(R.id.trial_text)).setText(String.format(trialText, trialdays));
	        // The setup runs only when the banner changes from hidden to visible, so repeated
	        // calls don't add duplicate listeners.
	        if (trial_layout.getVisibility() != View.VISIBLE) {
				trial_layout.setVisibility(View.VISIBLE);
				View listView = getListView();
				if (listView != null)
				    listView.setNextFocusUpId(R.id.trial_layout);
		        trial_layout.setOnClickListener(new View.OnClickListener() {
		        	@Override
		        	public void onClick(View v) {
		                IAP.show(SelectAlbumActivity.this);		        		
		        	}
		        });
		        final View fLayout = trial_layout;
		        ViewTreeObserver vto = fLayout.getViewTreeObserver();
		        if (vto.isAlive()) {
		            // Header sizes are recalculated once, after the layout that applies the new
		            // visibility. The listener then removes itself.
		            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
		                @Override
		                public void onGlobalLayout() {
		                	ViewTreeObserver obs = fLayout.getViewTreeObserver();
		                    obs.removeOnGlobalLayoutListener(this);
		                    recalculateHeaderSizes();
		                }
		            });
		        }
	        }
      	} else if (!IAP.isEntitled(this)) {
	        ((TextView) findViewById(R.id.trial_text)).setText(SDKHelper.isTV(this) ? com.bravazo.sharedlibrary.R.string.trialexpired_tv : com.bravazo.sharedlibrary.R.string.trialexpired_phone);
	        // A former subscriber sees the subscription-expired text instead of the trial-expired
	        // text.
	        if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("has_been_subscriber", false))
				((TextView) findViewById(R.id.trial_text)).setText(com.bravazo.sharedlibrary.R.string.subscriptionexpired);
	        if (trial_layout.getVisibility() != View.VISIBLE) {
				trial_layout.setVisibility(View.VISIBLE);
				View listView = getListView();
				if (listView != null)
				    listView.setNextFocusUpId(R.id.trial_layout);
		        trial_layout.setOnClickListener(new View.OnClickListener() {
		        	@Override
		        	public void onClick(View v) {
		                IAP.show(SelectAlbumActivity.this);		        		
		        	}
		        });
		        final View fLayout = trial_layout;
		        ViewTreeObserver vto = fLayout.getViewTreeObserver();
		        if (vto.isAlive()) {
		            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
		                @Override
		                public void onGlobalLayout() {
		                	ViewTreeObserver obs = fLayout.getViewTreeObserver();
		                    obs.removeOnGlobalLayoutListener(this);
		                    recalculateHeaderSizes();
		                }
		            });
		        }
	        }
    	} else {
	        if (trial_layout.getVisibility() != View.GONE) {
	        	trial_layout.setVisibility(View.GONE);
		        final View fLayout = trial_layout;
		        ViewTreeObserver vto = fLayout.getViewTreeObserver();
		        if (vto.isAlive()) {
		            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
		                @Override
		                public void onGlobalLayout() {
		                	ViewTreeObserver obs = fLayout.getViewTreeObserver();
		                    obs.removeOnGlobalLayoutListener(this);
		                    recalculateHeaderSizes();
		                }
		            });
		        }
		}
        }
		if (RemoteConfig.bool("iap_reminder")) {
        	try {
	        	SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
	        	// Reminders apply only to a free build in trial after a first login has been
	        	// recorded.
	        	if (IAP.isFree() && IAP.isTrial(this) && settings.getLong("app_first_login", 0) > 0) {
	        		long trialRemaining = IAP.trialRemaining(this);
		        	long trialRemainingDays = TimeUnit.MILLISECONDS.toDays(trialRemaining) + 1;
		    		// toDays(0) + 1 would report 1 day, so an exhausted trial is forced to 0 and
		    		// picks the zero-day reminder text.
		    		if (trialRemaining == 0)
		    			trialRemainingDays = 0;
		        	long trialDays = settings.getLong("trialdays", RemoteConfig.number("trial_days"));
		        	// With no stored reminder this defaults to the full trial length, so the first
		        	// reminder fires once the remaining days drop below it. Storing the day count
		        	// means one reminder per distinct value: with 14 days and 13 remaining it
		        	// fires and stores 13, and later calls on the same day skip.
		        	long delta = settings.getLong("last_trial_reminder", trialDays);
	        		if (delta != trialRemainingDays && trialRemainingDays < trialDays) {
	        	    	SharedPreferences.Editor prefs = settings.edit();
	        	    	// The day is recorded and logged before the connectivity check, so an
	        	    	// offline day still uses up that day's reminder.
	        	    	prefs.putLong("last_trial_reminder", trialRemainingDays);
	        	    	prefs.apply();
	        	    	Analytics.logEvent("iap_trial_reminder");
	        	    	if (IAP.canShow() && SDKHelper.isConnected(this)) {
		        			String reminder = getResources().getString(com.bravazo.sharedlibrary.R.string.trial_reminder_iap, trialRemainingDays);
		        			if (trialRemainingDays == 1)
		        				reminder = getResources().getString(com.bravazo.sharedlibrary.R.string.trial_reminder_iap_one);
		        			else if (trialRemainingDays == 0)
		        				reminder = getResources().getString(com.bravazo.sharedlibrary.R.string.trial_reminder_iap_zero);
		        			Intent intent = new Intent(this, IAPActivity.class);
		        			intent.putExtra("reminder", reminder);
		        			startActivity(intent);
		        			return;
	        	    	}
	        		}
	        	}
        	} catch (Throwable t) {
        		// Any failure here is logged, so the banner update above still stands.
        		Bravazo.log("", t);
        	}
        }
	}

	/**
	 * Keeps the search text across a configuration change. With no search field it defers to the
	 * superclass.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		if (m_searchField != null)
			return m_searchField.getText().toString();
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Request code 2 is handled here only once mLocalTabHelper exists; otherwise it goes to the
	 * superclass like any other code.
	 */
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case 2: {
				// A cancelled request yields empty arrays, so the length check must come before
				// indexing. The tab switches only on a grant.
				if (mLocalTabHelper != null) {
					// If request is cancelled, the result arrays are empty.
					if (grantResults.length > 0
							&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
						Analytics.logEvent("local_permission");
						mLocalTabHelper.selectTab(LocalTabHelper.TYPE_LOCAL);
					}
					break;
				}
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	protected void onPause() {
		Bravazo.log("SelectAlbumActivity::onPause " + m_categories + " " + m_progressDialog);
		// Stopping progress here keeps the dialog from outliving the visible activity.
		stopProgress();
		super.onPause();
	}
	protected void onResume() {

		// A null mSwipeLayout means the layout was never set up, so every step below that touches
		// views is skipped.
		if (mSwipeLayout == null) {
			super.onResume();
			return;
		}

		// Clears static video state that other activities may have left set.
		PlayVideoTask.mActiveTask = null;
		VideoActivity.mShowingVideo = false;
		VideoActivity.sGalleryActivity = null;

		// onBackPressed compares against this to ignore scroll-to-top presses that come too soon
		// after returning.
		mLastResume = System.currentTimeMillis();

		checkTrial();

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		// The categories setting is applied only for Flickr logins or for registered, non-trial,
		// entitled users. The list is rebuilt only when the value changed.
		if (Constants.allowFlickrLogins()) {
			boolean cats = prefs.getBoolean("categories", false);
			if (cats != m_categories) {
				m_categories = cats;
				populateList();
			}

		} else {

			if (IAP.isRegistered(this) && !IAP.isTrial(this) && IAP.isEntitled(this)) {
				boolean cats = prefs.getBoolean("categories", false);
				if (cats != m_categories) {
					m_categories = cats;
					populateList();
				}
			}
		}
		if ( this.getApplication() instanceof Application ) {
			Application app = (Application)this.getApplication();
			app.refreshLocale();
		}

		mSwipeLayout.setEnabled(prefs.getBoolean("swipeToRefresh", true));

		View mainLayout = findViewById(R.id.mainLayout);
		if (mainLayout != null) {
			int cal = prefs.getInt("calibrate", 0);
			// For example, calibrate 10 on a TV gives padding 10 on the left, right and bottom,
			// and 10 plus scaleToDPI(8) on top.
			mainLayout.setPadding(cal, cal + (SDKHelper.isTV(this) ? SDKHelper.scaleToDPI(this, 8) : 0), cal, cal);
		}

		super.onResume();
		// On a revoked grant the user must log in again. Touching outside is disabled, and
		// cancelling finishes the activity.
		if (prefs.getBoolean("invalid_grant", false) && !LocalTabHelper.isLocalPhotos(this)) {
			String content = getResources().getString(com.bravazo.sharedlibrary.R.string.relogin);
			content = content.replace("Google", "Flickr");
			MaterialDialog dialog = new MaterialDialog.Builder(this)
					.title(R.string.connect)
					.content(content)
					.positiveText(R.string.login)
					.onPositive(new MaterialDialog.SingleButtonCallback() {
						@Override
						public void onClick(MaterialDialog dialog, DialogAction which) {
							startNewAccount();
						}
					})
					.canceledOnTouchOutside(false)
					.cancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							finish();
						}
					})
					.positiveFocus(true)
					.build();
			dialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog_corners);
			dialog.show();
		} else if (getListAdapter() instanceof AlbumListAdapter) {
			SnapImage[] images = ((AlbumListAdapter)getListAdapter()).getAlbums();
			if (images != null) {
				String refresh = LocalTabHelper.refreshVariable(this, LocalTabHelper.activeTab(this));
				if (LocalTabHelper.isLocalPhotos(this)) {
					RefreshUtils.doingBackgroundRefresh(this, refresh);
					(new GetAlbumsAsyncTask(this, true, true, LocalTabHelper.activeTab(this))).execute();
				} else if (SDKHelper.isConnected(this) && RefreshUtils.shouldBackgroundRefresh(this, refresh, images.length)) {
					RefreshUtils.doingBackgroundRefresh(this, refresh);
					(new GetAlbumsAsyncTask(this, images, LocalTabHelper.activeTab(this))).execute();
				}
			}
		}
		invalidateOptionsMenu();
		supportLocalPhotos();
	}

	/**
	 * Selects the first adapter item whose "id" equals the given id. id must not be null. Any
	 * failure is logged and ignored.
	 */
	public void selectItem(String id) {
		try {
			if (getListView() != null) {
				BaseAdapter a = (BaseAdapter)getListView().getAdapter();
				if (a != null) {
					int cnt = a.getCount();
					for (int i = 0; i < cnt; i++) {
						Object o = a.getItem(i);
						if (o instanceof  SnapImage) {
							SnapImage image = (SnapImage)o;
							if (id.equals(image.get("id"))) {
								getListView().setSelection(i);
								break;
							}
						}
					}
				}
			}
		} catch (Throwable t) {
			Bravazo.log("", t);
		}
	}

	/**
	 * @see android.app.Activity#onActivityResult(int, int, Intent)
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// These run for every result, including the paths below that return early.
		addUploadButton();
		checkTrial();
		if (mLocalTabHelper != null) {
			mLocalTabHelper.enableNetworkTab();
		}

		// This path returns before reaching super.onActivityResult.
		if (requestCode == 1011) {
			startSlideshow();
			return;
		} else {
			if (SDKHelper.isTV(this) && requestCode == 202 && GalleryActivity.sRestoreOnBack != null && RemoteConfig.bool("select_on_back"))
				selectItem(GalleryActivity.sRestoreOnBack);
			// sRestoreOnBack is always cleared after a result, so it is used at most once.
			GalleryActivity.sRestoreOnBack = null;
			if ( requestCode == WizardActivity.PAYWALL_FINISH && resultCode == RESULT_OK ) {
				Analytics.logEvent("iap_onboard_paywall");
				IAP.show(this, false, true);
				if (RemoteConfig.bool("review_trial_immediate")) {
					if (ReviewUtils.hasGooglePlayPrompt(this, SDKHelper.isTV(this)))
						ReviewUtils.setReviewImmediate(this, true);
				}
			} else if ( requestCode == WizardActivity.START_REQUEST && resultCode == RESULT_OK ) {
				if (RemoteConfig.bool("review_trial_immediate")) {
					if (ReviewUtils.hasGooglePlayPrompt(this, SDKHelper.isTV(this)))
						ReviewUtils.setReviewImmediate(this, true);
				}
			} else if (requestCode == CalibrateActivity.CALIBRATE_REQUEST && resultCode == CalibrateActivity.CALIBRATE_RESULT) {
				showStartWizard();
				return;
			} else if (requestCode == 201) {
				// Skipped while a progress dialog is showing. If the account file is missing or
				// unreadable, the activity closes.
				if (m_progressDialog == null) {
					try {
						m_accounts = AccountFile.read(SDKHelper.openFileInput(this, AccountFile.FILENAME));
						Analytics.logEvent("login_complete");
						populateList(true, false, LocalTabHelper.activeTab(this));
					} catch (FileNotFoundException e) {
						Log.w("flickfolio", "Account file " + AccountFile.FILENAME + " was not found.");
						this.finish();
					} catch (Throwable t) {
						Bravazo.log("Error opening account file '" + AccountFile.FILENAME + "'", t);
						this.finish();
					}
				}
			} else if (requestCode == 202) {
				// Every child started from launchAlbum uses request code 202. The checks run in
				// order: a changed starting folder, then categories newly turned on, then the
				// result code. The first two refresh and return.
				checkLogging(this);
				configView();
				AbsListView mListView = getListView();
				if (mListView != null)
					enableFastScroll(mListView);
				if (ReviewUtils.reviewImmediate(this)) {
					ReviewUtils.setReviewImmediate(this, false);
					if (ReviewUtils.hasGooglePlayPrompt(this, SDKHelper.isTV(this)))
						ReviewUtils.askGooglePlay(this, false);
				}

				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
				String starting = SDKHelper.getSessionString(this, "startingLocation", "root");
				if (!LocalTabHelper.isServicePhotos(this))
					starting = LocalTabHelper.getLocalStartingLocation(this, "root");
				if (!starting.equals(m_startingFolder)){
					Bravazo.log("starting folder: " + starting + " does not match " + m_startingFolder + ", refreshing");
					m_startingFolder = starting;
					refresh();
					return;
				} else  if (!m_categories && prefs.getBoolean("categories", false)) {
					refresh();
					return;
				} else if (resultCode == Constants.RESULT_REFRESH || resultCode == Constants.RESULT_LIGHT_REFRESH || resultCode == Constants.RESULT_CASCADING_REFRESH) {
					refresh();
				} else if (resultCode == Constants.RESULT_NEWACCOUNT) {
					// A failed read is only logged; the refresh still runs with the previous
					// accounts.
					try {
						m_accounts = AccountFile.read(SDKHelper.openFileInput(this, AccountFile.FILENAME));
					} catch (FileNotFoundException e) {
						Bravazo.log("Account file " + AccountFile.FILENAME + " was not found.");
					} catch (Throwable t) {
						Bravazo.log("Error opening account file '" + AccountFile.FILENAME + "'", t);
					}
					refresh();
				} else
					populateList(false, true, LocalTabHelper.activeTab(this));
			} else if (requestCode == 204 && resultCode == Constants.RESULT_CREATED) {
				refresh();
			}
		}
		// Reached only by branches that did not return earlier.
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Check the Logging flags, and check the debug flag in the settings file.
	 */
	public static void checkLogging(Context context) {
		// FORCE_DEBUG overrides the setting. Otherwise nothing changes when DEBUG and the setting
		// are both already on.
		if (Constants.FORCE_DEBUG) {
			Constants.DEBUG = true;
			Constants.DEBUG_EMAIL = true;
			SharedConstants.DEBUG = true;
			SharedConstants.DEBUG_EMAIL = true;
		} else {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			boolean enableDebug = prefs.getBoolean("enableDebug", false);
			if (!Constants.DEBUG || !enableDebug) {
				// Turning debugging off discards the buffered log.
				if (!enableDebug)
					Logger.logBuilder = new StringBuilder();
				Constants.DEBUG_EMAIL = enableDebug;
				Constants.DEBUG = enableDebug;
				SharedConstants.DEBUG_EMAIL = enableDebug;
				SharedConstants.DEBUG = enableDebug;
			}
		}
	}

	public void launchAlbum(View view, final SnapImage image) {
		// The business upgrade prompt takes priority over the entitlement check. Unentitled users
		// see the purchase screen instead of the album.
		if (IAP.promptBusinessUpgrade(this) && RemoteConfig.bool("iap_show_business")) {
			IAP.show(this, true);
		} else if (!IAP.isEntitled(this))
			IAP.show(this);
		else {
			// Restarting the thumbnail tasks before leaving this screen.
			ThumbBaseAsyncTask.restart();
			SMBThumbBaseAsyncTask.restart();
			// These reserved ids open dedicated list screens rather than an album.
			if ("CONTACTLIST".equals(image.get("id"))) {
				Intent _intent = new Intent();
				_intent.setClass(SelectAlbumActivity.this, ContactListActivity.class);
				_intent.putExtra("account", m_bravazo.getAccount());
				startActivityFromChild(this, _intent, 202, ActivityOptions.makeClipRevealAnimation(view, 0, 0, view.getWidth(), view.getHeight()).toBundle());
			} else if ("GROUPLIST".equals(image.get("id"))) {
				Intent _intent = new Intent();
				_intent.setClass(SelectAlbumActivity.this, GroupListActivity.class);
				_intent.putExtra("account", m_bravazo.getAccount());
				startActivityFromChild(this, _intent, 202, ActivityOptions.makeClipRevealAnimation(view, 0, 0, view.getWidth(), view.getHeight()).toBundle());
			} else if ("RECENTACTIVITY".equals(image.get("id"))) {
				Intent _intent = new Intent();
				_intent.setClass(SelectAlbumActivity.this, RecentActivityActivity.class);
				_intent.putExtra("account", m_bravazo.getAccount());
				startActivityFromChild(this, _intent, 202, ActivityOptions.makeClipRevealAnimation(view, 0, 0, view.getWidth(), view.getHeight()).toBundle());
			} else if (image instanceof SnapAlbum || image.isAlbum()) {
				Intent _intent = new Intent();
				_intent.setClass(SelectAlbumActivity.this, ThumbnailActivity.class);
				_intent.putExtra("account", m_bravazo.getAccount());
				_intent.putExtra("album", (image instanceof SnapAlbum) ? image : image.toAlbum());
				startActivityFromChild(this, _intent, 202, ActivityOptions.makeClipRevealAnimation(view, 0, 0, view.getWidth(), view.getHeight()).toBundle());
			} else {
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

				// A non-album item is shown inside an album built from the starting location. For
				// local and network tabs, the local starting location replaces the session one.
				SnapAlbum album = new SnapAlbum();

				String id = SDKHelper.getSessionString(SelectAlbumActivity.this, "startingLocation", "root");

				String album_title = SDKHelper.getSessionString(SelectAlbumActivity.this, "startingLocationLabel", "");
				album.put("id", id);
				album.put("title", album_title);
				if (!LocalTabHelper.isServicePhotos(this)) {
					id = LocalTabHelper.getLocalStartingLocation(this, "root");
					album_title = LocalTabHelper.getLocalStartingLocationTitle(this, "");
					album.put("id", id);
					album.put("title", album_title);
					album.put("type", "folder");
					album.put(PhotoUtils.getPROP_LOCAL_TYPE(), LocalTabHelper.activeTab(this));
					if (LocalTabHelper.isNetworkPhotos(this))
						LoadSMBPhotos.loadIntoAlbumMap(this, album.m_data);
				}
				if (prefs.getBoolean("videoAutoPlay", false)) {
					GridView gridview = (GridView) findViewById(R.id.grid);
					if (image != null) {
						if ("video".equals((String) image.get("type"))) {
							if (PhotoUtils.isLocal(image.m_data)) {
								ThumbnailActivity.playVideo(this, "local", album, image);
								return;
							}
							// For album "root" and image "42", dir is ".root/.42/".
							String dir = ".";
							dir += (String) album.get("id");
							dir += "/.";
							dir += image.get("id");
							dir += "/";
							File dirFile = SDKHelper.getPhotoFile(this, dir);
							String url = image.getURLForType(this, 1920, album.getURL((String) image.get("farm")), "image");
							// f keeps the leading slash; getName() below strips it.
							String f = url.substring(url.lastIndexOf('/'));
							File file = SDKHelper.getExistingPhotoFile(this, dir + new File(dirFile, f).getName());
							String filepath = file.getAbsolutePath();
							// Swaps the extension for "_video.mp4". For example, ".../abc.jpg"
							// becomes ".../abc_video.mp4".
							filepath = filepath.substring(0, filepath.lastIndexOf('.'));
							filepath += "_video.mp4";
							// A cached file is played directly only when not casting. Otherwise
							// the video is fetched by PlayVideoTask behind a progress dialog.
							if (!CastActivity.isCasting() && new File(filepath).exists()) {
								Bravazo.log("Morgan - playing local video: " + filepath);
								ThumbnailActivity.playVideo(this, filepath, album, image);
								return;
							}
							setProgress(MyProgressDialog.show(this, "Playing", "Playing video...", true, false));
							new PlayVideoTask(this, album, image).execute();

							return;
						}
					}
				}
				// Preloading is best effort. It needs Wi-Fi, or a connection when cellular preload
				// is allowed, and no casting. Any error is ignored.
				if (RemoteConfig.bool("video_preload_on_tap")) {
					try {
						if (((RemoteConfig.bool("video_preload_cellular") && SDKHelper.isConnected(this)) || SDKHelper.isWIFI(this))
								&& !CastActivity.isCasting()) {
							GridView gridview = (GridView) findViewById(R.id.grid);
							if (gridview != null) {
								if (image != null) {
									if ("video".equals((String) image.get("type"))) {
										new PreloadVideoTask(this, image).execute();
									}
								}
							}
						}
					} catch (Throwable e) {
					}
				}
				Intent intent = new Intent();
				intent.setClass(SelectAlbumActivity.this, GalleryActivity.class);
				intent.putExtra("account", getBravazo().getAccount());
				intent.putExtra("album", album);
				// Assumes the adapter is an AlbumListAdapter. The index is taken within the
				// filtered list, and a missing image (-1) becomes 0.
				int selection = Arrays.asList(Bravazo.filterImages(((AlbumListAdapter) getListAdapter()).getAlbums(), id.contains("root"))).indexOf(image);
				intent.putExtra("selection", selection < 0 ? 0 : selection);
				intent.putExtra("selectedImage", (String) image.get("id"));
				startActivityFromChild(this, intent, 202, ActivityOptions.makeScaleUpAnimation(view, 0, 0, view.getWidth(), view.getHeight()).toBundle());
			}
		}

	}
	/**
	 * @see android.app.Activity#onCreateOptionsMenu(Menu)
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		try {
			if (!shouldUseCastMenu()) {
				inflater.inflate(R.menu.selectaccountmenu_noncast, menu);
			} else {
				inflater.inflate(R.menu.selectaccountmenu, menu);
				createCastButton(menu);
			}
		} catch (Throwable t) {
			Bravazo.log("error creating cast containing menu", t);
			inflater.inflate(R.menu.selectaccountmenu_noncast, menu);
		}
		// On TV these items are always shown with their text, and a leading space separates the
		// title from the icon.
		if (SDKHelper.isTV(this)) {
			MenuItem search = menu.findItem(R.id.search);
			search.setTitle(" " + search.getTitle());
			search.setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT | MenuItem.SHOW_AS_ACTION_ALWAYS);

			MenuItem sl = menu.findItem(R.id.slideshow);
			sl.setTitle(" " + sl.getTitle());
			sl.setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT | MenuItem.SHOW_AS_ACTION_ALWAYS);

			MenuItem mi = menu.findItem(R.id.refresh);
			mi.setTitle(" " + mi.getTitle());
			mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT | MenuItem.SHOW_AS_ACTION_ALWAYS);

			MenuItem settings = menu.findItem(R.id.settings);
			settings.setTitle(" " + settings.getTitle());
			settings.setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT | MenuItem.SHOW_AS_ACTION_ALWAYS);
		}
		return(true);
	}

	/**
	 * @see android.app.Activity#onPrepareOptionsMenu(Menu)
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Send logs, accounts, uploads and hide are always hidden. Settings appears only on TV.
		prepareCastButton(menu);
		MenuItem log = menu.findItem(R.id.sendLogs);
		log.setVisible(false);

		MenuItem accounts = menu.findItem(R.id.accounts);
		accounts.setVisible(false);

		MenuItem uploads = menu.findItem(R.id.uploads);
		uploads.setVisible(false);

		MenuItem hide = menu.findItem(R.id.hide);
		hide.setVisible(false);

		accounts = menu.findItem(R.id.accounts);
		accounts.setVisible(false);

		MenuItem settings = menu.findItem(R.id.settings);
		settings.setVisible(SDKHelper.isTV(this));

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		boolean showFilter = prefs.getBoolean("showFilter", true);
		if (!showFilter) {
			MenuItem search = menu.findItem(R.id.search);
			search.setVisible(false);
		}
		return(super.onPrepareOptionsMenu(menu));
	}

	public Bravazo getBravazo() {
		return m_bravazo;
	}

	@Override
	public void onBackPressed() {
		GridView gridview = (GridView)getListView();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		// On TV with scrollToTop on, back first jumps to the top. This happens only when the
		// selection is at position 1 or later in list mode (5 in grid mode) and enough time has
		// passed since resume.
		int threshold = LocalTabHelper.isList(getBaseContext()) ? 1 : 5;
		if (SDKHelper.isTV(this) && prefs.getBoolean("scrollToTop", false) && System.currentTimeMillis() - mLastResume > RemoteConfig.number("last_resume_on_back2") && gridview != null && gridview.getSelectedItemPosition() >= threshold) {
			gridview.setSelection(0);
			return;
		}
		// Next, an open search bar is closed before the activity handles back.
		if (findViewById(R.id.search_layout).getVisibility() == View.VISIBLE) {
			onSearch(true);
			return;
		}
		super.onBackPressed();
	}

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

	public static List<SnapAlbum> buildSlideshowForTab(Context context, Bravazo bravazo, int tab) throws UserException {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		List<SnapAlbum> albums = new ArrayList<SnapAlbum>();
		// a network tab needs an active connection and a local tab needs the photos permission
		if ((tab != LocalTabHelper.TYPE_NETWORK || LoadSMBPhotos.activeConnection(context) != null) && (tab != LocalTabHelper.TYPE_LOCAL || LoadLocalPhotos.hasLocalPhotosPermission(context))) {
			if (tab == LocalTabHelper.TYPE_NETWORK || tab == LocalTabHelper.TYPE_LOCAL) {
				SnapAlbum[] objs = bravazo.getRootAlbums(context, 0, false, tab);
				HashMap<Integer, Integer> selection = new HashMap<Integer, Integer>();
				// A non-zero saved value means the user picked albums; slideshowLoad fills
				// selection keyed by position in objs.
				if (prefs.getInt(LocalTabHelper.selectAlbumVariable(context, tab), 0) != 0) {
					AlbumListAdapter.slideshowLoad(context, selection, objs, tab);
				}
				int count = 0;
				// Entries that are neither a SnapAlbum nor an album are skipped, but count still
				// advances so the selection keys stay aligned with positions in objs.
				for (SnapImage obj : objs) {
					if (obj instanceof SnapAlbum) {
						// An empty selection means nothing was picked, so every album is included.
						if (selection.isEmpty() || selection.containsKey(count)) {
							albums.add((SnapAlbum) obj);
						}
					} else if (obj.isAlbum()) {
						if (selection.isEmpty() || selection.containsKey(count)) {
							albums.add(obj.toAlbum());
						}
					}
					count++;
				}
				// With no saved pick, a folder album for the tab's starting location (default
				// "root") is added so its contents are included as well.
				if (prefs.getInt(LocalTabHelper.selectAlbumVariable(context, tab), 0) == 0) {
					String startingLocation = LocalTabHelper.getLocalStartingLocation(context, tab, "root");
					SnapAlbum album = new SnapAlbum();
					album.put("id", startingLocation);
					album.put("type", "folder");
					album.put(PhotoUtils.getPROP_LOCAL_TYPE(), tab);
					// Network albums need the connection details in their map; local ones start at
					// the path "/".
					if (tab == LocalTabHelper.TYPE_NETWORK) {
						LoadSMBPhotos.loadIntoAlbumMap(context, album.m_data);
					} else {
						album.put("path", "/");
					}
					albums.add(album);
				}
			} else {
				SnapAlbum[] objs = bravazo.getStartingAlbums(context, false, tab);
				// A null result leaves the list empty.
				if (objs != null) {
					if (prefs.getInt(LocalTabHelper.selectAlbumVariable(context, tab), 0) == 0) {
						for (SnapAlbum obj : objs) {
							if (!SnapAlbumOperations.isOtherAlbum(obj)) {
								albums.add(obj);
							}
						}
						String startingLocation = SDKHelper.getSessionString(context, "startingLocation", "root");
						// A root starting location returns at once with an extra "root" folder
						// album titled with the location; any other location returns only the
						// filtered starting albums.
						if (startingLocation.equals("root") || startingLocation.contains("_root")) {
							SnapAlbum album = new SnapAlbum();
							album.put("id", "root");
							album.put("type", "folder");
							album.put("title", startingLocation);
							albums.add(album);
							return albums;
						}
					} else {
						HashMap<Integer, Integer> selection = new HashMap<Integer, Integer>();
						AlbumListAdapter.slideshowLoad(context, selection, objs, tab);
						int count = 0;
						for (SnapImage obj : objs) {
							if (obj instanceof SnapAlbum) {
								if (selection.isEmpty() || selection.containsKey(count)) {
									albums.add((SnapAlbum) obj);
								}
							} else if (obj.isAlbum()) {
								if (selection.isEmpty() || selection.containsKey(count)) {
									albums.add(obj.toAlbum());
								}
							}
							count++;
						}
					}
				}
			}
		}
		return albums;
	}

	public void startSlideshow() {
		try {
			IAP.incrementSlideshow(this);
			// Any earlier dialog is closed before m_progressDialog is replaced.
			stopProgress();
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
			// With combined sources the lists are joined in the order local, network, service; a
			// tab that is unavailable adds nothing.
			if ((prefs.getBoolean("slideshowCombineSources", false))) {
				m_progressDialog = MyProgressDialog.show(this, getString(R.string.menu_slideshow), getString(com.bravazo.sharedlibrary.R.string.loading_photo_data), true, true);
				List<SnapAlbum> localAlbums = buildSlideshowForTab(getBaseContext(), m_bravazo, LocalTabHelper.TYPE_LOCAL);
				List<SnapAlbum> networkAlbums = buildSlideshowForTab(getBaseContext(), m_bravazo, LocalTabHelper.TYPE_NETWORK);
				List<SnapAlbum> serviceAlbums = buildSlideshowForTab(getBaseContext(), m_bravazo, LocalTabHelper.TYPE_SERVICE);
				List<SnapAlbum> multiAlbums = new ArrayList<SnapAlbum>();
				multiAlbums.addAll(localAlbums);
				multiAlbums.addAll(networkAlbums);
				multiAlbums.addAll(serviceAlbums);
				Bravazo.log("Dana - starting slideshow with " + localAlbums.size() + " local, " + networkAlbums.size() + " network, " + serviceAlbums.size() + " service albums");
				(new StartSlideshowTask(this, getBravazo(), multiAlbums, true)).execute();
			} else {
				// Only network and local tabs build an album list here; the service tab hands
				// GalleryActivity a single album instead.
				int tab = LocalTabHelper.activeTab(this);
				if (tab == LocalTabHelper.TYPE_NETWORK || tab == LocalTabHelper.TYPE_LOCAL) {
					m_progressDialog = MyProgressDialog.show(this, getString(R.string.menu_slideshow), getString(com.bravazo.sharedlibrary.R.string.loading_photo_data), true, true);
					List<SnapAlbum> albums = buildSlideshowForTab(getBaseContext(), m_bravazo, tab);
					(new StartSlideshowTask(this, getBravazo(), albums, true)).execute();
				} else {
					Bravazo client = getBravazo();
					if (client != null) {
						SnapAlbum album = new SnapAlbum();
						// The "slideshow" id stays only when the starting location is root.
						album.put("id", "slideshow");
						Intent intent = new Intent();
						String startingLocation = SDKHelper.getSessionString(this, "startingLocation", "root");
						String startingLocationTitle = SDKHelper.getSessionString(this, "startingLocationLabel", "");
						// Local and network tabs use their own starting location and tag the album
						// with the tab type.
						if (!LocalTabHelper.isServicePhotos(this)) {
							startingLocation = LocalTabHelper.getLocalStartingLocation(this, "root");
							startingLocationTitle = LocalTabHelper.getLocalStartingLocationTitle(this, "");
							album.put(PhotoUtils.getPROP_LOCAL_TYPE(), LocalTabHelper.activeTab(this));
							if (LocalTabHelper.isNetworkPhotos(this)) {
								LoadSMBPhotos.loadIntoAlbumMap(this, album.m_data);
							}
						}
						// A root location asks GalleryActivity for a multi-album slideshow;
						// otherwise the album is the starting location itself.
						if (startingLocation.equals("root") || startingLocation.contains("_root")) {
							intent.putExtra("multiSlideshow", true);
						} else {
							album.put("id", startingLocation);
							album.put("title", startingLocationTitle);
							intent.putExtra("slideshow", true);
						}
						intent.setClass(this, GalleryActivity.class);
						intent.putExtra("account", client.getAccount());
						intent.putExtra("album", album);
						intent.putExtra("selection", 0);
						startActivityForResult(intent, 202);
					}
				}
			}
		} catch (Throwable e) {
			Bravazo.log("", e);
		}
	}

	// The album list's long-press menu (registerForContextMenu in onCreate): the album it was opened on, and hide or unhide.
	@Override
	public void onCreateContextMenu(android.view.ContextMenu menu, View v, android.view.ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		m_position = ((AdapterView.AdapterContextMenuInfo) menuInfo).position;
		Object album = getListAdapter().getItem(m_position);
		if (album instanceof SnapImage && PreferenceManager.getDefaultSharedPreferences(this).getBoolean("a" + ((SnapImage) album).get("id"), false))
			menu.add(0, R.id.unhide, 0, R.string.unhide);
		else if (album instanceof SnapImage)
			menu.add(0, R.id.hide, 0, R.string.hide);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		switch (item.getItemId()) {
		case R.id.hide: {
			SnapImage obj = (SnapImage) getListAdapter().getItem(m_position);
			String albumId = (String) obj.get("id");
			SharedPreferences.Editor editor = prefs.edit();
			// Hidden state is kept under "a" plus the album id; unhide writes false rather than
			// removing the key.
			editor.putBoolean("a" + albumId, true);
			SDKHelper.commit(editor);
			populateList(false, true, LocalTabHelper.activeTab(this));
			return true;
		}
		case R.id.unhide: {
			SnapImage obj = (SnapImage) getListAdapter().getItem(m_position);
			SharedPreferences prefs1 = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
			String albumId = (String) obj.get("id");
			SharedPreferences.Editor editor = prefs1.edit();
			editor.putBoolean("a" + albumId, false);
			SDKHelper.commit(editor);
			populateList(false, true, LocalTabHelper.activeTab(this));
			return true;
		}
		case R.id.comments: {
			SnapImage obj = (SnapImage) getListAdapter().getItem(m_position);
			if (obj instanceof SnapAlbum) {
				m_progressDialog = ImageContextMenu.showAlbumComments(this, m_bravazo, (SnapAlbum) obj);
			} else {
				// A non-album item gets comments with the session starting location as its
				// containing album.
				SnapAlbum album = new SnapAlbum();
				String startingLocation = SDKHelper.getSessionString(this, "startingLocation", "root");
				album.put("id", startingLocation);
				m_progressDialog = ImageContextMenu.showImageComments(this, m_bravazo, album, obj);
			}
			return true;
		}
		case R.id.delete: {
			SnapImage obj = (SnapImage) getListAdapter().getItem(m_position);
			ImageContextMenu.delete(this, m_bravazo, true, (String) obj.get("id"), null);
			return true;
		}
		default:
			break;
		}

		return super.onContextItemSelected(item);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		m_bravazo.cleanup();
		AbsListView grid = getListView();
		BaseAdapter adapter = (BaseAdapter) grid.getAdapter();
		// A category opens a nested SelectAlbumActivity with that category's albums in the "album"
		// extra.
		if (adapter instanceof CategoriesListAdapter) {
			Intent intent = new Intent();
			intent.setClass(SelectAlbumActivity.this, SelectAlbumActivity.class);
			CategoriesListAdapter categories = (CategoriesListAdapter) adapter;
			SnapImage[] objs = categories.getAlbums(position);
			intent.putExtra("album", objs);
			startActivityForResult(intent, 202);
		} else {
			SnapImage obj = (SnapImage) adapter.getItem(position);
			launchAlbum(view, obj);
		}
	}

	public void cancelTasks() {
		ListAdapter adapter = getListAdapter();
		if (adapter instanceof AlbumListAdapter) {
			((AlbumListAdapter) adapter).cancel();
		}
		// Both thumbnail loaders are restarted even when the adapter is not an AlbumListAdapter.
		ThumbBaseAsyncTask.restart();
		SMBThumbBaseAsyncTask.restart();
	}

	@Override
	public boolean onSearchRequested() {
		Intent intent = new Intent(this, SearchActivity.class);
		intent.putExtra("account", m_bravazo.getAccount());
		startActivity(intent);
		return true;
	}

	public void toggleCategories(boolean rebuild) {
		// The toggled value is saved before any rebuild; with rebuild false the list keeps its
		// current layout until repopulated.
		m_categories = !m_categories;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("categories", m_categories);
		SDKHelper.commit(editor);
		if (rebuild) {
			populateList();
		}
	}

	public boolean isCategories() {
		return m_categories;
	}

	@Override
	public void refresh() {
		populateList(true, false, LocalTabHelper.activeTab(this));
	}

	@Override
	public void castStarted() {
		castLogo();
	}

	public void enableFastScroll(final AbsListView grid) {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		// Fast scrolling is never enabled on TV.
		final boolean fastScroll = !SDKHelper.isTV(this);
		// Fast scroll starts off and is switched on only while a long list is moving.
		grid.setFastScrollEnabled(false);

		grid.setOnScrollListener(new AbsListView.OnScrollListener() {
			boolean track = false;

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (mLocalTabHelper != null && scrollState != SCROLL_STATE_IDLE) {
					mLocalTabHelper.collapseForScroll();
				}
				if (fastScroll) {
					// Grids need more than 30 items and lists more than 20 before the scroll index
					// shows.
					int acceptableCount = 30;
					if (LocalTabHelper.isList(getBaseContext())) {
						acceptableCount = 20;
					}
					if (scrollState != SCROLL_STATE_IDLE && grid.getCount() > acceptableCount) {
						track = true;
					} else {
						track = false;
						fillSortHeader();
					}
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				if (fastScroll && track) {
					// At the top of the list with swipe-to-refresh on (default true), fast scroll
					// is turned off and the sort header comes back.
					if (firstVisibleItem == 0 && (prefs.getBoolean("swipeToRefresh", true))) {
						grid.setFastScrollEnabled(false);
						fillSortHeader();
						return;
					}
					grid.setFastScrollEnabled(true);
					Object obj = grid.getItemAtPosition(firstVisibleItem);
					if (obj instanceof SnapImage) {
						SnapImage item = (SnapImage) obj;
						String string = item.getStringForSort(mCurrentSort);
						// A null sort string leaves the header as it is.
						if (string != null) {
							updateScrollIndexLayout(string);
							return;
						}
					} else {
						fillSortHeader();
					}
				}
			}
		});

	}

	public void showFastScrollPosition() {
		GridView grid = (GridView) getListView();
		if (grid != null) {
			int position = grid.getSelectedItemPosition();
			// No selection (-1) or no focus shows the sort header instead of an index.
			if (position >= 0 && grid.hasFocus()) {
				Object obj = grid.getItemAtPosition(position);
				if (obj instanceof SnapImage) {
					SnapImage item = (SnapImage) obj;
					String string = item.getStringForSort(mCurrentSort);
					if (string != null) {
						updateScrollIndexLayout(string);
						return;
					}
				} else {
					fillSortHeader();
				}
			} else {
				fillSortHeader();
			}
		}
	}

	public void recalculateHeaderSizes() {
	}
	
	// sort modes 0 and 7 show their indicator reversed
	public boolean reverseIndicator(int sort) {
		if (sort == 0 || sort == 7) {
			return true;
		}
		return false;
	}
}
