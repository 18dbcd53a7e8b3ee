package com.bravazo.flickfolio;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.TextView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bravazo.flickfolio.adapters.AlbumListAdapter;
import com.bravazo.flickfolio.data.SnapAlbum;
import com.bravazo.flickfolio.data.SnapImage;
import com.bravazo.flickfolio.operations.Bravazo;
import com.bravazo.flickfolio.storage.Account;
import com.bravazo.flickfolio.tasks.DeleteAccountAsyncTask;
import com.bravazo.flickfolio.tasks.GetAlbumsAsyncTask;
import com.bravazo.sharedlibrary.Analytics;
import com.bravazo.sharedlibrary.CrashlyticUtils;
import com.bravazo.sharedlibrary.IAP;
import com.bravazo.sharedlibrary.IAPActivity;
import com.bravazo.sharedlibrary.LoadLocalAlbums;
import com.bravazo.sharedlibrary.LoadSMBPhotos;
import com.bravazo.sharedlibrary.LocalTabHelper;
import com.bravazo.sharedlibrary.RemoteConfig;
import com.bravazo.sharedlibrary.SharedConstants;
import com.bravazo.sharedlibrary.WizardActivity;
import java.text.DateFormat;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

public class SelectAlbumActivity extends CastActivity implements IProgress, IRefresh, AdapterView.OnItemClickListener
{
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

		private List<Account> m_accounts = null;
		private Bravazo m_bravazo = null;
		private MaterialDialog m_progressDialog = null;
		private boolean m_categories = false;
		private boolean m_albumLaunch = false;
		private SnapImage m_albums[] = null;
		private String m_startingFolder = null;
		public boolean foundNothing = false;
		private SwipeRefreshLayout mSwipeLayout = null;

		private Object		mProgressLock = new Object();
		Timer mProgressTimer = new Timer();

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
}
