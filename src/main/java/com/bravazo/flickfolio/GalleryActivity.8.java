package com.bravazo.flickfolio;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.VideoView;
import androidx.core.app.ActivityCompat;
import com.bravazo.flickfolio.adapters.GalleryPagerAdapter;
import com.bravazo.flickfolio.adapters.SlideshowGalleryPagerAdapter;
import com.bravazo.flickfolio.data.SnapAlbum;
import com.bravazo.flickfolio.data.SnapImage;
import com.bravazo.flickfolio.operations.Bravazo;
import com.bravazo.flickfolio.tasks.PlayVideoTask;
import com.bravazo.flickfolio.tasks.PreloadVideoTask;
import com.bravazo.flickfolio.tasks.StartGalleryAsyncTask;
import com.bravazo.sharedlibrary.ExoUtils;
import com.bravazo.sharedlibrary.IAP;
import com.bravazo.sharedlibrary.MusicUtils;
import com.bravazo.sharedlibrary.OverlayHelper;
import com.bravazo.sharedlibrary.PhotoUtils;
import com.bravazo.sharedlibrary.RemoteConfig;
import com.bravazo.sharedlibrary.SystemUtils;
import com.bravazo.sharedlibrary.ZoomImageView;
import java.io.File;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * This activity advances the slideshow, preloads upcoming videos and refreshes album contents
 * while it runs.
 */
public class GalleryActivity extends CastActivity implements IProgress, IRefresh, ITagFilterActivity, IMediaScanner, ActivityCompat.OnRequestPermissionsResultCallback
{
    MusicUtils.BackgroundPlayer			mExoPlayer = null;

    private Bravazo 					m_bravazo = null;
    private SnapAlbum					m_snapAlbum = null;
    private GalleryWidget				m_gallery = null;

    private View						m_bottom = null;
        
    private ProgressSlideShow			m_slideshow = null;
    private LinearLayout				m_userProfile = null;
    private long						mStartTime = 0;
    public boolean						mVideoCausedProgress = false;
    public OverlayHelper				mOverlayHelper = null;

    private Handler						mPreloadHandler = null;

    public boolean						mLightsOn = false;
    private boolean						m_progressVideoImmediately = false;
    private SnapAlbum[]					m_slideshowAlbums = null;

    /**
     * This runs on a Timer thread and hands each step to the UI thread, because slideshowProgress
     * changes views.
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

    /**
     * This advances the slideshow by one item. It returns without advancing while a video is shown
     * or playing, while the slideshow is sleeping, or while the current or next item is still
     * loading.
     */
    public void		slideshowProgress()
    {
        try
        {
            // A TimerTask cannot be scheduled again once it has been cancelled, so a fresh
            // instance replaces the cancelled one. This only happens when a task already exists,
            // so a null m_slideshow stays null.
            if (m_slideshow != null)
            {
                m_slideshow.cancel();
                m_slideshow = new ProgressSlideShow();
            }
        }
        catch (Throwable e)
        {
            Bravazo.log("", e);
        }

        // The slideshow only advances when no PlayVideoTask is active, or the active one is
        // cancelled.
        if (m_gallery != null && ( PlayVideoTask.mActiveTask == null || PlayVideoTask.mActiveTask.isCancelled() ) )
        {
        	if (VideoActivity.mShowingVideo)
        	{
        		Bravazo.log("Not progressing, showing video");
        		return;
        	}
        	FrameLayout	layout = (FrameLayout) m_gallery.getSelectedView();
            if (layout != null)
            {
            	View currentView = (View) layout.getTag();
            	if (currentView != null)
            	{
            		if (checkSleep())
            		{
            			Bravazo.log("didn't progress slideshow because it is sleeping");
            			return;
            		}
            		ViewHolder viewHolder = (ViewHolder) currentView.getTag();
            		// An immediate video step skips the loading checks.
            		if (!m_progressVideoImmediately)
            		{
            			ZoomImageView selectedImageView = (ZoomImageView) m_gallery.getSelectedView().getTag();
            			ViewHolder currentHolder = (ViewHolder) selectedImageView.getTag();
	            		if (currentHolder.m_textView.getVisibility() == View.GONE)
	            		{
	            			if (currentView.getVisibility() != View.VISIBLE || ((ImageView)currentView).getDrawable() == null)
	            			{
	            				Bravazo.log("didn't progress because current is still loading");
	            				return;
	            			}
	        				try
	        				{
	        					// The next position wraps to the start. For example, with 10 items
	        					// and item 9 selected, the next position is 0.
	        					int nextPosition = m_gallery.getSelectedItemPosition() + 1;
	        					if (nextPosition >= m_gallery.getCount())
	        						nextPosition = 0;
	        					FrameLayout nextLayout = (FrameLayout) m_gallery.findViewFromPosition(nextPosition);
	        					if (nextLayout != null)
	        					{
	        						View nextView = (View)nextLayout.getTag();
	        						// If the next item is a photo that is not yet visible with a
	        						// drawable, the step is retried once after
	        						// "wait_for_load_delay" instead of advancing. Each call
	        						// schedules at most one retry.
	        						if (nextView != null && !isNextVideo(false) && !(nextView.getVisibility() == View.VISIBLE && (((ImageView)nextView).getDrawable() != null)))
	        						{
	        							Bravazo.log("didn't progress because next is still loading");
	        		                    if (m_slideshow != null)
	        		                    {
	        		                        m_slideshow.cancel();
	        		                    }
	        		                    m_slideshow = new ProgressSlideShow();
	        		                    new Timer().schedule(m_slideshow, RemoteConfig.number("wait_for_load_delay"));
	        		                    return;
	        						}
	        					}
	        				}
	        				catch (Throwable e)
	        				{
	        					Bravazo.log("", e);
	        				}
            			}
            		}
            		
            		// The fast transition applies only when neither an immediate video step nor a
            		// video-caused step is pending. m_progressVideoImmediately is cleared here, so
            		// it affects one step only.
            		boolean	fastTransition = false;
            		if (!m_progressVideoImmediately && !mVideoCausedProgress)
            			fastTransition = true;
            		m_progressVideoImmediately = false;
	            	View videoView = layout.findViewById(844);
	            	// Skip progressing while the current video is playing or still loading
	            	if (videoView instanceof VideoView && (((VideoView)videoView).isPlaying() || (viewHolder != null && viewHolder.mProgress != null && viewHolder.mProgress.getVisibility() == View.VISIBLE)))
	            	{
	            		return;
	            	}
	            	
	                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

	                int pos = m_gallery.getSelectedItemPosition();
	            	if (pos < m_gallery.getCount() - 1)
	            		pos++;
	            	else
	            		pos = 0;

	            	// In a multi-album slideshow the current album follows the position, so the
	            	// refresh checks below use that item's album.
	            	if (m_gallery.getAdapter() instanceof SlideshowGalleryPagerAdapter)
	            	{
	            		m_snapAlbum = ((SlideshowGalleryPagerAdapter)m_gallery.getAdapter()).getAlbumForPosition(pos);
	            	}
	                if (currentView instanceof ZoomImageView)
	                	((ZoomImageView) currentView).stopAnimating();
	
	                // Wrapping from a later item back to 0 means a full pass has finished. With
	                // repeat off the activity finishes; otherwise the gallery is told to override
	                // for this wrap.
	                if (pos == 0 && m_gallery.getCurrentItem() > 0)
	                {
	                	if (!preferences.getBoolean("slideshowRepeat", true))
	                	{
	                		Bravazo.log("Stopping slideshow because repeat is disabled");
	                		finish();
	                		return;
	                	}
						else
							m_gallery.mSlideshowOverride = true;
	                }

	                if (mLightsOn)
	                	lightsOut(findViewById(R.id.gallerylayout));
	                
	                m_gallery.randomizeTransition();
	                // This is true only for a fast transition that does not wrap back to position
	                // 0.
	                boolean lastImage = fastTransition && pos!= 0;
					m_gallery.setSelection(pos, lastImage);
	                if (m_gallery.getSelectedItem() instanceof SnapImage)
	                {
	                	View	button = null;
	                	View	view = m_gallery.getSelectedView();
	                	if (view != null)
	                	{
	                		button = view.findViewById(R.id.button);
	                		if (button != null)
	                			button.setVisibility( View.INVISIBLE );
	                	}
	                	
	                	SnapImage selectedSnapImage = (SnapImage) m_gallery.getSelectedItem();

	                    // Videos play in the slideshow only when "slideshowVideos" is on and this
	                    // is not a test slideshow. Background music is lowered to 0.2 only when
	                    // ducking is on and videos are not muted.
	                    if ( "video".equals( selectedSnapImage.get( "type" ) ) && preferences.getBoolean("slideshowVideos", false) && !isTestSlideshow())
	                    {
	    	                if (mExoPlayer != null && preferences.getBoolean("duck_music", false) && !preferences.getBoolean("slideshowMuteVideos", false))
	    	                {
	    	                	mExoPlayer.setVolume(.2f);
	    	                }
	                    	m_gallery.getGalleryPagerAdapter().getListAdapter().onClick(null);
	                    }
	                    else
	                    {
	                        // A photo step restores the music to full volume.
	                        if ( mExoPlayer != null )
	                        {
	                            mExoPlayer.setVolume( 1 );
	                        }
	                        preloadNextVideo(false);
                            View selectedView = m_gallery.getSelectedView();

                            boolean	isLoading = false;
                            if ( selectedView != null && selectedView.getTag() != null )
                            {
                            	View spinner = (View)selectedView.getTag();
                            	if (spinner != null)
                            	{
                            		ViewHolder selectedHolder = (ViewHolder) spinner.getTag();
                            		if (selectedHolder != null)
                            		{
                            			TextView	textView = selectedHolder.m_textView;
                            			CharSequence text = textView.getText();
                            			// Visible caption text longer than five characters is
                            			// treated as still loading, so the download is still
                            			// requested.
                            			if (textView.getVisibility() == View.VISIBLE && (text != null && text.length() > 5))
                            			{
                            				isLoading = true;
                            			}
                            		}
                            	}
                                if (((ZoomImageView)selectedView.getTag()).getDrawable() != null || isLoading )
                                {
                                    downloadForSlideShow(selectedSnapImage);
                                }
                            }
	                    }
	                    m_userProfile.setVisibility(View.GONE);
	                    m_bottom.setVisibility(View.GONE);
	                    mOverlayHelper.loadSlideshowCaption(false);
	                    // This is the base refresh interval in milliseconds. With auto refresh on,
	                    // smaller galleries get shorter tiers: under 32, under 100, under 200 and
	                    // under 400 items. At 400 or more, the slowest value is kept.
	                    if (SDKHelper.isConnected(this) && Constants.allowSlideshowRefresh(this))
	                    {
	                    	boolean	business = IAP.isBusiness(this);
	                    	long times = RemoteConfig.number("refresh_standard_slowest");
	                    	if (business)
	                    		times = RemoteConfig.number("refresh_business_slowest");
	
	                    	if (preferences.getBoolean("slideshowAutoRefresh", false))
	                    	{
		                    	if (m_gallery.getCount() < 32)
		                    	{
		                    		if (business)
		                    			times = RemoteConfig.number("refresh_business_fastest");
		                    		else
		                    			times = RemoteConfig.number("refresh_standard_fastest");
		                    	}
		                    	else if (m_gallery.getCount() < 100)
		                    	{
		                    		if (business)
		                    			times = RemoteConfig.number("refresh_business_faster");
		                    		else
		                    			times = RemoteConfig.number("refresh_standard_faster");
		                    	}
		                    	else if (m_gallery.getCount() < 200)
		                    	{
		                    		if (business)
		                    			times = RemoteConfig.number("refresh_business_middle");
		                    		else
		                    			times = RemoteConfig.number("refresh_standard_middle");
		                    	}
		                    	else if (m_gallery.getCount() < 400)
		                    	{
		                    		if (business)
		                    			times = RemoteConfig.number("refresh_business_slower");
		                    		else
		                    			times = RemoteConfig.number("refresh_standard_slower");
		                    	}

		                    	// Group, favorites and contact-photo albums wait eight times
		                    	// longer between refreshes than the tier value.
		                    	if (m_snapAlbum.isGroup() || m_snapAlbum.isFavorites() || m_snapAlbum.isContactPhotos())
		                    	{
		                    		times *= 8;
		                    	}
		                    	
		                    	// The interval is scaled by gallery size. For example, a
		                    	// 2,500-item album keeps the slowest tier and is multiplied by 3,
		                    	// and a 9,500-item album is multiplied by 12. Only the first
		                    	// matching branch applies.
		                    	if (m_gallery.getCount() >= 89000)
		                    		times *= 180;
		                    	else if (m_gallery.getCount() >= 69000)
		                    		times *= 144;
		                    	else if (m_gallery.getCount() >= 59000)
		                    		times *= 120;
		                    	else if (m_gallery.getCount() >= 49000)
		                    		times *= 108;
		                    	else if (m_gallery.getCount() >= 39000)
		                    		times *= 84;
		                    	else if (m_gallery.getCount() >= 29000)
		                    		times *= 60;
		                    	else if (m_gallery.getCount() >= 19000)
		                    		times *= 36;
		                    	else if (m_gallery.getCount() >= 9000)
		                    		times *= 12;
		                    	else if (m_gallery.getCount() >= 5000)
		                    		times *= 6;
		                    	else if (m_gallery.getCount() >= 4000)
		                    		times *= 5;
		                    	else if (m_gallery.getCount() >= 3000)
		                    		times *= 4;
		                    	else if (m_gallery.getCount() >= 2000)
		                    		times *= 3;
		                    	else if (m_gallery.getCount() >= 1000)
		                    		times *= 2;
		                    	
		 
		                    	// A refresh is also held back until the slideshow has run a
		                    	// minimum time since mStartTime: 45 minutes at 10,000 or more
		                    	// items, 20 minutes at 5,000 or more, and 5 minutes at 500 or
		                    	// more. Returning here only skips the refresh, because the slide
		                    	// has already advanced.
		                    	if (m_gallery.getCount() >= 10000)
		                    	{
		                    		if ((System.currentTimeMillis() - mStartTime) < ( 45 * 60 * 1000))
		                    			return;
		                    	}
		                    	else if (m_gallery.getCount() >= 5000)
		                    	{
		                    		if ((System.currentTimeMillis() - mStartTime) < ( 20 * 60 * 1000))
		                    			return;
		                    	}
		                    	else if (m_gallery.getCount() >= 500)
		                    	{
		                    		if ((System.currentTimeMillis() - mStartTime) < ( 5 * 60 * 1000))
		                    			return;
		                    	}


		                    	// A local album replaces the whole computed interval with the
		                    	// "faster" value, so the tier, group and size multipliers above no
		                    	// longer apply.
		                    	if (PhotoUtils.isLocal(m_snapAlbum.m_data))
		                    	{
	                    			if (business)
	                    				times = RemoteConfig.number("refresh_business_faster");
	                    			else
	                    				times = RemoteConfig.number("refresh_standard_faster");
		                    	}

		                    	// The refresh time is stored per album under "lastRefreshed" plus
		                    	// the album id. A missing key reads as 0, so an album with no
		                    	// stored time is refreshed once the interval has passed since the
		                    	// epoch. Combined sources skip this whole check.
		                    	if (!preferences.getBoolean("slideshowCombineSources", false))
								{
									long lastRefreshed = preferences.getLong("lastRefreshed" + m_snapAlbum.get("id"), 0);
									long currentTime = System.currentTimeMillis();
									if (currentTime - lastRefreshed > times)
									{
										// Albums of 5,000 or more items are not refreshed while a
										// video is shown or a preload is running.
										if ((VideoActivity.mShowingVideo || ExoUtils.isPreloadHappening()) && m_gallery.getCount() >= 5000)
										{
											Bravazo.log("Not refreshing since video is playing or preloading");
											return;
										}
										Bravazo.log("Last refresh for " + m_snapAlbum.get("id") + " is " + lastRefreshed);
										try
										{
											if (isMultiSlideshow())
											{
												final SnapAlbum refreshAlbum = m_snapAlbum;
												// The "only_refresh_single" remote flag turns off
												// refreshing for multi-album slideshows.
												if (SDKHelper.isConnected(this) && !RemoteConfig.bool("only_refresh_single"))
												{
													// The album and image fetches run off the UI thread.
													// The adapter swap is posted back with
													// runOnUiThread.
													new Thread(new Runnable()
													{
														@Override
														public void run()
														{
															try
															{
																Bravazo.log("Slideshow running multi album refresh");
																long lastFullRefresh = preferences.getLong("allAlbumRefresh", 0);
																long compareRefreshTime = currentTime - lastFullRefresh;
																boolean diff = false;
																boolean diff2 = false;
																// The album list is fetched with false and again
																// with true, and the two are compared. This happens
																// only when more than an hour has passed since
																// "allAlbumRefresh". Otherwise only the false fetch
																// runs, and its filtered result is not compared.
																if (compareRefreshTime > 1000 * 60 * 60)
																{
																	SnapAlbum[] rootAlbums = m_bravazo.getRootAlbums(GalleryActivity.this, 0, false, PhotoUtils.getType(refreshAlbum.m_data));
																	SnapAlbum[] slideshowAlbums = FilterForSlideshow(rootAlbums);
																	rootAlbums = m_bravazo.getRootAlbums(GalleryActivity.this, 0, true, PhotoUtils.getType(refreshAlbum.m_data));
																	SnapAlbum[] slideshowAlbums2 = FilterForSlideshow(rootAlbums);
																	
																	diff = CompareSlideshowAlbums(slideshowAlbums, slideshowAlbums2);
																}
																else
																{
																	SnapAlbum[] rootAlbums = m_bravazo.getRootAlbums(GalleryActivity.this, 0, false, PhotoUtils.getType(refreshAlbum.m_data));
																	FilterForSlideshow(rootAlbums);
																}
																
																List<SnapImage> images = m_bravazo.getImages(GalleryActivity.this, refreshAlbum, 0, false, refreshAlbum.getURL(null));
																List<SnapImage> newImages = m_bravazo.getImages(GalleryActivity.this, refreshAlbum, 0, true, refreshAlbum.getURL(null));
																{
																	// Lists of equal size are compared item by item with
																	// equals(), stopping at the first mismatch. A size
																	// difference alone counts as a change. Two empty
																	// lists count as unchanged.
																	if (images.size() == newImages.size())
																	{
																		int i = 0;
																		diff2 = false;
																		for (SnapImage image : images)
																		{
																			SnapImage image2 = newImages.get(i);
																			if (!image.equals(image2))
																			{
																				Bravazo.log("Slideshow refresh because images don't match " + image.get("id") + " != " + image2.get("id"));
																				diff2 = true;
																				break;
																			}
																			i++;
																		}
																	}
																	else
																	{
																		Bravazo.log("Slideshow refresh because sizes don't match " + images.size() + " != " + newImages.size());
																		diff2 = true;
																	}
																}
																
																if (diff2 || diff)
																{
																	// The new image count is stored on the album before
																	// the adapter is rebuilt from m_slideshowAlbums.
																	refreshAlbum.put("sphotos", newImages.size());
																	refreshAlbum.put("photos", newImages.size());
																	runOnUiThread(new Runnable()
																	{
																		@Override
																		public void run()
																		{
																			try
																			{
																				if (m_gallery != null)
																				{
																					Bravazo.log("Slideshow refreshing adapter");
																					if (!VideoActivity.mShowingVideo)
																						captureAndShowBitmap();
    																				// The previous random order is passed to the new
    																				// adapter, so the shuffle survives the rebuild.
    																				List<Integer> randomPositions = null;
    																				if (m_gallery.getAdapter() instanceof SlideshowGalleryPagerAdapter)
    																					randomPositions = ((SlideshowGalleryPagerAdapter) m_gallery.getAdapter()).mRandomPositions;
    	    																		int	nextSelection = m_gallery.getSelectedItemPosition();
																						
																					m_gallery.setAdapter(new SlideshowGalleryPagerAdapter(GalleryActivity.this, m_slideshowAlbums, randomPositions));
																					m_gallery.getAdapter().notifyDataSetChanged();
    		        																// The old selection is restored only if it is still
    		        																// inside the new count. Otherwise the adapter's
    		        																// default position stands.
    		        																if (nextSelection < m_gallery.getAdapter().getCount())
    		        																	m_gallery.setSelection(nextSelection);
																					Bravazo.log("Slideshow refreshed adapter with new album");
																				}
																			}
																			catch (Throwable e)
																			{
																				Bravazo.log("", e);
																			}
																		}
																	});
																}
															}
															catch (Throwable e)
															{
																Bravazo.log("", e);
															}
														}
													}).start();
												}
											}
											else
											{
												Bravazo.log("Slideshow refresh single album");
												
												// A single album is reloaded through
												// StartGalleryAsyncTask at the current position.
												int selectedPosition = m_gallery.getSelectedItemPosition();
												new StartGalleryAsyncTask(this, selectedPosition, true, true, true, null).execute();
											}
										}
										catch (Throwable e)
										{
											Bravazo.log("", e);
										}
									}
								}
	                    	}
	                    }
	                }
	            }
            }
        	
        }
    }
    
    /**
     * This schedules a download of the next item if it is a video. It runs only when
     * "video_preload" and "slideshowVideos" are on, this is not a test slideshow, and the device
     * is on Wi-Fi, or on any connection if "video_preload_cellular" is set.
     */
    public void preloadNextVideo(final boolean immediately)
    {
    	final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

    	boolean	run = (RemoteConfig.bool("video_preload_cellular") && SDKHelper.isConnected(this)) || SDKHelper.isWIFI(this);
    			
    	if    (RemoteConfig.bool("video_preload") && run && preferences.getBoolean("slideshowVideos", false) && !isTestSlideshow())
        {
            // The preload starts before the photo interval ends: interval seconds × 1000 minus
            // "video_preload_photo_remaining", but never less than 2,000 ms. For example, an
            // interval of "10" with 3,000 remaining gives 7,000 ms. The interval is parsed with
            // Integer.valueOf, so it must be stored as a whole number of seconds.
            long delay = Math.max(((Integer.valueOf(preferences.getString("slideshowInterval", "3")) * 1000) - RemoteConfig.number("video_preload_photo_remaining")), 2000); 
            
            if (immediately)
            	delay = 0;
            
            ExoUtils.loadCapabilities();
            // Any earlier pending preload is dropped, so only the most recently scheduled one
            // runs.
            mPreloadHandler.removeCallbacksAndMessages(null);
            mPreloadHandler.postDelayed(new Runnable()
            {
            	@Override
            	public void run() {
        			try
        			{
        				// Nothing is preloaded unless the next item is a different video, and
        				// memory is not low.
        				if (isNextVideo() && !isNextSameVideo())
        				{
        					if (SystemUtils.isSystemLowMemory(GalleryActivity.this))
        					{
        	                	Bravazo.log("Not preloading due to low memory");
        	                	return;
        					}

                        	int nextPosition = m_gallery.getSelectedItemPosition() + 1;
        		        	if (nextPosition >= m_gallery.getCount())
        		        		nextPosition = 0;
                        	
        		        	GalleryPagerAdapter pagerAdapter = m_gallery.getGalleryPagerAdapter();
        		        	if (pagerAdapter != null && pagerAdapter.getListAdapter() != null)
        		        	{
	                        	SnapImage	image = (SnapImage) pagerAdapter.getListAdapter().getItem(nextPosition);
	                        	
	                        	// Nothing is preloaded while casting.
	                        	if (!CastActivity.isCasting())
	                        	{
		                        	// When synchronize is on, the video file is expected next to
		                        	// the 1920-wide photo, with its extension replaced. For
		                        	// example, ".../abc.jpg" becomes ".../abc_video.mp4". If that
		                        	// file exists, there is nothing to preload.
		                        	if (preferences.getBoolean("synchronize", true))
		                        	{
			                        	String photoDir = "." + getAlbum().get("id") + "/." + image.get("id") + "/";
										File photoFile = SDKHelper.getPhotoFile(GalleryActivity.this, photoDir);
										String photoURL = image.getURLForType(GalleryActivity.this, 1920, getAlbum().getURL((String) image.get("farm")), "image");
										String photoFileName = photoURL.substring(photoURL.lastIndexOf('/'));
										photoFile = new File(photoFile, photoFileName);
										photoFile = SDKHelper.getExistingPhotoFile(GalleryActivity.this, photoDir + photoFile.getName());
										String videoPath = photoFile.getAbsolutePath().substring(0, photoFile.getAbsolutePath().lastIndexOf( '.' ) ) + "_video.mp4";
										File videoFile = new File(videoPath);
										// The next video is already on disk, nothing to preload
										if (videoFile.exists())
										{
											return;
										}
		                        	}
		                        	
		                        	// An image with id "0" is never preloaded.
		                        	if (image != null && !"0".equals(image.get("id")))
		                        	{
		                        		Bravazo.log("Dana - running PreloadVideoTask");
		                        		new PreloadVideoTask(GalleryActivity.this, image).execute();
		                        	}
	                        	}
        		        	}
        				}
        			}
        			catch (Throwable e)
        			{
        				Bravazo.log("", e);
        			}
            	}
            	
            }, delay);
        }
    }

	public View getBottom()
	{
		return m_bottom;
	}

	/**
	 * refreshSlideshow and the random order are passed on, with false as the third argument.
	 */
	public void startSlideshow(boolean refreshSlideshow, List<Integer> mRandomPositions)
	{
		startSlideshow(refreshSlideshow, mRandomPositions, false);
	}
}
