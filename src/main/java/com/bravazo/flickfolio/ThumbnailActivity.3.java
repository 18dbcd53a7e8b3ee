package com.bravazo.flickfolio;
import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bravazo.flickfolio.adapters.ListItemAdapter;
import com.bravazo.flickfolio.adapters.SharedImageAdapter;
import com.bravazo.flickfolio.adapters.ThumbnailListAdapter;
import com.bravazo.flickfolio.data.SnapAlbum;
import com.bravazo.flickfolio.data.SnapImage;
import com.bravazo.flickfolio.operations.Bravazo;
import com.bravazo.flickfolio.tasks.GetImagesAsyncTask;
import com.bravazo.flickfolio.tasks.PlayVideoTask;
import com.bravazo.flickfolio.tasks.PreloadVideoTask;
import com.bravazo.sharedlibrary.IAP;
import com.bravazo.sharedlibrary.LocalTabHelper;
import com.bravazo.sharedlibrary.PhotoUtils;
import com.bravazo.sharedlibrary.RefreshUtils;
import com.bravazo.sharedlibrary.RemoteConfig;
import com.bravazo.sharedlibrary.ReviewUtils;
import com.bravazo.sharedlibrary.tasks.SMBThumbBaseAsyncTask;
import com.bravazo.sharedlibrary.tasks.ThumbBaseAsyncTask;

import java.io.File;
import java.util.List;
import java.util.Timer;
import java.util.concurrent.TimeUnit;

/**
 * Grid or list of an album's images with a search bar, trial banner and progress dialog; tapping
 * opens subfolders, videos or the gallery.
 */
public class ThumbnailActivity extends CastActivity implements IProgress, IRefresh, ITagFilterActivity, IMediaScanner, ActivityCompat.OnRequestPermissionsResultCallback {
    private Bravazo m_bravazo = null;
    private SnapAlbum m_snapAlbum = null;
    private GridView m_gridView = null;
    private MaterialDialog m_progressDialog = null;
    private Object m_actionMode = null;
    private Timer mProgressTimer;
    private EditText m_searchField = null;
    /**
     * Guards mProgressTimer, which populate and stopProgress both cancel and clear.
     */
    private Object mProgressLock = new Object();
    private SwipeRefreshLayout mSwipeLayout;

    /**
     * Millisecond timestamp checked in onBackPressed to decide whether Back first scrolls to the
     * top on TV.
     */
    long mLastResume = 0;

    /**
     * Redraws only the checkbox of one cell after its selection flips, without rebuilding the
     * adapter.
     */
    private void updateView(int position) {
        GridView gridView = (GridView) this.findViewById(R.id.grid);
        //  Getting the right view from first visible position.
        final View currentView = gridView.getChildAt(position - gridView.getFirstVisiblePosition());
        if (currentView != null && currentView.getTag() != null) {
            if (isSelected(position)) {
                ((ViewHolder) ((ImageView) currentView.getTag()).getTag()).m_checkBox.setImageResource(R.drawable.ic_checkmark);
                ((ViewHolder) ((ImageView) currentView.getTag()).getTag()).m_checkBox.setVisibility(View.VISIBLE);
            } else {
                ((ViewHolder) ((ImageView) currentView.getTag()).getTag()).m_checkBox.setImageDrawable(null);
                ((ViewHolder) ((ImageView) currentView.getTag()).getTag()).m_checkBox.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Binds a freshly loaded image list to the grid, installs the tap handling and restores the
     * saved position; it may run again when a background refresh delivers newer images.
     */
    public void populate(List<SnapImage> images) {
        // Loading is done, so the progress timer is stopped under the same lock stopProgress uses;
        // failures while cancelling are ignored.
        synchronized (mProgressLock) {
            try {
                if (mProgressTimer != null) {
                    mProgressTimer.cancel();
                    mProgressTimer = null;
                }
            } catch (Throwable t) {
            }
        }

        m_gridView = (GridView) findViewById(R.id.grid);
        int width = applyThumbnailSize();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        boolean thumbnails = LocalTabHelper.isThumbnails(this);
        // List mode turns the grid into a single column that fills the width.
        if (thumbnails == false) {
            m_gridView.setVerticalSpacing(2);
            m_gridView.setNumColumns(1);
            m_gridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        }

        if (!thumbnails)
            m_gridView.setAdapter(new ListItemAdapter(this, m_bravazo, m_snapAlbum, images.toArray(new SnapImage[images.size()])));
        else
            m_gridView.setAdapter(new ThumbnailListAdapter(this, m_bravazo, m_snapAlbum, images, width));

        if (images.size() == 0) {
            findViewById(R.id.emptyfolder).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.emptyfolder).setVisibility(View.GONE);
        }
        // A background reload runs only for local albums or when online, and only when
        // RefreshUtils says this album, with this many images, is due; it is marked as refreshing
        // before the task starts.
        if ((PhotoUtils.isLocalType(m_snapAlbum.m_data) || SDKHelper.isConnected(this)) && RefreshUtils.shouldBackgroundRefresh(this, (String) m_snapAlbum.get("id"), images.size())) {
            RefreshUtils.doingBackgroundRefresh(this, (String) m_snapAlbum.get("id"));
            new GetImagesAsyncTask(this, images).execute();
        }

        registerForContextMenu(m_gridView);
        m_gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // In multiselect a tap only toggles selection and refreshes the action mode;
                // nothing opens.
                if (isMultiselect()) {
                    setSelected(position, !isSelected(position));
                    updateView(position);
                    SDKHelper.invalidateActionMode(m_actionMode);
                } else {
                    // Thumbnail loaders are restarted before leaving this screen.
                    ThumbBaseAsyncTask.restart();
                    SMBThumbBaseAsyncTask.restart();

                    SnapImage image = (SnapImage) m_gridView.getAdapter().getItem(position);
                    // Folders open another ThumbnailActivity with request code 202, the same code
                    // the gallery uses.
                    if (image != null && "folder".equals(image.get("type"))) {
                        SnapAlbum album = image.toAlbum();
                        Intent intent = new Intent();
                        intent.setClass(ThumbnailActivity.this, ThumbnailActivity.class);
                        intent.putExtra("album", album);
                        intent.putExtra("account", m_bravazo.getAccount());
                        Bundle opts = ActivityOptions.makeClipRevealAnimation(view, 0, 0, view.getWidth(), view.getHeight()).toBundle();
                        startActivityFromChild(ThumbnailActivity.this, intent, 202, opts);
                    } else {
                        boolean videoAutoPlay = PreferenceManager.getDefaultSharedPreferences(ThumbnailActivity.this).getBoolean("videoAutoPlay", false);
                        GridView gridView = (GridView) findViewById(R.id.grid);
                        // With video autoplay on, a video tap plays directly and returns before
                        // the gallery is opened.
                        if (videoAutoPlay && image!=null && "video".equals(image.get("type"))) {
                            if (PhotoUtils.isLocal(image.m_data)) {
                                playVideo(ThumbnailActivity.this, "local", ThumbnailActivity.this.getSmugAlbum(), image);
                                return;
                            } else {
                                // Cache path derived from album and image ids, for example album 5
                                // and image 9 give ".5/.9/".
                                String album = "." + ThumbnailActivity.this.getSmugAlbum().get("id") + "/." + image.get("id") + "/";
                                File albumDir = SDKHelper.getPhotoFile(ThumbnailActivity.this, album);

                                {
                                    String url = image.getURLForType(ThumbnailActivity.this, 1920, getSmugAlbum().getURL((String) image.get("farm")), "image");
                                    // The name keeps its leading slash; getName below drops it
                                    // again.
                                    String filename = url.substring(url.lastIndexOf('/'));
                                    File photoPath = new File(albumDir, filename);
                                    File f = SDKHelper.getExistingPhotoFile(ThumbnailActivity.this, album + photoPath.getName());
                                    // The video copy sits beside the cached 1920 photo with the
                                    // extension swapped, so ".../abc.jpg" becomes
                                    // ".../abc_video.mp4".
                                    String localfilename = f.getAbsolutePath().substring(0, f.getAbsolutePath().lastIndexOf('.')) + "_video.mp4";
                                    // While casting the local copy is never used; playback always
                                    // goes through PlayVideoTask.
                                    if (!CastActivity.isCasting() && new File(localfilename).exists()) {
                                        Bravazo.log("Sam - playing local video: " + localfilename);
                                        playVideo(ThumbnailActivity.this, localfilename, ThumbnailActivity.this.getSmugAlbum(), image);
                                        return;
                                    }
                                }
                                setProgress(MyProgressDialog.show(ThumbnailActivity.this, "Playing", "Playing video...", true, false));
                                new PlayVideoTask(ThumbnailActivity.this, ThumbnailActivity.this.getSmugAlbum(), image).execute();
                                return;
                            }
                        } else {
                            // Preloading needs Wi-Fi, or any connection when remote config allows
                            // cellular. Errors are swallowed so that the gallery below still
                            // opens.
                            if (RemoteConfig.bool("video_preload_on_tap")) {
                                try {
                                    if ((RemoteConfig.bool("video_preload_cellular") && SDKHelper.isConnected(ThumbnailActivity.this)) || SDKHelper.isWIFI(ThumbnailActivity.this)) {
                                        if (!CastActivity.isCasting()) {
                                            if (gridView != null) {
                                                SnapImage ti = image;
                                                if (ti != null && "video".equals(ti.get("type"))) {
                                                    new PreloadVideoTask(ThumbnailActivity.this, ti).execute();
                                                }
                                            }
                                        }
                                    }
                                } catch (Throwable t) {

                                }
                            }
                        }
                        // Reached for photos and for videos when autoplay is off; the gallery
                        // receives the same position and filters so that it lines up with this
                        // grid.
                        Intent intent = new Intent();
                        intent.setClass(ThumbnailActivity.this, GalleryActivity.class);
                        intent.putExtra("account", getBravazo().getAccount());
                        intent.putExtra("album", getSmugAlbum());
                        intent.putExtra("selection", position);
                        intent.putExtra("filter", getRatingFilter());
                        intent.putExtra("tagFilter", getTagFilter());
                        // Only these two adapters supply a text filter; ThumbnailListAdapter sends
                        // none.
                        if (m_gridView.getAdapter() instanceof ListItemAdapter)
                            intent.putExtra("search", ((ListItemAdapter) m_gridView.getAdapter()).getFilter());
                        else if (m_gridView.getAdapter() instanceof SharedImageAdapter)
                            intent.putExtra("search", ((SharedImageAdapter) m_gridView.getAdapter()).getFilter());
                        Bundle opts = ActivityOptions.makeScaleUpAnimation(view, 0, 0, view.getWidth(), view.getHeight()).toBundle();
                        startActivityFromChild(ThumbnailActivity.this, intent, 202, opts);
                    }
                }
            }
        });

        int selection = getIntent().getIntExtra("selection", 0);
        // 0 is both the default and the top, so only positive in-range positions are applied.
        if (selection > 0 && selection < m_gridView.getCount()) {
            m_gridView.setSelection(selection);
        }
        checkDialog();
    }

    /**
     * After loading, an empty grid gets a message that fits the album kind, and a non-empty one
     * may trigger the review prompt; any failure is logged rather than thrown.
     */
    public void checkDialog() {
        try {
            checkTrial();
            if (m_gridView != null && m_gridView.getCount() == 0) {
                // Contacts are checked first; a contact's favorites album gets its own wording.
                if (m_snapAlbum.isContact()) {
                    String content = "This contact does not have any public photos.";
                    if (m_snapAlbum.isFavorites())
                        content = "This contact does not have any public favorites.";
                    MaterialDialog dialog = new MaterialDialog.Builder(this)
                            .title(R.string.app_name)
                            .content(content)
                            .positiveText(R.string.dialog_ok)
                            .positiveFocus(true)
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    // OK closes the screen, since there is nothing to show.
                                    finish();
                                }
                            })
                            .negativeText(R.string.menu_refresh)
                            .onNegative(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    refresh();
                                }
                            })
                            .build();
                    dialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog_corners);
                    dialog.show();
                } else if (m_snapAlbum.isSearch()) {
                    MaterialDialog dialog = new MaterialDialog.Builder(this)
                            .title(R.string.app_name)
                            .content(R.string.search_empty)
                            .positiveText(R.string.dialog_ok)
                            .positiveFocus(true)
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    finish();
                                }
                            })
                            .build();
                    dialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog_corners);
                    dialog.show();
                } else if ("CONTACTS".equals(m_snapAlbum.get("id"))) {
                    MaterialDialog dialog = new MaterialDialog.Builder(this)
                            .title(R.string.app_name)
                            .content("There are no recent photos from contacts.")
                            .positiveText(R.string.dialog_ok)
                            .positiveFocus(true)
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    finish();
                                }
                            })
                            .build();
                    dialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog_corners);
                    dialog.show();
                } else if ("FAVORITES".equals(m_snapAlbum.get("id"))) {
                    MaterialDialog dialog = new MaterialDialog.Builder(this)
                            .title(R.string.app_name)
                            .content("You have no favorites.")
                            .positiveText(R.string.dialog_ok)
                            .positiveFocus(true)
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    finish();
                                }
                            })
                            .build();
                    dialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog_corners);
                    dialog.show();
                }
            } else {
                // Only a non-empty grid counts toward the review prompt.
                ReviewUtils.listThumbnails(this, SDKHelper.isTV(this), Constants.AMAZON_STORE);
            }
        } catch (Throwable t) {
            Bravazo.log("", t);
        }
    }

    /**
     * Shows the trial or expired banner, or hides it for entitled users, and resizes the headers
     * when its visibility changes.
     */
    public void checkTrial() {
        final View layout = findViewById(R.id.trial_layout);
        if (IAP.isTrial(this)) {
            String trialtext = SDKHelper.isTV(this) ? getResources().getString(com.bravazo.sharedlibrary.R.string.trialdays_tv) : getResources().getString(com.bravazo.sharedlibrary.R.string.trialdays_phone);
            // toDays truncates, so 1 is added: 36 hours left shows as 2 days and the final hours
            // show as 1, never 0.
            long daysLeft = TimeUnit.MILLISECONDS.toDays(IAP.trialRemaining(this)) + 1;
            ((TextView) findViewById(R.id.trial_text)).setText(String.format(trialtext, daysLeft));
            // The listeners are attached only when the banner goes from hidden to shown, so
            // repeated calls add nothing more.
            if (layout.getVisibility() != View.VISIBLE) {

                layout.setVisibility(View.VISIBLE);
                if (m_gridView != null)
                    m_gridView.setNextFocusUpId(R.id.trial_layout);
                layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        IAP.show(ThumbnailActivity.this);
                    }
                });
                ViewTreeObserver vto = layout.getViewTreeObserver();
                if (vto.isAlive()) {
                    // The new height is known only after layout. The listener removes itself so it
                    // runs once.
                    vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            layout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            recalculateHeaderSizes();
                        }
                    });
                }
            }
        } else if (!IAP.isEntitled(this)) {
            ((TextView) findViewById(R.id.trial_text)).setText(SDKHelper.isTV(this) ? com.bravazo.sharedlibrary.R.string.trialexpired_tv : com.bravazo.sharedlibrary.R.string.trialexpired_phone);
            // Former subscribers see the subscription-expired text in place of the trial-expired
            // one.
            if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("has_been_subscriber", false)) {
                ((TextView) findViewById(R.id.trial_text)).setText(com.bravazo.sharedlibrary.R.string.subscriptionexpired);
            }
            if (layout.getVisibility() != View.VISIBLE) {

                layout.setVisibility(View.VISIBLE);
                if (m_gridView != null)
                    m_gridView.setNextFocusUpId(R.id.trial_layout);
                layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        IAP.show(ThumbnailActivity.this);
                    }
                });
                ViewTreeObserver vto = layout.getViewTreeObserver();
                if (vto.isAlive()) {
                    vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            layout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            recalculateHeaderSizes();
                        }
                    });
                }
            }
        } else {
            if (layout.getVisibility() != View.GONE) {
                layout.setVisibility(View.GONE);
                ViewTreeObserver vto = layout.getViewTreeObserver();
                if (vto.isAlive())
                    vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            layout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            recalculateHeaderSizes();
                        }
                    });
            }
        }
    }

    public GridView getGridView() {
        return m_gridView;
    }

    public Bravazo getBravazo() {
        return m_bravazo;
    }

    public SnapAlbum getSmugAlbum() {
        return m_snapAlbum;
    }

    @Override
    public void onBackPressed() {
        GridView gridView = getGridView();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        // Threshold 1 in list mode and 7 in grid mode.
        int pos = LocalTabHelper.isList(getBaseContext()) ? 1 : 7;
        // On TV, if enabled and long enough after the last resume, Back from deep in the grid
        // first jumps to the top instead of leaving.
        if (SDKHelper.isTV(this) && prefs.getBoolean("scrollToTop", false) && (System.currentTimeMillis() - mLastResume) > RemoteConfig.number("last_resume_on_back2")) {
            if (gridView != null && gridView.getSelectedItemPosition() >= pos) {
                gridView.setSelection(0);
                return;
            }
        }
        // An open search bar is closed first; force stops onSearch from reopening it.
        if (findViewById(R.id.search_layout).getVisibility() == View.VISIBLE) {
            onSearch(true);
            return;
        }

        // Background tasks are cancelled before the activity finishes.
        cancelTasks();
        super.onBackPressed();
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(m_searchField.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    private void showKeyboard(View v) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(v, 0);
    }

    private void onSearch() {
        onSearch(false);
    }

    /**
     * Toggles between the search bar and the sort bar; with force it only closes search and never
     * opens it.
     */
    private void onSearch(boolean force) {
        final View searchLayout = findViewById(R.id.search_layout);
        final View sortLayout = findViewById(R.id.sort_layout);
        if (searchLayout.getVisibility() == View.VISIBLE) {
            searchLayout.setVisibility(View.GONE);
            if (m_gridView != null) {
                // Closing search clears every filter, so the full list comes back.
                resetRatingFilter();
                setTagFilter("");
                m_searchField.setText("");
                if (m_gridView.getAdapter() instanceof ListItemAdapter)
                    ((ListItemAdapter) m_gridView.getAdapter()).filter("");
                else if (m_gridView.getAdapter() instanceof SharedImageAdapter)
                    ((SharedImageAdapter) m_gridView.getAdapter()).filter("");
            }
            hideKeyboard();
            sortLayout.setVisibility(View.VISIBLE);
            ViewTreeObserver vto = sortLayout.getViewTreeObserver();
            if (vto.isAlive())
                vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        sortLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        recalculateHeaderSizes();
                    }
                });
        } else if (!force) {
            sortLayout.setVisibility(View.GONE);
            searchLayout.setVisibility(View.VISIBLE);
            findViewById(R.id.searchField).requestFocus();
            showKeyboard(m_searchField);
            ViewTreeObserver vto = searchLayout.getViewTreeObserver();
            if (vto.isAlive())
                vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        searchLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        recalculateHeaderSizes();
                    }
                });
        }
    }

    /**
     * Stops the progress timer and dismisses any progress dialog, along with the swipe refresh
     * spinner. Calling it twice is harmless because both are set to null.
     */
    public void stopProgress() {
        synchronized (mProgressLock) {
            try {
                if (mProgressTimer != null) {
                    mProgressTimer.cancel();
                    mProgressTimer = null;
                }
            } catch (Throwable t) {
            }
        }
        if (m_progressDialog != null) {
            try {
                mSwipeLayout.setRefreshing(false);
                // Dismiss can fail once the window is gone; that is only logged, and the reference
                // is still cleared.
                m_progressDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
            m_progressDialog = null;
        }
    }

    /**
     * Stores the dialog that stopProgress later dismisses; one already held is not dismissed.
     */
    public void setProgress(MaterialDialog dialog) {
        m_progressDialog = dialog;
    }
}
