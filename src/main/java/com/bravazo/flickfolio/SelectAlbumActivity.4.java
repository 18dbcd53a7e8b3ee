package com.bravazo.flickfolio;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListAdapter;
import com.bravazo.flickfolio.operations.Bravazo;
import com.bravazo.flickfolio.tasks.LoadStartupAlbumsAsyncTask;
import com.bravazo.sharedlibrary.Analytics;
import com.bravazo.sharedlibrary.LoadLocalAlbums;
import com.bravazo.sharedlibrary.LocalTabHelper;
import com.bravazo.sharedlibrary.RemoteConfig;
import com.bravazo.sharedlibrary.SharedConstants;
import com.bravazo.sharedlibrary.WhatsNew;
import com.bravazo.sharedlibrary.weather.SnapWeatherOperations;
import java.util.Locale;
import java.util.StringTokenizer;

/**
 * Hosts the R.id.grid view and lays it out either as fixed-width thumbnail columns or as a
 * single-column list. On first run it also seeds default preferences, and on later runs it applies
 * one-time preference migrations.
 */
public class SelectAlbumActivity extends CastActivity implements IProgress, IRefresh, AdapterView.OnItemClickListener
{
    private LocalTabHelper mLocalTabHelper;
	/**
	 * Stays -1 until thumbnail mode has been laid out once. List mode never updates it, so it
	 * keeps any earlier thumbnail width.
	 */
	int m_columnWidth = -1;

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
}
