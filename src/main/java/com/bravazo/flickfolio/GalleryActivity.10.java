package com.bravazo.flickfolio;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;
import androidx.core.app.ActivityCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bravazo.flickfolio.adapters.GalleryPagerAdapter;
import com.bravazo.flickfolio.adapters.SlideshowGalleryPagerAdapter;
import com.bravazo.flickfolio.data.SnapAlbum;
import com.bravazo.flickfolio.data.SnapImage;
import com.bravazo.flickfolio.operations.Bravazo;
import com.bravazo.flickfolio.tasks.DeleteAsyncTask;
import com.bravazo.flickfolio.tasks.StartGalleryAsyncTask;
import com.bravazo.sharedlibrary.AnimatedViewPager;
import com.bravazo.sharedlibrary.GalleryFavoriteController;
import com.bravazo.sharedlibrary.LegacyRatingFavoriteStore;
import com.bravazo.sharedlibrary.MusicTrack;
import com.bravazo.sharedlibrary.MusicUtils;
import com.bravazo.sharedlibrary.OverlayHelper;
import com.bravazo.sharedlibrary.PhotoUtils;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class GalleryActivity extends CastActivity implements IProgress, IRefresh, ITagFilterActivity, IMediaScanner, ActivityCompat.OnRequestPermissionsResultCallback {
    private Bravazo m_bravazo = null;
    private SnapAlbum m_snapAlbum = null;
    private GalleryWidget m_gallery = null;
    private GalleryFavoriteController mGalleryFavoriteController = null;
    private ProgressSlideShow m_slideshow = null;
    private MaterialDialog m_progressDialog = null;
    private LegacyRatingFavoriteStore mFavorites = new LegacyRatingFavoriteStore();
    private SnapAlbum mFavoriteAlbum = null;
    private int m_ratingFilter = 0;
    private String m_tagFilter = "";
    private String mSearchFilter = "";
    private MediaScannerConnection m_scanner = null;

    public class ProgressSlideShow extends TimerTask {
        /**
         * Timer runs tasks on its own thread, so the advance is posted to the UI thread before it
         * touches views.
         */
        public void run() {
            runOnUiThread(new Runnable() {
                public void run() {
                    slideshowProgress();
                }

            });
        }
    }

    /**
     * Does nothing until the favorite controller exists. With no selected image, the controller is
     * bound to null.
     */
    private void bindSelectedFavorite() {
        if (mGalleryFavoriteController == null) {
            return;
        }
        SnapAlbum album = m_snapAlbum;
        if (m_gallery != null && m_gallery.getSelectedItemPosition() >= 0 && m_gallery.getAdapter() instanceof SlideshowGalleryPagerAdapter) {
            SnapAlbum positionAlbum = ((SlideshowGalleryPagerAdapter) m_gallery.getAdapter()).getAlbumForPosition(m_gallery.getSelectedItemPosition());
            if (positionAlbum != null) {
                album = positionAlbum;
            }
        }
        // The favorite store is reloaded only when the album scope changes. In a multi-album
        // slideshow, m_snapAlbum follows the album of the selected page, so favorites are read
        // from and saved to that album's file.
        if (!hasSameFavoriteScope(album, mFavoriteAlbum)) {
            m_snapAlbum = album;
            readFavorites();
            mGalleryFavoriteController.setStore(mFavorites);
        }
        SnapImage image = m_gallery == null ? null : (SnapImage) m_gallery.getSelectedItem();
        mGalleryFavoriteController.bind(image == null ? null : (String) image.get("id"));
    }

    /**
     * Two albums share a scope when their ids are equal and both or neither are service albums.
     * Two nulls count as the same scope; one null does not.
     */
    private boolean hasSameFavoriteScope(SnapAlbum left, SnapAlbum right) {
        if (left == null || right == null) {
            return left == right;
        }
        Object leftId = left.get("id");
        Object rightId = right.get("id");
        return (leftId == null ? rightId == null : leftId.equals(rightId))
                && PhotoUtils.isService(left.m_data) == PhotoUtils.isService(right.m_data);
    }

    public void readFavorites() {
        // Starts from an empty store, so a missing file or a read error leaves no favorites rather
        // than those of the previous album.
        mFavorites = new LegacyRatingFavoriteStore();
        mFavoriteAlbum = m_snapAlbum;
        if (m_snapAlbum != null) {
            try {
                mFavorites = LegacyRatingFavoriteStore.read(PhotoUtils.isService(m_snapAlbum.m_data) ? SDKHelper.openFileInput(this, "ALBUM_R_" + m_snapAlbum.get("id")) : openFileInput("ALBUM_R_" + m_snapAlbum.get("id")));
            } catch (FileNotFoundException fnf) {
            } catch (Throwable t) {
                Bravazo.log("Error opening favorite file 'ALBUM_R_" + m_snapAlbum.get("id") + "'", t);
            }
        }
    }

    /**
     * Requires m_snapAlbum to be set. The file location must match readFavorites (service albums
     * go through SDKHelper), or saved favorites won't be found again.
     */
    public void saveFavorites() {
        try {
            FileOutputStream outStream = PhotoUtils.isService(m_snapAlbum.m_data) ? SDKHelper.openFileOutput(this, "ALBUM_R_" + m_snapAlbum.get("id"), 0) : openFileOutput("ALBUM_R_" + m_snapAlbum.get("id"), 0);
            mFavorites.write(outStream);
        } catch (FileNotFoundException e) {
        } catch (Throwable e) {
            Bravazo.log("Error writing favorite file 'ALBUM_R_" + m_snapAlbum.get("id") + "'", e);
        }
    }

    /**
     * Reloads the gallery with the new filter while keeping the current position.
     */
    public void setTagFilter(String filter) {
        m_tagFilter = filter;

        int selection = m_gallery.getSelectedItemPosition();
        (new StartGalleryAsyncTask(this, selection, false, false)).execute();
    }

    public String getTagFilter() {
        return (m_tagFilter);
    }

    public String getSearchFilter() {
        return (mSearchFilter);
    }

    public int getRatingFilter() {
        return (m_ratingFilter);
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // This branch and the OK branch for 204 return without calling super.
        if (requestCode == 88) {
            mVlcReturned = true;
            return;
        } else if (requestCode == 202) {
            SelectAlbumActivity.checkLogging(this);
            if (m_gallery != null && m_gallery.getAdapter() != null) {
                m_gallery.setTransitionEffect(AnimatedViewPager.getSwipeTransition(this, SDKHelper.isTV(this)));
                int selection = m_gallery.getSelectedItemPosition();
                // The current adapter is set again so the new transition and settings apply, and
                // the selection is captured before that and restored afterwards.
                m_gallery.setAdapter(m_gallery.getAdapter());
                m_gallery.setSelection(selection);
                (new Handler()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (isSlideshow() || m_pausedSlideshow) {
                            mOverlayHelper.startSlideshowOverlays(false);
                        }
                    }
                });
            }

            // A new-account result is passed on to the caller and this screen closes.
            if (resultCode == Constants.RESULT_NEWACCOUNT) {
                setResult(Constants.RESULT_NEWACCOUNT);
                finish();
            }
        } else if (requestCode == 204) {
            if (resultCode == Activity.RESULT_OK) {
                refresh();
                return;
            }
        } else if (requestCode == 781) {
            // When the result is OK, a recorded pending deletion is carried out, otherwise the
            // gallery is refreshed. Any other result drops the pending image.
            if (resultCode == Activity.RESULT_OK) {
                if (DeleteAsyncTask.hasPendingImage()) {
                    DeleteAsyncTask.deletePendingImage(this, m_bravazo);
                } else {
                    refresh();
                }
            } else {
                DeleteAsyncTask.clearPendingImage();
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Shows a progress dialog, then reloads the gallery while keeping the current position.
     */
    public void refresh() {
        String title = getResources().getString(R.string.menu_refresh);
        String message = getResources().getString(R.string.message_refreshing);
        m_progressDialog = MyProgressDialog.show(this, title, message, true, false);

        int selection = m_gallery.getSelectedItemPosition();
        (new StartGalleryAsyncTask(this, selection, true, false)).execute();
    }

    public boolean onSearchRequested() {
        Intent intent = new Intent(this, SearchActivity.class);
        intent.putExtra("account", m_bravazo.getAccount());
        startActivity(intent);
        return (true);
    }

    /**
     * Only one scanner connection is kept. An earlier one is disconnected before a new one starts,
     * and the connection disconnects and clears itself once the scan completes.
     */
    public void scan(final String filename) {
        if (m_scanner != null) {
            m_scanner.disconnect();
        }

        m_scanner = new MediaScannerConnection(this, new MediaScannerConnection.MediaScannerConnectionClient() {
            public void onMediaScannerConnected() {
                if (m_scanner != null) {
                    m_scanner.scanFile(filename, "image/jpeg");
                }
            }

            public void onScanCompleted(String path, Uri uri) {
                if (m_scanner != null) {
                    m_scanner.disconnect();
                    m_scanner = null;
                }
            }
        });
        m_scanner.connect();
    }

    public boolean isMultiSlideshow() {
        Intent intent = getIntent();
        if (intent != null) {
            return (intent.getBooleanExtra("multiSlideshow", false));
        } else {
            return (false);
        }
    }

    public boolean isTestSlideshow() {
        Intent intent = getIntent();
        if (intent != null) {
            return (intent.getBooleanExtra("testSlideshow", false));
        } else {
            return (false);
        }
    }

    /**
     * A null array writes nothing and leaves any earlier file in place. The data is gzip-wrapped
     * Java serialization, and the reader must unwrap it in the same order.
     */
    public static void storeSlideshowAlbums(Context context, SnapAlbum[] albums) {
        if (albums == null) {
            return;
        }

        FileOutputStream outStream;

        try {
            outStream = SDKHelper.openFileOutput(context, "SlideshowAlbums", 0);
            ObjectOutputStream obj_out = new java.io.ObjectOutputStream(
                    new GZIPOutputStream(outStream));

            obj_out.writeObject(albums);

            obj_out.flush();
            obj_out.close();

            Bravazo.log("Stored " + albums.length + " albums");

        } catch (Throwable e) {
            Bravazo.log("Exception saving albums", e);
        }
    }

    /**
     * Returns null when the file is absent (without logging) or can't be read (logged).
     */
    public static SnapAlbum[] readSlideshowAlbums(Context context) {
        FileInputStream inStream;
        try {
            inStream = SDKHelper.openFileInput(context, "SlideshowAlbums");
            BufferedInputStream bis = new BufferedInputStream(new GZIPInputStream(inStream), 8192);
            ObjectInputStream obj_in = new ObjectInputStream(bis);
            Object albums[] = (Object[]) obj_in.readObject();
            obj_in.close();
            bis.close();
            inStream.close();

            if (albums != null)
                Bravazo.log("Read " + albums.length + " albums");
            else
                Bravazo.log("Read albums deserialize is null");

            SnapAlbum castedAlbums[] = new SnapAlbum[albums.length];
            for (int i = 0; i < albums.length; i++)
                castedAlbums[i] = (SnapAlbum) albums[i];

            return castedAlbums;
        } catch (FileNotFoundException e) {
        } catch (Throwable e) {
            Bravazo.log("Exception reading albums", e);
        }
        return (null);
    }

    /**
     * The slideshow counts as running only while a timer task is held.
     */
    public boolean isSlideshow() {
        return (m_slideshow != null);
    }

    public void showCurrentVideoButton(boolean show) {
        View view = m_gallery.getSelectedView();
        if (view != null) {
            ImageButton button = (ImageButton) view.findViewById(R.id.button);
            if (button != null) {
                if (show)
                    button.setVisibility(View.VISIBLE);
                else
                    button.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Any failure, an out-of-range position, or the id "0" placeholder counts as a video.
     */
    public boolean isCurrentVideo() {
        try {
            int current = m_gallery.getSelectedItemPosition();
            GalleryPagerAdapter adapter = m_gallery.getGalleryPagerAdapter();
            if (adapter != null && adapter.getListAdapter() != null) {
                if (current < adapter.getCount()) {
                    SnapImage item = (SnapImage) adapter.getListAdapter().getItem(current);
                    if ("0".equals(item.get("id"))) {
                        Bravazo.log("Image is dummy image, so can't check if video...");
                        return (true);
                    }

                    String source = (String) item.get("type");
                    if ("video".equals(source)) {
                        return (true);
                    } else {
                        return (false);
                    }
                }
            }
        } catch (Throwable t) {
            Bravazo.log("", t);
        }
        Bravazo.log("Can't calc video so returning true");
        return (true);
    }

    public boolean isNextVideo() {
        return isNextVideo(true);
    }

    /**
     * Only steps of -1 or 1 are accepted, and there is no wrap-around. For example, from position
     * 0 with direction -1 the target is -1 and the result is false.
     */
    public boolean canNavigateFromVideo(int direction) {
        if (direction != -1 && direction != 1) {
            return false;
        }
        if (isFinishing() || isDestroyed() || m_gallery == null || m_gallery.getAdapter() == null) {
            return false;
        }
        int target = m_gallery.getSelectedItemPosition() + direction;
        return target >= 0 && target < m_gallery.getCount();
    }

    /**
     * The next position wraps to 0 past the last item. The defaultClose value is returned whenever
     * the answer can't be worked out, including for the id "0" placeholder.
     */
    public boolean isNextVideo(boolean defaultClose) {
        try {
            int current = m_gallery.getSelectedItemPosition();
            ++current;
            if (current >= m_gallery.getCount())
                current = 0;
            GalleryPagerAdapter adapter = m_gallery.getGalleryPagerAdapter();
            if (adapter != null && adapter.getListAdapter() != null) {
                if (current < adapter.getCount()) {
                    SnapImage item = (SnapImage) adapter.getListAdapter().getItem(current);
                    if ("0".equals(item.get("id"))) {
                        Bravazo.log("Next image is dummy image, so can't check if video...");
                        return (defaultClose);
                    }

                    String source = (String) item.get("type");
                    if ("video".equals(source)) {
                        return (true);
                    } else {
                        return (false);
                    }
                }
            }
        } catch (Throwable t) {
            Bravazo.log("", t);
        }
        Bravazo.log("Can't calc next video so returning true");
        return (defaultClose);
    }

    /**
     * With a single item, the next page wraps back to the same one.
     */
    public boolean isNextSameVideo() {
        return (m_gallery.getCount() == 1);
    }

    public Drawable clonePhotoBackground() {
        try {
            View selectedView = m_gallery.getSelectedView();
            if (selectedView != null) {
                View parentView = (View) selectedView.getTag();
                if (parentView != null) {
                    ViewHolder parentHolder = (ViewHolder) parentView.getTag();
                    if (parentHolder != null && parentHolder.mImageBackground != null) {
                        Drawable drawable = parentHolder.mImageBackground.getDrawable();
                        if (drawable != null) {
                            // mutate() on a new drawable from the constant state lets the caller
                            // change the copy without affecting the background being shown.
                            return (drawable.getConstantState().newDrawable().mutate());
                        }
                    }
                }
            }
        } catch (Throwable t) {
            Bravazo.log("", t);
        }
        return (null);
    }

    /**
     * albums must not be null. Any failure is only logged, and the earlier file may be left partly
     * written.
     */
    public static void storeSlideshowPositions(Context context, List<Integer> albums) {
        FileOutputStream outStream;
        try {
            outStream = SDKHelper.openFileOutput(context, "SlideshowPositions", 0);
            ObjectOutputStream obj_out = new java.io.ObjectOutputStream(
                    new GZIPOutputStream(outStream));

            Integer array[] = new Integer[albums.size()];
            albums.toArray(array);

            obj_out.writeObject(array);

            obj_out.flush();
            obj_out.close();

            Bravazo.log("Stored " + array.length + " positions");

        } catch (Throwable e) {
            Bravazo.log("Exception saving positions", e);
        }
    }

    /**
     * Returns null when the file is absent or can't be read.
     */
    public static List<Integer> readSlideshowPositions(Context context) {
        FileInputStream inStream;
        try {
            inStream = SDKHelper.openFileInput(context, "SlideshowPositions");
            BufferedInputStream bis = new BufferedInputStream(new GZIPInputStream(inStream), 8192);
            ObjectInputStream obj_in = new ObjectInputStream(bis);
            Object positions[] = (Object[]) obj_in.readObject();
            obj_in.close();
            bis.close();
            inStream.close();

            if (positions != null)
                Bravazo.log("Read " + positions.length + " positions");
            else
                Bravazo.log("Read positions deserialize is null");

            List<Integer> castedPositions = new ArrayList<Integer>(positions.length);
            for (int i = 0; i < positions.length; i++)
                castedPositions.add((Integer) positions[i]);

            return castedPositions;
        } catch (FileNotFoundException e) {
        } catch (Throwable e) {
            Bravazo.log("Exception reading albums", e);
        }
        return (null);
    }

    public void castStarted() {
        SnapImage selectedImage = (SnapImage) m_gallery.getSelectedItem();
        // Casts only when the selection differs from what is already being cast. A video page
        // starts through its play button instead of casting a still.
        if (mActiveCastImage == null || (mActiveCastImage != null && !mActiveCastImage.equals(selectedImage))) {
            View view = m_gallery.getSelectedView();
            if (view != null) {
                View surface = view.findViewById(844);
                if (surface != null && surface instanceof VideoView) {
                    view.findViewById(R.id.button).callOnClick();
                } else {
                    castImage(m_snapAlbum, selectedImage);
                }
            } else {
                castImage(m_snapAlbum, selectedImage);
            }
        }
    }

    /**
     * Puts the selected page back into its still state: hides the text and progress, removes the
     * playback view, shows the play button, then casts the still image again.
     */
    public void castVideoStopped() {
        if (getGallery() != null) {
            FrameLayout view = (FrameLayout) getGallery().getSelectedView();
            if (view != null && view.getTag() instanceof View) {
                TextView textView = ((ViewHolder) ((View) view.getTag()).getTag()).m_textView;
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }

                View progress = ((ViewHolder) ((View) view.getTag()).getTag()).mProgress;
                if (progress != null) {
                    progress.setVisibility(View.GONE);
                }
                progress = view.findViewById(27837);
                if (progress != null) {
                    progress.setVisibility(View.GONE);
                    view.removeView(progress);
                    if (progress.getTag() instanceof MediaController) {
                        ((MediaController) progress.getTag()).hide();
                    }
                }
                progress = view.findViewById(R.id.button);
                if (progress != null) {
                    progress.setVisibility(View.VISIBLE);
                }

                View videoContainer = (View) view.getTag();
                videoContainer.setVisibility(View.VISIBLE);
            }
            SnapImage selectedImage = (SnapImage) m_gallery.getSelectedItem();
            if (selectedImage != null)
                castImage(m_snapAlbum, selectedImage);
        }
    }

    public void castImageLoaded() {
        // Restarts the countdown once the cast image has loaded. This is skipped while a video is
        // showing or a video drove the last advance.
        if (m_slideshow != null && !VideoActivity.mShowingVideo && !mVideoCausedProgress) {
            m_slideshow.cancel();
            // A cancelled TimerTask can't be scheduled again, so a fresh task is created on every
            // reschedule.
            m_slideshow = new ProgressSlideShow();

            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
            String slideshowInterval = preferences.getString("slideshowInterval", "3");
            // The preference is in seconds, so "3" gives 3000 ms. A non-numeric value throws here.
            int interval = Integer.valueOf(slideshowInterval).intValue() * 1000;
            // A page with a play button is a video, and the timer fires right away instead of
            // waiting out the interval.
            if (m_gallery.getSelectedView().findViewById(R.id.button) != null) {
                interval = 0; // it's a video so wait for it to complete to start the timer
            }
            (new Timer()).schedule(m_slideshow, interval);
        }
    }

    public void resetSlideshowTimer() {
        if (m_slideshow != null && !mVideoCausedProgress) {
            m_slideshow.cancel();
            m_slideshow = new ProgressSlideShow();

            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
            String slideshowInterval = preferences.getString("slideshowInterval", "3");
            int interval = Integer.valueOf(slideshowInterval).intValue() * 1000;

            (new Timer()).schedule(m_slideshow, interval);
        }
    }

    public void slideshowNext() {
        if (m_slideshow != null) {
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).edit();
            // Sets the album's lastRefreshed value to 0 before broadcasting the advance. Both
            // happen only while a slideshow is running.
            editor.putLong("lastRefreshed" + m_snapAlbum.get("id").toString(), 0);
            editor.apply();
            Intent localIntent = new Intent();
            localIntent.setAction("com.bravazo.flickfolio.GalleryActivity.PROGRESS_SLIDESHOW");
            LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);
        }
    }

    int getCastSelection() {
        return (getGallery().getSelectedItemPosition());
    }

    // Music
    MusicUtils.BackgroundPlayer mExoPlayer;
    private List<MusicTrack> mSlideshowMusic = new ArrayList<MusicTrack>();
    private String mMusicSelectionKey;
    private long mMusicLoadGeneration = 0;
    String mPlayingMusic;

    private void loadSlideshowMusic() {
        final String source = MusicUtils.getSource(this);
        // Each call bumps the generation, and the callback applies its tracks only if no newer
        // load has started since and the source still matches. A slow earlier load therefore can't
        // overwrite a later one.
        final long generation = ++mMusicLoadGeneration;
        MusicUtils.loadTracksAsync(this, source, new MusicUtils.TrackLoadCallback() {
            @Override
            public void onTracksLoaded(List<MusicTrack> tracks) {
                if (acceptsMusicRequest(source, generation)) {
                    setSlideshowMusic(tracks);
                }
            }

            @Override
            public void onError(Throwable t) {
                Bravazo.log("Unable to load slideshow music", t);
            }
        });
    }

    /**
     * Accepts a source only if it still matches the current setting, the activity isn't finishing
     * or sleeping, and a slideshow or video is showing. Any exception means no.
     */
    public boolean acceptsMusicSource(final String source) {
        try {
            return source != null && source.equals(MusicUtils.getSource(this))
                && !isFinishing() && (isSlideshow() || VideoActivity.mShowingVideo) && !isSleeping();
        } catch (Throwable t) {
            return false;
        }
    }

    public synchronized long getMusicLoadGeneration() {
        return mMusicLoadGeneration;
    }

    /**
     * Synchronized together with setSlideshowMusic and getMusicLoadGeneration, so the generation
     * check and the track swap read a consistent counter.
     */
    public synchronized boolean acceptsMusicRequest(final String source, final long generation) {
        return generation == mMusicLoadGeneration && acceptsMusicSource(source);
    }

    public void initExoPlayer() {
        if (mExoPlayer == null) {
            // A track that needs resolution is reported back as failed straight away.
            mExoPlayer = new MusicUtils.BackgroundPlayer(getApplicationContext(), new MusicUtils.BackgroundPlayer.Listener() { @Override public void onTrackNeedsResolution(MusicTrack track) { mExoPlayer.onTrackFailed(track); } });
        }
    }

    public synchronized void nextSlideshowMusic() {
        if (mExoPlayer != null && mPlayingMusic != null && (isSlideshow() || VideoActivity.mShowingVideo) && !isSleeping()) {
            mExoPlayer.next();
        }
    }

    /**
     * The list is copied before use. An empty list leaves mPlayingMusic null, and
     * nextSlideshowMusic then does nothing. Shuffle defaults to on.
     */
    public synchronized void setSlideshowMusic(List<MusicTrack> tracks) {
        mSlideshowMusic = new ArrayList<MusicTrack>(tracks);
        mMusicSelectionKey = MusicUtils.getSelectionKey(this);
        boolean shuffle = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getBoolean("musicRandom", true);
        initExoPlayer();
        if (mExoPlayer != null) {
            mPlayingMusic = tracks.isEmpty() ? null : tracks.get(0).getId();
            mExoPlayer.setTracks(mSlideshowMusic, shuffle, true);
        }
    }

    public boolean isPlayingMusic() {
        return MusicUtils.isMusicEnabled(this);
    }

    // VideoActivity related
    public boolean mVideoCausedProgress = false;
    public void onVideoActivity() {
        mPauseMusic = false;
    }

    boolean mVlcReturned = false;
    private boolean m_pausedSlideshow = false;
    public OverlayHelper mOverlayHelper = null;
    boolean mPauseMusic = true;

}
