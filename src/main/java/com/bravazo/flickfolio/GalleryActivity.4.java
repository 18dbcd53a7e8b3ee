package com.bravazo.flickfolio;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaScannerConnection;
import android.os.Debug;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.Toast;
import android.widget.VideoView;
import androidx.core.app.ActivityCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.bravazo.flickfolio.adapters.SlideshowGalleryPagerAdapter;
import com.bravazo.flickfolio.data.SnapAlbum;
import com.bravazo.flickfolio.data.SnapImage;
import com.bravazo.flickfolio.operations.SnapAlbumOperations;
import com.bravazo.flickfolio.operations.Bravazo;
import com.bravazo.sharedlibrary.GalleryFavoriteController;
import com.bravazo.sharedlibrary.GalleryTvZoomController;
import com.bravazo.sharedlibrary.LegacyRatingFavoriteStore;
import com.bravazo.sharedlibrary.MusicUtils;
import com.bravazo.sharedlibrary.OverlayHelper;
import com.bravazo.sharedlibrary.SharedConstants;
import com.bravazo.sharedlibrary.ZoomImageView;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class GalleryActivity extends CastActivity implements IProgress, IRefresh, ITagFilterActivity, IMediaScanner, ActivityCompat.OnRequestPermissionsResultCallback
{
	/**
	 * Milliseconds the overlay stays up before the hide timer fires.
	 */
	private static int DELAY = 3750;
	
	MusicUtils.BackgroundPlayer mExoPlayer;
	private BroadcastReceiver mMusicReceiver;
	private BroadcastReceiver mStopSlideshowReceiver;
	private SnapAlbum m_snapAlbum = null;
	private GalleryWidget m_gallery = null;
	private GalleryTvZoomController mTvZoomController = null;
	private GalleryFavoriteController mGalleryFavoriteController = null;
	private View m_bottomToolbar = null;
	private ImageButton m_bottomShareButton = null;
	private ImageButton m_bottomFavoriteButton = null;
	private ImageButton m_bottomInfoButton = null;
	private ImageButton m_bottomDeleteButton = null;
	private HideOverlayTimerTask m_timer = null;
	private ProgressSlideShow m_slideshow = null;
	private BottomSheetDialog mGalleryBottomSheetDialog = null;


	private LegacyRatingFavoriteStore mFavorites = new LegacyRatingFavoriteStore();
	private MediaScannerConnection m_scanner = null;
	private int mBottomToolbarBasePaddingBottom = -1;





	private boolean m_pausedSlideshow = false;
	public OverlayHelper mOverlayHelper = null;	private Handler mPreloadHandler = null;
	private SnapAlbum[] m_slideshowAlbums = null;
	boolean mPauseMusic = true;
	
	/**
	 * The Timer fires on its own thread; the slideshow step is posted to the UI thread because it
	 * touches views.
	 */
	public class ProgressSlideShow extends TimerTask
	{
		@Override
		public void run()
		{
			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					slideshowProgress();
				}
			});
		}
	}

	public void resumeSlideshow()
	{
		resumeSlideshow(false);
	}
	public void resumeSlideshow(boolean manual)
	{
		if (m_pausedSlideshow && m_gallery != null)
		{
			// The call below is skipped only for resumes made by key press.
			if (!manual)
				checkAmazonFireTVPause();
			if (isMultiSlideshow())
			{
				List<Integer> positions = null;
				if (m_gallery != null && (m_gallery.getAdapter() instanceof SlideshowGalleryPagerAdapter))
					positions = ((SlideshowGalleryPagerAdapter)m_gallery.getAdapter()).mRandomPositions;
				m_slideshowAlbums = GalleryActivity.readSlideshowAlbums(this);
				startSlideshow(true, positions, manual);
			}
			else
			{
				m_gallery.getSelectedItemPosition();
				// A single-album slideshow gets an empty position list, so no earlier order is
				// carried over.
				startSlideshow(true, new ArrayList<Integer>(), manual);
			}
		}
	}
	
	@Override
	protected void onResume()
	{
		Bravazo.log("Gallery onResume");
		super.onResume();
		// Memory figures are diagnostics only; any failure is swallowed so it never blocks the
		// resume.
		try
		{
			ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
			ActivityManager activityManager = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
			activityManager.getMemoryInfo(mi);
			long availableMegs = mi.totalMem;
			long used = mi.totalMem - mi.availMem;
			// For example, 4,096 MB total with 1,024 MB free gives 3,072 MB used and a perc of 75.
			long perc = 100*used/mi.totalMem;
			
			Bravazo.log("Device ram: "+String.format("%,d", (availableMegs/1048576L))+" used: "+String.format("%,d", (used/1048576L))+" %"+perc);
			
			long nativeheap = Debug.getNativeHeapAllocatedSize();
			Debug.getNativeHeapFreeSize();
			
            Runtime runTime = Runtime.getRuntime();

            long totalMemory = runTime.totalMemory();
            long freeMemory = runTime.freeMemory();
            used = (totalMemory - freeMemory);

            // For example, a 512 MB max heap with 200 MB used and 100 MB native gives 212 MB
            // remaining.
            long remaining = Runtime.getRuntime().maxMemory() - used - nativeheap;

			Bravazo.log("Heap size: "+String.format("%,d", (Runtime.getRuntime().maxMemory()/1048576L))+" used: "+String.format("%,d", (used/1048576L))+" + "+String.format("%,d", (nativeheap/1048576L))+" available: "+String.format("%,d", (remaining/1048576L))+" low: "+mi.lowMemory);

		}
		catch (Throwable e)
		{
			//	just ignore
		}
		// Each resume sets mPauseMusic back to true.
		mPauseMusic = true;
		if (m_gallery != null)
			registerForContextMenu(m_gallery);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

		resumeSlideshow();
		boolean maxbright = prefs.getBoolean("maxBrightness", false);
		if (maxbright)
			SDKHelper.maxBrightness(this);
		View v = (View)findViewById(R.id.framelayout);
		if (v != null)
		{
			// The calibrate value is applied equally on all four sides; the default of 0 leaves
			// the frame unpadded.
			int padding = prefs.getInt("calibrate", 0);
			v.setPadding(padding, padding, padding, padding);
		}
	}
	
	@Override
	protected void onDestroy()
	{
		Bravazo.log("Gallery onDestroy");
		BottomSheetDialog dialog = mGalleryBottomSheetDialog;
		mGalleryBottomSheetDialog = null;
		if (dialog != null && dialog.isShowing())
		{
			dialog.dismiss();
		}

		if (mTvZoomController != null)
		{
			mTvZoomController.destroy();
			mTvZoomController = null;
		}
		if (mGalleryFavoriteController != null)
		{
			mGalleryFavoriteController.destroy();
			mGalleryFavoriteController = null;
		}
		if (m_gallery != null)
		{
			FrameLayout container = (FrameLayout)m_gallery.getSelectedView();
			if (container != null)
			{
				WebView webView = (WebView)container.findViewById(999990);
				if (webView != null)
				{
					// The WebView is detached from its parent before destroy(), the order Android
					// expects when tearing down a WebView.
					container.removeAllViews();
					webView.destroy();
				}
			}
			unregisterForContextMenu(m_gallery);
		}
		if (m_slideshow != null)
		{
			m_slideshow.cancel();
			m_slideshow = null;
		}
		SharedConstants.RUNNING_SLIDESHOW = false;
		// Pending preload and slideshow callbacks are dropped so none run against the destroyed
		// activity.
		if (mPreloadHandler != null)
			mPreloadHandler.removeCallbacksAndMessages(null);
		if (mOverlayHelper.mSlideshowHandler != null)
			mOverlayHelper.mSlideshowHandler.removeCallbacksAndMessages(null);
		if (m_scanner != null)
		{
			m_scanner.disconnect();
			m_scanner = null;
		}


		if (mMusicReceiver != null)
			LocalBroadcastManager.getInstance(this).unregisterReceiver(mMusicReceiver);
		if (mStopSlideshowReceiver != null)
			LocalBroadcastManager.getInstance(this).unregisterReceiver(mStopSlideshowReceiver);
		if (mExoPlayer != null)
		{
			// The player is stopped, then released, then dropped, so a second onDestroy finds
			// nothing to release.
			mExoPlayer.stop();
			mExoPlayer.release();
			mExoPlayer = null;
		}

		// The superclass runs last, after every resource this class owns is gone.
		super.onDestroy();
	}
	public boolean dispatchKeyEvent(KeyEvent event)
	{
		int keyCode = event.getKeyCode();
		boolean down = (event.getAction() == KeyEvent.ACTION_DOWN);
		
		if (keyCode == KeyEvent.KEYCODE_MENU)
		{
			if (down)
				return onKeyDown(keyCode, event);
			else
				return onKeyUp(keyCode, event);
		}
		else if (keyCode == KeyEvent.KEYCODE_PAGE_UP || keyCode == KeyEvent.KEYCODE_MEDIA_REWIND || keyCode == KeyEvent.KEYCODE_MEDIA_PREVIOUS || keyCode == KeyEvent.KEYCODE_NAVIGATE_PREVIOUS)
		{
			// Page and previous-track keys are re-sent as DPAD_LEFT, so every remote or keyboard
			// steps back the same way the gallery's own left key does.
			return super.dispatchKeyEvent(new KeyEvent(event.getAction(), KeyEvent.KEYCODE_DPAD_LEFT));
		}
		else if (keyCode == KeyEvent.KEYCODE_PAGE_DOWN || keyCode == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD || keyCode == KeyEvent.KEYCODE_MEDIA_NEXT || keyCode == KeyEvent.KEYCODE_NAVIGATE_NEXT)
		{
			// Page and next-track keys are re-sent as DPAD_RIGHT, for the same reason.
			return super.dispatchKeyEvent(new KeyEvent(event.getAction(), KeyEvent.KEYCODE_DPAD_RIGHT));
		}
		else
		{
			if (SDKHelper.isTV(this) && m_bottomToolbar != null && m_bottomToolbar.getVisibility() == View.VISIBLE)
			{
				// On TV, up from the toolbar hands focus back to the gallery; every other key
				// works inside the toolbar as usual.
				if (m_bottomToolbar.hasFocus())
				{
					if (down && keyCode == KeyEvent.KEYCODE_DPAD_UP)
					{
						m_bottomToolbar.clearFocus();
						if (m_gallery != null)
							m_gallery.requestFocus();
						return true;
					}
					return super.dispatchKeyEvent(event);
				}
				else if (down && keyCode == KeyEvent.KEYCODE_DPAD_DOWN && m_bottomFavoriteButton != null && m_bottomFavoriteButton.getVisibility() == View.VISIBLE)
				{
					m_bottomFavoriteButton.requestFocus();
					return true;
				}
			}
			if (isSlideshowSelectKey(keyCode) && (isSlideshow() || m_pausedSlideshow))
			{
				if (down && handleTvZoomKeyDown(keyCode))
					return true;
				// The key-up is consumed so each press toggles the slideshow once rather than once
				// per down and up.
				if (!down)
					return true;
				int selectKeyCode = normalizeSlideshowSelectKey(keyCode);
				return onKeyDown(selectKeyCode, new KeyEvent(event.getAction(), selectKeyCode));
			}
			if (down && handleTvZoomKeyDown(keyCode))
			{
				return true;
			}
			// Enter and space act as play/pause; their key-up is consumed so only the down press
			// counts.
			if (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER || keyCode == KeyEvent.KEYCODE_SPACE)
			{
				if (down)
					return onKeyDown(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, new KeyEvent(event.getAction(), KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
				return true;
			}
			return super.dispatchKeyEvent(event);
		}
	}

	private boolean handleTvZoomKeyDown(int keyCode)
	{
		if (!SDKHelper.isTV(this) || mTvZoomController == null || m_gallery == null || m_gallery.getAdapter() == null)
			return false;
		View container = m_gallery.getSelectedView();
		if (container == null)
			return false;
		View imageView = (View)container.getTag();
		if (!(imageView instanceof ZoomImageView))
			return false;
		ZoomImageView zoomImageView = (ZoomImageView)imageView;
		// While a slideshow is running, zoom handling takes keys only if the image is already
		// zoomed; otherwise arrows keep their slideshow meaning.
		if (isSlideshow() && !m_pausedSlideshow && !mTvZoomController.isInZoomMode(zoomImageView))
			return false;
		return mTvZoomController.handleKeyDown(keyCode, zoomImageView, m_gallery.getWidth(), m_gallery.getHeight());
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Escape, or any key while sleeping, ends sleep and closes the gallery.
		if (isSleeping() || keyCode == KeyEvent.KEYCODE_ESCAPE)
		{
			endSleep();
			finish();
			return true;
		}
		if (m_gallery.getAdapter() == null)
			return super.onKeyDown(keyCode, event);
		if (!isSlideshow() && keyCode == KeyEvent.KEYCODE_DPAD_CENTER)
		{
			SnapImage photo = (SnapImage)m_gallery.getSelectedItem();
			String type = photo != null ? (String)photo.get("type") : null;
			if ("video".equals(type))
			{
				View container = m_gallery.getSelectedView();
				if (container != null)
				{
					View playButton = container.findViewById(R.id.button);
					if (playButton != null && playButton.getVisibility() == View.VISIBLE)
					{
						playButton.callOnClick();
						return true;
					}
				}
			}
		}
		if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY || keyCode == KeyEvent.KEYCODE_B || (isSlideshow() || m_pausedSlideshow) && keyCode == KeyEvent.KEYCODE_DPAD_CENTER)
		{
			try
			{
				FrameLayout v = (FrameLayout)m_gallery.getSelectedView();
				if (v != null)
				{
					View content = (View)v.getTag();
					if (content instanceof ZoomImageView)
					{
						// The animation is stopped or started before the flags change, because
						// isSlideshow() and m_pausedSlideshow still describe the state before this
						// key.
						if (isSlideshow())
						{
							((ZoomImageView)content).stopAnimating();
						}
						else if (m_pausedSlideshow)
						{
							((ZoomImageView)content).startAnimation();
						}
					}
				}
			}
			catch (Throwable e)
			{
				Bravazo.log("", e);
			}
			
			if (isSlideshow())
			{
				Toast.makeText(this, R.string.slideshow_pause, Toast.LENGTH_SHORT).show();
				m_pausedSlideshow = true;
				stopSlideshow(true);
			}
			else if (m_pausedSlideshow)
			{
				// resumeSlideshow only acts while m_pausedSlideshow is still true, so the flag
				// must be cleared after the call, not before.
				Toast.makeText(this, R.string.slideshow_play, Toast.LENGTH_SHORT).show();
				resumeSlideshow(true);
				m_pausedSlideshow = false;
			}
			else
			{
				handleOptionSelected(R.id.slideshow);
			}
			return true;
		}
		else
		{
			View v = m_gallery.getSelectedView();
			if (v != null)
			{
				View content = (View)v.getTag();
				if (!isSlideshow() && (content instanceof ZoomImageView) && SDKHelper.isTV(this) && mTvZoomController != null && mTvZoomController.handleKeyDown(keyCode, (ZoomImageView)content, m_gallery.getWidth(), m_gallery.getHeight()))
					return true;
			}
			if (keyCode == KeyEvent.KEYCODE_MENU || keyCode == KeyEvent.KEYCODE_DPAD_UP)
			{
				handleOptionSelected(R.id.overflow);
				return true;
			}
			if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY || keyCode == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD || keyCode == KeyEvent.KEYCODE_MEDIA_REWIND || keyCode == KeyEvent.KEYCODE_BUTTON_A)
			{
				View view = m_gallery.getSelectedView();
				if (view != null)
				{
					// View id 844 marks the video view inside a page; media keys go to it
					// directly.
					View videoView = view.findViewById(844);
					if (videoView != null && videoView instanceof VideoView)
					{
						videoView.onKeyDown(keyCode, event);
						return true;
					}
				}
				// Media keys other than BUTTON_A are consumed even with no video showing; BUTTON_A
				// falls through to the slideshow toggle below.
				if (keyCode != KeyEvent.KEYCODE_BUTTON_A)
					return true;
			}
			if (m_slideshow != null && (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_BUTTON_A))
			{
				Toast.makeText(this, R.string.slideshow_pause, Toast.LENGTH_SHORT).show();
				m_pausedSlideshow = true;
				stopSlideshow(true);
			}
			else if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_BUTTON_A)
			{
				handleOptionSelected(R.id.slideshow);
				return true;
			}
			if (keyCode == KeyEvent.KEYCODE_BUTTON_B)
			{
				finish();
				return true;
			}
			else
				return super.onKeyDown(keyCode, event);
		}
	}

	public void prepareContextMenu(Menu menu)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		
		MenuItem wallpaper = menu.findItem(R.id.wallpaper);
		MenuItem delete = menu.findItem(R.id.delete);
		MenuItem favorite = menu.findItem(R.id.favorite);
		MenuItem sendurl = menu.findItem(R.id.sendurl);
		MenuItem viewweb = menu.findItem(R.id.viewweb);
		MenuItem send = menu.findItem(R.id.send);
		MenuItem save = menu.findItem(R.id.save);
		save.setVisible(!SDKHelper.isTV(this));
		MenuItem viewstream = menu.findItem(R.id.viewstream);
		MenuItem viewfavorites = menu.findItem(R.id.viewfavorites);
		MenuItem addgroup = menu.findItem(R.id.addgroup);
		MenuItem move = menu.findItem(R.id.move);
		MenuItem add = menu.findItem(R.id.add);
		MenuItem editcaption = menu.findItem(R.id.editcaption);
		MenuItem showmap = menu.findItem(R.id.showmap);
		MenuItem set = menu.findItem(R.id.createset);

		// Read-only mode hides every action that changes the photo or the album.
		boolean readonly = prefs.getBoolean("readonly", false);
		if (readonly)
		{
			wallpaper.setVisible(false);
			delete.setVisible(false);
			move.setVisible(false);
			add.setVisible(false);
			editcaption.setVisible(false);
			set.setVisible(false);
			favorite.setVisible(false);
		}
		else
		{
			wallpaper.setVisible(SDKHelper.supportsWallpaper() && !SDKHelper.isAndroidTV(this));
		}
		if (SDKHelper.isTV(this))
		{
			sendurl.setVisible(false);
			save.setVisible(false);
			viewweb.setVisible(false);
			send.setVisible(false);
			wallpaper.setVisible(false);
		}
		// Albums of other owners, contacts, groups and searches hide the actions that change the
		// album, and show favorite instead.
		if (SnapAlbumOperations.isOtherAlbum(m_snapAlbum) || m_snapAlbum.isContact() || m_snapAlbum.isGroup() || m_snapAlbum.isSearch())
		{
			delete.setVisible(false);
			move.setVisible(false);
			add.setVisible(false);
			editcaption.setVisible(false);
			favorite.setVisible(true);
			send.setVisible(false);
			addgroup.setVisible(false);
			set.setVisible(false);
		}
		else
		{
			viewstream.setVisible(false);
			viewfavorites.setVisible(false);
			favorite.setVisible(false);
			String albumId = (String)m_snapAlbum.get("id");
			// In PHOTOSTREAM and NOSET, "move" is retitled to add to an album, and plain add is
			// hidden.
			if ("PHOTOSTREAM".equals(albumId) || "NOSET".equals(albumId))
			{
				move.setTitle(R.string.addalbum);
				add.setVisible(false);
			}
			else
			{
				move.setTitle(R.string.movealbum);
			}
			boolean show = true;
			try
			{
				// Add-to-group is offered only when a GROUPLIST file exists; a failed lookup hides
				// it too.
				if (SDKHelper.getFileStreamPath(this, "GROUPLIST") == null)
					show = false;
			}
			catch (Exception e)
			{
				e.printStackTrace();
				show = false;
			}
			if (!show)
			{
				addgroup.setVisible(false);
			}
		}
		
		SnapImage photo = (SnapImage)m_gallery.getSelectedItem();
		if (photo == null || photo.get("owner") == null)
		{
			sendurl.setVisible(false);
			viewweb.setVisible(false);
		}
		boolean exploreGroups = prefs.getBoolean("exploreGroups", false);
		if (!exploreGroups)
			addgroup.setVisible(false);
		
		MenuItem removefavorite = menu.findItem(R.id.removefavorite);
		// Inside the FAVORITES album the favorite item is swapped for remove-favorite.
		if ("FAVORITES".equals(m_snapAlbum.get("id")))
		{
			removefavorite.setVisible(true);
			favorite.setVisible(false);
		}
		else
			removefavorite.setVisible(false);
		
		if (SDKHelper.isMapsAvailable())
		{
			// The map item needs both a maps service and a longitude on the selected photo.
			if (photo.get("longitude") != null)
				showmap.setVisible(true);
			else	
				showmap.setVisible(false);
		}
		else
			showmap.setVisible(false);
	}






	private void setupBottomToolbar()
	{
		m_bottomToolbar = findViewById(R.id.galleryBottomToolbar);
		m_bottomShareButton = (ImageButton)findViewById(R.id.bottomShare);
		m_bottomFavoriteButton = (ImageButton)findViewById(R.id.bottomFavorite);
		m_bottomInfoButton = (ImageButton)findViewById(R.id.bottomInfo);
		m_bottomDeleteButton = (ImageButton)findViewById(R.id.bottomDelete);
		// Without the toolbar the method stops here, and the button fields keep whatever
		// findViewById returned.
		if (m_bottomToolbar == null)
			return;
		// The toolbar's layout padding is recorded before anything else changes it.
		mBottomToolbarBasePaddingBottom = m_bottomToolbar.getPaddingBottom();
		// The toolbar starts hidden; updateBottomToolbarVisibility decides whether to show it.
		m_bottomToolbar.setVisibility(View.GONE);
		
		if (m_bottomShareButton != null)
		{
			m_bottomShareButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					handleContextSelection(R.id.send);
				}
			});
		}

		if (m_bottomFavoriteButton != null)
		{
			mGalleryFavoriteController = new GalleryFavoriteController(m_bottomFavoriteButton, mFavorites);
			mGalleryFavoriteController.setOnFavoriteChangedListener(new GalleryFavoriteController.OnFavoriteChangedListener()
			{
				@Override
				public void onFavoriteChanged(String imageName, boolean favorite)
				{
					// Any pending hide timer is cancelled first, so the overlay hides DELAY ms
					// after the last favorite change and no earlier.
					if (getOverlayPreference() == 0 && m_timer != null)
					{
						m_timer.cancel();
						m_timer = null;
					}
					saveFavorites();
					// The result tells the caller to do a light refresh after a favorite changes.
					setResult(Constants.RESULT_LIGHT_REFRESH);
					if (getOverlayPreference() == 0)
					{
						m_timer = new HideOverlayTimerTask();
						new Timer().schedule(m_timer, DELAY);
					}		
				}
			});
			bindSelectedFavorite();
		}

		if (m_bottomInfoButton != null)
		{
			m_bottomInfoButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					handleContextSelection(R.id.details);
				}
			});
		}

		if (m_bottomDeleteButton != null)
		{
			m_bottomDeleteButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					handleContextSelection(R.id.delete);
				}
			});
		}

		updateBottomToolbarVisibility();
	}
	
}
