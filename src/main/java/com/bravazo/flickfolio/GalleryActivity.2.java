package com.bravazo.flickfolio;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;
import androidx.core.app.ActivityCompat;
import androidx.core.view.WindowCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bravazo.flickfolio.adapters.SlideshowGalleryPagerAdapter;
import com.bravazo.flickfolio.data.SnapAlbum;
import com.bravazo.flickfolio.data.SnapImage;
import com.bravazo.flickfolio.operations.SnapAlbumOperations;
import com.bravazo.flickfolio.operations.Bravazo;
import com.bravazo.flickfolio.storage.Account;
import com.bravazo.flickfolio.tasks.BuildSlideshowAsyncTask;
import com.bravazo.flickfolio.tasks.GetAlbumImageAsyncTask;
import com.bravazo.flickfolio.tasks.GetAlbumImagesAsyncTask;
import com.bravazo.flickfolio.tasks.GetImageAsyncTask;
import com.bravazo.flickfolio.tasks.PlayVideoTask;
import com.bravazo.flickfolio.tasks.SMBGetImageAsyncTask;
import com.bravazo.flickfolio.tasks.StartGalleryAsyncTask;
import com.bravazo.sharedlibrary.Analytics;
import com.bravazo.sharedlibrary.AnimatedViewPager;
import com.bravazo.sharedlibrary.ExoUtils;
import com.bravazo.sharedlibrary.GalleryTvZoomController;
import com.bravazo.sharedlibrary.IAP;
import com.bravazo.sharedlibrary.MusicUtils;
import com.bravazo.sharedlibrary.OverlayHelper;
import com.bravazo.sharedlibrary.PhotoUtils;
import com.bravazo.sharedlibrary.RemoteConfig;
import com.bravazo.sharedlibrary.ZoomImageView;
import com.bravazo.sharedlibrary.tasks.GalleryBaseAsyncTask;
import com.bravazo.sharedlibrary.tasks.SMBThumbBaseAsyncTask;
import com.bravazo.sharedlibrary.tasks.ThumbBaseAsyncTask;
import java.util.Timer;
import java.util.TimerTask;

/**
 * This class is the activity that holds the gallery.
 */
public class GalleryActivity extends CastActivity implements IProgress, IRefresh, ITagFilterActivity,IMediaScanner, ActivityCompat.OnRequestPermissionsResultCallback {
    static private int DELAY = 3750;
    private Bravazo m_bravazo = null;
    private SnapAlbum m_snapAlbum = null;
    private GalleryWidget m_gallery = null;
    private GalleryTvZoomController mTvZoomController = null;
    private ImageButton m_leftButton = null;
    private ImageButton m_rightButton = null;
    private ImageButton m_commentButton = null;
    private ImageButton m_infoButton = null;
    private ImageButton m_favoriteButton = null;
    private BroadcastReceiver mMusicReceiver;
    private BroadcastReceiver mStopSlideshowReceiver;
    MusicUtils.BackgroundPlayer mExoPlayer;
    private TextView m_infoCount = null;
    private TextView m_commentCount = null;
    private TextView m_favoriteCount = null;
    private TextView m_mapSpacer = null;
    private ImageButton m_mapButton = null;
    private ImageButton m_zoomButton = null;
    private ImageButton m_menuButton = null;
    private View m_bottom = null;
    private GalleryActivity.HideOverlayTimerTask m_timer = null;
    private GalleryActivity.ProgressSlideShow m_slideshow = null;
    private MaterialDialog m_progressDialog = null;
    private TextView m_userName = null;
    private ImageView m_userImage = null;
    private LinearLayout m_userProfile = null;
    private TextView m_header = null;
    private TextView m_count = null;
    private int m_ratingFilter = 0;
    private String m_tagFilter = "";
    private String mSearchFilter = "";
    private boolean m_isHidden = true;
    private int m_lastSelected = -1;
    private long mStartTime = 0;
    public boolean mVideoCausedProgress = false;
    private boolean m_pausedSlideshow = false;
    public OverlayHelper mOverlayHelper = null;
    private Handler mPreloadHandler = null;
    public boolean mEdgeToEdge = false;

    public class ProgressSlideShow extends TimerTask {

        @Override
        public void run() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    slideshowProgress();
                }
            });
        }
    }

    long mStartSlideshowTime = 0;
    private boolean m_progressVideoImmediately = false;
    private SnapAlbum[] m_slideshowAlbums = null;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // These statics are shared across instances and are cleared before anything else runs, so
        // state left by an earlier gallery or video screen does not carry over.
        PlayVideoTask.mActiveTask = null;
        VideoActivity.mShowingVideo = false;
        VideoActivity.sGalleryActivity = null;
        mStartTime = System.currentTimeMillis();
        m_pausedSlideshow = false;
        // The full-screen flag and the overlay action bar feature are set before super.onCreate()
        // and setContentView(), because window features must be requested before any content is
        // added to the window.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        // LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES exists only from API 28, so edge-to-edge
        // layout is limited to API 28+ and to non-TV devices; mEdgeToEdge records whether it was
        // applied.
        if (Build.VERSION.SDK_INT >= 28) {
            if (SDKHelper.isTV(this) == false) {
                mEdgeToEdge = true;
                WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
                getWindow().getAttributes().layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            }
        }

        // Touch the thread pool sizes of the loader tasks up front.
        try {
            // Any Throwable from these calls is swallowed, so a failure here never stops the
            // activity from being created.
            ThumbBaseAsyncTask.getMaxThreads();
            SMBThumbBaseAsyncTask.getMaxThreads();
            GetAlbumImageAsyncTask.getMaxThreads();
            GetAlbumImagesAsyncTask.getMaxThreads();
            GetImageAsyncTask.getMaxThreads();
            SMBGetImageAsyncTask.getMaxThreads();
            GalleryBaseAsyncTask.getMaxThreads();
        } catch (Throwable t) {
        }
        super.onCreate(savedInstanceState);
        SDKHelper.setPrivateWindow(this);
        setContentView(R.layout.gallery);
        mTvZoomController = new GalleryTvZoomController(this, (FrameLayout) findViewById(R.id.framelayout), R.string.zoom_start);
        final SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

        SDKHelper.homeUp(this);
        SDKHelper.enableOverflowMenu(this);


        lightsOut(findViewById(R.id.gallerylayout));
        mPreloadHandler = new Handler();
        mOverlayHelper = new OverlayHelper(this, new OverlayHelper.Callback() {

            @Override
            public boolean reuseCurrent() {
                return false;
            }

            @Override
            public boolean reuseForecast() {
                return false;
            }

            @Override
            public void loadSlideshowCaption(boolean reuse) {
                fillSlideshowCaption(GalleryActivity.this, GalleryActivity.this, reuse);
            }

            @Override
            public boolean isSlideshow() {
                return m_slideshow != null;
            }

            @Override
            public boolean isSlideshowPaused() {
                return m_pausedSlideshow;
            }
        });

        mOverlayHelper.showOverlay();
        Intent intent = getIntent();

        // The shared Bravazo.INSTANCE is reused when present; otherwise it is rebuilt from the
        // "account" extra. Without either, the activity finishes and returns before any receiver
        // is registered or view is bound.
        m_bravazo = Bravazo.INSTANCE;
        if (m_bravazo == null) {
            Account account = (Account) intent.getSerializableExtra("account");
            if (account == null) {
                finish();
                return;
            }
            m_bravazo = Bravazo.getInstance(this, account);
        }
        m_snapAlbum = (SnapAlbum) intent.getSerializableExtra("album");
        // Missing extras fall back to 0 for the rating filter and "" for the tag and search
        // filters, so later code never sees null filters.
        m_ratingFilter = intent.getIntExtra("filter", 0);
        m_tagFilter = intent.getStringExtra("tagFilter");
        if (m_tagFilter == null) {
            m_tagFilter = "";
        }
        mSearchFilter = intent.getStringExtra("search");
        if (mSearchFilter == null)
            mSearchFilter = "";


        readFavorites();
        checkAmazonMargins();
        getSupportActionBar().setTitle("");
        LinearLayout layout = (LinearLayout) findViewById(R.id.gallerylayout);
        m_gallery = new GalleryWidget(this);
        m_gallery.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));
        boolean slideshow = intent.getBooleanExtra("slideshow", false);
        // Two offscreen pages are kept only on API 26+, outside slideshows, and when
        // SDKHelper.getMaxMemory() reports at least 256; otherwise the ViewPager keeps its default
        // of one page on each side.
        if (Build.VERSION.SDK_INT >= 26) {
            if (slideshow == false && isMultiSlideshow() == false && (SDKHelper.getMaxMemory(this) >= 256)) {
                m_gallery.setOffscreenPageLimit(2);
            }
        }
        m_gallery.setTransitionEffect(AnimatedViewPager.getSwipeTransition(this, SDKHelper.isTV(this)));
        m_gallery.setHorizontalFadingEdgeEnabled(false);
        m_gallery.setVerticalFadingEdgeEnabled(false);
        m_gallery.setFadingEdgeLength(0);
        m_gallery.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // changed is false for the first selection (m_lastSelected is still -1), so the
                // swipe preload only fires on real page changes. It must be computed before
                // m_lastSelected is updated below.
                boolean changed = position != m_lastSelected && m_lastSelected != -1;
                if (mTvZoomController != null)
                    mTvZoomController.onPageSelected();
                stopCurrentVideo();
                m_lastSelected = position;
                TextView watermark = (TextView) findViewById(R.id.watermark);
                // The trial watermark depends on the "watermark" remote flag, while the extrial
                // watermark shows whenever the user is not entitled. The same check runs once at
                // startup below.
                if (RemoteConfig.bool("watermark") && IAP.isTrial(GalleryActivity.this)) {
                    watermark.setText(R.string.intrial);
                    watermark.setVisibility(View.VISIBLE);
                } else if (IAP.isEntitled(GalleryActivity.this) == false) {
                    watermark.setText(R.string.extrial);
                    watermark.setVisibility(View.VISIBLE);
                } else
                    watermark.setVisibility(View.GONE);
                if (isCasting())
                    castVideoStopped();
                // In a slideshow, the timer restarts so every page gets a full interval, and the
                // play button on the new page stays hidden.
                if (isSlideshow()) {
                    resetSlideshowTimer();
                    View v = m_gallery.getSelectedView();
                    if (v != null) {
                        View innerView = v.findViewById(R.id.button);
                        if (innerView != null)
                            innerView.setVisibility(View.GONE);
                    }
                } else if (changed && RemoteConfig.bool("video_preload_on_swipe")) {
                    ExoUtils.saveLastPreload();
                    preloadNextVideo(true);
                }
                // A slideshow adapter can span several albums, so m_snapAlbum follows the album of
                // the current page. Favorites, info and comments then act on the right album.
                if ((m_gallery.getAdapter() instanceof SlideshowGalleryPagerAdapter)) {
                    m_snapAlbum = ((SlideshowGalleryPagerAdapter) m_gallery.getAdapter()).getAlbumForPosition(m_gallery.getSelectedItemPosition());
                }
                bindSelectedFavorite();
                showPhotoInformation();
                updateBottomToolbarVisibility();
                // The prefetch index is the first page the pager does not already hold. For
                // example, at position 5 with an offscreen limit of 2, pages 3 to 7 are loaded and
                // page 8 is prefetched. In a slideshow the prefetch waits 2000 ms.
                if (isSlideshow()) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            prefetch(position + m_gallery.getOffscreenPageLimit() + 1);
                        }
                    }, 2000);
                } else
                    prefetch(position + m_gallery.getOffscreenPageLimit() + 1);
            }
        });
        layout.addView(m_gallery);

        TextView watermark = (TextView) findViewById(R.id.watermark);
        if (RemoteConfig.bool("watermark") && IAP.isTrial(this)) {
            watermark.setText(R.string.intrial);
            watermark.setVisibility(View.VISIBLE);
        } else if (IAP.isEntitled(GalleryActivity.this) == false) {
            watermark.setText(R.string.extrial);
            watermark.setVisibility(View.VISIBLE);
        } else
            watermark.setVisibility(View.GONE);

        registerForContextMenu(m_gallery);
        // A "play" extra of true resumes the background music if it is paused. A false or missing
        // extra pauses it if it is playing. Nothing happens when no player exists.
        mMusicReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                String a = intent.getAction();
                if (a.equals("com.bravazo.flickfolio.GalleryActivity.PAUSE_MUSIC")) {
                    if (mExoPlayer != null) {
                        if (intent.getBooleanExtra("play", false)) {
                            if (mExoPlayer.isPlaying() == false) {
                                mExoPlayer.play();
                            }
                        } else if (mExoPlayer.isPlaying()) {
                            mExoPlayer.pause();
                        }
                    }
                }
            }
        };

        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);
        IntentFilter f = new IntentFilter();
        f.addAction("com.bravazo.flickfolio.GalleryActivity.PAUSE_MUSIC");
        lbm.registerReceiver(mMusicReceiver, f);

        // Hidden items are honored unless the "honorHidden" preference is set to false.
        m_isHidden = defaultSharedPreferences.getBoolean("honorHidden", true);
        m_header = (TextView) findViewById(R.id.header);
        m_header.setVisibility(View.GONE);
        m_bottom = findViewById(R.id.bottom);
        m_bottom.setVisibility(View.GONE);
        m_userProfile = (LinearLayout) findViewById(R.id.userProfile);
        m_userName = (TextView) findViewById(R.id.userName);
        m_userImage = (ImageView) findViewById(R.id.userImage);
        m_userProfile.setVisibility(View.GONE);
        m_count = (TextView) findViewById(R.id.count);
        m_count.setTextSize(13);
        m_count.setVisibility(View.GONE);
        m_leftButton = (ImageButton) findViewById(R.id.left);
        m_leftButton.setImageResource(R.drawable.left);
        m_leftButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                stopCurrentVideo();
                // Stepping left from the first image wraps to the last one.
                int c = m_gallery.getSelectedItemPosition();
                c--;
                if (c < 0) {
                    c = m_gallery.getCount() - 1;
                }


                // Any pending hide-overlay task is cancelled before navigating, so an earlier
                // timer cannot hide the controls shown for the new image. It is rescheduled at the
                // end of the handler.
                if (m_timer != null) {
                    m_timer.cancel();
                    m_timer = null;
                }
                m_gallery.setSelection(c);
                SnapImage si = (SnapImage) m_gallery.getSelectedItem();
                bindSelectedFavorite();
                showPhotoInformation();

                // Videos hide every photo action and the counts. For photos, comment and favorite
                // appear only when the image is not local.
                if ("video".equals(si.get("type")) == false) {
                    m_menuButton.setVisibility(View.GONE);
                    if (PhotoUtils.isLocal(si.m_data) == false) {
                        m_commentButton.setVisibility(View.VISIBLE);
                        m_favoriteButton.setVisibility(View.VISIBLE);
                    }
                    // In this handler, the info button shows for every non-video image, local or
                    // not.
                    m_infoButton.setVisibility(View.VISIBLE);
                    updateCounts(si);

                    showCounts();
                    enableMapButton(si);
                } else {
                    m_zoomButton.setVisibility(View.GONE);
                    m_menuButton.setVisibility(View.GONE);
                    m_commentButton.setVisibility(View.GONE);
                    m_infoButton.setVisibility(View.GONE);
                    m_favoriteButton.setVisibility(View.GONE);
                    m_mapButton.setVisibility(View.GONE);
                    hideCounts();
                }

                // Controls auto-hide after DELAY ms (3750 ms, 3.75 s) only when the overlay
                // preference is 0 and the device is not a TV.
                if (getOverlayPreference() == 0 && SDKHelper.isTV(GalleryActivity.this) == false) {
                    m_timer = new GalleryActivity.HideOverlayTimerTask();
                    Timer t = new Timer();
                    t.schedule(m_timer, DELAY);
                }
            }
        });
        m_rightButton = (ImageButton) findViewById(R.id.right);
        m_rightButton.setImageResource(R.drawable.right);
        m_rightButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                stopCurrentVideo();
                int c = m_gallery.getSelectedItemPosition();
                c++;
                // Stepping right past the last image wraps to the first one.
                if (c == m_gallery.getCount()) {
                    c = 0;
                }


                if (m_timer != null) {
                    m_timer.cancel();
                    m_timer = null;
                }
                m_gallery.setSelection(c);
                SnapImage si = (SnapImage) m_gallery.getSelectedItem();
                bindSelectedFavorite();
                showPhotoInformation();

                if ("video".equals(si.get("type")) == false) {
                    m_menuButton.setVisibility(View.GONE);
                    if (PhotoUtils.isLocal(si.m_data) == false) {
                        m_commentButton.setVisibility(View.VISIBLE);
                        // In this handler, comment, info and favorite all require a non-local
                        // image.
                        m_infoButton.setVisibility(View.VISIBLE);
                        m_favoriteButton.setVisibility(View.VISIBLE);
                    }
                    updateCounts(si);

                    showCounts();
                    enableMapButton(si);
                } else {
                    m_zoomButton.setVisibility(View.GONE);
                    m_menuButton.setVisibility(View.GONE);
                    m_commentButton.setVisibility(View.GONE);
                    m_infoButton.setVisibility(View.GONE);
                    m_favoriteButton.setVisibility(View.GONE);
                    m_mapButton.setVisibility(View.GONE);
                    hideCounts();
                }

                if (getOverlayPreference() == 0 && SDKHelper.isTV(GalleryActivity.this) == false) {
                    m_timer = new GalleryActivity.HideOverlayTimerTask();
                    Timer t = new Timer();
                    t.schedule(m_timer, DELAY);
                }
            }
        });
        m_zoomButton = (ImageButton) findViewById(R.id.zoombutton);
        m_zoomButton.setImageResource(R.drawable.ic_menu_zoom);
        m_zoomButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onZoom();
            }
        });
        m_menuButton = (ImageButton) findViewById(R.id.menubutton);
        m_menuButton.setVisibility(View.GONE);
        m_menuButton.setImageResource(R.drawable.ic_menu_actions);
        m_menuButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The popup uses the action bar's themed context. Its items go through
                // onContextItemSelected(), so the popup and the long-press context menu share one
                // handler. prepareContextMenu() must run before show().
                PopupMenu popup = new PopupMenu(getSupportActionBar().getThemedContext(), m_menuButton);
                popup.inflate(R.menu.imagecontextmenu);
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        boolean r = onContextItemSelected(item);
                        return r;
                    }
                });
                prepareContextMenu(popup.getMenu());
                popup.show();
            }
        });
        m_infoButton = (ImageButton) findViewById(R.id.infobutton);
        m_infoButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                final SnapImage image = (SnapImage) m_gallery.getSelectedItem();
                m_progressDialog = ImageContextMenu.showImageInfo(GalleryActivity.this, m_bravazo, m_snapAlbum, image);
            }
        });
        m_commentButton = (ImageButton) findViewById(R.id.commentsbutton);
        m_commentButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                final SnapImage image = (SnapImage) m_gallery.getSelectedItem();
                m_progressDialog = ImageContextMenu.showImageComments(GalleryActivity.this, m_bravazo, m_snapAlbum, image);
            }
        });

        // The comments layout stays visible only when Constants.AMAZON_STORE is true.
        if (Constants.AMAZON_STORE == false) {
            View v = (View) findViewById(R.id.commentsLayout);
            v.setVisibility(View.GONE);
        }

        m_favoriteButton = (ImageButton) findViewById(R.id.favoritebutton);
        m_favoriteButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Favoriting is toggled only for other-user, contact, group or search albums; for
                // any other album the click does nothing. m_snapAlbum must be non-null here.
                if (SnapAlbumOperations.isOtherAlbum(m_snapAlbum) || m_snapAlbum.isContact() || m_snapAlbum.isGroup() || m_snapAlbum.isSearch()) {
                    toggleFavorite();
                }
            }
        });
        m_infoCount = (TextView) findViewById(R.id.viewcount);
        m_commentCount = (TextView) findViewById(R.id.commentcount);
        m_favoriteCount = (TextView) findViewById(R.id.favoritecount);
        m_mapSpacer = (TextView) findViewById(R.id.mapspacer);
        m_mapButton = (ImageButton) findViewById(R.id.mapbutton);
        m_mapButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The image is passed as a one-element SnapImage array under the "image" extra.
                final SnapImage[] selected = new SnapImage[1];
                selected[0] = (SnapImage) m_gallery.getSelectedItem();
                Intent intent = new Intent(GalleryActivity.this, GoogleMapActivity.class);
                intent.putExtra("image", selected);
                intent.putExtra("album", m_snapAlbum);
                intent.putExtra("account", m_bravazo.getAccount());
                startActivity(intent);
            }
        });

        setupBottomToolbar();

        // ImageView.setAlpha(int) takes 0 to 255, so 66 leaves the arrows about 26% opaque.
        m_leftButton.setAlpha(66);
        m_rightButton.setAlpha(66);

        // Every control starts hidden; the selection handlers decide which ones to show for each
        // image.
        m_leftButton.setVisibility(View.GONE);
        m_rightButton.setVisibility(View.GONE);
        m_zoomButton.setVisibility(View.GONE);
        m_menuButton.setVisibility(View.GONE);
        m_commentButton.setVisibility(View.GONE);
        m_infoButton.setVisibility(View.GONE);
        m_favoriteButton.setVisibility(View.GONE);
        m_mapButton.setVisibility(View.GONE);
        hideCounts();

        // On TV the screen is kept on through both the window flag and the gallery view.
        if (SDKHelper.isTV(this)) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            m_gallery.setKeepScreenOn(true);
        }

        mStopSlideshowReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                String a = intent.getAction();
                if (a.equals("com.bravazo.flickfolio.GalleryActivity.STOP_SLIDESHOW")) {
                    stopSlideshow(false);
                } else if (a.equals("com.bravazo.flickfolio.GalleryActivity.PROGRESS_SLIDESHOW")) {
                    // A new ProgressSlideShow is created but not scheduled here; it only marks the
                    // slideshow as active. mVideoCausedProgress is true only during the
                    // synchronous slideshowProgress() call.
                    if (m_slideshow != null)
                        m_slideshow.cancel();
                    m_slideshow = new ProgressSlideShow();
                    m_progressVideoImmediately = true;
                    mVideoCausedProgress = true;
                    slideshowProgress();
                    mVideoCausedProgress = false;
                } else if (a.equals("com.bravazo.flickfolio.GalleryActivity.NEXT_VIDEO")) {
                    // Any negative direction means -1 and anything else +1. Wrapping defaults to
                    // true. With 5 items at position 4 and +1, wrapping gives 0; without wrapping
                    // the broadcast is ignored and no state changes. An empty gallery is ignored.
                    int galleryNavigationDirection = intent.getIntExtra("galleryNavigationDirection", 1);
                    int direction = (galleryNavigationDirection < 0) ? -1 : 1;
                    boolean galleryNavigationWrap = intent.getBooleanExtra("galleryNavigationWrap", true);
                    boolean galleryNavigationSlideshow = intent.getBooleanExtra("galleryNavigationSlideshow", false);
                    int count = m_gallery.getCount();
                    if (count > 0) {
                        int nextPosition = m_gallery.getSelectedItemPosition() + direction;
                        if (galleryNavigationWrap) {
                            if (nextPosition < 0)
                                nextPosition = count - 1;
                            else if (nextPosition >= count)
                                nextPosition = 0;
                        } else if (nextPosition < 0 || nextPosition >= count)
                            return;
                        if (m_slideshow != null)
                            m_slideshow.cancel();
                        // m_slideshow is non-null only when the broadcast asks for slideshow
                        // navigation, and that is what the overlay's isSlideshow() reports.
                        m_slideshow = galleryNavigationSlideshow ? new ProgressSlideShow() : null;

                        if ((m_gallery.getAdapter() instanceof SlideshowGalleryPagerAdapter)) {
                            m_snapAlbum = ((SlideshowGalleryPagerAdapter) m_gallery.getAdapter()).getAlbumForPosition(nextPosition);
                        }
                        // The animation on the page being left is stopped before the selection
                        // changes.
                        FrameLayout fl = (FrameLayout) m_gallery.getSelectedView();
                        if (fl != null) {
                            Object selectedObject = fl.getTag();
                            if (selectedObject instanceof ZoomImageView)
                                ((ZoomImageView) selectedObject).stopAnimating();

                        }
                        lightsOut(findViewById(R.id.gallerylayout));
                        if (galleryNavigationSlideshow == false)
                            showCurrentVideoButton(true);
                        m_gallery.setSelection(nextPosition, false);
                        if (m_gallery.getSelectedItem() instanceof SnapImage) {
                            View v2 = m_gallery.getSelectedView();
                            if (v2 != null) {
                                View innerView = v2.findViewById(R.id.button);
                                if (innerView != null) {
                                    if (galleryNavigationSlideshow)
                                        innerView.setVisibility(View.GONE);
                                    else {
                                        // INVISIBLE keeps the button's layout space while it is
                                        // hidden, and the button reappears 500 ms later.
                                        innerView.setVisibility(View.INVISIBLE);
                                        Handler handler = new Handler();
                                        handler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                innerView.setVisibility(View.VISIBLE);
                                            }
                                        }, 500);
                                    }
                                }
                            }

                            if ("video".equals(((SnapImage) m_gallery.getSelectedItem()).get("type"))) {
                                if (galleryNavigationSlideshow) {
                                    // During a slideshow, music is ducked to 0.2 for a video only
                                    // when "duck_music" is on and slideshow videos are not muted.
                                    // In all other cases the volume is left unchanged for videos.
                                    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                                    if (mExoPlayer != null && preferences.getBoolean("duck_music", false) && preferences.getBoolean("slideshowMuteVideos", false) == false)
                                        mExoPlayer.setVolume(0.2f);
                                }
                                // The list adapter's click handler is called with a null view for
                                // the selected video.
                                m_gallery.getGalleryPagerAdapter().getListAdapter().onClick(null);
                            } else if (galleryNavigationSlideshow) {
                                if (mExoPlayer != null)
                                    mExoPlayer.setVolume(1f);
                            }
                        }
                    }
                }
            }
        };

        // Both receivers use LocalBroadcastManager, so only broadcasts from inside this process
        // reach them.
        lbm = LocalBroadcastManager.getInstance(this);
        f = new IntentFilter();
        f.addAction("com.bravazo.flickfolio.GalleryActivity.STOP_SLIDESHOW");
        f.addAction("com.bravazo.flickfolio.GalleryActivity.PROGRESS_SLIDESHOW");
        f.addAction("com.bravazo.flickfolio.GalleryActivity.NEXT_VIDEO");
        lbm.registerReceiver(mStopSlideshowReceiver, f);

        // The "slideshow" value was already read into a local. Removing it means later reads of
        // this intent see false.
        intent.removeExtra("slideshow");

        if (Constants.WINDOWS) {
            Toast.makeText(this, com.bravazo.sharedlibrary.R.string.windows_full_screen, Toast.LENGTH_SHORT).show();

        }
        // Image caches are cleared when a slideshow starts. A failure is only logged and does not
        // stop the slideshow.
        if (isMultiSlideshow() || slideshow) {
            mStartSlideshowTime = System.currentTimeMillis();
            try {
                m_bravazo.clearImageCaches();
                m_bravazo.getImageCache().zero();
            } catch (Throwable e) {
                Bravazo.log("", e);
            }
            Analytics.logTrialAction(this, "slideshow");

        } else {
            Analytics.logTrialAction(this, "gallery");
        }
        final boolean startFlag = slideshow;
        // Loading starts only on a fresh launch; when state is restored, nothing is started here.
        if (savedInstanceState == null) {
            boolean multislideshow_storedalbums = intent.getBooleanExtra("multislidshow_storedalbums", false);
            // A missing or empty stored album list finishes the activity. Inside this branch the
            // ternary always passes false.
            if (multislideshow_storedalbums) {
                m_slideshowAlbums = readSlideshowAlbums(this);
                if (m_slideshowAlbums != null && m_slideshowAlbums.length > 0)
                    startSlideshow(savedInstanceState == null ? false : true, null);
                else
                    finish();
            } else if (isMultiSlideshow()) {
                // The progress dialog is shown before the build task starts.
                setProgress(MyProgressDialog.show(GalleryActivity.this, getResources().getString(R.string.app_name),
                        getResources().getString(R.string.buildingslideshow), true, false));
                new BuildSlideshowAsyncTask(GalleryActivity.this).execute();
            } else {
                m_isHidden = defaultSharedPreferences.getBoolean("honorHidden", true);
                // The initial selection defaults to the first image (0) when no "selection" extra
                // is given.
                int selection = intent.getIntExtra("selection", 0);
                new StartGalleryAsyncTask(this, selection, false, startFlag, false, null).execute();
            }
        }
    }

}
