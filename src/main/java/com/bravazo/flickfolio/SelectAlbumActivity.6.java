package com.bravazo.flickfolio;

import android.app.ActivityOptions;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bravazo.flickfolio.adapters.AlbumListAdapter;
import com.bravazo.flickfolio.data.SnapAlbum;
import com.bravazo.flickfolio.data.SnapImage;
import com.bravazo.flickfolio.operations.Bravazo;
import com.bravazo.flickfolio.storage.Account;
import com.bravazo.flickfolio.storage.AccountFile;
import com.bravazo.flickfolio.tasks.GetAlbumsAsyncTask;
import com.bravazo.flickfolio.tasks.PlayVideoTask;
import com.bravazo.flickfolio.tasks.PreloadVideoTask;
import com.bravazo.sharedlibrary.Analytics;
import com.bravazo.sharedlibrary.IAP;
import com.bravazo.sharedlibrary.LoadSMBPhotos;
import com.bravazo.sharedlibrary.LocalTabHelper;
import com.bravazo.sharedlibrary.Logger;
import com.bravazo.sharedlibrary.PhotoUtils;
import com.bravazo.sharedlibrary.RefreshUtils;
import com.bravazo.sharedlibrary.RemoteConfig;
import com.bravazo.sharedlibrary.ReviewUtils;
import com.bravazo.sharedlibrary.SharedConstants;
import com.bravazo.sharedlibrary.WizardActivity;
import com.bravazo.sharedlibrary.tasks.SMBThumbBaseAsyncTask;
import com.bravazo.sharedlibrary.tasks.ThumbBaseAsyncTask;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Arrays;
import java.util.List;

/**
 * Top-level screen listing albums and folders for the active tab. It also routes the results of
 * every child activity it starts.
 */
public class SelectAlbumActivity extends CastActivity implements IProgress, IRefresh, AdapterView.OnItemClickListener {
	private SwipeRefreshLayout mSwipeLayout;
	private List<Account> m_accounts = null;
	private Bravazo m_bravazo = null;
	private MaterialDialog m_progressDialog = null;
	private boolean m_categories = false;
	private EditText m_searchField = null;
	private String m_startingFolder = null;
	long mLastResume = 0;
	private LocalTabHelper mLocalTabHelper;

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

}
