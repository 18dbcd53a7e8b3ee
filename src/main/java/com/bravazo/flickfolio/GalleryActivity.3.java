package com.bravazo.flickfolio;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.app.ActionBar;
import androidx.core.app.ActivityCompat;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bravazo.flickfolio.adapters.GalleryPagerAdapter;
import com.bravazo.flickfolio.adapters.SlideshowGalleryPagerAdapter;
import com.bravazo.flickfolio.data.SnapAlbum;
import com.bravazo.flickfolio.data.SnapImage;
import com.bravazo.flickfolio.operations.SnapAlbumOperations;
import com.bravazo.flickfolio.operations.Bravazo;
import com.bravazo.sharedlibrary.OverlayHelper;
import com.bravazo.sharedlibrary.RemoteConfig;
import com.bravazo.sharedlibrary.SharedConstants;
import com.bravazo.sharedlibrary.StringUtils;
import com.bravazo.sharedlibrary.tasks.ICancelTask;

import j$.util.DesugarTimeZone;
import java.io.File;
import java.lang.ref.SoftReference;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.HashMap;

public class GalleryActivity extends CastActivity implements IProgress, IRefresh, ITagFilterActivity, IMediaScanner, ActivityCompat.OnRequestPermissionsResultCallback {
    private Bravazo m_bravazo = null;
    private SnapAlbum m_snapAlbum = null;
    private GalleryWidget m_gallery = null;
    private ImageButton m_favoriteButton = null;
    private TextView m_infoCount = null;
    private TextView m_commentCount = null;
    private TextView m_favoriteCount = null;
    private TextView m_mapSpacer = null;
    private ImageButton m_mapButton = null;
    public boolean m_overlayDisplayed = false;
    private ProgressSlideShow m_slideshow = null;
    private int m_zoomLevel = 0;
    private MaterialDialog m_progressDialog = null;
    private TextView m_userName = null;
    private ImageView m_userImage = null;
    private LinearLayout m_userProfile = null;
    private MediaScannerConnection m_scanner = null;
    private boolean m_pausedSlideshow = false;
    public OverlayHelper mOverlayHelper = null;
    private HashMap<Integer, SoftReference<ICancelTask>> m_userImageTaskMap = new HashMap<Integer, SoftReference<ICancelTask>>();
    private SnapAlbum[] m_slideshowAlbums = null;

    /**
     * Fills the slideshow placard from the gallery's selected image. Nothing changes when the
     * layout has no placard, gallery is null or the gallery is empty. With keep true the clock is
     * hidden and the date is shown whatever its preference says. The description and album title
     * always follow their own preferences.
     */
    public static void fillSlideshowCaption(Activity activity, GalleryActivity gallery, boolean keep) {
        View placard = activity.findViewById(R.id.slideshow_placard);
        if (placard != null) {
            if (gallery == null)
                return;
            placard.setVisibility(View.VISIBLE);
            TextView clock = (TextView) activity.findViewById(R.id.slideshow_clock);
            TextView subject = (TextView) activity.findViewById(R.id.slideshow_subject);
            TextView description = (TextView) activity.findViewById(R.id.slideshow_description);
            TextView date = (TextView) activity.findViewById(R.id.slideshow_date);
            TextView albumName = (TextView) activity.findViewById(R.id.slideshow_albumname);
            if (subject != null) {
                // The placard was already made visible above, so an empty gallery leaves it
                // showing with its previous text.
                if (gallery.m_gallery.getCount() == 0)
                    return;
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity.getBaseContext());
                if (!keep && prefs.getBoolean("slideshowInfoClock", false)) {
                    clock.setVisibility(View.VISIBLE);
                }
                else {
                    clock.setVisibility(View.GONE);
                }
                // gmap records whether the overlay filled map metadata; it keeps the placard
                // visible below even when every text view is hidden.
                boolean gmap = false;
                SnapImage data = (SnapImage) gallery.m_gallery.getSelectedItem();
                if (data != null) {
                    if (gallery.mOverlayHelper != null) {
                        gmap = gallery.mOverlayHelper.fillMetadata(data.m_data);
                        gallery.mOverlayHelper.showMap(data.m_data);
                        gallery.prefetchNextSlideshowMap();
                    }
                    String title = (String) data.get("title");
                    // && binds tighter than ||, so a missing or blank title hides the subject even
                    // when keep is true.
                    if (!keep && !prefs.getBoolean("slideshowCaptions", false)|| title == null || title.trim().equals("")) {
                        subject.setText("");
                        subject.setVisibility(View.GONE);
                    }
                    else {
                        if (prefs.getBoolean("hideFileExtension", false)) {
                            title = StringUtils.removeFileExtension(title);
                        }
                        subject.setText(title);
                        subject.setVisibility(View.VISIBLE);
                    }

                    String desc = (String) data.get("description");
                    if (desc == null) {
                        description.setText("");
                        description.setVisibility(View.GONE);
                    }
                    else if (prefs.getBoolean("slideshowDescription", false) && !desc.trim().equals("")) {
                        description.setText(desc);
                        description.setVisibility(View.VISIBLE);
                    }
                    else {
                        description.setText("");
                        description.setVisibility(View.GONE);
                    }

                    String album = (String) gallery.m_snapAlbum.get("title");
                    if (!prefs.getBoolean("slideshowAlbumTitle", false) || album == null || album.trim().equals("")) {
                        albumName.setText("");
                        albumName.setVisibility(View.GONE);
                    }
                    else {
                        albumName.setText(album);
                        albumName.setVisibility(View.VISIBLE);
                    }

                    // When neither keep nor the preference holds, the date view is not touched.
                    // The same happens when both date fields are missing.
                    if (keep || prefs.getBoolean("slideshowDateTaken", false)) {
                        String dateTaken = (String) data.get("date_taken");
                        // The string layout is chosen by its shape. A space means "yyyy-MM-dd
                        // HH:mm:ss", a dot means ISO 8601 with milliseconds and a trailing Z, and
                        // anything else means ISO 8601 without milliseconds. All are read as GMT
                        // and shown as a medium date in the device's locale and zone.
                        try {
                            if (dateTaken != null && dateTaken.contains(" ")) {
                                SimpleDateFormat msqlFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                msqlFormat.setTimeZone(DesugarTimeZone.getTimeZone("GMT-0"));
                                java.util.Date newdate = msqlFormat.parse(dateTaken);
                                date.setText(SimpleDateFormat.getDateInstance(SimpleDateFormat.MEDIUM).format(newdate));
                                date.setVisibility(View.VISIBLE);
                            }
                            else if (dateTaken != null && dateTaken.contains(".")) {
                                SimpleDateFormat msqlFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
                                msqlFormat.setTimeZone(DesugarTimeZone.getTimeZone("GMT-0"));
                                java.util.Date newdate = msqlFormat.parse(dateTaken);
                                date.setText(SimpleDateFormat.getDateInstance(SimpleDateFormat.MEDIUM).format(newdate));
                                date.setVisibility(View.VISIBLE);
                            }
                            else if (dateTaken != null) {
                                SimpleDateFormat msqlFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
                                msqlFormat.setTimeZone(DesugarTimeZone.getTimeZone("GMT-0"));
                                java.util.Date newdate = msqlFormat.parse(dateTaken);
                                date.setText(SimpleDateFormat.getDateInstance(SimpleDateFormat.MEDIUM).format(newdate));
                                date.setVisibility(View.VISIBLE);
                            }

                            // The epoch-milliseconds field is a fallback, used only when the
                            // string field is absent.
                            if (dateTaken == null) {
                                Long dateTakenLong = (Long) data.get("date_taken_long");
                                if (dateTakenLong != null) {
                                    date.setText(SimpleDateFormat.getDateInstance(SimpleDateFormat.MEDIUM).format(new java.util.Date(dateTakenLong)));
                                    date.setVisibility(View.VISIBLE);
                                }
                            }

                        }
                        catch(Throwable e) {
                            // A parse failure is only logged; the date view keeps its previous
                            // text and visibility.
                            Bravazo.log("", e);
                        }
                    }
                }
                else {
                    subject.setVisibility(View.GONE);
                    date.setVisibility(View.GONE);
                    albumName.setVisibility(View.GONE);
                }

                if (!gmap && clock.getVisibility() == View.GONE && subject.getVisibility() == View.GONE && date.getVisibility() == View.GONE && albumName.getVisibility() == View.GONE) {
                    placard.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Updates the overlay for the selected photo and sets the action bar title. While a slideshow
     * runs or is paused, only the slideshow caption is refreshed through the overlay helper. Any
     * exception is logged and swallowed, which can leave the overlay partly updated.
     */
    public void showPhotoInformation() {
        try {
            if (m_slideshow == null && !m_pausedSlideshow) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                View placard = findViewById(R.id.slideshow_placard);
                if (m_overlayDisplayed || prefs.getBoolean("alwaysShowCaptions", false)) {
                    // The info layout is inflated and placed at the preferred corner only on the
                    // first call; later calls find the placard and reuse it.
                    if (placard == null) {
                        String location = prefs.getString("slideshowInformationLocation", "bottom-left");
                        View slideshowinfo = View.inflate(this, R.layout.slideshowinfo, null);
                        mOverlayHelper.addToLayout(slideshowinfo, location);
                    }
                    mOverlayHelper.startInformation(true);

                    if (m_overlayDisplayed) {
                        SnapImage data = (SnapImage) m_gallery.getSelectedItem();
                        String name = (String) data.get("ownername");
                        // True only for other, contact, group and search albums, so the owner row
                        // stays hidden for every other album.
                        boolean display = !SnapAlbumOperations.isOtherAlbum(m_snapAlbum) && !m_snapAlbum.isContact() && !m_snapAlbum.isGroup() && !m_snapAlbum.isSearch() ? false : true;
                        if (name ==  null || !display) {
                            m_userProfile.setVisibility(View.GONE);
                        }
                        else {
                            if (m_userImage != null) {
                                // Pending avatar loads are keyed by the image view's hashCode.
                                // Cancelling the earlier load keeps a previous photo's avatar from
                                // landing here, and removing the entry keeps the map from growing.
                                int hash = m_userImage.hashCode();
                                SoftReference<ICancelTask> sref = m_userImageTaskMap.remove(hash);
                                if (sref != null) {
                                    ICancelTask task = sref.get();
                                    if (task != null) {
                                        task.cancel(false);
                                    }
                                }
                            }
                            // The owner name is rendered as HTML, so entities and markup in it are
                            // interpreted.
                            m_userName.setText(Html.fromHtml(name));
                            m_userProfile.setVisibility(View.VISIBLE);
                            Boolean isfav = (Boolean) data.get("isfavorite");
                            if (isfav != null && isfav) {
                                m_favoriteButton.setImageResource(R.drawable.ic_star_filled);
                            }
                            else {
                                m_favoriteButton.setImageResource(R.drawable.ic_star);
                            }
                            String id = (String) data.get("owner");
                            View.OnClickListener userListener = new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    PopupMenu popup = new PopupMenu(getSupportActionBar().getThemedContext(), m_userName);
                                    popup.inflate(R.menu.usercontextmenu);

                                    //registering popup with OnMenuItemClickListener
                                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                                        public boolean onMenuItemClick(MenuItem item) {
                                            // Popup choices go through the activity's context-menu
                                            // handler, so both menus share one set of actions.
                                            return onContextItemSelected((android.view.MenuItem) item);
                                        }
                                    });

                                    popup.show();
                                }
                            };
                            m_userImage.setOnClickListener(userListener);
                            m_userName.setOnClickListener(userListener);
                            m_userImage.setVisibility(View.GONE);
                        }
                    }
                    else {
                        m_userProfile.setVisibility(View.GONE);
                    }
                }
                else {
                    if (placard != null) {
                        placard.setVisibility(View.GONE);
                    }
                }
            }
            else {
                mOverlayHelper.loadSlideshowCaption();
            }

            ActionBar actionBar = getSupportActionBar();
            if ( actionBar != null && m_gallery != null) {
                // Slideshow adapters get an empty title instead of a position.
                if (m_gallery.getAdapter() instanceof SlideshowGalleryPagerAdapter) {
                    actionBar.setTitle("");
                }
                else if (m_gallery.getCount() > 0) {
                    // One-based position: the first of 12 photos passes 1 and 12 to the format
                    // string.
                    actionBar.setTitle(getResources().getString(com.bravazo.sharedlibrary.R.string.number_in_gallery, m_gallery.getSelectedItemPosition() + 1, m_gallery.getCount()));
                }
            }
        }
        catch(Throwable e) {
            Bravazo.log("", e);
        }
    }

    public void doLastConfig() {
        showPhotoInformation();
    }

    /**
     * Wall-clock milliseconds. A pause time of 0 marks a pause during video, which the
     * still-watching check then ignores.
     */
    long mPauseSlideshowTime = 0;
    long mStartSlideshowTime = 0;
    /**
     * Warms the map for the photo after the current one, so it is ready when the slideshow
     * advances. This needs at least two photos and the slideshowMap preference.
     */
    public void prefetchNextSlideshowMap() {
        try {
            if (mOverlayHelper == null || m_gallery == null || m_gallery.getCount() <= 1)
                return;
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
            if (prefs.getBoolean("slideshowMap", false) == false)
                return;
            // Wraps to the start: with 5 photos and position 4 selected, index 0 is prefetched.
            int selection = m_gallery.getSelectedItemPosition() + 1;
            if (selection >= m_gallery.getCount())
                selection = 0;
            GalleryPagerAdapter adapter = m_gallery.getGalleryPagerAdapter();
            if (adapter != null) {
                // The list adapter may hold fewer items than the gallery reports; an index outside
                // it is skipped.
                if (adapter.getListAdapter() == null || selection >= adapter.getCount())
                    return;
                SnapImage data = (SnapImage) adapter.getListAdapter().getItem(selection);
                mOverlayHelper.prefetchMap(data.m_data);
            }
        }
        catch(Throwable e) {
            Bravazo.log("", e);
        }
    }

    /**
     * A null album list ends the activity instead of starting a slideshow.
     */
    public void onLoadSlideshowAlbums() {
        m_slideshowAlbums = readSlideshowAlbums(this);
        if (m_slideshowAlbums != null) {
            startSlideshow(false, null);
        }
        else {
            finish();
        }
    }

    public void hideCounts () {
        m_infoCount.setVisibility(View.GONE);
        m_commentCount.setVisibility(View.GONE);
        m_favoriteCount.setVisibility(View.GONE);
        m_mapSpacer.setVisibility(View.GONE);
    }

    public void showCounts() {
        m_infoCount.setVisibility(View.VISIBLE);
        m_commentCount.setVisibility(View.VISIBLE);
        m_favoriteCount.setVisibility(View.VISIBLE);
        m_mapSpacer.setVisibility(View.VISIBLE);
    }

    /**
     * Values under 1000 are returned unchanged. Larger ones are truncated to one decimal of
     * thousands with the locale's separator: 1234 gives "1.2K", 1999 gives "1.9K" and 12345 gives
     * "12.3K".
     */
    public String getTextForCount(int value) {
        int kvalue = value / 1000;
        int fpart = (value % 1000) / 100;
        if (kvalue == 0)
            return String.valueOf(value);
        return String.valueOf(kvalue) + String.valueOf(DecimalFormatSymbols.getInstance().getDecimalSeparator()) +String.valueOf(fpart)+"K";
    }

    /**
     * Counts are shown only when both views and comments are present, and missing faves then show
     * "0". Otherwise all four labels are cleared.
     */
    public void updateCounts(SnapImage data) {
        Integer views = (Integer) data.get("views");
        Integer comments = (Integer) data.get("count_comments");
        Integer faves = (Integer) data.get("count_faves");
        if (views != null && comments != null) {
            m_infoCount.setText(getTextForCount(views));
            m_commentCount.setText(getTextForCount(comments));
            m_mapSpacer.setText("map");
            if (faves != null) {
                m_favoriteCount.setText(getTextForCount(faves));
            }
            else
                m_favoriteCount.setText("0");
        }
        else {
            m_infoCount.setText("");
            m_commentCount.setText("");
            m_favoriteCount.setText("");
            m_mapSpacer.setText("");
        }
    }

    public void enableMapButton(final SnapImage data) {
        if (SDKHelper.isMapsAvailable()) {
            if (data.get("longitude") != null) {
                WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
                DisplayMetrics metrics = new DisplayMetrics();
                wm.getDefaultDisplay().getMetrics(metrics);
                m_mapButton.setVisibility(View.GONE);
                m_mapSpacer.setVisibility(View.GONE);
            }
            else {
                m_mapButton.setVisibility(View.GONE);
                m_mapSpacer.setVisibility(View.GONE);
            }
        }
        else {
            m_mapButton.setVisibility(View.GONE);
            m_mapSpacer.setVisibility(View.GONE);
        }
    }


    /**
     * Lays a zoomable WebView showing the cached image file over the selected page, plus an exit
     * button. An open overlay is closed first so it does not sit above the zoomed view.
     */
    public void onZoom () {
        if (m_overlayDisplayed) {
            onSingleTapUp();
        }
        final SnapImage image = (SnapImage) m_gallery.getSelectedItem();
        final FrameLayout view = (FrameLayout)m_gallery.getSelectedView();
        if (image != null && view != null) {
            final WebView wview = new WebView(getApplicationContext());
            // The ids 999990 and 999991 mark the WebView and the button panel; the exit handler
            // finds the panel by 999991 to remove it.
            wview.setId(999990);
            SDKHelper.setScrollbarFadingEnabled(wview, true);
            wview.setBackgroundColor(Color.BLACK);
            // A progress dialog is opened only while progress is under 80, so loads reported as
            // nearly done skip it. At 100 it is dismissed and cleared so a later zoom can open a
            // new one.
            wview.setWebChromeClient(new WebChromeClient() {
                @Override
                public synchronized void onProgressChanged(WebView view, int newProgress) {
                    if (m_progressDialog != null) {
                        m_progressDialog.setContent("Loading " + newProgress + "%");
                        if (newProgress == 100) {
                            m_progressDialog.dismiss();
                            m_progressDialog = null;
                        }
                    }
                    else if (newProgress < 80) {
                        m_progressDialog = MyProgressDialog.show(GalleryActivity.this, "", "Loading " + newProgress + "%", true, false);
                    }
                }
            });
            wview.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    return false;
                }
            });

            String url = image.getURLForType(this, m_snapAlbum.getURL((String)image.get("farm")), "image");
            File fil = new File(m_bravazo.getImageFileURL(this, (String)m_snapAlbum.get("id"), image, url, false));
            wview.loadUrl(Uri.fromFile(fil).toString());
            view.addView(wview);
            m_zoomLevel = 1;
            wview.getSettings().setSupportZoom(true);
            wview.getSettings().setBuiltInZoomControls(true);
            // The initial scale is a percentage, so 160 starts the image at 1.6 times.
            wview.setInitialScale(160);

            LinearLayout ll = new LinearLayout(this);
            ll.setOrientation(LinearLayout.VERTICAL);
            ll.setId(999991);
            ll.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM|Gravity.LEFT));
            view.addView(ll);
            Button zoomOut = new Button(this);
            zoomOut.setText(R.string.menu_exitzoom);
            ll.addView(zoomOut);
            zoomOut.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            zoomOut.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    ViewGroup parent = (ViewGroup) wview.getParent();
                    if (parent != null && m_gallery != null) {
                        // Gallery pages use their position as view id. The page found this way is
                        // made visible again before the WebView is removed and destroyed.
                        View better = parent.findViewById(m_gallery.getSelectedItemPosition());
                        better.setVisibility(View.VISIBLE);
                        parent.removeView(wview);
                        wview.destroy();
                        View zoomout = parent.findViewById(999991);
                        parent.removeView(zoomout);
                    }
                    else {
                        // When the WebView is detached or the gallery is gone, the activity is
                        // closed instead.
                        finish();
                    }
                }
            });
        }
    }

    public Bravazo getBravazo() {
        return m_bravazo;
    }

    public SnapAlbum getAlbum() {
        return m_snapAlbum;
    }

    public GalleryWidget getGallery() {
        return m_gallery;
    }

    public void stopProgress() {
        View progressPanel = (View)findViewById(R.id.progresslayout);
        progressPanel.setVisibility(View.GONE);
        // The dialog reference is cleared even if dismiss throws, so the next progress call starts
        // from null.
        if (m_progressDialog != null) {
            try {
                m_progressDialog.dismiss();
                m_progressDialog = null;
            } catch (Throwable e) {
                e.printStackTrace();
            }
            m_progressDialog = null;
        }
    }

    public void setProgress(MaterialDialog dialog) {
        m_progressDialog = dialog;
    }

    /**
     * Applies only to the device combination picked out by the Constants flags. In landscape the
     * right margin comes from the screen width: 0 up to 1024 px, 38 up to 1280, 48 above. The
     * bottom margin is then 0. In portrait the bottom margin is 29, 38 or 48 by the same widths
     * and the right margin is 0. A 1280x800 landscape screen gets a right margin of 38.
     */
    private void checkAmazonMargins() {
        if (Constants.AMAZON_DEVICE && !Constants.AMAZON_TV && !Constants.AMAZON_FIRE_PHONE && !Constants.AMAZON_DEVICE_FIREOS5) {
            FrameLayout layout = (FrameLayout)findViewById(R.id.framelayout);
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)layout.getLayoutParams();
            WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            DisplayMetrics metrics = new DisplayMetrics();
            wm.getDefaultDisplay().getMetrics(metrics);
            if (metrics.widthPixels > metrics.heightPixels) {
                if (metrics.widthPixels <= 1024) {
                    params.rightMargin = 0;
                }
                else if (metrics.widthPixels <= 1280) {
                    params.rightMargin = 38;
                }
                else
                    params.rightMargin = 48;
                params.bottomMargin = 0;
            }
            else {
                if (metrics.widthPixels <= 1024) {
                    params.bottomMargin = 29;
                }
                else if (metrics.widthPixels <= 1280) {
                    params.bottomMargin = 38;
                }
                else
                    params.bottomMargin = 48;
                params.rightMargin = 0;
            }
            layout.setLayoutParams(params);
        }
    }

    public void onConfigurationChanged(Configuration newConfig) {
        Bravazo.log("Gallery onConfigurationChanged");
        super.onConfigurationChanged(newConfig);
        // Margins are re-applied for the new orientation before the playing-video check can return
        // early.
        checkAmazonMargins();
        View v = m_gallery.getSelectedView();
        if (v != null) {
            View video = v.findViewById(844);
            if (video != null && video instanceof VideoView) {
                VideoView videoview = (VideoView) video;
                boolean playing = videoview.isPlaying();
                if (playing) {
                    // still playing, let's not cause a recreation of this widget
                    // and videos ruin this.
                    return;
                }
            }
        }

        // Setting the same adapter again rebuilds the pages for the new configuration. The
        // selection is captured first and restored afterwards.
        int selection = m_gallery.getSelectedItemPosition();
        m_gallery.setAdapter(m_gallery.getAdapter());
        m_gallery.setSelection(selection);
    }

    protected void onPause() {
        Bravazo.log("Gallery onPause");
        stopProgress();
        endSleep();
        // The pause time lets the still-watching check measure how long the slideshow ran. A pause
        // while a video is showing records 0 so it never triggers that check.
        if (isSlideshow()) {
            m_pausedSlideshow = true;
            if (VideoActivity.mShowingVideo || isCurrentVideo()) {
                mPauseSlideshowTime = 0;
            }
            else {
                mPauseSlideshowTime = System.currentTimeMillis();
                Bravazo.log("Dana - pausing slideshow, time since start: " + (mPauseSlideshowTime-mStartSlideshowTime));
            }
        }
        stopSlideshow(true);
        int selection = m_gallery.getSelectedItemPosition();
        if (selection >= 0) {
            // A negative position means nothing is selected and is not stored in the intent.
            getIntent().putExtra("selection", selection);
        }
        if (m_gallery.getAdapter() != null) {
            // Pending loads of the list adapter are cancelled so they do not keep running while
            // paused.
            m_gallery.getGalleryPagerAdapter().getListAdapter().cancel();
        }
        View v = m_gallery.getSelectedView();
        if (v != null) {
            // pause video if playing
            View video = v.findViewById(844);
            if (video != null) {
                if (video instanceof VideoView) {
                    VideoView videoview = (VideoView) video;
                    if (videoview.isPlaying()) {
                        videoview.pause();
                    }
                }
            }
        }

        // The scanner is disconnected and dropped; a later use has to connect a new one.
        if (m_scanner != null) {
            m_scanner.disconnect();
            m_scanner = null;
        }

        Prefetcher.restartGallery(this);
        unregisterForContextMenu(m_gallery);
        super.onPause();
    }

    /**
     * Runs only on TV builds with the still_watching_check remote flag. It asks whether the viewer
     * is still watching when the slideshow ran for between 4 hours (14,400,000 ms) and 4 hours 90
     * seconds (14,490,000 ms) before the last pause. A recorded pause time of 0 gives a negative
     * span and no dialog.
     */
    public void checkAmazonFireTVPause() {
        if (Constants.AMAZON_TV) {
            if (RemoteConfig.bool("still_watching_check")) {
                long now = System.currentTimeMillis();
                long diff = mPauseSlideshowTime - mStartSlideshowTime;
                if (diff >= 4 * 3600 * 1000 && diff <= (4 * 3600 * 1000) + (90 * 1000)) {
                    SharedConstants.okDialog(
                            this,
                            getResources().getString(R.string.settings_slideshow),
                            getResources().getString(com.bravazo.sharedlibrary.R.string.still_watching_error));
                }
            }
        }
    }

    protected void onRestart() {
        super.onRestart();
    }

}
