package com.bravazo.flickfolio;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.appcompat.widget.Toolbar;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.bravazo.flickfolio.adapters.AlbumListAdapter;
import com.bravazo.flickfolio.data.SnapAlbum;
import com.bravazo.flickfolio.data.SnapImage;
import com.bravazo.flickfolio.operations.SnapAlbumOperations;
import com.bravazo.flickfolio.operations.Bravazo;
import com.bravazo.flickfolio.storage.Account;
import com.bravazo.sharedlibrary.Analytics;
import com.bravazo.sharedlibrary.CrashlyticUtils;
import com.bravazo.sharedlibrary.IAP;
import com.bravazo.sharedlibrary.LoadLocalAlbums;
import com.bravazo.sharedlibrary.LoadSMBPhotos;
import com.bravazo.sharedlibrary.LocalTabHelper;
import com.bravazo.sharedlibrary.PhotoUtils;
import com.bravazo.sharedlibrary.RemoteConfig;
import com.bravazo.sharedlibrary.SMBConnection;
import com.bravazo.sharedlibrary.SharedConstants;
import com.bravazo.sharedlibrary.WizardActivity;
import java.util.List;

public class SelectAlbumActivity extends CastActivity implements IProgress, IRefresh, AdapterView.OnItemClickListener {
	private List<Account> m_accounts = null;
	private String m_startingFolder = null;
	private LocalTabHelper mLocalTabHelper = null;
	private View.OnClickListener mAccountsListener = null;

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
			final ImageView accountsIcon = (ImageView) localView.findViewById(R.id.local_account_image);
			final TextView accounts = (TextView) localView.findViewById(R.id.local_account_text);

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
}
