/*
 * Builds the full-screen pages of a photo album gallery, overlays a play button on each page and
 * decides how a tapped video is played. onClick picks a source for the selected item: a local
 * file, a cached "_video.mp4" beside the cached image, a preloaded URL, or a PlayVideoTask handed
 * this adapter and the button. playVideo then casts the stream through a MediaController, opens
 * matching local files in VLC, or starts VideoActivity. m_videoRequestActive is shared across
 * these steps so a second tap is ignored while a request is pending, and playVideo always clears
 * it first. useVideoCache is a static policy check built from preferences and remote config.
 */
package com.bravazo.flickfolio.adapters;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.VideoView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bravazo.flickfolio.Application;
import com.bravazo.flickfolio.CastActivity;
import com.bravazo.flickfolio.CastMediaPlayer;
import com.bravazo.flickfolio.Constants;
import com.bravazo.flickfolio.GalleryActivity;
import com.bravazo.flickfolio.R;
import com.bravazo.flickfolio.SDKHelper;
import com.bravazo.flickfolio.SnapFileProvider;
import com.bravazo.flickfolio.VideoActivity;
import com.bravazo.flickfolio.ViewHolder;
import com.bravazo.flickfolio.data.SnapImage;
import com.bravazo.flickfolio.operations.Bravazo;
import com.bravazo.flickfolio.tasks.PlayVideoTask;
import com.bravazo.sharedlibrary.ExoUtils;
import com.bravazo.sharedlibrary.IAP;
import com.bravazo.sharedlibrary.PhotoUtils;
import com.bravazo.sharedlibrary.RemoteConfig;
import com.bravazo.sharedlibrary.VideoUtils;

import java.io.File;
import java.util.List;

public class GalleryListAdapter extends SharedImageAdapter implements View.OnTouchListener, View.OnClickListener
    {

    /**
     * View id given to the cast icon ImageView that playVideo adds to the page while casting.
     */
    public static final int CAST_ICON = 27837;

    /**
     * Set only by onClick just before a background or preload request starts; while true, onClick
     * returns at once, and playVideo resets it to false.
     */
    public boolean m_videoRequestActive = false;
    
    /**
     * Display size in pixels, filled lazily by getLayoutParams; zero means not measured yet.
     */
    private int m_width = 0;
    private int m_height = 0;

    /**
     * Resource id from the first attribute of the mygallery styleable, or 0 when the theme does
     * not set it; buildImageView applies it as a background.
     */
    int m_galleryItemBackground = 0;

    /**
     * Reads the gallery background attribute from the activity theme and recycles the TypedArray
     * straight after, as TypedArray requires.
     */
    public GalleryListAdapter(GalleryActivity c, List<SnapImage> items)
        {
        super(c, c.getBravazo(), c.getAlbum(), items, "image");
        m_parent = c;
        TypedArray a = m_parent.obtainStyledAttributes(R.styleable.mygallery);
        m_galleryItemBackground = a.getResourceId(0, 0);
        a.recycle();
        }
    /**
     * Same as the first constructor, except that the superclass receives null instead of the
     * activity's album.
     */
    public GalleryListAdapter(GalleryActivity c, List<SnapImage> items, boolean fake)
        {
        super(c, c.getBravazo(), null, items, "image");
        m_parent = c;
        TypedArray a = m_parent.obtainStyledAttributes(R.styleable.mygallery);
        m_galleryItemBackground = a.getResourceId(0, 0);
        a.recycle();
        }

    public GalleryActivity getParent()
        {
        return (GalleryActivity) m_parent;
        }

    public void setParent(GalleryActivity c)
        {
        m_parent = c;
        }
    
    @Override
    public ViewGroup.LayoutParams getLayoutParams()
        {
        // Measures the display only on the first call; the returned params are always match-parent
        // (-1) in both directions, whatever size is stored.
        if (m_width == 0 || m_height == 0)
            {
            
            WindowManager w = (WindowManager) ((GalleryActivity)m_parent).getSystemService(Context.WINDOW_SERVICE);
            DisplayMetrics metrics = new DisplayMetrics();
            w.getDefaultDisplay().getMetrics(metrics);
            m_width = metrics.widthPixels;
            m_height = metrics.heightPixels;
            }
        return new Gallery.LayoutParams(-1, -1);
        }

    /**
     * Creates the centered play button for a video page, sized 92 dp: at 320 dpi that is 320 / 160
     * * 92 = 184 px square.
     */
    @Override
    public View addVideoControl(SnapImage item)
        {
        ImageButton button = new ImageButton(m_parent);
        button.setId(R.id.button);
        WindowManager w = (WindowManager) m_parent.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        w.getDefaultDisplay().getMetrics(metrics);
        int density = metrics.densityDpi;
        int sizeInPixels = (int) (((float) metrics.densityDpi / 160f) * 92f);
        GalleryActivity parent = (GalleryActivity) m_parent;
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(sizeInPixels, sizeInPixels, Gravity.CENTER);
        button.setLayoutParams(layoutParams);
        
        // In a slideshow the button gets no background and no image, so it draws nothing but still
        // receives clicks.
        if (parent.isSlideshow())
            button.setBackgroundDrawable(null);
        else
            {
            button.setPadding(1, 1, 1, 1);
            button.setBackgroundResource(R.drawable.rounded_video_play);
            button.setImageResource(R.drawable.ic_play_circle_120);
            }
        button.setScaleType(ImageView.ScaleType.FIT_CENTER);
        button.setOnClickListener(this);
        String url = "https://www.flickr.com/photos/" + item.get("owner") + "/" + item.get("id") + "/play/mobile/" + item.get("secret") + "/";
        // TV devices always use the "/play/site/" form; other devices use it only while casting.
        if (!SDKHelper.isTV(m_parent))
            {
            if (GalleryActivity.isCasting())
                url = url.replace("/play/mobile/", "/play/site/");
            }
        else
            url = url.replace("/play/mobile/", "/play/site/");
        button.setTag(url);
        return button;
        }

    /**
     * Styles a page view; the view's tag must be a ViewHolder and its parent a FrameLayout, or the
     * non-black branch fails.
     */
    @Override
    public void buildImageView(View retval)
        {

        // onTouch returns false, so touches still reach the gallery for swiping.
        retval.setOnTouchListener(this);

        // Failures applying the themed background are ignored; the colors set next replace it
        // anyway.
        try
            {
            retval.setBackgroundResource(m_galleryItemBackground);
            }
        catch (Throwable t)
            {

            }
        if (SDKHelper.isLightGallery((GalleryActivity)m_parent))
            retval.setBackgroundColor(m_parent.getResources().getColor(R.color.ef_white));
        else
            retval.setBackgroundColor(m_parent.getResources().getColor(R.color.black));
        retval.setFadingEdgeLength(0);
        retval.setPadding(0, 0, 0, 0);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(m_parent);
        // A slideshow reads "slideshowBackground", manual browsing reads "slideBackground"; with
        // "new_overscan_settings" on, "slideBackground" is used in both cases.
        String slideBackground = ((GalleryActivity) m_parent).isSlideshow() ? prefs.getString("slideshowBackground", "black") : prefs.getString("slideBackground", "black");
        slideBackground = prefs.getBoolean("new_overscan_settings", false) ? prefs.getString("slideBackground", "black") : slideBackground;
        // The final background is transparent, so the black or white set above never shows on this
        // view.
        retval.setBackgroundColor(m_parent.getResources().getColor(R.color.transparent));
        if (!slideBackground.equals("black"))
            {
            ViewHolder holder = (ViewHolder) retval.getTag();
            // Any non-black setting gets one CENTER_CROP ImageView per holder, inserted at index 0
            // so it sits behind the page content.
            if (holder.mImageBackground == null)
                {
                ImageView iv = new ImageView(m_parent);
                iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
                holder.mImageBackground = iv;
                FrameLayout parent = (FrameLayout) retval.getParent();
                parent.addView(iv, 0);
                }
            }
        }
    @Override
    public boolean isFavorite(String id)
        {
        return ((GalleryActivity) m_parent).isFavorite(id);
        }
    @Override
    public void onClick(View v)
        {
        // Ignores taps while an earlier video request is still pending.
        if (m_videoRequestActive)
            {
            Bravazo.log("Video request already active, returning");
            return;
            }
        GalleryActivity parent = (GalleryActivity) m_parent;

        SnapImage item = (SnapImage)getParent().getGallery().getSelectedItem();
        // For a non-video item the button acts as a slideshow control; on TV a DPAD_CENTER
        // key-down is also sent to the activity.
        if (!"video".equals((String) item.get("type")))
            {
            m_videoRequestActive = false;
            parent.videoSlideShow();
            if (SDKHelper.isTV(m_parent))
                m_parent.onKeyDown(KeyEvent.KEYCODE_DPAD_CENTER, new KeyEvent(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER, 0));
            return;
            }

        View subview = ((GalleryActivity) m_parent).getGallery().getSelectedView().findViewById(R.id.button);
        if (!parent.isSlideshow())
            {
            parent.findViewById(R.id.progresslayout).bringToFront();
            parent.findViewById(R.id.progresslayout).setVisibility(View.VISIBLE);

            }

        // A test slideshow skips playback and goes straight back to the slideshow.
        if (parent.isTestSlideshow())
            {
            m_videoRequestActive = false;
            parent.videoSlideShow();
            return;

            }
        if (PhotoUtils.isLocal(item.m_data))
            {
            playVideo(subview, "local");
            return;
            }

        // Builds the cache folder name from album and photo ids, e.g. album 77 and photo 123 give
        // ".77/.123/".
        String photoSetId = "." + (String) parent.getAlbum().get("id") + "/";
        String photoId = "." + item.get("id") + "/";
        photoSetId += photoId;
        File cacheDir = SDKHelper.getPhotoFile(parent, photoSetId);
        String url = item.getURLForType(parent, 1920, parent.getAlbum().getURL((String)item.get("farm")), "image");
        // The name keeps its leading slash; the cache File's getName() drops it again for the
        // lookup below.
        String fileName = url.substring(url.lastIndexOf('/'));
        File cache = new File(cacheDir, fileName);
        cache = SDKHelper.getExistingPhotoFile(parent, photoSetId + cache.getName());
        String path = cache.getAbsolutePath();
        // Replaces the image extension with "_video.mp4", e.g. ".../abc.jpg" becomes
        // ".../abc_video.mp4".
        path = path.substring(0, path.lastIndexOf('.')) + "_video.mp4";
        // Casting always takes the request path, so a cached file is never played while casting.
        if (CastActivity.isCasting() || !new File(path).exists())
            {

            m_videoRequestActive = true;
            // When preloading is enabled and this item is the preloaded one, the preloaded URL is
            // played without starting a task.
            if (RemoteConfig.bool("video_preload") && item.get("id").equals(ExoUtils.getPRELOAD_IMAGE()))
                {
                playVideo(subview, ExoUtils.getPRELOAD_URL());
                }
            else
                {
                PlayVideoTask task = new PlayVideoTask(getParent(), this, subview, parent.getAlbum(), item);
                task.execute();
                }
            }
        else
            {
            Bravazo.log("playing local video: " + path);
            playVideo(subview, path);

            }

        }

    /**
     * Entry point once a source is known; a null URL is rebuilt into the Flickr play URL with the
     * same TV and casting rules as addVideoControl.
     */
    public void playVideo(final View button, String videoURL)
        {
        Bravazo.log("playing video with url: " + videoURL + " " + m_videoRequestActive);

        // The progress overlay is hidden and the request flag cleared before any early return
        // below.
        m_parent.findViewById(R.id.progresslayout).setVisibility(View.GONE);
        m_videoRequestActive = false;
        if (videoURL == null)
            {
            SnapImage item = (SnapImage)getParent().getGallery().getSelectedItem();
            if (item == null)
                {
                ((GalleryActivity)m_parent).videoSlideShow();
                return;
                }
            videoURL = "https://www.flickr.com/photos/" + item.get("owner") + "/" + item.get("id") + "/play/mobile/" + item.get("secret") + "/";
            if (!SDKHelper.isTV(m_parent))
                {
                if (GalleryActivity.isCasting())
                    videoURL = videoURL.replace("/play/mobile/", "/play/site/");
                }
            else
                videoURL = videoURL.replace("/play/mobile/", "/play/site/");
            }

        // Missing selected views fall back to the slideshow; the page content is looked up by a
        // view id equal to the selected position.
        FrameLayout selView = (FrameLayout) getParent().getGallery().getSelectedView();
        if (selView == null)
            {
            ((GalleryActivity)m_parent).videoSlideShow();
            return;
            }
        View myview = selView.findViewById(getParent().getGallery().getSelectedItemPosition());

        if (myview == null)
            {
            ((GalleryActivity)m_parent).videoSlideShow();
            return;
            }
        ViewHolder holder = (ViewHolder) myview.getTag();
        if (holder.m_webView != null)
            holder.m_webView.setVisibility(View.GONE);
        // Stops here if the activity is already destroyed, so no player or activity is started for
        // it.
        if (((GalleryActivity)m_parent).isDestroyed())
            return;
        final SnapImage item = (SnapImage) ((GalleryActivity) m_parent).getGallery().getSelectedItem();
        if (CastActivity.isCasting())
            {
            if (SDKHelper.isLightGallery((GalleryActivity)m_parent))
                selView.setBackgroundColor(m_parent.getResources().getColor(R.color.ef_white));
            else
                selView.setBackgroundColor(m_parent.getResources().getColor(R.color.black));
            if (button != null)
                button.setVisibility(View.GONE);
            myview.setVisibility(View.GONE);

            // A VideoView with id 844 already on the page is stopped and removed, and its current
            // position becomes the offset the cast resumes from.
            int offset = 0;
            View vvv = selView.findViewById(844);
            if (vvv != null && vvv instanceof VideoView)
                {
                VideoView vv = (VideoView) vvv;
                offset = vv.getCurrentPosition();
                vv.stopPlayback();
                vv.setMediaController(null);
                selView.removeView(vvv);
                }

            //Save the original
            String URL = videoURL;
            // The controller drives a CastMediaPlayer and is anchored to the page; only volume
            // keys are forwarded to the activity.
            MediaController controller = new MediaController(m_parent);
            controller.setClickable(false);
            final CastMediaPlayer player = new CastMediaPlayer((GalleryActivity) m_parent);

            controller.setMediaPlayer(player);
            controller.setAnchorView(selView);
            
            controller.setOnKeyListener(new View.OnKeyListener()
                {
    
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event)
                    {
                    if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_MUTE)
                        return m_parent.onKeyDown(keyCode, event);
                    return false;
                    }
                
                });
            // The cast icon is added to the page and carries the controller in its tag.
            ImageView casticon = new ImageView(m_parent);
            casticon.setId(CAST_ICON);
            casticon.setImageResource(R.drawable.casticon);
            ((ViewGroup)myview.getParent()).addView(casticon);
            if (SDKHelper.isLightGallery((GalleryActivity)m_parent))
                ((ViewGroup)myview.getParent()).setBackgroundColor(m_parent.getResources().getColor(R.color.ef_white));
            else
                ((ViewGroup)myview.getParent()).setBackgroundColor(m_parent.getResources().getColor(R.color.black));

            
            casticon.setTag(controller);
            ViewHolder holder2 = (ViewHolder)myview.getTag();
            if (holder2.mImageBackground != null)
                holder2.mImageBackground.setImageBitmap(null);

            try
                {
                // A timeout of Integer.MAX_VALUE keeps the controller on screen; any error while
                // showing it or starting the cast is only logged.
                controller.show(Integer.MAX_VALUE);
                ((GalleryActivity) m_parent).castVideo(controller, CastActivity.cleanURL(URL), ((GalleryActivity) m_parent).getAlbum(), item, offset);
                }
            catch (Throwable t1)
                {
                Bravazo.log("", t1);
                }
            return;
            }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(m_parent);
        // Only local items whose name VLC is chosen for are sent to VLC; the rest fall through to
        // VideoActivity.
        if (PhotoUtils.isLocal(item.m_data) && VideoUtils.isVLC(m_parent, (String)item.get("name")))
            {
            try
                {
                final Intent intent = new Intent(Intent.ACTION_VIEW);
                if (PhotoUtils.isLocal(item.m_data))
                    {
                    // Local files are served over the app's web server, started here if not yet
                    // running, and VLC gets the URL from getVideoURL.
                    if (CastActivity.mSimpleWebServer == null)
                        CastActivity.startWebServer();
                    intent.setDataAndType(Uri.parse(((GalleryActivity) m_parent).getVideoURL(item, videoURL)), "video/*");
                    }
                else
                    {
                    if (!videoURL.startsWith("http"))
                        intent.setDataAndType(SnapFileProvider.getUriForFile(m_parent, "com.bravazo.flickfolio.fileprovider", new File(videoURL)), "video/*");
                    else if (videoURL.startsWith("file://"))
                        {
                        Uri emailImageUri = SnapFileProvider.getUriForFile(m_parent, "com.bravazo.flickfolio.fileprovider", new File(videoURL.replace("file://", "")));
                        Bravazo.log("Sam - using content resolver... " + emailImageUri.toString());
                        intent.setDataAndType(emailImageUri, "video/*");
                        }
                    else
                        intent.setDataAndType(Uri.parse(videoURL), "video/*");
                    }
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                Bravazo.log("Sam - launching vlc on " + intent.getData());
                
                // From Android 13 only the VLC package is set; older versions name VLC's player
                // activity explicitly.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) 
                    {
                    intent.setPackage("org.videolan.vlc");
                    } 
                else 
                    {
                    intent.setComponent(new ComponentName("org.videolan.vlc", "org.videolan.vlc.gui.video.VideoPlayerActivity"));                    
                    }
                m_parent.startActivity(intent);
                
                return;
                }
            catch (ActivityNotFoundException e)
                {
                // When VLC is missing, a store link is chosen, Amazon's on Amazon builds or
                // devices.
                String URL = "market://details?id=org.videolan.vlc";
                if (Constants.AMAZON_STORE || Constants.AMAZON_DEVICE)
                    URL = "amzn://apps/android?p=org.videolan.vlc";
                final String fURL = URL;
                // A slideshow moves on by marking the video completed instead of showing a dialog.
                if (((GalleryActivity) m_parent).isSlideshow())
                    ((GalleryActivity) m_parent).videoCompleted();
                else
                    {

                        // Records that the user was prompted, then offers to open the store page;
                        // "No" does nothing.
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putBoolean("promptedVLC", true);
                        editor.apply();
                        MaterialDialog dialog = null;

                        dialog = new MaterialDialog.Builder(getParent()).title(R.string.app_name).content(R.string.vlc_required).positiveText(R.string.vlc_get).onPositive(new MaterialDialog.SingleButtonCallback()
                            {
                            @Override
                            public void onClick(MaterialDialog materialDialog, DialogAction dialogAction)
                                {
                                Intent myintent = new Intent(Intent.ACTION_VIEW, Uri.parse(fURL));
                                myintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                 m_parent.startActivity(myintent);
                                }
                            }).negativeText(R.string.dialog_no)
                        .onNegative(new MaterialDialog.SingleButtonCallback()
                            {

                            @Override
                            public void onClick(MaterialDialog materialDialog, DialogAction dialogAction)
                                {
                                }
                            }).positiveFocus(true).build();
                        dialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog_corners);
                        dialog.show();

                    }
                }
            }
        else
            {
            // Network items pass the marker "network" and local items their URI; other items keep
            // the URL given.
            if (PhotoUtils.isNetwork(item.m_data))
                videoURL = "network";
            else if (PhotoUtils.isLocal(item.m_data))
                videoURL = PhotoUtils.uri(item.m_data);
            
            ((GalleryActivity)m_parent).onVideoActivity();
            // Mute trace: with music playing and "slideshowMusicPause" off, mute starts true;
            // "duck_music" replaces that with (mute videos && slideshow), so outside a slideshow
            // it becomes false; the last line adds the same condition with OR.
            boolean mute = ((GalleryActivity) m_parent).isPlayingMusic() && !prefs.getBoolean("slideshowMusicPause", false);
            if (prefs.getBoolean("duck_music", false))
                mute = prefs.getBoolean("slideshowMuteVideos", false) && ((GalleryActivity) m_parent).isSlideshow();
            mute = mute || (prefs.getBoolean("slideshowMuteVideos", false) && ((GalleryActivity) m_parent).isSlideshow());
            VideoActivity.startActivity(m_parent, videoURL, ((GalleryActivity) m_parent).isSlideshow(), mute, item);
            }
        }

    /**
     * Checks run in order: the "disable_cache" preference and the remote switch can refuse; a null
     * activity then allows caching.
     */
    public static boolean useVideoCache(GalleryActivity activity, SnapImage item)
        {
        if (PreferenceManager.getDefaultSharedPreferences(Application.sInstance).getBoolean("disable_cache", false))
            return false;
        if (!RemoteConfig.bool("video_cache_enabled"))
            return false;
        if (activity == null)
            return true;
        // Business accounts double the limit: a limit of 50 becomes 100, so a slideshow of 120
        // items is refused.
        long maxItems = RemoteConfig.number("video_cache_max_count");
        if (IAP.isBusiness(activity))
            maxItems = maxItems * 2;
        if (activity.isSlideshow() && activity.getGallery() != null && activity.getGallery().getAdapter() != null && activity.getGallery().getCount() > maxItems)
            return false;
        if (activity.isSlideshow() && !RemoteConfig.bool("video_cache_allow_slideshow"))
            return false;
        // Beyond that, slideshows are allowed, and manual viewing only when
        // "video_cache_allow_manual" is on.
        return activity.isSlideshow() || RemoteConfig.bool("video_cache_allow_manual");
        }

    /**
     * Never consumes touches, so the gallery's own handling still runs.
     */
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent)
        {

        return false;
        }

    }
