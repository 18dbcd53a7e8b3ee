package com.bravazo.flickfolio;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.PixelCopy;
import android.view.ScaleGestureDetector;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.view.WindowCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.media3.common.C;
import androidx.media3.common.ErrorMessageProvider;
import androidx.media3.common.ForwardingPlayer;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.VideoSize;
import androidx.media3.datasource.DataSource;
import androidx.media3.exoplayer.ExoPlaybackException;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;
import androidx.media3.exoplayer.source.preload.PreloadMediaSource;
import androidx.media3.ui.PlayerControlView;
import androidx.media3.ui.PlayerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.bravazo.flickfolio.adapters.GalleryListAdapter;
import com.bravazo.flickfolio.data.SnapAlbum;
import com.bravazo.flickfolio.data.SnapImage;
import com.bravazo.flickfolio.operations.Bravazo;
import com.bravazo.flickfolio.tasks.CommonGetImageAsyncTask;
import com.bravazo.flickfolio.tasks.PlayVideoTask;
import com.bravazo.sharedlibrary.Analytics;
import com.bravazo.sharedlibrary.BitmapUtils;
import com.bravazo.sharedlibrary.EmptyAudioFocusChangeListener;
import com.bravazo.sharedlibrary.ExoUtils;
import com.bravazo.sharedlibrary.IAP;
import com.bravazo.sharedlibrary.LoadSMBPhotos;
import com.bravazo.sharedlibrary.MusicUtils;
import com.bravazo.sharedlibrary.OverlayHelper;
import com.bravazo.sharedlibrary.PhotoUtils;
import com.bravazo.sharedlibrary.RemoteConfig;
import com.bravazo.sharedlibrary.ReviewUtils;
import com.bravazo.sharedlibrary.SwipeDismissTouchListener;
import com.bravazo.sharedlibrary.SystemUtils;
import com.bravazo.sharedlibrary.ZoomImageView;

import fr.castorflex.android.circularprogressbar.CircularProgressDrawable;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import kotlin.jvm.functions.Function0;

/**
 * Holds at most one player at a time in mExoPlayer; the paths that drop it go through
 * releaseExoPlayer, so removing the listener, unbinding the view, resetting zoom and abandoning
 * audio focus happen together.
 */
public class VideoActivity extends SnapCompatLockActivity
{
    /**
     * Counts onCreate calls for the life of the process; it is written to a Crashlytics custom key
     * and included in the initVideo log line.
     */
    public static long mCount = 0;
    /**
     * Position seen by the slideshow watchdog on its last tick. It is set back to -1 whenever
     * playback stops, so a pause cannot later look like a stall: after a resume, the first tick
     * only records a fresh position.
     */
    public static long mLastCheckedPosition = -1;
    /**
     * Set in startActivity and cleared on completion, on back and when a playback error is
     * reported.
     */
    public static boolean mShowingVideo = false;
    public static boolean mBackPressed = false;
    /**
     * Gallery that launched the player. It is static so captions, forecasts, preloading,
     * thumbnails and navigation can reach it. It is cleared on back and on a normal exit, but kept
     * while moving to the next video.
     */
    public static GalleryActivity sGalleryActivity = null;
    /**
     * Main-thread handler created in onCreate and nulled in onDestroy; posted work checks it for
     * null first, so nothing is queued after teardown.
     */
    Handler mPostHandler = null;
    /**
     * Number of failed videos in a row. It is reset when a non-slideshow video starts and when one
     * completes without error. postComplete stops advancing once it passes 4.
     */
    public static int sVideoErrors = 0;
    /**
     * Used both as the intent extra key for the url and as the saved-state key for it.
     */
    private static final String PROPERTY_URL = "url";
    /**
     * Saved-state keys only; initVideo reads them back to seek when the activity is recreated.
     */
    private static final String PROPERTY_VIDEO_POSITION = "position";
    private static final String PROPERTY_VIDEO_WINDOW = "window.index";
    private static final String PROPERTY_SLIDESHOW = "slideshow";
    /**
     * Zoom is clamped to 1x to 6x; MIN_VIDEO_ZOOM is also the reset value.
     */
    private static final float MIN_VIDEO_ZOOM = 1.0f;
    private static final float MAX_VIDEO_ZOOM = 6.0f;
    /**
     * Any scale at or below 1.02 counts as unzoomed and snaps back to exactly 1. For example, a
     * pinch that ends at 1.01 clears the zoom, so panning and tap handling do not stay active for
     * an invisible zoom.
     */
    private static final float VIDEO_ZOOM_RESET_THRESHOLD = 1.02f;
    /**
     * While true, onPause and onResume pause and resume the gallery's background music. It is set
     * false before finishing so that leaving the player does not toggle the music again.
     */
    private boolean mPauseMusic = true;
    private FrameLayout mLayout;
    private String mId;
    private ImageButton mMuteButton = null;
    /**
     * True until the first frame is rendered. While true, touches skip zoom handling and the
     * slideshow watchdog treats a timeout as a failure to start.
     */
    public boolean mFirstRender = true;
    private ProgressBar mProgress;
    /**
     * Scheduled only when slideshow repeat is enabled; cancelRepeat stops it in onDestroy.
     */
    TimerTask mRepeatTimer = null;
    TimerTask mHideControlsTimer = null;
    /**
     * Runs the slideshow watchdog; onPlayerError and onDestroy clear its queued checks.
     */
    Handler mSlideshowHandler;
    OverlayHelper mOverlayHelper = null;
    /**
     * Focus request object from the legacy focus path on API 28+, kept so releaseExoPlayer can
     * abandon the same request.
     */
    public Object mAudioRequest = null;
    /**
     * Set in initVideo only when a preloaded source is used, from whether that preload was still
     * in progress. When true, the gallery's current-video button is hidden while playing and shown
     * again on leaving.
     */
    public boolean mPreloadReady = false;
    public boolean mUsingSurfaceView = false;
    /**
     * Listener from the legacy focus path before API 28; releaseExoPlayer abandons focus with it.
     */
    public EmptyAudioFocusChangeListener mAudioFocusListener = null;
    /**
     * Last bundle from onCreate or onSaveInstanceState. resumeExoPlayer rebuilds the player only
     * when this holds a url, so a fresh launch relies on postCreate instead.
     */
    private Bundle mSavedInstanceState;
    private String mUrl;
    private ExoPlayer mExoPlayer;
    private MediaSource mExoMediaSource;
    private Player.Listener mListener;
    private PlayerView mExoPlayerView;
    private SnapImage mImage;
    private AudioManager mAudioManager;
    private AudioManager.OnAudioFocusChangeListener mFocusChangeListener;
    private AudioFocusRequest mAudioFocusRequest;
    private VideoZoomTouchListener mVideoZoomTouchListener;
    /**
     * Zoom transform applied to the zoom target with the pivot at its top-left corner; the
     * translations are in pixels of the player's coordinate space.
     */
    private float mVideoZoomScale = MIN_VIDEO_ZOOM;
    private float mVideoZoomTranslateX = 0;
    private float mVideoZoomTranslateY = 0;
    /**
     * True when a transient focus loss paused a video that was playing, so the next focus gain
     * resumes it.
     */
    private boolean mResumeOnFocusGain = false;
    /**
     * Set on the first duck. mVolumeBeforeAudioFocusDuck keeps the volume from before that duck,
     * so focus gain restores it rather than the ducked value.
     */
    private boolean mDuckedForAudioFocus = false;
    private float mVolumeBeforeAudioFocusDuck = 1.0f;

    /**
     * Launches the player for a request code the caller's onActivityResult receives. image must be
     * non-null because its id is read straight away. Animations are turned off on both the intent
     * and the caller.
     */
    public static void startActivity(Activity activity, String url, boolean slideshow, boolean mute, SnapImage image)
    {
        if (activity != null)
        {
            // Flags are reset before launch. The gallery is stored only when the caller is a
            // GalleryActivity; any other caller leaves the previous static value in place.
            mBackPressed = false;
            mShowingVideo = true;
            if (activity instanceof GalleryActivity)
            {
                sGalleryActivity = (GalleryActivity)activity;
            }
            Intent intent = new Intent();
            intent.setClass(activity, VideoActivity.class);
            intent.putExtra(PROPERTY_URL, url);
            intent.putExtra(PROPERTY_SLIDESHOW, slideshow);
            intent.putExtra("mute",mute);
            intent.putExtra("id", (String)image.get("id"));
            intent.putExtra("image", image);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            activity.overridePendingTransition (0, 0);
            activity.startActivityForResult(intent, 745);
        }
    }

    /**
     * Saves the resume position with a timestamp (recentOnly true), so coming back within two
     * minutes resumes silently. Before API 24 the player is released here. From API 24 that waits
     * for onStop, because the activity can stay visible while paused, for example in multi-window.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        saveResumeTime(true);
        if (mExoPlayer != null && Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
        {
            releaseExoPlayer();
        }
        if (mPauseMusic)
            pauseBackgroundMusic();
    }

    /**
     * Before API 24 the player is rebuilt here, to pair with onPause; from API 24, onStart does
     * it. resumeExoPlayer acts only when a saved bundle with a url exists.
     */
    @Override
    public void onResume()
    {
        super.onResume();
        if (mExoPlayer == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
        {
            resumeExoPlayer();
        }
        if (mPauseMusic)
            playBackgroundMusic();
    }

    /**
     * The position is stored as an int of milliseconds. Keeping the bundle in mSavedInstanceState
     * lets a later onStart or onResume in the same instance rebuild the player after onStop
     * released it.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (mExoPlayer != null)
        {
	        outState.putInt(PROPERTY_VIDEO_POSITION, (int)mExoPlayer.getCurrentPosition());
	        outState.putInt(PROPERTY_VIDEO_WINDOW, mExoPlayer.getCurrentWindowIndex());
        }
        outState.putString(PROPERTY_URL, mUrl);
        mSavedInstanceState = outState;
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // API 24+ pairs player creation with onStart and release with onStop.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
        {
            resumeExoPlayer();
        }
    }

    @Override
    protected void onStop()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
        {
            releaseExoPlayer();
        }
        super.onStop();
    }

    /**
     * Undoes everything initVideo attached. Each step is wrapped so that one failure is logged
     * instead of ending the activity.
     */
    private void releaseExoPlayer()
    {
        try
        {
            // When leaving a video whose preload was in progress, outside a slideshow and not
            // through next or swipe, the gallery gets its current-video button back.
            if (sGalleryActivity != null && mPreloadReady && getIntent() != null && !getIntent().getBooleanExtra("slideshow", false) && !mNextVideoButtonPress)
            {
                sGalleryActivity.showCurrentVideoButton(true);
            }
            if (mExoPlayer != null)
            {
                // Zoom is reset while the view still exists, so the next player starts unscaled.
                resetVideoZoom();
                // The listener is removed before release, so no completion or error callbacks
                // reach this activity for a player being torn down.
                mExoPlayer.removeListener(mListener);
                ExoUtils.releaseExoPlayer(this, mExoPlayer);
                try
                {
                    // Unbinding the view has its own try, so a failure there still lets the fields
                    // be nulled and focus be abandoned.
                    mExoPlayerView.setPlayer(null);
                } catch (Throwable e)
                {
                    Bravazo.log("", e);
                }
                mListener = null;
                mExoPlayer = null;
                // The remote flag chooses which focus path was used when the player started. The
                // new path abandons what requestVideoAudioFocus stored. The legacy path abandons
                // only when music is disabled, using whichever request object was kept.
                if (RemoteConfig.bool("new_audio_focus"))
                {
                    abandonVideoAudioFocus();
                }
                else
                {
                    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                    if (!MusicUtils.isMusicEnabled(this))
                    {
                        AudioManager audioManager = (AudioManager) getApplicationContext().getSystemService(AUDIO_SERVICE);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && mAudioRequest instanceof AudioFocusRequest)
                        {
                            audioManager.abandonAudioFocusRequest((AudioFocusRequest) mAudioRequest);
                        }
                        else if (mAudioFocusListener != null)
                        {
                            audioManager.abandonAudioFocus(mAudioFocusListener);
                        }
                    }
                }
            }
        } catch (Throwable e)
        {
            Bravazo.log("", e);
        }
    }

    /**
     * Returns true when focus was granted or nothing needs requesting: the video is muted, or
     * focus is already held because a listener or request is still stored. initVideo treats false
     * as "other audio is playing". abandonVideoAudioFocus clears the stored objects so a later
     * call requests focus again.
     */
    private boolean requestVideoAudioFocus(boolean mayDuck)
    {
        if (getIntent().getBooleanExtra("mute", false))
        {
            return true;
        }

        if (mFocusChangeListener != null || mAudioFocusRequest != null)
        {
            return true;
        }

        mAudioManager = (AudioManager) getApplicationContext().getSystemService(AUDIO_SERVICE);
        // With mayDuck, other apps may keep playing at lower volume instead of pausing.
        int focusGain = mayDuck ? AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK : AudioManager.AUDIOFOCUS_GAIN_TRANSIENT;
        mFocusChangeListener =
                focusChange ->
                {
                    // Focus events that arrive after the player has been released are ignored.
                    if (mExoPlayer == null)
                    {
                        return;
                    }

                    switch (focusChange)
                    {
                        case AudioManager.AUDIOFOCUS_GAIN:
                            // Playback resumes only if a transient loss paused a video that was
                            // playing, and volume is restored only if it had been ducked.
                            if (mResumeOnFocusGain && !mExoPlayer.isPlaying())
                            {
                                mExoPlayer.play();
                            }
                            if (mDuckedForAudioFocus)
                            {
                                mExoPlayer.setVolume(mVolumeBeforeAudioFocusDuck);
                                mDuckedForAudioFocus = false;
                            }
                            mResumeOnFocusGain = false;
                            break;

                        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                            // Records whether the video was playing before the pause, so a later
                            // gain resumes only in that case.
                            mResumeOnFocusGain = mExoPlayer.isPlaying();
                            mExoPlayer.pause();
                            break;

                        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                            // The original volume is saved on the first duck only; repeated duck
                            // events would otherwise record the already lowered volume. Volume is
                            // capped at 0.2: from 1.0 it drops to 0.2, while 0.1 stays 0.1.
                            if (!mDuckedForAudioFocus)
                            {
                                mVolumeBeforeAudioFocusDuck = mExoPlayer.getVolume();
                                mDuckedForAudioFocus = true;
                            }
                            mExoPlayer.setVolume(Math.min(mVolumeBeforeAudioFocusDuck, 0.2f));
                            break;

                        case AudioManager.AUDIOFOCUS_LOSS:
                            // A permanent loss pauses without auto-resume and forgets the duck,
                            // leaving the current volume as it is.
                            mResumeOnFocusGain = false;
                            mDuckedForAudioFocus = false;
                            mExoPlayer.pause();
                            break;
                    }
                };

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            // On API 26+ the request object is stored so abandonVideoAudioFocus can release
            // exactly this request. Delayed gain is refused, so the result is either granted or
            // failed at once.
            AudioAttributes audioAttribute = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MOVIE)
                    .build();

            mAudioFocusRequest =
                    new AudioFocusRequest.Builder(focusGain)
                            .setAudioAttributes(audioAttribute)
                            .setAcceptsDelayedFocusGain(false)
                            .setOnAudioFocusChangeListener(mFocusChangeListener)
                            .build();

            int status = mAudioManager.requestAudioFocus(mAudioFocusRequest);
            return status == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }
        else
        {
            // Before API 26 focus is requested on the music stream with the same listener, which
            // is kept for abandoning.
            int status = mAudioManager.requestAudioFocus(mFocusChangeListener, AudioManager.STREAM_MUSIC, focusGain);
            return status == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }
    }

    /**
     * Does nothing if focus was never requested, since mAudioManager is set only by the request.
     * It clears all stored focus state even when abandoning throws, so the next request starts
     * clean.
     */
    private void abandonVideoAudioFocus()
    {
        if (mAudioManager == null)
        {
            return;
        }

        try
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && mAudioFocusRequest != null)
            {
                mAudioManager.abandonAudioFocusRequest(mAudioFocusRequest);
            }
            else if (mFocusChangeListener != null)
            {
                mAudioManager.abandonAudioFocus(mFocusChangeListener);
            }
        } catch (Throwable e)
        {
            Bravazo.log("", e);
        }

        mAudioFocusRequest = null;
        mFocusChangeListener = null;
        mResumeOnFocusGain = false;
        mDuckedForAudioFocus = false;
    }

    /**
     * Rebuilds the player from the saved url. initVideo then seeks to the saved position held in
     * the same bundle.
     */
    private void resumeExoPlayer()
    {
        if (mSavedInstanceState != null)
        {
            String url = mSavedInstanceState.getString(PROPERTY_URL);
            if (url != null)
            {
                initVideo(url);
                mExoPlayerView.onResume();
            }
        }
    }

    /**
     * Safe to call repeatedly: the task is cancelled and the field nulled.
     */
    public void cancelHide()
    {
        if (mHideControlsTimer != null)
        {
            mHideControlsTimer.cancel();
            mHideControlsTimer = null;
        }
    }

    public void cancelRepeat()
    {
        if (mRepeatTimer != null)
        {
            mRepeatTimer.cancel();
            mRepeatTimer = null;
        }
    }

    /**
     * mSavedInstanceState is set before super.onCreate so every later step sees it. The layout and
     * player view are built here, but playback starts only in postCreate.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        mSavedInstanceState = savedInstanceState;
        super.onCreate(savedInstanceState);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q)
        {
            // On API 29+ the player is always shown in dark mode, whatever the app theme.
            getDelegate().setLocalNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        }


        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);


        ++mCount;
        FirebaseCrashlytics.getInstance().setCustomKey("v_count", mCount);

        mPostHandler = new Handler();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Edge-to-edge follows the gallery's setting, and only on API 28+.
        if (sGalleryActivity != null && sGalleryActivity.mEdgeToEdge && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
        {
            WindowCompat.setDecorFitsSystemWindows(getWindow(), false);

            // On Android 15+ the navigation bar is made translucent. Earlier versions draw the bar
            // background themselves in a semi-transparent color.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM)
            {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            }
            else
            {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                getWindow().setNavigationBarColor(Color.parseColor("#98000000"));
            }

            getWindow().getAttributes().layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        }

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

        mImage = (SnapImage) getIntent().getSerializableExtra("image");

        // Starting a non-slideshow video clears the failure streak, so the stop rule in
        // postComplete counts only failures in a row within a slideshow.
        if (!getIntent().getBooleanExtra("slideshow", false))
        {
            sVideoErrors = 0;
        }

        boolean surfaceView = false;

        // SurfaceView is the default off TV. On TV it is used only when the accelerate_tvs flag is
        // on and the API is not 24 or 25. For example, a TV on API 24 gets TextureView unless
        // force_surfaceview is set.
        if (!SDKHelper.isTV(this) || (RemoteConfig.bool("accelerate_tvs") && (Build.VERSION.SDK_INT < Build.VERSION_CODES.N || Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1)))
        {
            surfaceView = true;
        }

        // User preferences override the default, with force_surfaceview checked first.
        if (settings.getBoolean("force_surfaceview", false))
        {
            surfaceView = true;
        }
        else if (settings.getBoolean("force_textureview", false))
        {
            surfaceView = false;
        }

        String rotation = settings.getString("rotatetv", "0");
        // Any rotation other than "0" forces TextureView even over force_surfaceview, since the
        // player view is rotated with setRotation later on.
        if (!rotation.equals("0"))
        {
            Bravazo.log("Rotation, so changing to textureview");
            surfaceView = false;
        }
        Bravazo.log("Using surfaceview: " + surfaceView);
        if (surfaceView)
        {
            mUsingSurfaceView = true;
            // SurfaceView layouts use a translucent window format.
            getWindow().setFormat(PixelFormat.TRANSLUCENT);
            setContentView(R.layout.video);
        }
        else
        {
            setContentView(R.layout.video_textureview);
        }

        setTitle("");

        if (!SDKHelper.isTV(this))
        {
            // On phones and tablets the action bar gets a transparent background and up
            // navigation.
            findViewById(R.id.actionbar).setBackground(new ColorDrawable(getResources().getColor(R.color.transparent_background)));
            SDKHelper.homeUp(this);
        }

        View l = findViewById(R.id.content);

        // The calibrate preference pads the controller's parent equally on all four sides, in
        // pixels.
        int calibrate = settings.getInt("calibrate", 0);
        findViewById(R.id.mediacontroller_parent).setPadding(calibrate, calibrate, calibrate, calibrate);

        mUrl = getIntent().getStringExtra("url");
        mId = getIntent().getStringExtra("id");

        mLayout = (FrameLayout) findViewById(R.id.content);

        mExoPlayerView = (PlayerView) findViewById(R.id.playerView);
        // The controller hides after 1500 ms, and is not shown automatically when playback starts.
        mExoPlayerView.setControllerShowTimeoutMs(1500);
        // When the controller appears, the slideshow overlay is hidden; when it goes, the overlay
        // returns and the system bars are dimmed again. A pending hide timer is cancelled on each
        // change.
        mExoPlayerView.setControllerVisibilityListener(new PlayerControlView.VisibilityListener()
        {
            @Override
            public void onVisibilityChange(int visibility)
            {
                cancelHide();
                if (visibility == View.VISIBLE)
                {
                    if (mOverlayHelper != null)
                        mOverlayHelper.hideOverlay();
                    if (!mExoPlayerView.isControllerFullyVisible())
                        lightsOn();
                }
                else
                {
                    if (mOverlayHelper != null)
                        mOverlayHelper.showOverlay();
                    lightsOut();
                }
            }
        });

        mExoPlayerView.setErrorMessageProvider(new ExoErrorMessageProvider());

        mExoPlayerView.requestFocus();
        // The screen stays on unless this is a slideshow and the user turned off
        // slideshowScreenOn.
        if (getIntent() != null && getIntent().getBooleanExtra("slideshow", false) && !settings.getBoolean("slideshowScreenOn", true))
        {
            mExoPlayerView.setKeepScreenOn(false);
        }
        else
        {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            mExoPlayerView.setKeepScreenOn(true);
        }
        mExoPlayerView.setShowNextButton(false);
        mExoPlayerView.setShowPreviousButton(false);
        mExoPlayerView.setShowSubtitleButton(true);
        mExoPlayerView.setControllerAutoShow(false);

        // the mute button goes into the row of the player's control buttons
        ViewGroup toolbar = (ViewGroup)mExoPlayerView.findViewById(2131362261).getParent();
        // The starting icon follows the mute extra; initVideo sets the matching volume.
        mMuteButton = new ImageButton(this);
        if (getIntent().getBooleanExtra("mute", false))
        {
            mMuteButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_muted));
        }
        else
        {
            mMuteButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_unmuted));
        }
        mMuteButton.setBackground(getResources().getDrawable(R.drawable.focused_gray));

        mMuteButton.setPadding(SDKHelper.scaleToDPI(this,12), 0, SDKHelper.scaleToDPI(this,12), 0);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
        params.gravity = Gravity.CENTER;
        mMuteButton.setLayoutParams(params);
        mMuteButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // A volume below 0.1 counts as muted, so a click sets it to 1; any other volume,
                // including a ducked 0.2, is set to 0.
                if (mExoPlayer != null && mExoPlayer.getVolume() < (float).1)
                {
                    if (mExoPlayer != null)
                    {
                        mExoPlayer.setVolume(1);
                        mMuteButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_unmuted));
                    }
                }
                else
                {
                    if (mExoPlayer != null)
                    {
                        mExoPlayer.setVolume(0);
                        mMuteButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_muted));
                    }
                }
            }
        });
        // Index 1 puts the mute button second in the controller's button row.
        toolbar.addView(mMuteButton,1);
        // hasNextVideoButton returns true here, so this button is always added. On TV it is a next
        // button that runs onNextVideo; elsewhere it is a 48dp close button that runs
        // onBackPressed.
        if (!SDKHelper.isTV(this) || hasNextVideoButton())
        {
            ImageButton nextVideo = new ImageButton(this);
            FrameLayout.LayoutParams params1;
            if (SDKHelper.isTV(this))
            {
                nextVideo.setBackground(getResources().getDrawable(R.drawable.focused_gray));
                nextVideo.setPadding(SDKHelper.scaleToDPI(this, 12), 0, SDKHelper.scaleToDPI(this, 12), 0);
                nextVideo.setImageDrawable(getResources().getDrawable(android.R.drawable.ic_media_next));
                nextVideo.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        onNextVideo();
                    }
                });
                params1 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            }
            else
            {
                nextVideo.setBackground(getResources().getDrawable(R.drawable.gallery_bottom_toolbar_button));
                int padding = SDKHelper.scaleToDPI(this, 12);
                nextVideo.setPadding(padding, padding, padding, padding);
                nextVideo.setImageDrawable(getResources().getDrawable(com.bravazo.sharedlibrary.R.drawable.ic_close_panel));
                nextVideo.setContentDescription(getString(R.string.dialog_close));
                nextVideo.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        onBackPressed();
                    }
                });
                int size = SDKHelper.scaleToDPI(this, 48);
                params1 = new FrameLayout.LayoutParams(size, size);
            }
            // The button is placed at the end of the action bar, vertically centered, with a 16dp
            // right margin.
            FrameLayout layout = (FrameLayout)findViewById(R.id.actionbarLayout);
            params1.rightMargin = SDKHelper.scaleToDPI(this,16);
            params1.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
            layout.addView(nextVideo, params1);
        }

        mExoPlayerView.setRepeatToggleModes(2);

        rotation = settings.getString("rotatetv", "0");
        // Rotation is applied only on business, trial or limited business plans. Width and height
        // are swapped before rotating, so on a 1920x1080 display the view becomes 1080x1920 and,
        // turned 90 degrees, fills the screen.
        if (rotation.equals("90") && (IAP.isBusiness(this) || IAP.isTrial(this) || IAP.isLimitedBusiness(this)))
        {
            WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            DisplayMetrics metrics = new DisplayMetrics();
            wm.getDefaultDisplay().getMetrics(metrics);
            mExoPlayerView.setLayoutParams(new FrameLayout.LayoutParams(metrics.heightPixels, metrics.widthPixels, Gravity.CENTER));
            mExoPlayerView.setRotation(90);
        }
        else if (rotation.equals("270") && (IAP.isBusiness(this) || IAP.isTrial(this) || IAP.isLimitedBusiness(this)))
        {
            WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            DisplayMetrics metrics = new DisplayMetrics();
            wm.getDefaultDisplay().getMetrics(metrics);
            mExoPlayerView.setLayoutParams(new FrameLayout.LayoutParams(metrics.heightPixels, metrics.widthPixels, Gravity.CENTER));
            mExoPlayerView.setRotation(270);
        }

        // A 50dp centered spinner placed above the player. The listener hides it once playback is
        // ready or playing.
        mProgress = new ProgressBar(this);
        mProgress.setIndeterminateDrawable(new CircularProgressDrawable.Builder(this).color(getResources().getColor(R.color.accent)).sweepSpeed(1).strokeWidth(SDKHelper.scaleToDPI(this,4)).style(CircularProgressDrawable.STYLE_ROUNDED).build());
        FrameLayout.LayoutParams params1 = new FrameLayout.LayoutParams(SDKHelper.scaleToDPI(this,50), SDKHelper.scaleToDPI(this,50));
        params1.gravity = Gravity.CENTER;
        mProgress.setLayoutParams(params1);
        mLayout.addView(mProgress);
        mProgress.bringToFront();

        lightsOut();


        // A SurfaceView is pushed 8000px down with drawing off until the first frame, when
        // onRenderedFirstFrame moves it back. postCreate waits for surfaceCreated, so the player
        // gets a surface to render into. Any other view, or a TextureView layout, starts at once.
        if (mUsingSurfaceView)
        {
            View view = mExoPlayerView.getVideoSurfaceView();
            if (!(view instanceof SurfaceView))
            {
                postCreate();
            }
            else
            {
                // keep the surface off screen and wait for it before starting playback
                SurfaceView videoSurfaceView = (SurfaceView) view;
                videoSurfaceView.setTranslationY(8000.0f);
                videoSurfaceView.setWillNotDraw(true);
                SurfaceHolder holder = videoSurfaceView.getHolder();

                videoSurfaceView.setKeepScreenOn(true);
                holder.setKeepScreenOn(true);
                // surfaceCreated can fire again whenever the surface is recreated, and each time
                // it calls postCreate.
                holder.addCallback(new SurfaceHolder.Callback()
                {
                    @Override
                    public void surfaceCreated(@NonNull SurfaceHolder surfaceHolder)
                    {
                        postCreate();
                    }

                    @Override
                    public void surfaceChanged(@NonNull SurfaceHolder surfaceHolder, int i, int i1, int i2)
                    {

                    }

                    @Override
                    public void surfaceDestroyed(@NonNull SurfaceHolder surfaceHolder)
                    {

                    }
                });
            }
        }
        else
            postCreate();
    }

    /**
     * Starts playback through initVideo, then sets up the slideshow overlay. It also hides the
     * whole layout off-screen until the first frame, in a slideshow or when a preload is in
     * progress.
     */
    public void postCreate()
    {
        final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

        initVideo(mUrl);
        Intent intent = getIntent();
        if (intent != null && intent.getBooleanExtra("slideshow", false))
        {
            // Moving the layout 8000px down keeps the previous screen visible until
            // onRenderedFirstFrame moves it back.
            mLayout.setTranslationY(8000.0f);

            if (settings.getBoolean("videoWidgets", true))
            {
                // One-element arrays act as flags the anonymous callback can change. Each reuse
                // method therefore copies from the gallery at most once and returns false on every
                // later call.
                final boolean reuseCurrent[] =  new boolean[]{true};
                final boolean reuseForecast[] =  new boolean[]{true};
                mOverlayHelper = new OverlayHelper(this, new OverlayHelper.Callback()
                {
                    @Override
                    public void loadSlideshowCaption(boolean force)
                    {
                        try
                        {
                            GalleryActivity.fillSlideshowCaption(VideoActivity.this, VideoActivity.sGalleryActivity, force);
                        } catch (Throwable e)
                        {
                            Bravazo.log("", e);
                        }
                    }

                    @Override
                    public boolean reuseCurrent()
                    {
                        // Copies the gallery's caption texts into this activity's caption views,
                        // and returns true only when the gallery's subject text is non-empty and
                        // the copy happened.
                        if (!reuseCurrent[0])
                        {
                            return false;
                        }
                        reuseCurrent[0] = false;
                        if (sGalleryActivity != null)
                        {
                            TextView subject = (TextView) findViewById(R.id.passepartout_caption_subject);
                            TextView description = (TextView) findViewById(R.id.passepartout_caption_description);
                            TextView subject_a = (TextView) sGalleryActivity.findViewById(R.id.passepartout_caption_subject);
                            TextView description_a = (TextView) sGalleryActivity.findViewById(R.id.passepartout_caption_description);
                            if (subject_a != null && description_a != null && !subject_a.getText().equals(""))
                            {
                                subject.setText(subject_a.getText());
                                description.setText(description_a.getText());
                                return true;
                            }
                        }
                        return false;
                    }

                    @Override
                    public boolean reuseForecast()
                    {
                        if (!reuseForecast[0])
                        {
                            return false;
                        }
                        reuseForecast[0] = false;
                        if (sGalleryActivity != null)
                        {
                            try
                            {
                                // Copies four forecast rows of day, description and temperature
                                // from the gallery. It checks only the Monday row container and
                                // the four description views for null. Any other missing view
                                // throws, and the exception is caught and logged, giving false.
                                View forecastMonday = findViewById(R.id.forecast_monday);
                                View forecastTuesday = findViewById(R.id.forecast_tuesday);
                                View forecastWednesday = findViewById(R.id.forecast_wednesday);
                                View forecastThursday = findViewById(R.id.forecast_thursday);
                                TextView day_monday = (TextView) forecastMonday.findViewById(R.id.forecast_row_day);
                                TextView day_tuesday = (TextView) forecastTuesday.findViewById(R.id.forecast_row_day);
                                TextView day_wednesday = (TextView) forecastWednesday.findViewById(R.id.forecast_row_day);
                                TextView day_thursday = (TextView) forecastThursday.findViewById(R.id.forecast_row_day);
                                TextView desc_monday = (TextView) forecastMonday.findViewById(R.id.forecast_row_description);
                                TextView desc_tuesday = (TextView) forecastTuesday.findViewById(R.id.forecast_row_description);
                                TextView desc_wednesday = (TextView) forecastWednesday.findViewById(R.id.forecast_row_description);
                                TextView desc_thursday = (TextView) forecastThursday.findViewById(R.id.forecast_row_description);
                                TextView temp_monday = (TextView) forecastMonday.findViewById(R.id.forecast_row_temp);
                                TextView temp_tuesday = (TextView) forecastTuesday.findViewById(R.id.forecast_row_temp);
                                TextView temp_wednesday = (TextView) forecastWednesday.findViewById(R.id.forecast_row_temp);
                                TextView temp_thursday = (TextView) forecastThursday.findViewById(R.id.forecast_row_temp);
                                View forecastMonday_a = sGalleryActivity.findViewById(R.id.forecast_monday);
                                View forecastTuesday_a = sGalleryActivity.findViewById(R.id.forecast_tuesday);
                                View forecastWednesday_a = sGalleryActivity.findViewById(R.id.forecast_wednesday);
                                View forecastThursday_a = sGalleryActivity.findViewById(R.id.forecast_thursday);
                                if (forecastMonday_a != null)
                                {
                                    TextView day_monday_a = (TextView) forecastMonday_a.findViewById(R.id.forecast_row_day);
                                    TextView day_tuesday_a = (TextView) forecastTuesday_a.findViewById(R.id.forecast_row_day);
                                    TextView day_wednesday_a = (TextView) forecastWednesday_a.findViewById(R.id.forecast_row_day);
                                    TextView day_thursday_a = (TextView) forecastThursday_a.findViewById(R.id.forecast_row_day);
                                    TextView desc_monday_a = (TextView) forecastMonday_a.findViewById(R.id.forecast_row_description);
                                    TextView desc_tuesday_a = (TextView) forecastTuesday_a.findViewById(R.id.forecast_row_description);
                                    TextView desc_wednesday_a = (TextView) forecastWednesday_a.findViewById(R.id.forecast_row_description);
                                    TextView desc_thursday_a = (TextView) forecastThursday_a.findViewById(R.id.forecast_row_description);
                                    TextView temp_monday_a = (TextView) forecastMonday_a.findViewById(R.id.forecast_row_temp);
                                    TextView temp_tuesday_a = (TextView) forecastTuesday_a.findViewById(R.id.forecast_row_temp);
                                    TextView temp_wednesday_a = (TextView) forecastWednesday_a.findViewById(R.id.forecast_row_temp);
                                    TextView temp_thursday_a = (TextView) forecastThursday_a.findViewById(R.id.forecast_row_temp);
                                    if (desc_monday_a != null  && desc_tuesday_a != null && desc_wednesday_a != null && desc_thursday_a != null && !desc_monday_a.getText().equals(""))
                                    {
                                        day_monday.setText(day_monday_a.getText());
                                        day_tuesday.setText(day_tuesday_a.getText());
                                        day_wednesday.setText(day_wednesday_a.getText());
                                        day_thursday.setText(day_thursday_a.getText());
                                        desc_monday.setText(desc_monday_a.getText());
                                        desc_tuesday.setText(desc_tuesday_a.getText());
                                        desc_wednesday.setText(desc_wednesday_a.getText());
                                        desc_thursday.setText(desc_thursday_a.getText());
                                        temp_monday.setText(temp_monday_a.getText());
                                        temp_tuesday.setText(temp_tuesday_a.getText());
                                        temp_wednesday.setText(temp_wednesday_a.getText());
                                        temp_thursday.setText(temp_thursday_a.getText());
                                        return true;
                                    }
                                }
                            } catch (Throwable e)
                            {
                                Bravazo.log("", e);
                            }
                        }
                        return false;
                    }
                    @Override
                    public boolean isSlideshow()
                    {
                        // Reports a running, never-paused slideshow for the whole life of this
                        // player.
                        return true;
                    }

                    @Override
                    public boolean isSlideshowPaused()
                    {
                        return false;
                    }
                });
                // The overlays start and are shown straight away; the controller visibility
                // listener hides them whenever the controller appears.
                mOverlayHelper.startSlideshowOverlays(false);
                mOverlayHelper.showOverlay();
            }
        }
        else if (mPreloadReady)
        {
            // For a preload in progress outside a slideshow, the gallery's current-video button is
            // hidden and the layout stays off-screen until the first frame.
            if (sGalleryActivity != null)
                sGalleryActivity.showCurrentVideoButton(false);
            mLayout.setTranslationY(8000.0f);
        }
    }

    private boolean isVideoZoomed()
    {
        // Strictly above 1.02, matching the reset rule used after scaling.
        return mVideoZoomScale > VIDEO_ZOOM_RESET_THRESHOLD;
    }

    /**
     * Prefers the player's content frame, so the video and its aspect ratio frame scale together,
     * and falls back to the surface view.
     */
    private View findVideoZoomTarget()
    {
        if (mExoPlayerView == null)
        {
            return null;
        }

        View target = mExoPlayerView.findViewById(R.id.exo_content_frame);
        return target != null ? target : mExoPlayerView.getVideoSurfaceView();
    }

    /**
     * Returns null until the target has been laid out with a non-zero size. Zoom, pan and
     * scale-begin stop early in that case, since clamping needs real dimensions.
     */
    private View getVideoZoomTarget()
    {
        View target = findVideoZoomTarget();
        if (target == null || target.getWidth() <= 0 || target.getHeight() <= 0)
        {
            return null;
        }
        return target;
    }

    /**
     * Scales about the pinch focus point. The point under the fingers stays fixed because the
     * translation shifts by the content offset times the scale change. Example: target at 0,
     * translation -100, scale 2, focus at x=300 gives contentX 200; scaling to 3 gives -100 +
     * 200*(2-3) = -300, and -300 + 200*3 is still 300.
     */
    private void scaleVideo(float scaleFactor, float focusX, float focusY)
    {
        View target = getVideoZoomTarget();
        if (target == null)
        {
            return;
        }

        float previousScale = mVideoZoomScale;
        float newScale = clamp(previousScale * scaleFactor, MIN_VIDEO_ZOOM, MAX_VIDEO_ZOOM);
        // A pinch that ends near 1x clears the zoom instead of leaving a 1.01x transform.
        if (newScale <= VIDEO_ZOOM_RESET_THRESHOLD)
        {
            resetVideoZoom();
            return;
        }

        int[] playerLocation = new int[2];
        int[] targetLocation = new int[2];
        mExoPlayerView.getLocationOnScreen(playerLocation);
        target.getLocationOnScreen(targetLocation);
        // The target's offset from the player already includes its current translation, so
        // dividing by the old scale gives a point in the target's own unscaled pixels.
        float targetX = targetLocation[0] - playerLocation[0];
        float targetY = targetLocation[1] - playerLocation[1];

        // keep the content point under the focus in place while scaling
        float contentX = clamp((focusX - targetX) / previousScale, 0, target.getWidth());
        float contentY = clamp((focusY - targetY) / previousScale, 0, target.getHeight());

        applyVideoZoom(
                target,
                newScale,
                mVideoZoomTranslateX + contentX * (previousScale - newScale),
                mVideoZoomTranslateY + contentY * (previousScale - newScale));
    }

    private void panVideo(float dx, float dy)
    {
        // Single-finger drags move the video only while zoomed; otherwise onTouch gives them to
        // the swipe listener.
        if (!isVideoZoomed())
        {
            return;
        }

        View target = getVideoZoomTarget();
        if (target == null)
        {
            return;
        }

        applyVideoZoom(target, mVideoZoomScale, mVideoZoomTranslateX + dx, mVideoZoomTranslateY + dy);
    }

    /**
     * The scale is stored before clamping, because both clamp methods use it to size the scaled
     * view. The pivot is 0,0, so the translation is exactly the offset of the top-left corner.
     */
    private void applyVideoZoom(View target, float scale, float translateX, float translateY)
    {
        mVideoZoomScale = scale;
        mVideoZoomTranslateX = clampVideoTranslateX(target, mVideoZoomScale, translateX);
        mVideoZoomTranslateY = clampVideoTranslateY(target, mVideoZoomScale, translateY);

        target.setPivotX(0);
        target.setPivotY(0);
        target.setScaleX(mVideoZoomScale);
        target.setScaleY(mVideoZoomScale);
        target.setTranslationX(mVideoZoomTranslateX);
        target.setTranslationY(mVideoZoomTranslateY);
    }

    /**
     * The fields are reset even when no view exists yet, so the next apply starts from 1x.
     */
    private void resetVideoZoom()
    {
        mVideoZoomScale = MIN_VIDEO_ZOOM;
        mVideoZoomTranslateX = 0;
        mVideoZoomTranslateY = 0;

        if (mExoPlayerView == null)
        {
            return;
        }

        View target = findVideoZoomTarget();
        if (target == null)
        {
            return;
        }

        target.setPivotX(0);
        target.setPivotY(0);
        target.setScaleX(1f);
        target.setScaleY(1f);
        target.setTranslationX(0);
        target.setTranslationY(0);
    }

    /**
     * baseLeft is the target's untranslated left edge relative to the player. A narrower scaled
     * view is centered: player 1000, width 800 at base 100, scale 1.1 gives 880 wide and
     * translation (1000-880)/2-100 = -40. A wider one is clamped so no gap shows: at scale 2 (1600
     * wide) the range is -700 to -100.
     */
    private float clampVideoTranslateX(View target, float scale, float translateX)
    {
        if (mExoPlayerView == null || mExoPlayerView.getWidth() <= 0)
        {
            return translateX;
        }

        int[] playerLocation = new int[2];
        int[] targetLocation = new int[2];
        mExoPlayerView.getLocationOnScreen(playerLocation);
        target.getLocationOnScreen(targetLocation);

        float playerLeft = playerLocation[0];
        float playerWidth = mExoPlayerView.getWidth();
        float baseLeft = targetLocation[0] - playerLeft - target.getTranslationX();
        float scaledWidth = target.getWidth() * scale;

        // This branch ignores the requested translation, so a view that fits cannot be panned off
        // center.
        if (scaledWidth <= playerWidth)
        {
            return (playerWidth - scaledWidth) / 2 - baseLeft;
        }

        float minTranslateX = playerWidth - baseLeft - scaledWidth;
        return clamp(translateX, minTranslateX, -baseLeft);
    }

    /**
     * Same rule as the horizontal clamp, using top, height and translationY.
     */
    private float clampVideoTranslateY(View target, float scale, float translateY)
    {
        if (mExoPlayerView == null || mExoPlayerView.getHeight() <= 0)
        {
            return translateY;
        }

        int[] playerLocation = new int[2];
        int[] targetLocation = new int[2];
        mExoPlayerView.getLocationOnScreen(playerLocation);
        target.getLocationOnScreen(targetLocation);

        float playerTop = playerLocation[1];
        float playerHeight = mExoPlayerView.getHeight();
        float baseTop = targetLocation[1] - playerTop - target.getTranslationY();
        float scaledHeight = target.getHeight() * scale;

        if (scaledHeight <= playerHeight)
        {
            return (playerHeight - scaledHeight) / 2 - baseTop;
        }

        float minTranslateY = playerHeight - baseTop - scaledHeight;
        return clamp(translateY, minTranslateY, -baseTop);
    }

    /**
     * Returns min whenever min exceeds max, since max is applied first.
     */
    private float clamp(float value, float min, float max)
    {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Builds the player and media source only when no player exists. The seek to a saved or
     * resumed position, prepare and the slideshow watchdogs run on every call, including calls
     * from resumeExoPlayer and from the ForwardingPlayer's prepare.
     */
    private void initVideo(String url)
    {
        // The url is stored so the error provider can find this video's cache key.
        mUrl = url;
        Bravazo.log("init exo player " + mCount + ": " + url);
        ExoUtils.directInitPool(this);
        if (mExoPlayer == null)
        {
            // Preloads are looked up by image id. Whether a preload is still running is read
            // before taking it, and that value becomes mPreloadReady.
            String key = (String) mImage.get("id");
            boolean isPreloading = ExoUtils.isPreloadHappening(key);
            mExoMediaSource = ExoUtils.getPreload(key);
            if (mExoMediaSource == null)
            {
                Bravazo.log("Not using preload");
                // The literal url "network" makes a progressive source whose data comes from the
                // image's own data, through the shared library's factory.
                if (url.equals("network"))
                {
                    MediaItem mediaItem = MediaItem.fromUri(Uri.parse(url));
                    DataSource.Factory dataSourceFactory = LoadSMBPhotos.exoSourceFactory(getApplicationContext(), mImage.m_data);
                    // This is the MediaSource representing the media to be played.
                    mExoMediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(mediaItem);
                }
                else if (url.startsWith("content:") || url.startsWith("file:"))
                {
                    mExoMediaSource = ExoUtils.localMediaSource(this, url);
                }
                else
                {
                    // Other urls use the disk cache when the adapter allows it for this image,
                    // keyed by the image's video cache key so a broken entry can be removed later.
                    if (GalleryListAdapter.useVideoCache(sGalleryActivity, mImage))
                    {
                        String cacheKey = mImage.getVideoCacheKey(url);
                        Bravazo.log("Cache Key: " + cacheKey);
                        mExoMediaSource = ExoUtils.cachedMediaSource(this, url, cacheKey);
                    }
                    else
                    {
                        mExoMediaSource = ExoUtils.uncachedMediaSource(this, url);
                    }
                }
            }
            else
            {
                Bravazo.log("Sam - using preload for " + url);
                mPreloadReady = isPreloading;
            }


            // The player comes from ExoUtils's pool and is marked current there.
            mExoPlayer = ExoUtils.nextExoPlayer();
            ExoUtils.makeCurrentExoPlayer(mExoPlayer);
            final boolean repeating[] = new boolean[1];
            final int repeats[] = {0};
            repeating[0] = false;
            final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
            final boolean slideshow = getIntent().getBooleanExtra("slideshow", false);
            // Repeat settings are checked in order and the first match wins. Outside a slideshow
            // with videoAutoRepeat on, the video repeats forever. Otherwise slideshowRepeatVideos
            // repeats it until the interval timer. Otherwise, in a slideshow, it repeats when the
            // next item is the same video.
            if (!slideshow && settings.getBoolean("videoAutoRepeat", false))
            {
                if (mExoPlayer != null)
                    mExoPlayer.setRepeatMode(Player.REPEAT_MODE_ONE);
            }
            else if (settings.getBoolean("slideshowRepeatVideos", false))
            {
                if (mExoPlayer != null)
                    mExoPlayer.setRepeatMode(Player.REPEAT_MODE_ONE);
                // stop repeating once the slideshow interval has passed
                mRepeatTimer = new TimerTask()
                {
                    @Override
                    public void run()
                    {
                        // TimerTask runs on the Timer's own thread, so the repeat change is posted
                        // to the main handler. It is skipped if onDestroy has already nulled that
                        // handler.
                        if (mPostHandler != null)
                            mPostHandler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    if (mExoPlayer != null)
                                        mExoPlayer.setRepeatMode(Player.REPEAT_MODE_OFF);
                                }
                            });
                    }
                };
                // The interval preference is in seconds: "3" becomes 3000 ms, after which repeat
                // turns off and the current loop plays to its end.
                int interval = Integer.valueOf(settings.getString("slideshowInterval", "3")) * 1000;
                new Timer().schedule(mRepeatTimer, interval);
            }
            else if (slideshow)
            {
                // repeating marks this case only, so onPositionDiscontinuity can count loops and
                // finish after ten.
                if (sGalleryActivity != null && sGalleryActivity.isNextSameVideo())
                {
                    if (mExoPlayer != null)
                    {
                        mExoPlayer.setRepeatMode(Player.REPEAT_MODE_ONE);
                        repeating[0] = true;
                    }
                }

            }
            mListener = new Player.Listener()
            {
                // Per-player flags: mFirstPlay makes the first READY state run its setup once, and
                // mVideoSize keeps the latest size for the background check.
                boolean mFirstPlay = true;
                VideoSize mVideoSize = null;

                @Override
                public void onVideoSizeChanged(VideoSize videoSize)
                {
                    mVideoSize = videoSize;
                }

                @Override
                public void onRenderedFirstFrame()
                {
                    // Runs once, on the first frame of the first player in this activity;
                    // mFirstRender is an activity field and is not set back.
                    if (mFirstRender)
                    {
                        if (mUsingSurfaceView)
                        {
                            View view = mExoPlayerView.getVideoSurfaceView();
                            if (view instanceof SurfaceView)
                            {
                                // Brings back the SurfaceView that onCreate pushed off-screen.
                                view.setTranslationY(0);
                            }
                        }

                        // Zoom is reset so the first frame shows at 1x.
                        resetVideoZoom();

                        // Network videos on API 24+ get a thumbnail captured from this first
                        // frame.
                        if (PhotoUtils.isNetwork(mImage.m_data) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                        {
                            captureNetworkThumbnail();
                        }
                        if (settings.getBoolean("videoUsePhotoBackground", false))
                        {
                            // skip the photo background when the video nearly fills the screen
                            boolean fillingEnough = false;
                            // The video is projected onto the layout's long edge. A 1440x1080
                            // video on 1920x1080 projects to 1920x1440, with width ratio 1.0 and
                            // height ratio 1.33. That fails the 0.25 tolerance, so the photo
                            // background shows, but on TV it passes the 0.35 tolerance. A
                            // 1920x1080 video gives 1.0 and 1.0 and fills.
                            if (mVideoSize != null && mLayout != null)
                            {
                                int layoutWidth = mLayout.getMeasuredWidth();
                                int layoutHeight = mLayout.getMeasuredHeight();
                                float videoAspect = (float)mVideoSize.width / (float)mVideoSize.height;
                                int longEdge = Math.max(layoutWidth, layoutHeight);
                                int projectedWidth = mVideoSize.width >= mVideoSize.height ? longEdge : (int)(longEdge * videoAspect);
                                int projectedHeight = mVideoSize.width >= mVideoSize.height ? (int)(longEdge / videoAspect) : longEdge;
                                float widthRatio = (float)projectedWidth / (float)layoutWidth;
                                float heightRatio = (float)projectedHeight / (float)layoutHeight;
                                fillingEnough = Math.abs(widthRatio - 1.0f) < 0.10f && Math.abs(heightRatio - 1.0f) < 0.25f;
                                if (SDKHelper.isTV(VideoActivity.this))
                                    fillingEnough |= Math.abs(widthRatio - 1.0f) < 0.05f && Math.abs(heightRatio - 1.0f) < 0.35f;
                            }
                            // When the video fills enough the photo background is hidden.
                            // Otherwise a copy of the gallery's photo background is shown behind
                            // it, if the gallery provides one.
                            if (fillingEnough)
                            {
                                ImageView s = mLayout.findViewById(R.id.video_background);
                                s.setVisibility(View.GONE);
                            }
                            else if (sGalleryActivity != null)
                            {
                                Drawable d = sGalleryActivity.clonePhotoBackground();
                                if (d != null)
                                {
                                    ImageView s = mLayout.findViewById(R.id.video_background);
                                    s.setImageDrawable(d);
                                }
                            }
                        }
                        else
                        {
                            // With videoUsePhotoBackground off, the background image is always
                            // hidden.
                            ImageView s = mLayout.findViewById(R.id.video_background);
                            s.setVisibility(View.GONE);
                        }

                        // The layout returns from off-screen over a black background only now, so
                        // no empty frame shows before the video.
                        mLayout.setTranslationY(0.0f);
                        mLayout.setBackgroundResource(R.color.black);
                        mFirstRender = false;
                    }
                }

                @Override
                public void onPositionDiscontinuity(int reason)
                {
                    // Only automatic loop transitions count. Once a same-next-video slideshow has
                    // looped 10 times, playback completes. A seek shows the spinner until playback
                    // runs again.
                    if (reason == Player.DISCONTINUITY_REASON_AUTO_TRANSITION)
                    {
                        if (repeating[0])
                        {
                            ++repeats[0];
                            if (repeats[0] >= 10)
                            {
                                runOnUiThread(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        onVideoComplete();
                                    }
                                });
                            }
                        }
                    }
                    else if (reason == Player.DISCONTINUITY_REASON_SEEK)
                    {
                        mProgress.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onIsPlayingChanged(boolean isPlaying)
                {
                    if (!isPlaying)
                    {
                        // Stopping resets the watchdog position, so the first tick after playback
                        // resumes cannot match an old position.
                        mLastCheckedPosition = -1;
                    }
                    else
                    {
                        mProgress.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onPlaybackStateChanged(int state)
                {
                    if (state == Player.STATE_READY)
                    {
                        mProgress.setVisibility(View.GONE);
                        // The first READY shows the view, gives it focus and keeps the controller
                        // hidden. Later buffering-to-ready changes only hide the spinner.
                        if (mFirstPlay)
                        {
                            mExoPlayerView.setVisibility(View.VISIBLE);
                            mExoPlayerView.requestFocus();
                            hideMediaController();
                            mFirstPlay = false;
                        }
                    }
                    else if (state == Player.STATE_ENDED)
                    {
                        mProgress.setVisibility(View.GONE);
                        // At the end the controller is disabled so it cannot reappear while the
                        // activity is finishing.
                        mExoPlayerView.setUseController(false);
                        runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                onVideoComplete();
                            }
                        });
                    }
                }

                @Override
                public void onPlayWhenReadyChanged(boolean playWhenReady, @Player.PlayWhenReadyChangeReason int reason)
                {
                    // Only user play and pause toggle the gallery's background music; automatic
                    // changes such as focus loss or ending do not.
                    if (reason == Player.PLAY_WHEN_READY_CHANGE_REASON_USER_REQUEST)
                    {
                        if (playWhenReady)
                        {
                            playBackgroundMusic();
                        }
                        else
                        {
                            pauseBackgroundMusic();
                        }
                    }
                }

                @Override
                public void onPlayerError(PlaybackException e)
                {
                    Bravazo.log("onPlayerError", e);
                    // On an error the layout comes back from off-screen so the error text can be
                    // seen. The slideshow watchdog's pending checks are removed.
                    mLayout.setTranslationY(0.0f);
                    mLayout.setBackgroundResource(R.color.black);
                    if (mSlideshowHandler != null)
                    {
                        mSlideshowHandler.removeCallbacksAndMessages(null);
                    }
                    mProgress.setVisibility(View.GONE);
                }
            };
            mExoPlayer.addListener(mListener);
            // Playback starts as soon as the source is ready after prepare.
            mExoPlayer.setPlayWhenReady(true);

            androidx.media3.common.AudioAttributes audioAttributes = new androidx.media3.common.AudioAttributes.Builder().setUsage(C.USAGE_MEDIA).setContentType(C.AUDIO_CONTENT_TYPE_MOVIE).build();
            // Muted videos start at volume 0, and the player is told not to manage audio focus.
            if (getIntent().getBooleanExtra("mute", false))
            {
                mExoPlayer.setAudioAttributes(audioAttributes, false);
                mExoPlayer.setVolume((float)0.0);
            }
            else
            {

                // The second argument of setAudioAttributes makes the player manage focus itself.
                // It stays true unless the app got focus on its own: a granted request on the new
                // path gives false, a denied one true. If the legacy branch is skipped it stays
                // true.
                boolean otherAudioPlaying = true;

                if (RemoteConfig.bool("new_audio_focus"))
                {
                    otherAudioPlaying = !requestVideoAudioFocus(true);
                }
                else
                {

                    // The legacy request runs only below API 31 with handle_audio_focus on, and
                    // not for a slideshow that has music enabled.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S && RemoteConfig.bool("handle_audio_focus"))
                    {
                        if (!getIntent().getBooleanExtra("slideshow", false) || !MusicUtils.isMusicEnabled(this))
                        {

                            AudioManager audioManager = (AudioManager) getApplicationContext().getSystemService(AUDIO_SERVICE);
                            int result = 0;
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                            {
                                AudioFocusRequest focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                                        .setAudioAttributes(new AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_MOVIE).build())
                                        .setAcceptsDelayedFocusGain(false)
                                        .build();
                                mAudioRequest = focusRequest;
                                result = audioManager.requestAudioFocus(focusRequest);
                            }
                            else
                            {
                                mAudioFocusListener = new EmptyAudioFocusChangeListener();
                                result = audioManager.requestAudioFocus(mAudioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
                            }
                            otherAudioPlaying = result != AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
                        }
                    }
                }

                mExoPlayer.setAudioAttributes(audioAttributes, otherAudioPlaying);
                // A volume below 0.1 is raised to 1, so an unmuted video never starts silent.
                if (mExoPlayer.getVolume() < .1f)
                {
                    mExoPlayer.setVolume((float)1.0);
                }
            }

            final boolean videoSwipeGestures = settings.getBoolean("videoSwipeGestures", true);
            // Touch gestures apply only off TV. The swipe listener exists only when
            // videoSwipeGestures is on; otherwise the zoom listener falls back to the view's own
            // touch handling.
            if (!SDKHelper.isTV(this))
            {
                SwipeDismissTouchListener swipeListener = null;
                if (videoSwipeGestures)
                {
                    // A vertical swipe dismisses through onBackPressed, allowed only while the
                    // swipe_dismiss flag is on. Horizontal swipes go to the next (1) or previous
                    // (-1) gallery item and are checked first with canNavigateFromGallerySwipe.
                    swipeListener = new SwipeDismissTouchListener(this, mExoPlayerView, new Function0<Void>()
                    {
                        @Override
                        public Void invoke()
                        {
                            onBackPressed();
                            return null;
                        }
                    }, new Function0<Boolean>()
                    {
                        @Override
                        public Boolean invoke()
                        {
                            return videoSwipeGestures && RemoteConfig.bool("swipe_dismiss");
                        }
                    }, mLayout);
                    swipeListener.setConsumeDragEvents(true);
                    swipeListener.setHorizontalSwipeCallbacks(
                            new Function0<Boolean>()
                            {
                                @Override
                                public Boolean invoke()
                                {
                                    return navigateFromGallerySwipe(1);
                                }
                            },
                            new Function0<Boolean>()
                            {
                                @Override
                                public Boolean invoke()
                                {
                                    return navigateFromGallerySwipe(-1);
                                }
                            },
                            new Function0<Boolean>()
                            {
                                @Override
                                public Boolean invoke()
                                {
                                    return canNavigateFromGallerySwipe(1);
                                }
                            },
                            new Function0<Boolean>()
                            {
                                @Override
                                public Boolean invoke()
                                {
                                    return canNavigateFromGallerySwipe(-1);
                                }
                            });
                }
                // The zoom listener wraps the swipe listener and sends it every touch it does not
                // use for zoom, pan or hold.
                mVideoZoomTouchListener = new VideoZoomTouchListener(swipeListener);
                mExoPlayerView.setOnTouchListener(mVideoZoomTouchListener);
            }
            // A prepare from the controller, such as a retry after an error, also runs initVideo
            // again. A player already exists, so only the seek and prepare steps repeat, with the
            // stored source.
            mExoPlayerView.setPlayer(new ForwardingPlayer(mExoPlayer)
            {
                @Override
                public void prepare()
                {
                    super.prepare();
                    initVideo(url);
                }
            });

        }
        // A saved position from recreation is used first. Otherwise, outside slideshows, the
        // position stored in preferences is offered.
        if (mSavedInstanceState != null && mSavedInstanceState.getInt(PROPERTY_VIDEO_POSITION, 0) > 0)
        {
            long videoPosition = mSavedInstanceState.getInt(PROPERTY_VIDEO_POSITION, 0);
            long windowIndex = mSavedInstanceState.getInt(PROPERTY_VIDEO_WINDOW, 0);
            mExoPlayer.seekTo((int) windowIndex, videoPosition);

        }
        else if (!getIntent().getBooleanExtra("slideshow", false))
        {
            final SharedPreferences settings1 = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
            if (RemoteConfig.bool("video_resume") && settings1.getBoolean("resume_video", true))
            {
                // The stored position and time are removed as soon as they are read, so each saved
                // position is offered once. A position saved without a timestamp (recentOnly
                // false, as on back or swipe) reads as time 0, which always leads to the dialog;
                // one saved 90 seconds ago in onPause resumes silently.
                final long time = settings1.getLong(mId + ".resume", 0);
                if (time > 0)
                {
                    long saved_time = settings1.getLong(mId + ".resume.time", 0);
                    SharedPreferences.Editor edit = settings1.edit();
                    edit.remove(mId + ".resume");
                    edit.remove(mId + ".resume.time");
                    edit.apply();
                    // resume silently if the position was saved within the last two minutes, otherwise ask
                    if (System.currentTimeMillis() - saved_time < 1000 * 60 * 2)
                    {
                        if (mExoPlayer != null)
                            mExoPlayer.seekTo(0, time);
                    }
                    else
                    {
                        // The dialog sits at the bottom end of the screen, seeks only on yes, and
                        // is dismissed after 10 seconds if still showing.
                        MaterialDialog d = new MaterialDialog.Builder(this).content(com.bravazo.sharedlibrary.R.string.resume_video).positiveText(R.string.dialog_yes).positiveFocus(true).onPositive(new MaterialDialog.SingleButtonCallback()
                        {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which)
                            {
                                if (mExoPlayer != null)
                                    mExoPlayer.seekTo(0, time);
                            }
                        }).negativeText(R.string.dialog_no).autoDismiss(true).build();
                        d.getWindow().setBackgroundDrawableResource(R.drawable.dialog_corners);
                        Window w = d.getWindow();
                        WindowManager.LayoutParams lp = w.getAttributes();
                        lp.gravity = Gravity.END | Gravity.BOTTOM;
                        lp.x = lp.y = getResources().getDimensionPixelSize(R.dimen.padding_standard_doubled);
                        w.setAttributes(lp);
                        d.show();
                        if (mPostHandler != null)
                        {
                            mPostHandler.postDelayed(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    try
                                    {
                                        if (d.isShowing())
                                            d.dismiss();
                                    } catch (Throwable e)
                                    {
                                        // the dialog may already be gone
                                    }
                                }
                            }, 10 * 1000);
                        }
                    }
                }
            }
        }

        Intent intentp = getIntent();
        if (intentp != null && intentp.getBooleanExtra("slideshow", false))
        {
            // No spinner in slideshows, since the whole layout is off-screen until the first
            // frame.
            mProgress.setVisibility(View.GONE);
        }
        else
        {
            mProgress.setVisibility(View.VISIBLE);
        }
        // Both flags false mean the player neither resets position nor state, so a seek made above
        // is kept.
        mExoPlayer.prepare(mExoMediaSource, false, false);
        hideMediaController();

        try
        {
            // Polls once a second while the next slideshow item is a different video. When the
            // remaining time reaches the remote-config limit, the gallery preloads the next video
            // and polling stops. For example, a 30000 ms video with a 5000 ms limit triggers at
            // position 25000.
            if (getIntent().getBooleanExtra("slideshow", false))
            {
                // start preloading the next video once the current one nears its end
                if (sGalleryActivity != null && sGalleryActivity.isNextVideo() && !sGalleryActivity.isNextSameVideo())
                {
                    mPostHandler.postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            try
                            {
                                if (mExoPlayer != null)
                                {
                                    long currentPosition = mExoPlayer.getCurrentPosition();
                                    long duration = mExoPlayer.getDuration();
                                    if (duration - currentPosition <= RemoteConfig.number("video_preload_video_remaining"))
                                    {
                                        if (sGalleryActivity != null)
                                        {
                                            sGalleryActivity.preloadNextVideo(true);
                                        }
                                    }
                                    else
                                    {
                                        if (mPostHandler != null)
                                        {
                                            mPostHandler.postDelayed(this, 1000);
                                        }

                                    }
                                }
                            } catch (Throwable t)
                            {
                                Bravazo.log("", t);
                            }
                        }
                    }, 1000);
                }
                // leave the video if it never renders or stops advancing
                mSlideshowHandler = new Handler();
                // The first tick, one timeout after start, ends the video with an error if no
                // frame has rendered. Later ticks compare positions while playing: an unchanged
                // position ends it with an error, any other one is stored and the check repeats.
                // While paused it only reschedules.
                mSlideshowHandler.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        try
                        {
                            if (mFirstRender)
                            {
                                Bravazo.log("Sam - Exiting video due to first render timeout");
                                onVideoComplete(true);
                            }
                            else
                            {
                                // The handler and player are read into locals so a teardown
                                // between checks cannot null them halfway through.
                                Handler h = mSlideshowHandler;
                                ExoPlayer player = mExoPlayer;
                                if (player != null)
                                {
                                    if (player.isPlaying())
                                    {
                                        long pos = player.getCurrentPosition();
                                        if (pos == mLastCheckedPosition)
                                        {
                                            Bravazo.log("Sam - Exiting video due to position timeout");
                                            onVideoComplete(true);
                                        }
                                        else
                                        {
                                            mLastCheckedPosition = pos;
                                            if (h != null)
                                            {
                                                h.postDelayed(this, RemoteConfig.number("video_first_render_timeout"));
                                            }
                                        }
                                    }
                                    else
                                    {
                                        if (h != null)
                                        {
                                            h.postDelayed(this, RemoteConfig.number("video_first_render_timeout"));
                                        }
                                    }
                                }

                            }
                        } catch (Throwable t)
                        {
                            Bravazo.log("", t);
                        }
                    }
                }, RemoteConfig.number("video_first_render_timeout"));
            }
        } catch (Throwable t) {
            Bravazo.log("", t);
        }
    }

    /**
     * True when leaving through the next button or a swipe. Completion then keeps the gallery
     * reference and routes to nextVideo instead of ending normally.
     */
    boolean mNextVideoButtonPress = false;
    /**
     * +1 or -1, sent to the gallery with the next-video broadcast.
     */
    private int mGalleryNavigationDirection = 1;
    /**
     * The next button may wrap past the last item; swipes may not.
     */
    private boolean mGalleryNavigationWrap = true;
    private boolean mGallerySwipeNavigation = false;
    /**
     * Set by the first of onVideoComplete and onBackPressed to run, so completion, back, swipe and
     * next can each take effect only once.
     */
    private boolean mCompletionStarted = false;

    /**
     * Public and not final; this class returns true.
     */
    public boolean hasNextVideoButton()
    {
        return true;
    }

    /**
     * The next button moves forward with wrap and without marking a swipe, then runs the same
     * completion path as a finished video.
     */
    public void onNextVideo()
    {
        if (mCompletionStarted)
        {
            return;
        }

        mGallerySwipeNavigation = false;
        mGalleryNavigationDirection = 1;
        mGalleryNavigationWrap = true;
        mNextVideoButtonPress = true;
        onVideoComplete();
    }

    private boolean canNavigateFromGallerySwipe(final int direction)
    {
        Intent intent = getIntent();
        GalleryActivity activity = sGalleryActivity;
        // Navigation needs a direction of exactly 1 or -1, a live gallery, no completion under way
        // and no zoom; when zoomed, a horizontal drag pans instead. The gallery makes the final
        // decision.
        if (direction != -1 && direction != 1 ||
                intent == null ||
                mCompletionStarted ||
                isVideoZoomed() ||
                activity == null ||
                activity.isFinishing() ||
                activity.isDestroyed())
        {
            return false;
        }

        return activity.canNavigateFromVideo(direction);
    }

    /**
     * The resume position is saved without a timestamp, so coming back to this video asks before
     * resuming. Swipes never wrap.
     */
    private boolean navigateFromGallerySwipe(final int direction)
    {
        if (!canNavigateFromGallerySwipe(direction))
        {
            return false;
        }

        saveResumeTime(false);
        mGallerySwipeNavigation = true;
        mGalleryNavigationDirection = direction;
        mGalleryNavigationWrap = false;
        mNextVideoButtonPress = true;
        onVideoComplete();
        return true;
    }

    /**
     * The gallery receives direction, wrap, and a slideshow flag that is true only for swipes made
     * during a slideshow.
     */
    public void nextVideo()
    {
        Intent intent = new Intent();
        intent.setAction("com.bravazo.flickfolio.GalleryActivity.NEXT_VIDEO");
        intent.putExtra("galleryNavigationDirection", mGalleryNavigationDirection);
        intent.putExtra("galleryNavigationWrap", mGalleryNavigationWrap);
        intent.putExtra("galleryNavigationSlideshow", mGallerySwipeNavigation && getIntent() != null && getIntent().getBooleanExtra("slideshow", false));
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }

    public void onVideoComplete()
    {
        onVideoComplete(false);
    }

    /**
     * The TextureView path copies the last frame into the screen image first, so it stays visible
     * while the activity closes. Error completions skip the copy. If the view turns out to be a
     * SurfaceView, completion waits 100 ms for the asynchronous pixel copy.
     */
    public void onVideoComplete(final boolean error)
    {
        if (mCompletionStarted)
        {
            return;
        }

        mCompletionStarted = true;
        mShowingVideo = false;
        // Clears the task reference so PlayVideoTask can start another video.
        PlayVideoTask.mActiveTask = null;
        if (!mUsingSurfaceView && !error && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
        {
            View surfaceView = mExoPlayerView.getVideoSurfaceView();
            captureAndShowBitmap(surfaceView, findViewById(R.id.screen));
            if (surfaceView instanceof SurfaceView && mPostHandler != null)
            {
                mPostHandler.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        postComplete(error);
                    }
                }, 100);
                return;
            }
        }
        postComplete(error);
    }

    /**
     * Decides how the gallery moves on, then posts the finish. The slideshow flag is read once and
     * used both here and in the posted finish.
     */
    public void postComplete(final boolean error)
    {
        Intent intent = getIntent();
        boolean slideshow = intent != null && intent.getBooleanExtra("slideshow", false);

        if (slideshow || mNextVideoButtonPress)
        {
            // The player is released before the gallery navigates when the move is a swipe (no
            // wrap) or the gallery has a next video, so the gallery's next player starts without
            // this one running.
            if (sGalleryActivity != null && (!mGalleryNavigationWrap || sGalleryActivity.isNextVideo()))
            {
                Bravazo.log("Sam - releasing video before gallery navigation");
                releaseExoPlayer();
            }

            if (!SDKHelper.isTV(this))
            {
                if (sGalleryActivity != null)
                {
                    View layout = sGalleryActivity.findViewById(R.id.gallerylayout);
                    if (layout != null)
                        sGalleryActivity.lightsOut(layout);
                }
            }
            // In a slideshow the gallery reference is dropped; next and swipe keep it for the
            // following video.
            if (!mNextVideoButtonPress)
            {
                sGalleryActivity = null;
            }
            if (error)
            {
                ++sVideoErrors;
            }
            else
            {
                sVideoErrors = 0;
            }
            // stop advancing after too many failed videos in a row
            if (sVideoErrors > 4)
            {
                sVideoErrors = 0;
            }
            else
            {
                // Swipes and the next button broadcast NEXT_VIDEO; a plain slideshow ending
                // broadcasts PROGRESS_SLIDESHOW.
                if (mGallerySwipeNavigation)
                {
                    nextVideo();
                }
                else if (slideshow)
                    progressSlideshow();
                else
                    nextVideo();
            }
        }
        if (mPostHandler != null)
        {
            // Finishing is posted so the broadcasts above are sent first. The layout is hidden and
            // the music flag turned off before release, so onPause does not toggle music during
            // finish.
            mPostHandler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    mLayout.setBackgroundResource(R.drawable.transparent_background);

                    mLayout.setTranslationY(8000.0f);

                    mPauseMusic = false;
                    cancelHide();
                    releaseExoPlayer();
                    // Only a normal exit, neither slideshow nor navigation, clears the gallery and
                    // lets ReviewUtils act after the video.
                    if (!slideshow && !mNextVideoButtonPress)
                    {
                        sGalleryActivity = null;
                        ReviewUtils.afterVideo(VideoActivity.this, SDKHelper.isTV(VideoActivity.this));
                    }
                    overridePendingTransition (0, 0);
                    finish();
                }
            }, 0);
        }
    }

    /**
     * Stores the position under the video id only outside slideshows, with the feature and
     * preference on. Both position and duration must reach the remote minimum, and the position
     * must be below 94% of the duration. For example, at 95 s of a 100 s video nothing is saved.
     * recentOnly adds the timestamp that decides silent resume versus the dialog.
     */
    public void saveResumeTime(boolean recentOnly)
    {
        try
        {
            if (!getIntent().getBooleanExtra("slideshow", false))
            {
                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                if (RemoteConfig.bool("video_resume") && settings.getBoolean("resume_video", true) && mExoPlayer != null)
                {
                    long time = mExoPlayer.getCurrentPosition();
                    long duration = mExoPlayer.getDuration();
                    if (time > 0 && duration > 0 && duration >= RemoteConfig.number("video_resume_min_duration") && time >= RemoteConfig.number("video_resume_min_duration"))
                    {
                        if (time < duration && time < duration * .94)
                        {
                            SharedPreferences.Editor edit = settings.edit();
                            edit.putLong(mId + ".resume", time);
                            if (recentOnly)
                                edit.putLong(mId + ".resume.time", System.currentTimeMillis());
                            edit.apply();
                        }
                    }
                }
            }
        } catch (Throwable t)
        {
            Bravazo.log("", t);
        }
    }

    @Override
    public void onBackPressed()
    {
        // Shares the completion guard, so back after the video has ended, or pressing back twice,
        // does nothing.
        if (mCompletionStarted)
        {
            return;
        }

        mCompletionStarted = true;
        saveResumeTime(false);
        if (!SDKHelper.isTV(this))
        {
            GalleryActivity activity = sGalleryActivity;
            // If the gallery's overlay was hidden, a simulated tap restores it before the gallery
            // shows again.
            if (activity != null && !activity.m_overlayDisplayed)
            {
                activity.onSingleTapUp();
            }
        }

        if (sGalleryActivity != null && mPreloadReady && getIntent() != null && !getIntent().getBooleanExtra("slideshow", false))
        {
            sGalleryActivity.showCurrentVideoButton(true);
        }
        mPauseMusic = false;
        mBackPressed = true;
        mShowingVideo = false;
        sGalleryActivity = null;
        PlayVideoTask.mActiveTask = null;
        // The flags and gallery reference are cleared before super, which finishes the activity.
        super.onBackPressed();
    }

    public void playBackgroundMusic()
    {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        // With slideshowMusicPause on and the video not muted, the music is paused instead of
        // played. Muted videos, and the preference off, resume the music.
        if (settings.getBoolean("slideshowMusicPause", false))
        {
            if (!getIntent().getBooleanExtra("mute", false)) {
                pauseBackgroundMusic();
                return;
            }
        }
        Intent intent = new Intent();
        intent.setAction("com.bravazo.flickfolio.GalleryActivity.PAUSE_MUSIC");
        intent.putExtra("play", true);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }

    /**
     * Sent through the local broadcast manager, so only receivers inside this app get it.
     */
    public void pauseBackgroundMusic()
    {
        Intent intent = new Intent();
        intent.setAction("com.bravazo.flickfolio.GalleryActivity.PAUSE_MUSIC");
        intent.putExtra("play", false);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }

    public void progressSlideshow()
    {
        Intent intent = new Intent();
        intent.setAction("com.bravazo.flickfolio.GalleryActivity.PROGRESS_SLIDESHOW");
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }

    /**
     * Timers, handlers and the player are stopped before super.onDestroy, so no posted callback
     * runs on a destroyed activity.
     */
    @Override
    public void onDestroy()
    {
        try
        {
            cancelHide();
            cancelRepeat();
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            if (mExoPlayer != null)
            {
                releaseExoPlayer();
            }
            // A preloaded source is released here, after the player.
            if (mExoMediaSource instanceof PreloadMediaSource)
            {
                ((PreloadMediaSource) mExoMediaSource).releasePreloadMediaSource();
                mExoMediaSource = null;
            }
            if (mOverlayHelper != null)
            {
                if (mOverlayHelper.mSlideshowHandler != null)
                {
                    mOverlayHelper.mSlideshowHandler.removeCallbacksAndMessages(null);
                    mOverlayHelper.mSlideshowHandler = null;
                    mOverlayHelper = null;
                }
            }
            // Removing queued watchdog and post callbacks also stops the preload poller and any
            // pending finish or dialog dismissal.
            if (mSlideshowHandler != null)
            {
                mSlideshowHandler.removeCallbacksAndMessages(null);
                mSlideshowHandler = null;
            }
            if (mPostHandler != null)
            {
                mPostHandler.removeCallbacksAndMessages(null);
                mPostHandler = null;
            }
        } catch (Throwable t)
        {
            Bravazo.log("", t);
        }
        super.onDestroy();
    }

    /**
     * Copies the current video frame into imageView, only when the rotation preference is "0" and
     * the view has been measured. A TextureView is read at once. A SurfaceView is copied with
     * PixelCopy on a short-lived background thread; the result is posted to imageView's handler on
     * success, and the bitmap is recycled on failure.
     */
    public static void captureAndShowBitmap(final View view, final ImageView imageView)
    {
        if (view != null && "0".equals(PreferenceManager.getDefaultSharedPreferences(view.getContext()).getString("rotatetv", "0")))
        {
            try
            {
                if (view.getMeasuredWidth() > 0)
                {
                    if (view instanceof SurfaceView)
                    {
                        try
                        {
                            // An invalid surface cannot be copied, so nothing is shown.
                            if (!((SurfaceView) view).getHolder().getSurface().isValid())
                            {
                                Bravazo.log("Surface not valid");
                                return;
                            }
                        } catch (Throwable t)
                        {
                            // validity unknown, try the copy anyway
                        }
                        final Bitmap bitmap = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
                        final HandlerThread handlerThread = new HandlerThread("VideoComplete");
                        handlerThread.start();
                        try
                        {
                            PixelCopy.request((SurfaceView) view, bitmap, new PixelCopy.OnPixelCopyFinishedListener()
                            {
                                @Override
                                public void onPixelCopyFinished(int copyResult)
                                {
                                    if (copyResult == PixelCopy.SUCCESS)
                                    {
                                        imageView.getHandler().post(new Runnable()
                                        {
                                            @Override
                                            public void run()
                                            {
                                                imageView.setImageBitmap(bitmap);
                                                imageView.setAlpha(1.0f);
                                                imageView.setVisibility(View.VISIBLE);
                                            }
                                        });
                                    }
                                    else
                                    {
                                        Bravazo.log("Sam - unable to pixel copy!!");
                                        bitmap.recycle();
                                    }
                                    // The handler thread quits once the copy reports, whatever the
                                    // result; if the request itself throws, it quits at once.
                                    handlerThread.quitSafely();
                                }
                            }, new Handler(handlerThread.getLooper()));
                        } catch (Throwable t)
                        {
                            Bravazo.log("", t);
                            handlerThread.quit();
                            bitmap.recycle();
                        }
                    }
                    else if (view instanceof TextureView)
                    {
                        imageView.setImageBitmap(((TextureView) view).getBitmap());
                        imageView.setAlpha(1.0f);
                        imageView.setVisibility(View.VISIBLE);
                    }
                }
            } catch (Throwable t)
            {
                Bravazo.log("", t);
            }
        }
    }

    /**
     * Saves a first-frame thumbnail for a network video under a hidden folder named from the album
     * id and image id. Only one of the two names made by conformFilename is written. The capture
     * needs a custom data directory or mounted external storage, and a gallery with an album.
     */
    public void captureNetworkThumbnail()
    {
        try
        {
            String basename = PhotoUtils.conformFilename("", mImage.m_data, false);
            // An empty name means no file can be written, so nothing is captured.
            if (basename.isEmpty())
            {
                Bravazo.log("Unable to conform name");
                return;
            }
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
            if (!SDKHelper.getDataDirectoryProperty(this).equals(SDKHelper.getDefaultDataDirectory(this)) || Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
            {
                if (sGalleryActivity != null && sGalleryActivity.getAlbum() != null)
                {
                    String directory = "." + (String) sGalleryActivity.getAlbum().get("id") + "/." + mImage.get("id") + "/";
                    File dir = SDKHelper.getPhotoFile(this, directory);
                    File file = SDKHelper.getExistingPhotoFile(this, directory + PhotoUtils.conformFilename("", mImage.m_data, false));
                    File file1 = SDKHelper.getExistingPhotoFile(this, directory + PhotoUtils.conformFilename("", mImage.m_data, true));
                    // tiny files are black frames, drop them so they get recaptured
                    if (file1.exists() && file1.length() <= BitmapUtils.BLACK_FRAME_SIZE)
                    {
                        file1.delete();
                    }
                    if (file.exists() && file.length() <= BitmapUtils.BLACK_FRAME_SIZE)
                    {
                        file.delete();
                    }
                    // A capture happens only when neither file exists after the small ones are
                    // deleted; otherwise both sizes are logged.
                    if (!file1.exists() && !file.exists())
                    {
                        dir.mkdirs();
                        String rotation = settings.getString("rotatetv", "0");
                        // Only unrotated output is captured, matching captureAndShowBitmap.
                        if (rotation.equals("0"))
                        {
                            try
                            {
                                Bravazo.log("Sam - video to capture frame for file " + file1.getAbsolutePath());
                                View surfaceView = mExoPlayerView.getVideoSurfaceView();
                                if (surfaceView != null && surfaceView.getMeasuredWidth() > 0)
                                {
                                    if (surfaceView instanceof SurfaceView)
                                    {
                                        try
                                        {
                                            if (!((SurfaceView) surfaceView).getHolder().getSurface().isValid())
                                            {
                                                Bravazo.log("Surface not valid");
                                                return;
                                            }
                                        } catch (Throwable t)
                                        {
                                            // validity unknown, try the copy anyway
                                        }
                                        // The bitmap uses the video's own size from the player. A
                                        // zero dimension means the size is not known yet, so
                                        // nothing is captured.
                                        Point d = ExoUtils.dimensions(mExoPlayer);
                                        if (d.x == 0 || d.y == 0)
                                        {
                                            return;
                                        }
                                        final Bitmap bitmap = Bitmap.createBitmap(d.x, d.y, Bitmap.Config.ARGB_8888);
                                        HandlerThread handlerThread = new HandlerThread("VideoFrameCapture");
                                        handlerThread.start();
                                        try
                                        {
                                            PixelCopy.request((SurfaceView) surfaceView, bitmap, new PixelCopy.OnPixelCopyFinishedListener()
                                            {
                                                @Override
                                                public void onPixelCopyFinished(int copyResult)
                                                {
                                                    // The copy is resized to the preview size, written
                                                    // to file1, then handed to the gallery, all on the
                                                    // capture thread.
                                                    if (copyResult == PixelCopy.SUCCESS)
                                                    {
                                                        final Bitmap b = BitmapUtils.aspectResizeBitmap(bitmap, LoadSMBPhotos.PREVIEW_SIZE);
                                                        BitmapUtils.writeBitmap(b, file1, false);
                                                        setBitmapInGallery(b);
                                                    }
                                                    else
                                                    {
                                                        Bravazo.log("Sam - unable to pixel copy!!");
                                                        bitmap.recycle();
                                                    }
                                                    handlerThread.quitSafely();
                                                }
                                            }, new Handler(handlerThread.getLooper()));
                                        } catch (Throwable t)
                                        {
                                            Bravazo.log("", t);
                                            handlerThread.quit();
                                            bitmap.recycle();
                                        }
                                    }
                                    else if (surfaceView instanceof TextureView)
                                    {
                                        // A TextureView is read at screen size and then resized to
                                        // the same preview size.
                                        Bitmap b = ((TextureView) surfaceView).getBitmap();
                                        b = BitmapUtils.aspectResizeBitmap(b, LoadSMBPhotos.PREVIEW_SIZE);
                                        BitmapUtils.writeBitmap(b, file1, false);
                                        setBitmapInGallery(b);
                                    }
                                }
                            } catch (Throwable t)
                            {
                                Bravazo.log("", t);
                            }
                        }
                    }
                    else
                    {
                        Bravazo.log("Sam - video exists: " + file1.length() + " " + file.length());
                    }
                }
            }
        } catch (Throwable t)
        {
            Bravazo.log("", t);
        }
    }

    /**
     * Puts the captured frame into the gallery's selected ZoomImageView on the gallery's UI
     * thread. The selected view's tag must hold that image view; otherwise nothing is set.
     */
    public void setBitmapInGallery(final Bitmap bitmap)
    {
        final GalleryActivity activity = sGalleryActivity;
        if (activity != null && activity.getGallery() != null)
        {
            activity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    View view = activity.getGallery().getSelectedView();
                    if (view != null)
                    {
                        view = (View) view.getTag();
                        if (!(view instanceof ZoomImageView))
                        {
                            Bravazo.log("Sam - video could not find zoomimageview");
                            return;
                        }
                        int width = view.getWidth();
                        int height = view.getHeight();
                        // A view under 100 px on either side has not been laid out properly. The
                        // display size is used instead, replaced by the gallery layout's rect when
                        // that is over 200 px each way.
                        if (width < 100 || height < 100)
                        {
                            WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
                            DisplayMetrics metrics = new DisplayMetrics();
                            wm.getDefaultDisplay().getMetrics(metrics);
                            width = metrics.widthPixels;
                            height = metrics.heightPixels;
                            Rect r = new Rect();
                            activity.findViewById(R.id.gallerylayout).getDrawingRect(r);
                            if (r.width() > 200 && r.height() > 200)
                            {
                                width = r.width();
                                height = r.height();
                            }
                        }
                        // Image caches are cleared before the frame is processed, and the image
                        // view is reset and set with the chosen size.
                        Bravazo.INSTANCE.clearImageCaches();
                        ZoomImageView v = ((ZoomImageView) view);
                        new CommonGetImageAsyncTask(null, activity, Bravazo.INSTANCE, v, new SnapAlbum(), mImage, "image").processBackground(bitmap);
                        v.setVisibility(View.VISIBLE);
                        v.resetMatrix();
                        v.setImage(activity, bitmap, width, height, 0);
                    }
                }
            });
        }
    }

    /**
     * Only key-down events can seek or toggle; every event, handled or not, is offered to the
     * player view first and then to the activity.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {
        if (mExoPlayerView != null && mExoPlayer != null)
        {
            int keyCode = event.getKeyCode();
            if (event.getAction() == KeyEvent.ACTION_DOWN)
            {
                switch (keyCode)
                {
                    case KeyEvent.KEYCODE_DPAD_LEFT:
                        // Left and right seek only when the controller is hidden or play/pause has
                        // focus, so they still move focus between buttons otherwise. Focus moves
                        // to play/pause so repeated presses keep seeking.
                        if (!mExoPlayerView.isControllerFullyVisible() || mExoPlayerView.findViewById(R.id.exo_play_pause).hasFocus())
                        {
                            Bravazo.log("Exoplayer seek back");
                            mExoPlayerView.findViewById(R.id.exo_play_pause).requestFocus();
                            mExoPlayer.seekBack();
                            // The consecutive flags record the last seek direction. Any other
                            // key-down, including a left or right that only moves focus, clears
                            // both.
                            mConsecutiveRight = false;
                            mConsecutiveLeft = true;
                            return true;
                        }
                        break;
                    // Rewind and fast-forward are only logged here and then handled by the player
                    // view.
                    case KeyEvent.KEYCODE_MEDIA_REWIND:
                        Bravazo.log("Exoplayer seek rw");
                        break;
                    case KeyEvent.KEYCODE_DPAD_RIGHT:
                        if (!mExoPlayerView.isControllerFullyVisible() || mExoPlayerView.findViewById(R.id.exo_play_pause).hasFocus())
                        {
                            Bravazo.log("Exoplayer seek forward");
                            mExoPlayerView.findViewById(R.id.exo_play_pause).requestFocus();
                            mExoPlayer.seekForward();
                            mConsecutiveRight = true;
                            mConsecutiveLeft = false;
                            return true;
                        }
                        break;
                    case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                        Bravazo.log("Exoplayer seek ff");
                        break;
                    case KeyEvent.KEYCODE_DPAD_CENTER:
                        // Center toggles play and pause only while the controller is hidden; when
                        // it is visible, center presses the focused button.
                        if (!mExoPlayerView.isControllerFullyVisible())
                        {
                            if (mExoPlayer.isPlaying())
                            {
                                mExoPlayer.pause();
                                mExoPlayerView.findViewById(R.id.exo_play_pause).requestFocus();
                                return true;
                            }
                            else if (!mExoPlayer.isPlaying())
                            {
                                mExoPlayer.play();
                                mExoPlayerView.findViewById(R.id.exo_play_pause).requestFocus();
                                return true;
                            }
                        }
                        break;
                }
                mConsecutiveRight = false;
                mConsecutiveLeft = false;
            }
            if (mExoPlayerView.dispatchKeyEvent(event))
            {
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Public and not used in this class beyond being set in dispatchKeyEvent.
     */
    public boolean mConsecutiveRight = false;
    public boolean mConsecutiveLeft = false;

    public void showMediaController()
    {
        if (mExoPlayerView != null)
        {
            mExoPlayerView.showController();
        }
    }

    private void hideMediaController()
    {
        if (mExoPlayerView != null)
        {
            mExoPlayerView.hideController();
        }
    }

    /**
     * Dims the system bars for the layout; the overlay follows only in edge-to-edge mode.
     */
    private void lightsOut()
    {
        SDKHelper.lightsOut(this, mLayout);

        GalleryActivity activity = sGalleryActivity;
        if (activity != null && activity.mEdgeToEdge)
        {
            if (mOverlayHelper != null)
                mOverlayHelper.lightsOut();
        }
    }

    /**
     * In edge-to-edge mode the controller's bottom area is padded by the bottom edge inset so it
     * clears the navigation bar. One container is made transparent, and on Android 15+ another
     * gets a translucent dark background.
     */
    private void lightsOn()
    {
        SDKHelper.lightsOn(this, mLayout);

        GalleryActivity activity = sGalleryActivity;
        if (activity != null && activity.mEdgeToEdge)
        {
            if (mOverlayHelper != null)
                mOverlayHelper.lightsOn();
            final int paddingBottom = SystemUtils.bottomEdgePadding(mLayout);
            findViewById(2131362243).setPadding(0, 0, 0, paddingBottom);
            findViewById(2131362238).setBackgroundColor(getResources().getColor(R.color.transparent));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM)
            {
                findViewById(2131362245).setBackgroundColor(Color.parseColor("#63000000"));
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if (mExoPlayer != null)
        {
            boolean muted = mExoPlayer.getVolume() < (float).1;
            // Volume up or mute on a muted video (volume below 0.1) sets it to 1; mute on an
            // unmuted one sets it to 0. The key still goes to super, so the system volume also
            // changes.
            if (muted && (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP || event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_MUTE))
            {
                mExoPlayer.setVolume(1);
                mMuteButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_unmuted));
            }
            else if (!muted && event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_MUTE)
            {
                mExoPlayer.setVolume(0);
                mMuteButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_muted));
            }
            // Volume keys also show the controller, so the mute button state is visible.
            mExoPlayerView.dispatchKeyEvent(event);
            showMediaController();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Sorts playback errors into a message and shows it in the activity's own error view instead
     * of the player's. Each return gives Pair.create(0, null).
     */
    private class ExoErrorMessageProvider implements ErrorMessageProvider<PlaybackException>
    {

        @Override
        public Pair<Integer, String> getErrorMessage(PlaybackException e)
        {
            Bravazo.log("Error on exoplayer playback " + e.getLocalizedMessage(), e);
            // The error ends the showing state at once, even when the video is then skipped.
            mShowingVideo = false;

            long pos = mExoPlayer.getCurrentPosition();
            long dur = mExoPlayer.getDuration();
            // A video longer than 3 s that fails within its last 3 s counts as finished. For
            // example, duration 60000 with position 58500 completes quietly.
            boolean isEnd = dur > 3000 && dur - pos < 3000;
            // in a slideshow or right at the end, just move on instead of showing the error
            if (getIntent().getBooleanExtra("slideshow", false) || isEnd)
            {
                if (mPostHandler != null)
                {
                    mPostHandler.postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            Bravazo.log("Sam - calling onVideoComplete");
                            onVideoComplete(true);
                        }
                    }, 0);
                }
                // Completion is posted rather than run here, so the player's error reporting
                // finishes first.
                return Pair.create(0, null);
            }
            String message = e.getMessage();
            // For source errors the cause's message is more specific, so it replaces the generic
            // one when present, and ReviewUtils is told about the error.
            if (message.toLowerCase(Locale.ROOT).contains("source error"))
            {
                if (e.getCause() != null && e.getCause().getMessage() != null)
                {
                    message = e.getCause().getMessage();
                }
                ReviewUtils.error(VideoActivity.this, SDKHelper.isTV(VideoActivity.this));
            }
            String s = getString(R.string.video_playback_error) + "\n\n" + message;

            // The whole stack trace, lowercased, is searched for exception names that appear only
            // in nested causes.
            StringWriter errors = new StringWriter();
            e.printStackTrace(new PrintWriter(errors));
            String ps = errors.toString().toLowerCase(Locale.US);
            if (SystemUtils.exceptionContains(e, "contentismalformed=true"))
            {
                // drop the broken cached copy
                try
                {
                    final String key = mImage.getVideoCacheKey(mUrl);
                    // The cache entry is removed on a new thread so the error path does not wait
                    // on disk work.
                    new Thread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            try
                            {
                                ExoUtils.cache(VideoActivity.this).removeResource(key);
                            } catch (Throwable t)
                            {
                                Bravazo.log("", t);
                            }
                        }
                    }).start();
                } catch (Throwable t2)
                {
                    Bravazo.log("", t2);
                }
            }

            // A local file that fails to parse, is not mp4 or mov, and shows no 404 or 410 gets a
            // format-not-supported message naming its extension. For example, "clip.mkv" shows
            // MKV.
            if (PhotoUtils.isLocal(mImage.m_data))
            {
                String filename = ((String) mImage.get("name")).toLowerCase();
                boolean tryVLC = ps.contains("parserexception") || ps.contains("unrecognizedinputformatexception") || ps.contains("arrayindexoutofboundsexception");
                if (tryVLC && !filename.endsWith("mp4") && !filename.endsWith("mov") && !s.contains("404") && !s.contains("410"))
                {
                    Bravazo.log("Showing VLC error instead of " + s);

                    Analytics.logEvent("video_error_try_vlc");

                    // The variable holds the position of the last dot; a name with no dot shows an
                    // empty extension.
                    int date = filename.lastIndexOf('.');
                    String extension = date >= 0 ? filename.substring(date + 1).toUpperCase() : "";
                    String format = getString(com.bravazo.sharedlibrary.R.string.error_format_not_supported);
                    mLayout.setTranslationY(0.0f);
                    mLayout.setBackgroundResource(R.color.black);
                    s = format + "\n\n" + getString(com.bravazo.sharedlibrary.R.string.should_vlc, extension);
                    TextView error = (TextView) findViewById(R.id.video_error);
                    error.setText(s);
                    error.setVisibility(View.VISIBLE);
                    mExoPlayerView.setVisibility(View.GONE);
                    lightsOn();

                    return Pair.create(0, null);
                }
            }

            // These checks are tried in order and the first match sets the message, so decoder
            // capability errors win over HTTP status, timeouts and host errors.
            if ((s.contains("EXCEEDS_CAPABILITIES") || ps.contains("codecexception") || ps.contains("decoder failed")))
            {
                if (e instanceof ExoPlaybackException)
                {
                    s = ExoUtils.diagnosticMessage(VideoActivity.this, (ExoPlaybackException) e);
                }
                else
                {
                    s = getString(com.bravazo.sharedlibrary.R.string.error_exceeds_capabilities);
                }
                Analytics.logEvent("video_error_exceeds");
            }
            else if (s.contains("404") || s.contains("410"))
            {
                s = getString(com.bravazo.sharedlibrary.R.string.video_404);
            }
            else if (message != null && message.toLowerCase().contains("decoder init failed"))
            {
                final SharedPreferences settings1 = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                SharedPreferences.Editor edit1 = settings1.edit();
                edit1.putBoolean("decoder_failed", true);
                edit1.apply();
            }
            else if (ps.toLowerCase(Locale.ROOT).contains("source error") && ps.toLowerCase(Locale.ROOT).contains("timeout"))
            {
                s = getString(com.bravazo.sharedlibrary.R.string.error_timeout);
            }
            else if (ps.toLowerCase(Locale.ROOT).contains("source error") && ps.toLowerCase(Locale.ROOT).contains("unknownhost"))
            {
                s = getString(com.bravazo.sharedlibrary.R.string.account_invalid_host);
            }
            else if (SystemUtils.exceptionContains(e, "0x80001005"))
            {
                // Specific error codes in the exception chain map to fixed messages; a decoder
                // start failure also shows the raw message.
                s = getString(com.bravazo.sharedlibrary.R.string.error_source_error);
            }
            else if (SystemUtils.exceptionContains(e, "start failed") || SystemUtils.exceptionContains(e, "0x80001001"))
            {
                s = getString(com.bravazo.sharedlibrary.R.string.error_decoder_start) + "\n\n" + message;
            }
            else if (ps.toLowerCase(Locale.ROOT).contains("source error") && !ps.toLowerCase(Locale.ROOT).contains("invalidresponsecodeexception"))
            {
                s = getString(com.bravazo.sharedlibrary.R.string.error_source_error);
                String errorMessage = PhotoUtils.exceptionMessage(VideoActivity.this, e, null);
                if (errorMessage != null)
                    s = errorMessage;
            }

            Analytics.logEvent("video_error");
            mLayout.setTranslationY(0.0f);
            mLayout.setBackgroundResource(R.color.black);

            // The player view is hidden and the bars shown, so the message is readable and the
            // controls cannot be used.
            TextView error = (TextView) findViewById(R.id.video_error);
            error.setText(s);
            error.setVisibility(View.VISIBLE);
            mExoPlayerView.setVisibility(View.GONE);
            lightsOn();
            return Pair.create(0, null);
        }
    }

    /**
     * Handles touch on the player view: pinch zoom, one-finger pan while zoomed, double tap to
     * reset, single tap to show the controller, and long press to pause until release. Every other
     * touch goes to the fallback listener.
     */
    private class VideoZoomTouchListener implements View.OnTouchListener
    {
        private final View.OnTouchListener mFallbackTouchListener;
        private final ScaleGestureDetector mScaleGestureDetector;
        /**
         * Created on the UI thread, so the hold runnable runs there.
         */
        private final Handler mHoldHandler = new Handler();
        private final Runnable mHoldRunnable =
                new Runnable()
                {
                    @Override
                    public void run()
                    {
                        triggerVideoHold();
                    }
                };
        private final int mTouchSlop;
        private final int mDoubleTapSlop;
        /**
         * Stays true from the first zoom event of a gesture until up or cancel, so that gesture
         * keeps going to zoom even after the scale drops below the threshold.
         */
        private boolean mHandlingZoomGesture = false;
        /**
         * These two flags tell a tap from a drag or pinch when the finger lifts.
         */
        private boolean mMovedDuringGesture = false;
        private boolean mScaledDuringGesture = false;
        private View mHoldView = null;
        private boolean mTrackingVideoHold = false;
        private boolean mPausedVideoForHold = false;
        private float mDownTouchX = 0;
        private float mDownTouchY = 0;
        private float mHoldDownTouchX = 0;
        private float mHoldDownTouchY = 0;
        private float mLastTouchX = 0;
        private float mLastTouchY = 0;
        /**
         * Time of the last single tap on a zoomed video; 0 means none, so isDoubleTap fails.
         */
        private long mLastTapTime = 0;
        private float mLastTapX = 0;
        private float mLastTapY = 0;

        VideoZoomTouchListener(View.OnTouchListener fallbackTouchListener)
        {
            mFallbackTouchListener = fallbackTouchListener;
            ViewConfiguration vc = ViewConfiguration.get(VideoActivity.this);
            mTouchSlop = vc.getScaledTouchSlop();
            mDoubleTapSlop = vc.getScaledDoubleTapSlop();
            this.mScaleGestureDetector = new ScaleGestureDetector(
                    VideoActivity.this,
                    new ScaleGestureDetector.SimpleOnScaleGestureListener()
                    {
                        @Override
                        public boolean onScaleBegin(ScaleGestureDetector detector)
                        {
                            // Refuses to start scaling until the target has a real size. Hiding
                            // the controller keeps it from covering the pinch.
                            if (getVideoZoomTarget() == null)
                            {
                                return false;
                            }
                            hideMediaController();
                            return true;
                        }

                        @Override
                        public boolean onScale(ScaleGestureDetector detector)
                        {
                            mScaledDuringGesture = true;
                            scaleVideo(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                            return true;
                        }

                        @Override
                        public void onScaleEnd(ScaleGestureDetector detector)
                        {
                            // A pinch that ends near 1x leaves the video unzoomed.
                            if (mVideoZoomScale <= VIDEO_ZOOM_RESET_THRESHOLD)
                            {
                                resetVideoZoom();
                            }
                        }
                    });
        }

        @Override
        public boolean onTouch(View view, android.view.MotionEvent event)
        {
            int action = event.getActionMasked();
            // The hold check runs first, so events during a hold pause are consumed and never zoom
            // or swipe.
            if (handleVideoHoldTouch(view, event, action))
            {
                return true;
            }

            // Before the first frame, or without a laid-out target, every touch goes to the swipe
            // listener.
            if (mFirstRender || getVideoZoomTarget() == null)
            {
                return passToFallback(view, event);
            }

            boolean startingScale = action == android.view.MotionEvent.ACTION_POINTER_DOWN;
            // Zoom takes over for a gesture already in progress, an existing zoom, any
            // multi-touch, or a second finger going down. A single touch on an unzoomed video
            // stays with the swipe listener.
            boolean shouldHandleZoom = mHandlingZoomGesture ||
                    isVideoZoomed() ||
                    event.getPointerCount() > 1 ||
                    startingScale;

            if (!shouldHandleZoom)
            {
                return passToFallback(view, event);
            }

            // On takeover the swipe listener gets a cancel copy of the event, so it drops its
            // half-finished drag instead of acting on it.
            if (!mHandlingZoomGesture)
            {
                cancelFallbackTouch(view, event);
            }
            mHandlingZoomGesture = true;
            // The parent is asked not to intercept, so it cannot take the gesture during zoom or
            // pan.
            if (view.getParent() != null)
            {
                view.getParent().requestDisallowInterceptTouchEvent(true);
            }
            mScaleGestureDetector.onTouchEvent(event);

            if (action == android.view.MotionEvent.ACTION_DOWN)
            {
                mDownTouchX = event.getX();
                mDownTouchY = event.getY();
                mLastTouchX = event.getX();
                mLastTouchY = event.getY();
                mMovedDuringGesture = false;
                mScaledDuringGesture = false;
            }
            else if (action == android.view.MotionEvent.ACTION_MOVE)
            {
                // Panning needs one finger, a zoom and no pinch in progress. Moving past the touch
                // slop from the down point marks a drag, so lifting is not read as a tap.
                if (event.getPointerCount() == 1 && isVideoZoomed() && !mScaleGestureDetector.isInProgress())
                {
                    float x = event.getX();
                    float y = event.getY();
                    if (Math.abs(x - mDownTouchX) > mTouchSlop || Math.abs(y - mDownTouchY) > mTouchSlop)
                    {
                        mMovedDuringGesture = true;
                        clearLastTap();
                    }
                    panVideo(x - mLastTouchX, y - mLastTouchY);
                    mLastTouchX = x;
                    mLastTouchY = y;
                }
            }
            else if (action == android.view.MotionEvent.ACTION_POINTER_UP)
            {
                // When a finger lifts, the last position comes from the finger still down. If
                // pointer 0 lifted, pointer 1 is used, so the next pan delta does not jump.
                int remainingIndex = event.getActionIndex() == 0 && event.getPointerCount() > 1 ? 1 : 0;
                mLastTouchX = event.getX(remainingIndex);
                mLastTouchY = event.getY(remainingIndex);
            }
            else if (action == android.view.MotionEvent.ACTION_UP || action == android.view.MotionEvent.ACTION_CANCEL)
            {
                if (mVideoZoomScale <= VIDEO_ZOOM_RESET_THRESHOLD)
                {
                    resetVideoZoom();
                }
                // A tap on a zoomed video with no drag or pinch goes to tap handling; any other
                // end clears the last tap, so the next tap starts fresh.
                if (action == android.view.MotionEvent.ACTION_UP && isVideoZoomed() && !mMovedDuringGesture && !mScaledDuringGesture)
                {
                    handleZoomTap(view, event);
                }
                else if (action == android.view.MotionEvent.ACTION_UP || action == android.view.MotionEvent.ACTION_CANCEL || mMovedDuringGesture || mScaledDuringGesture)
                {
                    clearLastTap();
                }
                mHandlingZoomGesture = false;
                if (view.getParent() != null)
                {
                    view.getParent().requestDisallowInterceptTouchEvent(false);
                }
            }
            return true;
        }

        /**
         * Returns true when the event belongs to a hold. A move while held is consumed; an up or
         * cancel ends the hold and is consumed only if the video was paused for it.
         */
        private boolean handleVideoHoldTouch(View view, android.view.MotionEvent event, int action)
        {
            if (action == android.view.MotionEvent.ACTION_DOWN)
            {
                startVideoHoldTracking(view, event);
            }
            else if (action == android.view.MotionEvent.ACTION_POINTER_DOWN)
            {
                cancelPendingVideoHold();
            }
            else if (action == android.view.MotionEvent.ACTION_MOVE)
            {
                if (mTrackingVideoHold && (event.getPointerCount() > 1 || movedBeyondVideoHoldSlop(event)))
                {
                    cancelPendingVideoHold();
                }
                if (mPausedVideoForHold)
                {
                    return true;
                }
            }
            else if (action == android.view.MotionEvent.ACTION_UP || action == android.view.MotionEvent.ACTION_CANCEL)
            {
                return finishVideoHold();
            }

            return mPausedVideoForHold;
        }

        /**
         * A new down ends any earlier hold pause and pending timer. The down point is recorded
         * even when a hold cannot start, for slop checks and synthetic cancels.
         */
        private void startVideoHoldTracking(View view, android.view.MotionEvent event)
        {
            if (mPausedVideoForHold)
            {
                finishVideoHold();
            }
            cancelPendingVideoHold();
            mHoldDownTouchX = event.getX();
            mHoldDownTouchY = event.getY();
            if (!canStartVideoHold())
            {
                return;
            }

            mHoldView = view;
            mTrackingVideoHold = true;
            mHoldHandler.postDelayed(mHoldRunnable, ViewConfiguration.getLongPressTimeout());
        }

        /**
         * A hold cannot start while the controller is fully visible or the video is zoomed, so
         * those touches keep their normal meaning.
         */
        private boolean canStartVideoHold()
        {
            return mExoPlayer != null && mExoPlayerView != null && !mExoPlayerView.isControllerFullyVisible() && !isVideoZoomed();
        }

        private boolean movedBeyondVideoHoldSlop(android.view.MotionEvent event)
        {
            float dx = event.getX() - mHoldDownTouchX;
            float dy = event.getY() - mHoldDownTouchY;
            // Distances are compared squared, so no square root is needed: with a slop of 8, a
            // move of 6 by 6 (72) exceeds 64.
            return dx * dx + dy * dy > mTouchSlop * mTouchSlop;
        }

        // a long press pauses the video until the finger is lifted
        private void triggerVideoHold()
        {
            // The state is checked again when the timer fires, because the controller, zoom or
            // playback may have changed during the wait; a paused video is never held.
            if (!mTrackingVideoHold || mHoldView == null || !canStartVideoHold() || mExoPlayer == null || !mExoPlayer.isPlaying())
            {
                cancelPendingVideoHold();
                return;
            }

            mTrackingVideoHold = false;
            mPausedVideoForHold = true;
            mHoldView.performHapticFeedback(android.view.HapticFeedbackConstants.LONG_PRESS);
            // The swipe listener is sent a cancel, so the finger lifting later does not count as a
            // swipe.
            cancelFallbackTouch(mHoldView);
            hideMediaController();
            mExoPlayer.pause();
        }

        private void cancelPendingVideoHold()
        {
            mTrackingVideoHold = false;
            mHoldHandler.removeCallbacks(mHoldRunnable);
            mHoldView = null;
        }

        /**
         * Resumes playback only if this hold paused it; it returns that fact so the up event is
         * consumed in that case.
         */
        private boolean finishVideoHold()
        {
            cancelPendingVideoHold();
            if (!mPausedVideoForHold)
            {
                return false;
            }

            mPausedVideoForHold = false;
            if (mExoPlayer != null)
            {
                mExoPlayer.play();
            }
            return true;
        }

        /**
         * Each tap that is not a double tap is recorded as the reference for the next one, passed
         * to performClick and shows the controller.
         */
        private void handleZoomTap(View view, android.view.MotionEvent event)
        {
            if (isDoubleTap(event))
            {
                resetVideoZoom();
                clearLastTap();
                return;
            }

            mLastTapTime = event.getEventTime();
            mLastTapX = event.getX();
            mLastTapY = event.getY();
            view.performClick();
            showMediaController();
        }

        private boolean isDoubleTap(android.view.MotionEvent event)
        {
            if (mLastTapTime <= 0)
            {
                return false;
            }

            long eventTimeDelta = event.getEventTime() - mLastTapTime;
            // Taps must fall within the system double-tap timeout and slop of the recorded tap. A
            // negative time gap, which can appear after clearing, is rejected.
            if (eventTimeDelta < 0 || eventTimeDelta > ViewConfiguration.getDoubleTapTimeout())
            {
                return false;
            }

            float dx = event.getX() - mLastTapX;
            float dy = event.getY() - mLastTapY;
            return dx * dx + dy * dy <= mDoubleTapSlop * mDoubleTapSlop;
        }

        private void clearLastTap()
        {
            mLastTapTime = 0;
        }

        private void cancelFallbackTouch(View view, android.view.MotionEvent event)
        {
            // A cancel copy of the current event, recycled once the fallback has seen it.
            android.view.MotionEvent cancelEvent = android.view.MotionEvent.obtain(event);
            cancelEvent.setAction(android.view.MotionEvent.ACTION_CANCEL);
            passToFallback(view, cancelEvent);
            cancelEvent.recycle();
        }

        private void cancelFallbackTouch(View view)
        {
            long time = android.os.SystemClock.uptimeMillis();
            // Without a current event, a cancel is built at the hold's down point with no modifier
            // state.
            android.view.MotionEvent cancelEvent = android.view.MotionEvent.obtain(
                    time,
                    time,
                    android.view.MotionEvent.ACTION_CANCEL,
                    mHoldDownTouchX,
                    mHoldDownTouchY,
                    0);
            passToFallback(view, cancelEvent);
            cancelEvent.recycle();
        }

        private boolean passToFallback(View view, android.view.MotionEvent event)
        {
            // With no swipe listener, the view's own touch handling takes the event.
            if (mFallbackTouchListener != null)
            {
                return mFallbackTouchListener.onTouch(view, event);
            }
            return view.onTouchEvent(event);
        }

    }
}
