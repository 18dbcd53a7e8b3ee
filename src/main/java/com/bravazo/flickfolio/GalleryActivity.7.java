package com.bravazo.flickfolio;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.core.app.ActivityCompat;
import com.bravazo.flickfolio.data.SnapAlbum;
import com.bravazo.flickfolio.data.SnapImage;
import com.bravazo.flickfolio.operations.SnapAlbumOperations;
import com.bravazo.flickfolio.operations.Bravazo;
import com.bravazo.sharedlibrary.PhotoUtils;
import com.bravazo.sharedlibrary.ZoomImageView;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

public class GalleryActivity extends CastActivity implements IProgress, IRefresh, ITagFilterActivity, IMediaScanner, ActivityCompat.OnRequestPermissionsResultCallback 
{
	static private int DELAY = 3750;
	
	private GalleryWidget m_gallery = null;
	private ImageButton m_leftButton = null;
	private ImageButton m_rightButton = null;
	private ImageButton m_commentButton = null;
	private ImageButton m_infoButton = null;
	private ImageButton m_favoriteButton = null;
	private ImageButton m_mapButton = null;
	private ImageButton m_zoomButton = null;
	private ImageButton m_menuButton = null;
	private View m_bottom = null;
	public boolean m_overlayDisplayed = false;
	private HideOverlayTimerTask m_timer = null;
	private LinearLayout m_userProfile = null;
	private TextView m_header = null;
	private TextView m_count = null;
	
	private boolean m_pausedSlideshow = false;
	private boolean mTemporarySlideshowPause = false;

	public boolean onGalleryLongPress()
	{
		if (m_gallery != null)
		{
			// Only a running, not already paused slideshow is paused here. Both flags are set so
			// that onGalleryTouchReleased resumes it on release.
			if (isSlideshow() && !m_pausedSlideshow)
			{
				// A failure while stopping the zoom animation is logged and does not stop the
				// pause below.
				try
				{
					FrameLayout fl = (FrameLayout)m_gallery.getSelectedView();
					if (fl != null)
					{
						View view = (View)fl.getTag();
						if (view instanceof ZoomImageView)
						{
							ZoomImageView zoomImageView = (ZoomImageView)view;
							zoomImageView.stopAnimating();
						}
					}
				}
				catch(Throwable ex)
				{
					Bravazo.log("", ex);
				}
				mTemporarySlideshowPause = true;
				m_pausedSlideshow = true;
				stopSlideshow(true);
				invalidateOptionsMenu();
				return true;
			}
		}
		// Returning false leaves the long press to other handling.
		return false;
	}
	public void onGalleryTouchReleased()
	{
		// Only a pause made by a long press is undone on release. Pauses made any other way stay
		// in place.
		if (mTemporarySlideshowPause)
		{
			mTemporarySlideshowPause = false;

			if (m_pausedSlideshow)
			{
				resumeSlideshow(true);
				m_pausedSlideshow = false;
				invalidateOptionsMenu();
			}
		}
	}
	public void onSingleTapUp()
	{
		Intent intent = getIntent();
		if (intent.getBooleanExtra("finish", false))
		{
			finish();
			return;
		}
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		boolean tapToStop = pref.getBoolean("tapToStop", false);
		if (tapToStop)
		{
			if (isSlideshow())
			{
				stopSlideshow(false);
				invalidateOptionsMenu();
			}
		}
		// During a slideshow that is showing a video, a tap does not toggle the overlay.
		if (!isSlideshow() || !VideoActivity.mShowingVideo)
		{
			m_overlayDisplayed = !m_overlayDisplayed;
			
			boolean pauseVideos = pref.getBoolean("pauseVideos", true);

			if (pauseVideos)
				stopCurrentVideo();
			
			// With overlay preference 2 the overlay always stays hidden after a tap.
			if (getOverlayPreference() == 2)
				m_overlayDisplayed = false;
			
			if (!m_overlayDisplayed)
			{
				if (getOverlayPreference() == 0)
				{
					// With preference 0 a pending auto-hide is dropped, since the overlay is
					// already hidden.
					if (m_timer != null)
					{
						m_timer.cancel();
						m_timer = null;
					}
				}
				lightsOut(findViewById(R.id.gallerylayout));
	
				m_leftButton.setVisibility(View.GONE);
				m_rightButton.setVisibility(View.GONE);
				m_zoomButton.setVisibility(View.GONE);
				m_menuButton.setVisibility(View.GONE);
				m_commentButton.setVisibility(View.GONE);
				m_infoButton.setVisibility(View.GONE);
				m_favoriteButton.setVisibility(View.GONE);
				m_mapButton.setVisibility(View.GONE);
				m_userProfile.setVisibility(View.GONE);
				m_count.setVisibility(View.GONE);
				m_header.setVisibility(View.GONE);
				m_bottom.setVisibility(View.GONE);
				hideCounts();
				showPhotoInformation();
				updateBottomToolbarVisibility();
			}
			else
			{
				// Any earlier auto-hide timer is cancelled before a new one can be scheduled, so
				// only one is pending.
				if (m_timer != null)
				{
					m_timer.cancel();
					m_timer = null;
				}
				SnapImage selected;
				lightsOn(findViewById(R.id.gallerylayout));
				
				selected = (SnapImage)m_gallery.getSelectedItem();
				if (selected == null)
				{
					// With no selected item the overlay is reset to hidden.
					m_overlayDisplayed = false;
					updateBottomToolbarVisibility();
					return;
				}
	
				if (tapToStop || !isSlideshow())
				{
					if (!"video".equals((String)selected.get("type")))
					{
						m_menuButton.setVisibility(View.GONE);
						if (!PhotoUtils.isLocal(selected.m_data))
						{
							m_commentButton.setVisibility(View.VISIBLE);
							m_infoButton.setVisibility(View.VISIBLE);
							m_favoriteButton.setVisibility(View.VISIBLE);
						}
						updateCounts(selected);
						showCounts();
						enableMapButton(selected);
					}
					
					m_leftButton.setVisibility(View.VISIBLE);
					m_rightButton.setVisibility(View.VISIBLE);
						
					bindSelectedFavorite();
					m_userProfile.setVisibility(View.VISIBLE);
					m_count.setVisibility(View.VISIBLE);
					m_bottom.setVisibility(View.VISIBLE);
	
					showPhotoInformation();
					updateBottomToolbarVisibility();
				}
				else
				{
					updateBottomToolbarVisibility();
					showPhotoInformation();
	
					if (getOverlayPreference() == 0)
					{
						m_timer = new HideOverlayTimerTask();
						Timer timer = new Timer();
						// With preference 0 the overlay hides itself after DELAY, 3750 ms.
						timer.schedule(m_timer, DELAY);
					}
					
					invalidateOptionsMenu();
					
					return;
				}
				
				showVideoController();

				if (getOverlayPreference() == 0)
				{
					m_timer = new HideOverlayTimerTask();
					Timer timer = new Timer();
					timer.schedule(m_timer, DELAY);
				}
			}
		}
	}

	public SnapAlbum[] FilterForSlideshow(SnapAlbum albums[])
	{
		// Album order is kept. An empty input gives an empty array.
		List<SnapAlbum> filteredAlbums = new ArrayList<>();
		for (SnapAlbum album : albums)
		{
			if (!SnapAlbumOperations.isOtherAlbum(album))
			{
				filteredAlbums.add(album);
			}
		}
		SnapAlbum a[] = new SnapAlbum[filteredAlbums.size()];
		filteredAlbums.toArray(a);
		return(a);
	}

	// stores the second set and returns true when the two sets differ
	public boolean CompareSlideshowAlbums(SnapAlbum[] oldSet, SnapAlbum[] newSet)
	{
		boolean newsetFound = false;
		try
		{
			if (newSet.length == oldSet.length)
			{
				boolean found = true;
				for (int i = 0; i < newSet.length; i++)
				{
					SnapAlbum album1 = oldSet[i];
					SnapAlbum album2 = newSet[i];
					// Ids are compared by position, so the same albums in a different order count
					// as a new set and get stored.
					if (!album1.get("id").equals(album2.get("id")))
					{
						found = false;
						break;
					}
				}
				if (!found)
				{
					newsetFound = true;
				}
			}
			else
				newsetFound = true;
			if (newsetFound)
			{
				storeSlideshowAlbums(this, newSet);
				return(true);
			}
		}
		catch(Throwable ex)
		{
			// Any failure, such as a null array, album or id, lands here and returns false without
			// storing anything.
			Bravazo.log("", ex);
		}
		return(false);
	}
}
