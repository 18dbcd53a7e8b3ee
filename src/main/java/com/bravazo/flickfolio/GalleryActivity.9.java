package com.bravazo.flickfolio;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.view.View;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.Toast;
import android.widget.VideoView;
import androidx.core.app.ActivityCompat;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.bravazo.flickfolio.adapters.SlideshowGalleryPagerAdapter;
import com.bravazo.flickfolio.data.SnapAlbum;
import com.bravazo.flickfolio.data.SnapImage;
import com.bravazo.flickfolio.operations.Bravazo;
import com.bravazo.flickfolio.tasks.PlayVideoTask;
import com.bravazo.sharedlibrary.Analytics;
import com.bravazo.sharedlibrary.AnimatedViewPager;
import com.bravazo.sharedlibrary.ExoUtils;
import com.bravazo.sharedlibrary.GalleryTvZoomController;
import com.bravazo.sharedlibrary.LegacyRatingFavoriteStore;
import com.bravazo.sharedlibrary.MusicTrack;
import com.bravazo.sharedlibrary.MusicUtils;
import com.bravazo.sharedlibrary.OverlayHelper;
import com.bravazo.sharedlibrary.ReviewUtils;
import com.bravazo.sharedlibrary.SharedConstants;
import com.bravazo.sharedlibrary.ZoomImageView;
import com.bravazo.sharedlibrary.tasks.GalleryBaseAsyncTask;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class GalleryActivity extends CastActivity implements IProgress, IRefresh, ITagFilterActivity, IMediaScanner, ActivityCompat.OnRequestPermissionsResultCallback {
	/**
	 * Milliseconds the local video controller stays visible.
	 */
	private static int DELAY = 3750;
	public static String sRestoreOnBack;
	private SnapAlbum m_snapAlbum = null;
	private GalleryWidget m_gallery = null;
	private GalleryTvZoomController mTvZoomController = null;
	public boolean m_overlayDisplayed = false;
	private ProgressSlideShow m_slideshow = null;
	private LegacyRatingFavoriteStore mFavorites = new LegacyRatingFavoriteStore();
	private List<MusicTrack> mSlideshowMusic = new ArrayList<>();
	private long mMusicLoadGeneration = 0;
	private boolean m_pausedSlideshow = false;
	private boolean mTemporarySlideshowPause = false;
	public OverlayHelper mOverlayHelper = null;
	MusicUtils.BackgroundPlayer mExoPlayer;
	String mPlayingMusic;
	private String mMusicSelectionKey;
	float mOldBrightness = 1.0f;
	boolean mVlcReturned = false;
	private SnapAlbum[] m_slideshowAlbums = null;
	boolean mPauseMusic = true;
	
	
	/**
	 * A TimerTask can be scheduled only once, so each reschedule below cancels the old task and
	 * builds a new one. run() is called off the UI thread, so the step is posted back to it.
	 */
	public class ProgressSlideShow extends TimerTask
	{
		@Override
		public void run()
		{
			runOnUiThread(new Runnable() {
				@Override
				public void run() 
				{
					slideshowProgress();
				}
			});
		}
	}
	
	
	public void startSlideshow(boolean resume, List<Integer> shuffleList, boolean manually)
	{
		SharedConstants.RUNNING_SLIDESHOW = true;
		if (m_overlayDisplayed)
			new HideOverlayTimerTask().run();
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		if (sp.getBoolean("slideshowScreenOn", true)) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			m_gallery.setKeepScreenOn(true);
		}
		else {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			m_gallery.setKeepScreenOn(false);
		}

		if (m_gallery.getAdapter() != null) {
			if (!VideoActivity.mShowingVideo && !sp.getString("slideshowAnimation", "0").equals("kenburns")) {
				captureAndShowBitmap();
			}
		}
		
		if (isMultiSlideshow()) {
			// The adapter is rebuilt when missing or when not resuming. With a shuffle list, the
			// current position is kept across the rebuild.
			if (m_gallery.getAdapter() == null || !resume) {
				int cnt = 0;
				if (shuffleList != null) {
					cnt = m_gallery.getSelectedItemPosition();
				}
		        m_gallery.setAdapter(new SlideshowGalleryPagerAdapter(this, m_slideshowAlbums, shuffleList));
		        if (m_gallery.getAdapter().getCount() > 0) {
			    	m_snapAlbum = ((SlideshowGalleryPagerAdapter)m_gallery.getAdapter()).getAlbumForPosition(0);
			    	
		            if (shuffleList != null) {
				        m_gallery.setCurrentItem(cnt);
		            }
		        }
		       	
			}
		}
		else {
			// Gives the adapter its own copy of the image list.
			if (sp.getBoolean("slideshowRandom", false) && m_gallery.getAdapter() != null && !resume) {
		        List<SnapImage> images = m_gallery.getGalleryPagerAdapter().getListAdapter().getImages();
				List<SnapImage> _images = new ArrayList<SnapImage>(images.size());
				_images.addAll(images);
				m_gallery.getGalleryPagerAdapter().getListAdapter().setImages(_images);
			}
			if (!sp.getBoolean("slideshowVideos", false)) {
				m_gallery.getGalleryPagerAdapter().getListAdapter().filterVideos();
			}
		}
			
		if (m_slideshow != null)
			m_slideshow.cancel();
		
		m_slideshow = new ProgressSlideShow();
		
		// Re-setting the adapter rebuilds the pages. The selected position is restored afterwards.
		if (!resume) {
			int cur = m_gallery.getSelectedItemPosition();
			m_gallery.setAdapter(m_gallery.getAdapter());
			m_gallery.setCurrentItem(cur);
		}
		if (m_gallery != null && m_gallery.getAdapter() != null) {
			FirebaseCrashlytics.getInstance().setCustomKey("s_items", m_gallery.getCount());
		}
		
		AnimatedViewPager.TransitionEffect effect = AnimatedViewPager.getSlideshowTransition(this, SDKHelper.isTV(this));
		m_gallery.setTransitionEffect(effect);
		m_gallery.setScrollDurationFactor(this, AnimatedViewPager.getDuration(effect));
		mOverlayHelper.startSlideshowOverlays(resume && !manually);
		// RUNNING_SLIDESHOW and the overlays are already set at this point. Music and the timer
		// are skipped until the video finishes.
		if (VideoActivity.mShowingVideo && !resume) {
			Bravazo.log("Returning from startslideshow because currently showing video");
			return;
		}
	    if (MusicUtils.isMusicEnabled(this)) {
	    	String currentKey = MusicUtils.getSelectionKey(this);
	    	// Existing music is reused only on a resume with a live player, a track, and an
	    	// unchanged selection key. Otherwise it is reloaded.
	    	if (!(resume && this.mExoPlayer != null && this.mPlayingMusic != null && currentKey.equals(mMusicSelectionKey))) {
		    	Analytics.logEvent("slideshow_music");
	    		loadSlideshowMusic();
	    	}
	    	else {
	    		this.mExoPlayer.play();
	    	}
	    }
	    else {
	    	// With music disabled, the load generation is bumped and all music state cleared, so
	    	// nothing carries into a later start.
	    	mMusicLoadGeneration++;
    		mSlideshowMusic.clear();
	    	mPlayingMusic = null;
	    	mMusicSelectionKey = null;
	    	if (mExoPlayer != null)
	    		mExoPlayer.stop();
	    }			
		
		// checkSleep has already scheduled its own wake-up task when it returns true.
		if (sp.getBoolean("sleep", false) && checkSleep()) {
			Bravazo.log("not starting slideshow because it is sleeping");
			return;
		}
		if (isTestSlideshow() && !resume)
			Toast.makeText(this, R.string.test_slideshow_toast, Toast.LENGTH_LONG).show();
		else {
			if (!resume) {
				SDKHelper.isConnected(this);
			}
		}

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    mOverlayHelper.loadSlideshowCaption(false);
                }
                catch (Throwable ex) {}
            }
        }, 10);
    	// Video slideshows wait 10 ms for the selected page. A page with a video button gets its
    	// video started. Otherwise the normal interval is used. An automatic resume fires at once
    	// instead. Nothing happens if the slideshow was stopped or a video is already active.
    	if (sp.getBoolean("slideshowVideos", false) && (!resume || manually) && !isTestSlideshow()) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (m_slideshow == null || PlayVideoTask.mActiveTask != null && !PlayVideoTask.mActiveTask.isCancelled() || VideoActivity.mShowingVideo)
                            return;

                        View sel = m_gallery.getSelectedView();
                        View button = null;
                        if (sel != null) {
                            button = sel.findViewById(R.id.button);
                        }
                        if (button == null || !sp.getBoolean("slideshowVideos", false) || isTestSlideshow()) {
                            if (m_slideshow != null)
                                m_slideshow.cancel();
                            m_slideshow = new ProgressSlideShow();
                            // The interval is stored in seconds as a string: "3" gives 3000 ms. A
                            // non-numeric value throws, which the catch below logs.
                            int sd = Integer.valueOf(sp.getString("slideshowInterval", "3")) * 1000;
                            Timer timer = new Timer();
                            timer.schedule(m_slideshow, sd);
                        } else {
                            if (resume && !manually) {
                                if (m_slideshow != null)
                                    m_slideshow.cancel();
                                m_slideshow = new ProgressSlideShow();
                                Timer timer = new Timer();
                                timer.schedule(m_slideshow, 0);
                            } else {
                                if (mExoPlayer != null && sp.getBoolean("duck_music", false) && !sp.getBoolean("slideshowMuteVideos", false)) {
                                    mExoPlayer.setVolume(0.2f);
                                }
                                button.callOnClick();
                            }
                        }
                    }
                    catch (Throwable ex) {
                        Bravazo.log("", ex);
                    }
                }
            }, 10);
    	}
    	else {
			if (m_slideshow != null)
				m_slideshow.cancel();
			m_slideshow = new ProgressSlideShow();
			// After returning from the external player, the first advance uses a 400 ms delay.
			int sd = mVlcReturned ? 400 : Integer.valueOf(sp.getString("slideshowInterval", "3")) * 1000;
			Timer timer = new Timer();
			timer.schedule(m_slideshow, sd);
    	}
    	// Cleared after use. The early returns above leave it set for the next start.
    	mVlcReturned = false;
    }
	
	public boolean isBetweenTimes(int time1H, int time1M, int time2H, int time2M) {
		Date now = new Date();
		// Seconds since midnight. The interval is half-open, [time1, time2), and only meaningful
		// when time1 < time2.
		long nowS = (((now.getHours() * 60) + now.getMinutes()) * 60) + now.getSeconds();
		long time1S = (((time1H * 60) + time1M) * 60);
		long time2S = (((time2H * 60) + time2M) * 60);
		return (nowS >= time1S && nowS < time2S);
	}
	
	/**
	 * Returns milliseconds until the next wake-up time. Same day: at 06:10:20 with wake-up 07:00,
	 * (50*60 - 20)*1000 = 2,980,000. If the time has passed and buffer is false, it returns 0, so
	 * the timer fires at once.
	 */
	public long timeUntilWakeup(int time2H, int time2M, boolean buffer) {
		long hours = 0;
		long minutes = 0;
		long seconds= 0;
		
		Date now = new Date();
		long nowM = ((now.getHours() * 60) + now.getMinutes());
		long wakeupM = ((time2H * 60) + time2M);
		if (nowM < wakeupM) {
			minutes = wakeupM - nowM;
			seconds = now.getSeconds();
			return (((minutes * 60) - seconds) * 1000);
		}
		if (!buffer)
			return 0;
		
		// wakeup time is on the next day
		hours = 23 - now.getHours();
		minutes = 60 - now.getMinutes() + wakeupM;
		seconds = now.getSeconds();
		
		return (((((hours * 60) + minutes) * 60) - seconds) * 1000);
	}

	public boolean checkSleep() {
		if (isTestSlideshow())
			return false;
		boolean bSleep = false;
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

		if (sp.getBoolean("sleep", false) && m_slideshow != null) {
			int sleepStartHour = sp.getInt("sleepStartHour", 00);
			int sleepStartMinute = sp.getInt("sleepStartMinute", 00);
			int sleepEndHour = sp.getInt("sleepEndHour", 07);
			int sleepEndMinute = sp.getInt("sleepEndMinute", 00);
			boolean buffer = false;
			// A window that ends later than it starts is checked directly. Otherwise it wraps
			// midnight, so sleep is "not inside [end, start)". For 22:00-07:00, 07:00 up to
			// 21:59:59 is awake.
			if (sleepEndHour > sleepStartHour) {
				bSleep = isBetweenTimes(sleepStartHour, sleepStartMinute, sleepEndHour, sleepEndMinute);
			}
			else if (sleepEndHour == sleepStartHour) {
				if (sleepEndMinute > sleepStartMinute) {
					bSleep = isBetweenTimes(sleepStartHour, sleepStartMinute, sleepEndHour, sleepEndMinute);
				}
				else {
					bSleep = !isBetweenTimes(sleepEndHour, sleepEndMinute, sleepStartHour, sleepStartMinute);
					buffer = true;
				}
			}
			else {
				bSleep = !isBetweenTimes(sleepEndHour, sleepEndMinute, sleepStartHour, sleepStartMinute);
				buffer = true;
			}
			// The visibility of the sleep view is the sleeping state (see isSleeping). The toast,
			// music pause and dimming happen only on the first entry. Later calls just reschedule
			// the wake-up timer.
			if (bSleep) {
				long sleepTime = timeUntilWakeup(sleepEndHour, sleepEndMinute, buffer);
				if (m_slideshow != null)
					m_slideshow.cancel();
				m_slideshow = new ProgressSlideShow();
				Timer timer = new Timer();
				timer.schedule(m_slideshow, sleepTime);
				Bravazo.log("Sleeping slideshow for " + sleepTime);
				View sleep = findViewById(R.id.sleep);
				if (sleep.getVisibility() != View.VISIBLE) {
					sleep.setVisibility(View.VISIBLE);
					SimpleDateFormat sdf = new SimpleDateFormat("hh:mm a");
					if (DateFormat.is24HourFormat(this)) {
						sdf = new SimpleDateFormat("HH:mm");
					}
					Date now = new Date();
					// Only hours and minutes are shown, so the date and seconds of now don't
					// matter.
					now.setHours(sleepEndHour);
					now.setMinutes(sleepEndMinute);
					Analytics.logEvent("slideshow_sleep");
					Toast.makeText(this, getResources().getString(R.string.slideshow_sleeping_until) + " " + sdf.format(now), Toast.LENGTH_LONG).show();
					if (mExoPlayer != null && mPlayingMusic != null)
						mExoPlayer.pause();

					final View fSleep = sleep;
					// Dims only if still asleep after 4 s. The prior brightness is saved so
					// endSleep can restore it.
					new Handler().postDelayed(new Runnable() {
						public void run() {
							if (fSleep.getVisibility() == View.VISIBLE) {
								try {
									WindowManager.LayoutParams winParams = GalleryActivity.this.getWindow().getAttributes();
									mOldBrightness = winParams.screenBrightness;
									winParams.screenBrightness = 0;
									GalleryActivity.this.getWindow().setAttributes(winParams);
								}
								catch (Throwable ex) {
									Bravazo.log("", ex);
								}
							}
						}
					}, 4000);
				}
				return true;
			}
		}
		endSleep();
		return false;
	}

    public void endSleep() {
    	try {
	    	View sleep = findViewById(R.id.sleep);
	    	{
		    	if (sleep.getVisibility() == View.VISIBLE) {
		    		Bravazo.log("Ending sleep");
		    		Toast.makeText(this, R.string.slideshow_end_sleep, Toast.LENGTH_LONG).show();
					if (mExoPlayer != null && mPlayingMusic != null)
						mExoPlayer.play();
	    			WindowManager.LayoutParams winParams = getWindow().getAttributes();
	    			winParams.screenBrightness = mOldBrightness;
	    			getWindow().setAttributes(winParams);
		    		findViewById(R.id.sleep).setVisibility(View.GONE);
		    	}
	    	}
		}
		catch (Throwable ex) {
			Bravazo.log("", ex);
		}
    }

    public boolean isSleeping() {
    	return (findViewById(R.id.sleep).getVisibility() == View.VISIBLE);
    }
	
	public void downloadForSlideShow(SnapImage image)
	{
		if (PlayVideoTask.mActiveTask != null && !PlayVideoTask.mActiveTask.isCancelled())
			return;
		if (VideoActivity.mShowingVideo)
			return;
		// Acts only for the image currently shown. When casting, the timer is left untouched.
		if (m_gallery != null && image == m_gallery.getSelectedItem()) {
			View loading = findViewById(R.id.loading);
			if (loading != null) {
				loading.setVisibility(View.GONE);
			}

			castImage(m_snapAlbum, image);

			mOverlayHelper.loadSlideshowCaption();
			
			if (m_slideshow != null && !isCasting()) {
				m_slideshow.cancel();
				View zi = m_gallery.getSelectedView();
				if (zi != null) {
					if (zi.getTag() != null) {
						((ZoomImageView)zi.getTag()).startAnimation();
					}
					View button = zi.findViewById(R.id.button);
					SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		        	if (button != null && sp.getBoolean("slideshowVideos", false) && !isTestSlideshow()) {
                        if (mExoPlayer != null && sp.getBoolean("duck_music", false) && !sp.getBoolean("slideshowMuteVideos", false)) {
                            mExoPlayer.setVolume(0.2f);
                        }
		        		// No new timer here. The video's completion path, videoCompleted, resumes
		        		// the slideshow.
		        		button.callOnClick();
		        		return;
					}
				}
				m_slideshow = new ProgressSlideShow();
				int sd = Integer.valueOf(PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getString("slideshowInterval", "3")) * 1000;
				Timer timer = new Timer();
				timer.schedule(m_slideshow, sd);
			}
		}
	}


	/**
	 * Only when a slideshow is running. The next step comes in 5 s.
	 */
	public void videoSlideShow()
	{
		if (m_slideshow != null) {
			m_slideshow.cancel();
			m_slideshow = new ProgressSlideShow();
			Timer timer = new Timer();
			timer.schedule(m_slideshow, 5000);
		}
	}

	/**
	 * A temporary stop keeps the track, pausing it only if mPauseMusic is set. A full stop also
	 * forgets the track and resets the swipe transition. Nothing beyond the flags changes unless a
	 * slideshow task exists.
	 */
	public void stopSlideshow(boolean temporary) 
	{
		if (!temporary)
			mTemporarySlideshowPause = false;
		SharedConstants.RUNNING_SLIDESHOW = false;
		if (m_slideshow != null) {
			if (!temporary)
				Constants.showError(this, R.string.stoppingslideshow, Constants.DURATION_ERROR);
			m_slideshow.cancel();
	        m_slideshow = null;
	        // Overlays stay up for a temporary stop while the slideshow is paused.
	        if (!temporary || !m_pausedSlideshow)
	        	mOverlayHelper.stopSlideshowOverlays();
			if (mExoPlayer != null) {
				if (temporary) {
					if (mPauseMusic) {
						mExoPlayer.pause();
					}
				}
				else {
					mExoPlayer.stop();
					mPlayingMusic = null;
				}
			}
			// TVs keep the screen on after stopping.
			if (!SDKHelper.isTV(this)) {
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				m_gallery.setKeepScreenOn(false);
			}
			if (!temporary) {
				AnimatedViewPager.TransitionEffect effect = AnimatedViewPager.getSwipeTransition(this, SDKHelper.isTV(this));
				m_gallery.setTransitionEffect(effect);
				m_gallery.setScrollDurationFactor(this, 1);
				m_gallery.invalidate();
			}
		}
	}
	
	@Override
	public void onBackPressed() 
	{
		endSleep();
		
		SnapImage selectedItem = null;
		if (m_gallery != null)
			selectedItem = (SnapImage)m_gallery.getSelectedItem();
		
		if (selectedItem != null) {
			// Stored statically so the previous screen can reselect this image.
			sRestoreOnBack = (String)selectedItem.get("id");
		}
		
		// Outside a slideshow, Back first leaves zoom. That consumes the press.
		if (!isSlideshow() && m_gallery != null) {
			View zi = m_gallery.getSelectedView();
			if (zi != null) {
				View view = (View)zi.getTag();
				if (view instanceof ZoomImageView) {
					if (mTvZoomController != null && mTvZoomController.exitZoomIfNeeded((ZoomImageView)view))
						return;
					ZoomImageView zoomImageView = (ZoomImageView)view;
					if (zoomImageView.isZooming()) {
						zoomImageView.resetZoom();
						return;
					}
				}
			}
		}
		GalleryBaseAsyncTask.restart();
		if (isSlideshow()) {
			ReviewUtils.afterSlideshow(this, SDKHelper.isTV(this));
		}
		ExoUtils.clearPreloads();
		super.onBackPressed();
	}

	/**
	 * Runs the step immediately on this thread, and run() posts it to the UI thread. It also works
	 * while paused, when m_slideshow may be null.
	 */
	public void videoCompleted()
	{
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		if ((m_slideshow != null || m_pausedSlideshow) && sp.getBoolean("slideshowVideos", false)) {
			if (m_slideshow != null)
				m_slideshow.cancel();
			m_slideshow = new ProgressSlideShow();
			TimerTask tt = m_slideshow;
			tt.run();
		}
	}
	
	public void stopCurrentVideo() {
		if (isCasting()) {
			castPause();
			if (mMediaController != null)
				mMediaController.hide();
		}
		else {
			View zi = m_gallery.getSelectedView();
			if (zi != null) {
				// The video view is found by the fixed id 844. It carries its MediaController as
				// its tag.
				View v = zi.findViewById(844);
				if (v != null && v instanceof VideoView) {
					((VideoView)v).pause();
			        MediaController mc = (MediaController)v.getTag();
			        mc.hide();
				}
			}
		}
	}

	public void showVideoController() {
		if (isCasting()) {
			// When casting, the controller stays until hidden.
			if (mMediaController != null)
				mMediaController.show(Integer.MAX_VALUE);
		}
		else {
			View zi = m_gallery.getSelectedView();
			if (zi != null) {
				View v = zi.findViewById(844);
				if (v != null && v instanceof VideoView) {
	                MediaController mc = (MediaController)v.getTag();
	    	        mc.show(DELAY);
				}	
			}
		}
	}
	public boolean isFavorite(String key) {
		return (mFavorites != null && mFavorites.isFavorite(key));
	}
}
