/*
 * Shows one album's images as a thumbnail grid or a single-column list, with sorting, favorite and
 * tag filters, search, multiselect bulk actions and per-image actions. Loads start through
 * GetImagesAsyncTask, and populate takes a finished image list, installs a ThumbnailListAdapter or
 * ListItemAdapter and wires taps to subfolders, video playback or GalleryActivity. Sort choices
 * live in shared preferences and filters live in fields; each change clears or reloads and starts
 * a new GetImagesAsyncTask. A 500 ms timer guarded by mProgressLock shows a loading dialog only if
 * populate or stopProgress has not cancelled it first. onPause stores the scroll position and
 * pause time, which populate and onResume read back.
 */
package com.bravazo.flickfolio;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.media.MediaScannerConnection;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.core.app.ActivityCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.bravazo.flickfolio.data.SnapAlbum;
import com.bravazo.flickfolio.operations.Bravazo;
import com.bravazo.flickfolio.tasks.GetImagesAsyncTask;
import com.bravazo.sharedlibrary.Analytics;
import com.bravazo.sharedlibrary.LegacyRatingFavoriteStore;
import com.bravazo.sharedlibrary.LocalTabHelper;
import com.bravazo.sharedlibrary.PhotoUtils;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TreeMap;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.Toolbar;
import com.bravazo.flickfolio.adapters.ListItemAdapter;
import com.bravazo.flickfolio.adapters.SharedImageAdapter;
import com.bravazo.flickfolio.operations.SnapAlbumOperations;
import com.bravazo.flickfolio.storage.Account;
import com.bravazo.sharedlibrary.FavoriteUi;
import com.bravazo.sharedlibrary.RemoteConfig;
import java.util.TimerTask;
import android.app.ActivityOptions;
import android.view.ViewTreeObserver;
import androidx.annotation.NonNull;
import com.afollestad.materialdialogs.DialogAction;
import com.bravazo.flickfolio.adapters.ThumbnailListAdapter;
import com.bravazo.flickfolio.data.SnapImage;
import com.bravazo.flickfolio.tasks.PlayVideoTask;
import com.bravazo.flickfolio.tasks.PreloadVideoTask;
import com.bravazo.sharedlibrary.IAP;
import com.bravazo.sharedlibrary.RefreshUtils;
import com.bravazo.sharedlibrary.ReviewUtils;
import com.bravazo.sharedlibrary.tasks.SMBThumbBaseAsyncTask;
import com.bravazo.sharedlibrary.tasks.ThumbBaseAsyncTask;
import java.io.File;
import java.util.concurrent.TimeUnit;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import androidx.core.content.ContextCompat;
import com.bravazo.flickfolio.tasks.AddGroupLoadAsyncTask;
import com.bravazo.sharedlibrary.ExoUtils;
import java.util.Arrays;
import android.widget.ListAdapter;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.Toast;
import com.bravazo.flickfolio.tasks.GetAlbumImageAsyncTask;
import com.bravazo.flickfolio.tasks.SendAlbumUrlTask;
import com.bravazo.flickfolio.tasks.SendLogsAsyncTask;
import com.bravazo.flickfolio.tasks.StartSlideshowTask;
import android.Manifest;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import com.bravazo.flickfolio.tasks.SaveAlbumAsyncTask;
import java.io.FileNotFoundException;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.StringTokenizer;
import android.app.Activity;
import android.net.Uri;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import com.bravazo.flickfolio.adapters.GroupListAdapter;
import com.bravazo.flickfolio.tasks.DeleteAsyncTask;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.widget.AbsListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import com.bravazo.sharedlibrary.VideoUtils;

/**
 * Grid of an album's photos with a sort header and a sort bottom sheet. Sort choices are stored
 * per tab, either tab-wide or per album (tab-wide key plus the album id), and the per-album value
 * wins when present.
 *
 * Grid or list of an album's images with a search bar, trial banner and progress dialog; tapping
 * opens subfolders, videos or the gallery.
 *
 * Grid screen for one album's thumbnails. It carries the rating and tag filters, the multiselect
 * context menu and the per-image actions.
 *
 * Screen that shows one album's contents as a grid. This method is the single dispatcher for
 * toolbar menu items and for the items in the overflow bottom sheet, so both paths run the same
 * code.
 *
 * Thumbnail grid activity with a favorites filter, adding images to groups, media scanning, and
 * reloads when child screens return.
 */
public class ThumbnailActivity extends CastActivity implements IProgress, IRefresh, ITagFilterActivity, IMediaScanner, ActivityCompat.OnRequestPermissionsResultCallback {
	/**
	 * Account-bound instance built in onCreate from the "account" extra; it supplies the image
	 * cache, the account passed to every child screen, and the data calls used by the tasks
	 * started here.
	 */
	private Bravazo m_bravazo = null;
	/**
	 * Album from the "album" extra. Its "id" is appended to the per-album sort keys and is also
	 * used in the hide ("a" + id), offline ("sync" + id) and favorites-file names. onCreate
	 * dereferences it immediately, so the extra must be present.
	 */
	private SnapAlbum m_snapAlbum = null;
	/**
	 * Stays null until populate first runs, so the search watcher, clear button,
	 * onOptionsItemSelected and onKeyDown all return early before the first load completes.
	 */
	private GridView m_gridView = null;

	private SwipeRefreshLayout mSwipeLayout;
	/**
	 * Holds the most recent progress dialog, whether it came from the startup timer, refresh, a
	 * context action or a bulk action; stopProgress dismisses whatever is held here and clears the
	 * slot.
	 */
	private MaterialDialog m_progressDialog = null;
	/**
	 * Adapter position of the item last long-pressed, written in onCreateContextMenu. Every
	 * single-image context action reads it, including the save and wallpaper paths that resume
	 * after a permission prompt. It is -1 before any long press.
	 */
	private int m_position = -1;
	/**
	 * Replaced wholesale by readFavorites; onResume keeps the previous instance and compares the
	 * two with equals to decide whether the grid must reload.
	 */
	private LegacyRatingFavoriteStore m_favorites = new LegacyRatingFavoriteStore();
	/**
	 * Only the test "> 0" matters: setFavoriteFilter stores 1 for favorites-only and 0 for all
	 * photos, and getRatingFilter reports exactly those two values to the gallery.
	 */
	private int m_ratingFilter = 0;
	/**
	 * Space-separated tag list produced by showTagFilter; the empty string means no tag filter. It
	 * survives configuration changes through LastConfiguration.
	 */
	private String m_tagFilter = "";
	private boolean m_isHidden = true;
	/**
	 * At most one scanner connection exists at a time. scan disconnects any previous one, a
	 * completed scan clears it, and onPause and onDestroy also disconnect it.
	 */
	private MediaScannerConnection m_scanner = null;

	private boolean m_multipleSelect = false;
	/**
	 * Keyed by adapter position. Because it is a TreeMap, getSelection walks the positions in
	 * ascending order, so bulk actions receive images in grid order. A fresh map is created
	 * whenever multiselect is turned on or off.
	 */
	private Map<Integer,Boolean> m_selectMap = new TreeMap<Integer, Boolean>();
	/**
	 * Typed as Object and cast to ActionMode only where the mode is finished, in the upload
	 * handler; SDKHelper starts and invalidates it.
	 */
	private Object m_actionMode = null;
	/**
	 * True means the next Select All action selects every item; handleOptionSelected flips it on
	 * each use and onPrepareOptionsMenu shows the matching title.
	 */
	private boolean m_selectAll = true;
	private EditText m_searchField = null;

	/**
	 * Non-null only between scheduling in onCreate and either the dialog appearing or
	 * populate/stopProgress cancelling it. Null therefore means the delayed loading dialog must
	 * not be shown.
	 */
	private Timer mProgressTimer;
	/**
	 * Shared by the timer's UI runnable, populate and stopProgress so that the check-and-null of
	 * mProgressTimer happens atomically.
	 */
	private Object mProgressLock = new Object();
	/**
	 * Stays 0 until the first onPause. onResume treats 0 as the first resume after onCreate, which
	 * has already started a load, and skips its reload logic.
	 */
	private long mOnPauseTime = 0L;
	/**
	 * Effective sort type cached by fillSortHeader; the scroll index uses it to pick each image's
	 * sort string. It is -1 until the header is first filled.
	 */
	int mCurrentSort = -1;
	/**
	 * Time of the last onResume, compared in onBackPressed against a remote-config delay.
	 */
	long mLastResume = 0L;
    /**
     * Position from which the last prefetch block started; prefetch moves it forward when it
     * enqueues a block and back when the user scrolls toward the top.
     */
    public int mLastPrefetchStart = 0;

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    /**
     * Stores a sort choice and reloads the grid. With the flag false, the choice is saved for this
     * album only, under the tab key plus the album id. Picking the album's current sort again
     * flips its direction, while any other sort starts unreversed. With the flag true, every
     * per-album key under this tab is deleted and the given sort becomes the tab-wide value. That
     * value keeps this album's direction, so all albums fall back to it. The header is refreshed,
     * the cached image list is cleared and a GetImagesAsyncTask is started.
     */
    public void sortSelected(int sort, boolean reverse) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        SharedPreferences.Editor edit = prefs.edit();
        if (reverse) {
            // Read before the removal below, so the album's direction is carried into the tab-wide
            // value.
            boolean wasReverse = prefs.getBoolean(LocalTabHelper.reverseSortThumbnailsVariable(this, LocalTabHelper.activeTab(this)) + m_snapAlbum.get("id"), false);
            List<String> keys = new ArrayList<String>();
            // Any key that starts with the tab-wide sort key matches, which covers every per-album
            // sort key (the tab key followed by an id) as well as the tab-wide key itself. The
            // tab-wide key is rewritten two lines below.
            for (String key : prefs.getAll().keySet()) {
                if (key.startsWith(LocalTabHelper.sortThumbnailsVariable(this, LocalTabHelper.activeTab(this))))
                    keys.add(key);
            }
            for (String key : keys) {
                edit.remove(key);
            }
            edit.putInt(LocalTabHelper.sortThumbnailsVariable(this, LocalTabHelper.activeTab(this)), sort);
            edit.putBoolean(LocalTabHelper.reverseSortThumbnailsVariable(this, LocalTabHelper.activeTab(this)), wasReverse);
        } else {
            boolean wasReverse = false;
            // Toggle rule, checked against the per-album value, which falls back to
            // SnapAlbum.defaultSort. Example: the album is stored as sort 3, not reversed, and the
            // user taps 3, so reverse becomes true. If the user then taps 2, reverse resets to
            // false.
            if (prefs.getInt(LocalTabHelper.sortThumbnailsVariable(this, LocalTabHelper.activeTab(this)) + m_snapAlbum.get("id"), SnapAlbum.defaultSort(this)) == sort)
                wasReverse = !prefs.getBoolean(LocalTabHelper.reverseSortThumbnailsVariable(this, LocalTabHelper.activeTab(this)) + m_snapAlbum.get("id"), false);
            edit.putInt(LocalTabHelper.sortThumbnailsVariable(this, LocalTabHelper.activeTab(this)) + m_snapAlbum.get("id"), sort);
            edit.putBoolean(LocalTabHelper.reverseSortThumbnailsVariable(this, LocalTabHelper.activeTab(this)) + m_snapAlbum.get("id"), wasReverse);
        }
        // apply writes to disk in the background, but SharedPreferences updates its in-memory
        // values at once, so fillSortHeader on the next line already reads the new sort.
        edit.apply();
        fillSortHeader();
        // Clearing the cached list makes the following load build the list again in the new order
        // rather than reuse the old one.
        m_bravazo.clearImageListCache();
        new GetImagesAsyncTask(this, false, true).execute();
    }

    /**
     * Shows an arrow on one bottom-sheet row when that row's sort type is the effective sort, and
     * clears the icon otherwise. The effective sort is resolved in the same order as
     * fillSortHeader: the per-album key first, then the tab-wide key, then SnapAlbum.defaultSort.
     */
    public void applySortIndicator (BottomSheetItem view, int sort) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        int currentSort = prefs.getInt(LocalTabHelper.sortThumbnailsVariable(this, LocalTabHelper.activeTab(this)) + m_snapAlbum.get("id"), -1);
        boolean reverse = prefs.getBoolean(LocalTabHelper.reverseSortThumbnailsVariable(this, LocalTabHelper.activeTab(this)) + m_snapAlbum.get("id"), false);
        // -1 is the sentinel for "no per-album value"; in that case the direction is also taken
        // from the tab-wide key, so sort and direction always come from the same level.
        if (currentSort == -1) {
            currentSort = prefs.getInt(LocalTabHelper.sortThumbnailsVariable(this, LocalTabHelper.activeTab(this)), SnapAlbum.defaultSort(this));
            reverse = prefs.getBoolean(LocalTabHelper.reverseSortThumbnailsVariable(this, LocalTabHelper.activeTab(this)), false);
        }
        // The arrow points down for a normal sort that is not reversed, and up for title or type
        // (7 or 8) that is not reversed; reversing swaps each case. Example: sort 3 unreversed
        // shows ic_arrowdown, and sort 7 unreversed shows ic_arrowup.
        if (currentSort == sort) {
            int up = R.drawable.ic_arrowup;
            if (reverse)
                view.setImageResource(reverseIndicator(sort) ? R.drawable.ic_arrowdown : up);
            else
                view.setImageResource(!reverseIndicator(sort) ? R.drawable.ic_arrowdown : up);
        } else {
            // Resource 0 removes any arrow left from an earlier showing of the row.
            view.setImageResource(0);
        }
    }

    /**
     * Writes the effective sort's label and direction arrow into the header strip and caches the
     * sort in mCurrentSort. The scroll listeners also call it to restore the header after the
     * scroll index has been shown.
     */
    public void fillSortHeader() {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        int currentSort = prefs.getInt(LocalTabHelper.sortThumbnailsVariable(this, LocalTabHelper.activeTab(this)) + m_snapAlbum.get("id"), -1);
        boolean reverse = prefs.getBoolean(LocalTabHelper.reverseSortThumbnailsVariable(this, LocalTabHelper.activeTab(this)) + m_snapAlbum.get("id"), false);
        if (currentSort == -1) {
            currentSort = prefs.getInt(LocalTabHelper.sortThumbnailsVariable(this, LocalTabHelper.activeTab(this)), SnapAlbum.defaultSort(this));
            reverse = prefs.getBoolean(LocalTabHelper.reverseSortThumbnailsVariable(this, LocalTabHelper.activeTab(this)), false);
        }
        ImageView v = (ImageView) findViewById(R.id.sort_direction);

        TextView title = (TextView) findViewById(R.id.sort_title);
        // Resets the typeface each time, so the header returns to normal weight whenever it is
        // refilled.
        title.setTypeface(null, Typeface.NORMAL);
        // 12 is the service's default order; unknown values show as date taken
        switch (currentSort) {
            case 12:
                title.setText(R.string.default_sort);
                break;
            case 2:
                title.setText(R.string.date_uploaded);
                break;
            case 3:
                title.setText(R.string.date_updated);
                break;
            case 4:
                title.setText(R.string.sort_views);
                break;
            case 5:
                title.setText(R.string.sort_comments);
                break;
            case 6:
                title.setText(R.string.sort_favorites);
                break;
            case 7:
                title.setText(R.string.sort_title);
                break;
            case 8:
                title.setText(R.string.type);
                break;
            default:
                title.setText(R.string.date_taken);
                break;
        }

        // Cached here so that enableFastScroll and showFastScrollPosition can ask each image for
        // its sort string without reading preferences on every scroll.
        mCurrentSort = currentSort;

        // Same arrow rule as applySortIndicator, applied to the header's sort_direction view.
        int up = R.drawable.ic_arrowup;
        if (reverse)
            v.setImageResource(reverseIndicator(currentSort) ? R.drawable.ic_arrowdown : up);
        else
            v.setImageResource(!reverseIndicator(currentSort) ? R.drawable.ic_arrowdown : up);
    }

    /**
     * Wires the header's sort and layout buttons and sets the initial icons. The sort button
     * builds a bottom sheet with one row per sort type; each row calls sortSelected and closes the
     * sheet, and applySortIndicator marks the active row. The layout button switches the tab
     * between thumbnail and list mode and reloads.
     */
    public void initHeader() {
	    findViewById(R.id.sort_button).setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View view) {
                Analytics.logEvent("sort_button");
                final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                final BottomSheetDialog dialog = new BottomSheetDialog(ThumbnailActivity.this, R.style.BottomSheetDialog);
                final View bottomLayout = getLayoutInflater().inflate(R.layout.thumbnail_sort_bottomsheet, null);
                // On TV the sheet is inset by the "calibrate" preference plus 2 px on every side,
                // and the nested list gets 8 dp horizontal padding.
                if (SDKHelper.isTV(ThumbnailActivity.this)) {
                    int pad = prefs.getInt("calibrate", 0) + 2;
                    bottomLayout.setPadding(pad, pad, pad, pad);
                    View nested = bottomLayout.findViewById(R.id.nested_layout);
                    if (nested != null)
                        nested.setPadding(SDKHelper.scaleToDPI(ThumbnailActivity.this, 8), 0, SDKHelper.scaleToDPI(ThumbnailActivity.this, 8), 0);
                }

                bottomLayout.findViewById(R.id.bottom_sheet_header).setVisibility(View.VISIBLE);
                ((TextView) bottomLayout.findViewById(R.id.bottom_sheet_header_title)).setText(R.string.menu_sort);
                ((ImageView) bottomLayout.findViewById(R.id.bottom_sheet_header_icon)).setImageResource(R.drawable.ic_sort);

                bottomLayout.findViewById(R.id.sort_default).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Sort 12 is offered only for service photos; the row is hidden for other
                        // sources.
                        sortSelected(12, false);
                        dialog.dismiss();
                    }
                });
                applySortIndicator((BottomSheetItem) bottomLayout.findViewById(R.id.sort_default), 12);
                if (!LocalTabHelper.isServicePhotos(ThumbnailActivity.this)) {
                    bottomLayout.findViewById(R.id.sort_default).setVisibility(View.GONE);
                }

                bottomLayout.findViewById(R.id.sort_datemodified).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        sortSelected(3, false);
                        dialog.dismiss();
                    }
                });
                applySortIndicator((BottomSheetItem) bottomLayout.findViewById(R.id.sort_datemodified), 3);

                bottomLayout.findViewById(R.id.sort_datetaken).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        sortSelected(1, false);
                        dialog.dismiss();
                    }
                });
                applySortIndicator((BottomSheetItem) bottomLayout.findViewById(R.id.sort_datetaken), 1);

                bottomLayout.findViewById(R.id.sort_dateuploaded).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        sortSelected(2, false);
                        dialog.dismiss();
                    }
                });
                applySortIndicator((BottomSheetItem) bottomLayout.findViewById(R.id.sort_dateuploaded), 2);

                applySortIndicator((BottomSheetItem) bottomLayout.findViewById(R.id.sort_views), 4);

                // Local albums hide the upload-date, views, favorites and comments rows, so only
                // the date, title and type sorts remain.
                if (PhotoUtils.isLocal(m_snapAlbum.m_data))
                    bottomLayout.findViewById(R.id.sort_dateuploaded).setVisibility(View.GONE);
                bottomLayout.findViewById(R.id.sort_views).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        sortSelected(4, false);
                        dialog.dismiss();
                    }
                });
                applySortIndicator((BottomSheetItem) bottomLayout.findViewById(R.id.sort_views), 4);
                if (PhotoUtils.isLocal(m_snapAlbum.m_data))
                    bottomLayout.findViewById(R.id.sort_views).setVisibility(View.GONE);

                bottomLayout.findViewById(R.id.sort_favorites).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        sortSelected(6, false);
                        dialog.dismiss();
                    }
                });
                applySortIndicator((BottomSheetItem) bottomLayout.findViewById(R.id.sort_favorites), 6);
                if (PhotoUtils.isLocal(m_snapAlbum.m_data))
                    bottomLayout.findViewById(R.id.sort_favorites).setVisibility(View.GONE);

                bottomLayout.findViewById(R.id.sort_comments).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        sortSelected(5, false);
                        dialog.dismiss();
                    }
                });
                applySortIndicator((BottomSheetItem) bottomLayout.findViewById(R.id.sort_comments), 5);
                if (PhotoUtils.isLocal(m_snapAlbum.m_data))
                    bottomLayout.findViewById(R.id.sort_comments).setVisibility(View.GONE);

                bottomLayout.findViewById(R.id.sort_title).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        sortSelected(7, false);
                        dialog.dismiss();
                    }
                });
                applySortIndicator((BottomSheetItem) bottomLayout.findViewById(R.id.sort_title), 7);

                bottomLayout.findViewById(R.id.sort_filetype).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        sortSelected(8, false);
                        dialog.dismiss();
                    }
                });
                applySortIndicator((BottomSheetItem) bottomLayout.findViewById(R.id.sort_filetype), 8);

                // applies the current sort to all albums
                bottomLayout.findViewById(R.id.apply_sort).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Apply-to-all takes the album's effective sort (per-album value, else
                        // tab-wide value, else default) and passes it to sortSelected with the
                        // flag set, so that sort replaces every per-album choice in this tab.
                        int orig = prefs.getInt(LocalTabHelper.sortThumbnailsVariable(ThumbnailActivity.this, LocalTabHelper.activeTab(ThumbnailActivity.this)) + m_snapAlbum.get("id"), -1);
                        if (orig == -1)
                            orig = prefs.getInt(LocalTabHelper.sortThumbnailsVariable(ThumbnailActivity.this, LocalTabHelper.activeTab(ThumbnailActivity.this)), SnapAlbum.defaultSort(ThumbnailActivity.this));
                        sortSelected(orig, true);
                        dialog.dismiss();
                    }
                });

                dialog.setContentView(bottomLayout);
                // The sheet is expanded from the start so every row is visible without dragging.
                final BottomSheetBehavior behavior = dialog.getBehavior();
                behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                // Initial focus for D-pad users goes to the first visible row: default sort for
                // service photos, otherwise date modified.
                dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {
                        if (LocalTabHelper.isServicePhotos(ThumbnailActivity.this)) {
                            bottomLayout.findViewById(R.id.sort_default).requestFocus();
                        } else {
                            bottomLayout.findViewById(R.id.sort_datemodified).requestFocus();
                        }
                    }
                });
                dialog.show();
            }
        });
		// Toggles LocalTabHelper's thumbnail mode and reloads so that populate picks the matching
		// adapter. The icon always shows the mode the button will switch to: ic_lists while
		// thumbnails are on.
		final ImageButton layoutButton = (ImageButton) findViewById(R.id.layout_button);
		layoutButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
                Analytics.logEvent("layout_button");
				PreferenceManager.getDefaultSharedPreferences(getBaseContext());
				boolean thumbnails = LocalTabHelper.isThumbnails(getBaseContext());
				LocalTabHelper.setThumbnails(getBaseContext(), !thumbnails);
				new GetImagesAsyncTask(ThumbnailActivity.this, false, false).execute();
				if (LocalTabHelper.isThumbnails(getBaseContext()))
					layoutButton.setImageResource(R.drawable.ic_lists);
				else
					layoutButton.setImageResource(R.drawable.ic_thumbnails);
			}
        });
        PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        if (LocalTabHelper.isThumbnails(getBaseContext()))
            layoutButton.setImageResource(R.drawable.ic_lists);
        else
            layoutButton.setImageResource(R.drawable.ic_thumbnails);

        // Filled once here; the scroll listeners refill it later.
        fillSortHeader();
    }

	/**
	 * Builds the screen for the album passed in the intent. It sets the title and header, wires
	 * swipe-to-refresh, the TV focus hooks, the upload button, search and the filter buttons, and
	 * schedules the delayed loading dialog. Filters kept across a configuration change are
	 * restored before the first GetImagesAsyncTask starts. Data arrives later through populate.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The album and account are read, and m_bravazo is created, before super.onCreate runs, so
		// both are already set while the superclass's onCreate executes.
		Intent intent = getIntent();
		Account account = (Account) intent.getSerializableExtra("account");
		m_snapAlbum = (SnapAlbum) intent.getSerializableExtra("album");
		m_bravazo = Bravazo.getInstance(this, account);

		super.onCreate(savedInstanceState);
		SDKHelper.setPrivateWindow(this);
		// Title rules: a contact shows its username, with the favorites label appended for a
		// favorites album; a group shows its name; a search shows "Search"; any other album shows
		// its title. A contact without a username keeps the default title.
		if (m_snapAlbum.isContact()) {
			String username = (String) m_snapAlbum.get("username");
			if (username != null) {
				if (m_snapAlbum.isFavorites())
					setTitle(username + " " + getString(R.string.menu_favorites));
				else
					setTitle(username);
			}
		}
		else if (m_snapAlbum.isGroup())
			setTitle((String) m_snapAlbum.get("name"));
		else if (m_snapAlbum.isSearch())
			setTitle("Search");
		else
			setTitle((String) m_snapAlbum.get("title"));
		setContentView(R.layout.thumbnails);
		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		SDKHelper.homeUp(this);
		SDKHelper.enableOverflowMenu(this);
		initHeader();
		Toolbar toolbar = findViewById(R.id.actionbar);
		// On phones the toolbar is made compact: no title margin, 4 px insets and a smaller title
		// style.
		if (!SDKHelper.isTV(this) && !SDKHelper.isTablet(this)) {
			toolbar.setTitleMarginStart(0);
			toolbar.setContentInsetStartWithNavigation(4);
			toolbar.setContentInsetsAbsolute(4, 4);
			toolbar.setTitleTextAppearance(this, R.style.SmallTitleTextAppearance);
		}

		mSwipeLayout = findViewById(R.id.swipeRefresh);
		// Pull-to-refresh empties the image cache before refresh, so thumbnails are fetched again
		// rather than served from the cache.
		mSwipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				m_bravazo.getImageCache().clear();
				refresh();
			}
		});

		final GridView grid = (GridView) findViewById(R.id.grid);
		enableFastScroll(grid);
		// On TV, D-pad selection changes show the scroll index (when the remote flag is on) and
		// prefetch from the last visible cell; focus changes also update the index.
		if (SDKHelper.isTV(this)) {
			grid.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					if (RemoteConfig.bool("show_index_on_scroll"))
						showFastScrollPosition();

					prefetch(grid, grid.getLastVisiblePosition());
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {}
			});
			grid.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if (RemoteConfig.bool("show_index_on_scroll"))
						showFastScrollPosition();

				}
			});
		}

		// Upload ends any multiselect session first. It then saves this album as the upload target
		// and opens UploaderActivity in photo-picking mode with request 202.
		final ImageButton uploadbutton = (ImageButton) findViewById(R.id.uploadbutton);
		uploadbutton.setImageResource(R.drawable.ic_add_black_24dp);
		uploadbutton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isMultiselect()) {
					((ActionMode) m_actionMode).finish();
					disableMultiselect();
				}
				Analytics.logTrialAction(ThumbnailActivity.this, "upload");
				SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
				SharedPreferences.Editor editor = p.edit();
				// Without a current user the key suffix is empty, so the key is just
				// "UploadGallery". The NOSET album is stored as PHOTOSTREAM.
				String user = p.getString("currentUser", null);
				if (user == null)
					user = "";
				if ("NOSET".equals(m_snapAlbum.get("id")))
					editor.putString("UploadGallery" + user, "PHOTOSTREAM");
				else
					editor.putString("UploadGallery" + user, (String) m_snapAlbum.get("id"));
				editor.apply();
				Intent upload = new Intent(ThumbnailActivity.this, UploaderActivity.class);
				upload.putExtra("pickPhotos", true);
				startActivityForResult(upload, 202);
			}
		});

		// Hide the upload button where uploading into this album does not apply:
		// other users' albums, groups, searches, contacts, favorites and read-only mode.
		if (PhotoUtils.isNetworkOrLocalActive(this) || SDKHelper.isTV(this) || SnapAlbumOperations.isOtherAlbum(m_snapAlbum) || m_snapAlbum.isGroup() || m_snapAlbum.isSearch() || m_snapAlbum.isContact() || m_snapAlbum.isContactPhotos() || m_snapAlbum.isFavorites() || p.getBoolean("readonly", false))
			uploadbutton.setVisibility(View.GONE);

		// Captured as final strings so the timer's runnable can use them on the UI thread.
		final String loading = getResources().getString(R.string.app_name);
		final String loadphotos = getResources().getString(R.string.loading);
		if (mProgressTimer != null)
			mProgressTimer.cancel();
		mProgressTimer = new Timer("progresstimer");
		// If populate or stopProgress runs within 500 ms, the timer is cancelled and nulled and no
		// dialog appears. Otherwise the dialog is shown and stored in m_progressDialog, where
		// stopProgress dismisses it.
		mProgressTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Checked again under the lock on the UI thread. The timer may have fired
						// just before populate nulled the field, and this check keeps the dialog
						// from appearing after the data.
						synchronized (mProgressLock) {
							if (mProgressTimer != null) {
								m_progressDialog = MyProgressDialog.show(ThumbnailActivity.this, loading, loadphotos, true, false);
								// Nulled so that stopProgress and populate find nothing to cancel.
								mProgressTimer = null;
							}
						}
					}
				});
			}
		}, 500);

		m_isHidden = p.getBoolean("honorHidden", true);

		// Favorites are read before the first load so that favorites-only filtering has data.
		readFavorites();
		// Present only when onRetainCustomNonConfigurationInstance saw an active filter; otherwise
		// both filters keep their defaults.
		LastConfiguration lc = (LastConfiguration) getLastCustomNonConfigurationInstance();
		if (lc != null) {
			m_ratingFilter = lc.m_ratingFilter;
			m_tagFilter = lc.m_tagFilter;
		}

		// Sends the trimmed query to SearchActivity with the account; the grid itself is not
		// changed.
		Button searchButton = (Button) findViewById(R.id.searchButton);
		searchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String search = m_searchField.getText().toString();
				Intent intent = new Intent(ThumbnailActivity.this, SearchActivity.class);
				intent.putExtra("query", search.trim());
				intent.putExtra("account", m_bravazo.getAccount());
				startActivity(intent);
			}
		});

		m_searchField = (EditText) findViewById(R.id.searchField);
		// Filters the current adapter live as text changes. Only ListItemAdapter and
		// SharedImageAdapter are filtered; any other adapter is left unchanged.
		m_searchField.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				if (m_gridView == null)
					return;
				String filter = s.toString();
				if (m_gridView.getAdapter() instanceof ListItemAdapter) {
					((ListItemAdapter) m_gridView.getAdapter()).filter(filter);
				}
				else if (m_gridView.getAdapter() instanceof SharedImageAdapter) {
					((SharedImageAdapter) m_gridView.getAdapter()).filter(filter);
				}
			}
		});
		m_searchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// IME Search with non-blank text opens SearchActivity through the search button.
				// onSearch then toggles the search bar, and the local filter is cleared.
				if (!m_searchField.getText().toString().trim().equals("") && actionId == EditorInfo.IME_ACTION_SEARCH) {
					searchButton.callOnClick();
					onSearch();
					if (m_gridView != null) {
						m_searchField.setText("");
						if (m_gridView.getAdapter() instanceof ListItemAdapter) {
							((ListItemAdapter) m_gridView.getAdapter()).filter("");
						}
						else if (m_gridView.getAdapter() instanceof SharedImageAdapter) {
							((SharedImageAdapter) m_gridView.getAdapter()).filter("");
						}
					}
					return true;
				}
				return false;
			}
		});
		// Clears the field and drops the adapter filter, using the same two adapter types as the
		// text watcher.
		final ImageButton clearsearch = (ImageButton) findViewById(R.id.clearsearch);
		clearsearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (m_gridView == null)
					return;
				m_searchField.setText("");
				if (m_gridView.getAdapter() instanceof ListItemAdapter) {
					((ListItemAdapter) m_gridView.getAdapter()).filter("");
				}
				else if (m_gridView.getAdapter() instanceof SharedImageAdapter) {
					((SharedImageAdapter) m_gridView.getAdapter()).filter("");
				}
				return;
			}
		});

		// Hides the keyboard whenever the clear button gains or loses focus.
		clearsearch.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				InputMethodManager imm = (InputMethodManager) ThumbnailActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
				if (imm != null) {
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				}
			}
		});

		ImageButton ratingFilterButton = (ImageButton) findViewById(R.id.ratingFilter);
		ratingFilterButton.setVisibility(View.VISIBLE);
		// The button's look reflects whether a favorites-only filter was restored from
		// LastConfiguration.
		FavoriteUi.renderFilterButton(ratingFilterButton, m_ratingFilter > 0);
		ratingFilterButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleFavoriteFilter();
			}
		});
		// Routed through handleOptionSelected so the tag dialog opens in the same way as from the
		// menu.
		Button tagFilterButton = (Button) findViewById(R.id.tagFilter);
		tagFilterButton.setVisibility(View.VISIBLE);
		tagFilterButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				handleOptionSelected(R.id.tagfilter);
			}
		});

		if (!SDKHelper.isTV(this))
			clearsearch.setBackgroundDrawable(null);

		// The keyboard starts hidden even though the search field is in the layout.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		// First load; populate receives its result.
		new GetImagesAsyncTask(this, false, false).execute();
	}

	/**
	 * Chooses a column count for the device and orientation, derives a square cell size that
	 * leaves 2 px gaps, and applies both to m_gridView. Width is the screen width minus the
	 * "calibrate" margin on both sides. Example: a phone in portrait at 1080 px wide has 3 columns
	 * and a cell of (1080 - 4) / 3 = 358. Landscape at 1920 has 5 columns and (1920 - 8) / 5 =
	 * 382. Returns the cell size.
	 */
	private int applyThumbnailSize() {
		// In multi-window mode on API 24 and later, a call to onAttachedToWindow is posted to run
		// 100 ms later.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && isInMultiWindowMode()) {
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					onAttachedToWindow();
				}
			}, 100);
		}
		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		DisplayMetrics displaymetrics = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(displaymetrics);
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		// Example: calibrate 10 on a 1080 px screen leaves 1060 px.
		int width = (displaymetrics.widthPixels - sp.getInt("calibrate", 0) * 2);
		int SQUARE_SIZE = 0;
		int NUM_COLUMNS = 3;
		// each column size leaves room for 2px spacing between columns
		if (SDKHelper.isTV(this)) {
			// With Constants.WINDOWS set on TV, landscape gets 7 columns and portrait 4; other TVs
			// always get 7. Example: 1920 px gives (1920 - 12) / 7 = 272.
			if (Constants.WINDOWS) {
				if (displaymetrics.widthPixels > displaymetrics.heightPixels) {
					NUM_COLUMNS = 7;
					SQUARE_SIZE = (width - (2 * (NUM_COLUMNS - 1))) / NUM_COLUMNS;
				}
				else {
					NUM_COLUMNS = 4;
					SQUARE_SIZE = (width - (2 * (NUM_COLUMNS - 1))) / NUM_COLUMNS;
				}
			}
			else {
				NUM_COLUMNS = 7;
				SQUARE_SIZE = (width - (2 * (NUM_COLUMNS - 1))) / NUM_COLUMNS;
			}
		}
		else if (SDKHelper.isTablet(this)) {
			if (displaymetrics.widthPixels > displaymetrics.heightPixels) {
				NUM_COLUMNS = 6;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && isInMultiWindowMode()) {
					NUM_COLUMNS = 4;
					SQUARE_SIZE = (width - (2 * (NUM_COLUMNS - 1))) / NUM_COLUMNS;
				}
				else {
					// Tablet landscape widens to 7 columns only when more than 7 cells of 320 px
					// fit. Example: 2560 px gives (2560 - 12) / 320 = 7, which is not more than 7,
					// so 6 columns of (2560 - 10) / 6 = 425 remain.
					int temp = (width - (2 * (7 - 1))) / 320;
					if (temp > 7) {
						NUM_COLUMNS = 7;
						SQUARE_SIZE = (width - (2 * (NUM_COLUMNS - 1))) / NUM_COLUMNS;
					}
					else
						SQUARE_SIZE = (width - (2 * (NUM_COLUMNS - 1))) / NUM_COLUMNS;
				}
			}
			else {
				NUM_COLUMNS = 4;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && isInMultiWindowMode()) {
					NUM_COLUMNS = 3;
					// This multi-window branch subtracts columns + 1 instead of the 2 px gaps.
					// Example: 3 columns at 900 px give (900 - 4) / 3 = 298.
					SQUARE_SIZE = (width - (NUM_COLUMNS + 1)) / NUM_COLUMNS;
				}
				else {
					// Tablet portrait widens to 5 columns only when more than 5 cells of 320 px
					// fit; otherwise it keeps 4.
					int temp = (width - (2 * (5 - 1))) / 320;
					if (temp > 5) {
						NUM_COLUMNS = 5;
						SQUARE_SIZE = (width - (2 * (NUM_COLUMNS - 1))) / NUM_COLUMNS;
					}
					else
						SQUARE_SIZE = (width - (2 * (NUM_COLUMNS - 1))) / NUM_COLUMNS;
				}
			}
		}
		else {
			if (displaymetrics.widthPixels > displaymetrics.heightPixels) {
				NUM_COLUMNS = 5;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && isInMultiWindowMode()) {
					NUM_COLUMNS = 3;
					SQUARE_SIZE = (width - (NUM_COLUMNS + 1)) / NUM_COLUMNS;
				}
				else
					SQUARE_SIZE = (width - (2 * (NUM_COLUMNS - 1))) / NUM_COLUMNS;
			}
			else {
				NUM_COLUMNS = 3;
				SQUARE_SIZE = (width - (NUM_COLUMNS + 1)) / NUM_COLUMNS;
			}
		}

		// number of whole squares that fit in the width
		NUM_COLUMNS = width / SQUARE_SIZE;

		// The 2 px spacing matches the gaps subtracted above, so the cells fit the width.
		m_gridView.setHorizontalSpacing(2);
		m_gridView.setVerticalSpacing(2);
		m_gridView.setColumnWidth(SQUARE_SIZE);
		m_gridView.setNumColumns(NUM_COLUMNS);
		// NO_STRETCH keeps every column exactly SQUARE_SIZE wide; populate switches list mode to
		// STRETCH_COLUMN_WIDTH afterwards.
		m_gridView.setStretchMode(GridView.NO_STRETCH);
		return SQUARE_SIZE;
	}

    /**
     * Redraws the checkmark of one cell after its selection changes, without rebuilding the
     * adapter. A position outside the visible range yields a null child and is skipped; the
     * adapter draws its state when the cell is bound again. The cell's tag is an ImageView whose
     * own tag is the ViewHolder holding m_checkBox.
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
     * Installs the loaded images into the grid. It cancels the pending loading dialog, sizes the
     * grid and picks a list or thumbnail adapter from the tab's mode. It toggles the empty-folder
     * view and may start a background refresh. It then wires item taps, restores the saved scroll
     * position and runs checkDialog. onConfigurationChanged calls it again with the current
     * adapter's images.
     */
    public void populate(List<SnapImage> images) {
        // Cancelling under the lock means the timer's runnable finds null and shows no dialog once
        // data has arrived.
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
        // The size is computed even in list mode, where the settings below override the grid; only
        // the thumbnail adapter receives the width.
        int width = applyThumbnailSize();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        boolean thumbnails = LocalTabHelper.isThumbnails(this);
        // List mode uses one column stretched to full width with 2 px between rows.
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
        // A background refresh runs for local albums, or for online albums when a connection
        // exists, and only when RefreshUtils decides that this album and item count are due. The
        // album is marked as refreshing before the task starts, and the task receives the images
        // already shown.
        if ((PhotoUtils.isLocalType(m_snapAlbum.m_data) || SDKHelper.isConnected(this)) && RefreshUtils.shouldBackgroundRefresh(this, (String) m_snapAlbum.get("id"), images.size())) {
            RefreshUtils.doingBackgroundRefresh(this, (String) m_snapAlbum.get("id"));
            new GetImagesAsyncTask(this, images).execute();
        }

        // Registering here lets a long press reach onCreateContextMenu, which starts multiselect.
        registerForContextMenu(m_gridView);
        m_gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // In multiselect a tap only toggles that position, redraws its checkmark and
                // refreshes the action mode's items.
                if (isMultiselect()) {
                    setSelected(position, !isSelected(position));
                    updateView(position);
                    SDKHelper.invalidateActionMode(m_actionMode);
                } else {
                    // Pending thumbnail tasks are restarted before leaving the screen, as
                    // cancelTasks does.
                    ThumbBaseAsyncTask.restart();
                    SMBThumbBaseAsyncTask.restart();

                    SnapImage image = (SnapImage) m_gridView.getAdapter().getItem(position);
                    // A folder item opens another ThumbnailActivity for the child album with a
                    // clip-reveal animation and request 202, so onActivityResult handles its
                    // return.
                    if (image != null && "folder".equals(image.get("type"))) {
                        SnapAlbum album = image.toAlbum();
                        Intent intent = new Intent();
                        intent.setClass(ThumbnailActivity.this, ThumbnailActivity.class);
                        intent.putExtra("album", album);
                        intent.putExtra("account", m_bravazo.getAccount());
                        Bundle opts = ActivityOptions.makeClipRevealAnimation(view, 0, 0, view.getWidth(), view.getHeight()).toBundle();
                        startActivityFromChild(ThumbnailActivity.this, intent, 202, opts);
                    } else {
                        // Videos open directly only when videoAutoPlay is on; otherwise a video is
                        // opened in the gallery like any photo.
                        boolean videoAutoPlay = PreferenceManager.getDefaultSharedPreferences(ThumbnailActivity.this).getBoolean("videoAutoPlay", false);
                        GridView gridView = (GridView) findViewById(R.id.grid);
                        if (videoAutoPlay && image!=null && "video".equals(image.get("type"))) {
                            // A local video is handed over with the marker "local"; playVideo
                            // replaces it with PhotoUtils.uri for the image.
                            if (PhotoUtils.isLocal(image.m_data)) {
                                playVideo(ThumbnailActivity.this, "local", ThumbnailActivity.this.getSmugAlbum(), image);
                                return;
                            } else {
                                // Cache folder for this image. Example: album id A1 and image id
                                // I9 give ".A1/.I9/".
                                String album = "." + ThumbnailActivity.this.getSmugAlbum().get("id") + "/." + image.get("id") + "/";
                                File albumDir = SDKHelper.getPhotoFile(ThumbnailActivity.this, album);

                                {
                                    String url = image.getURLForType(ThumbnailActivity.this, 1920, getSmugAlbum().getURL((String) image.get("farm")), "image");
                                    // The name keeps its leading slash; for example ".../abc.jpg"
                                    // yields "/abc.jpg", and File joins it under the folder.
                                    String filename = url.substring(url.lastIndexOf('/'));
                                    File photoPath = new File(albumDir, filename);
                                    File f = SDKHelper.getExistingPhotoFile(ThumbnailActivity.this, album + photoPath.getName());
                                    // The stored video sits next to the cached photo with its
                                    // extension replaced. Example: "/d/abc.jpg" becomes
                                    // "/d/abc_video.mp4".
                                    String localfilename = f.getAbsolutePath().substring(0, f.getAbsolutePath().lastIndexOf('.')) + "_video.mp4";
                                    // The local copy is used only when not casting and only if the
                                    // file exists.
                                    if (!CastActivity.isCasting() && new File(localfilename).exists()) {
                                        Bravazo.log("Sam - playing local video: " + localfilename);
                                        playVideo(ThumbnailActivity.this, localfilename, ThumbnailActivity.this.getSmugAlbum(), image);
                                        return;
                                    }
                                }
                                // Otherwise a progress dialog is stored and PlayVideoTask streams
                                // the video; playVideo's stopProgress call dismisses that dialog.
                                setProgress(MyProgressDialog.show(ThumbnailActivity.this, "Playing", "Playing video...", true, false));
                                new PlayVideoTask(ThumbnailActivity.this, ThumbnailActivity.this.getSmugAlbum(), image).execute();
                                return;
                            }
                        } else {
                            // Preload on tap is gated by remote config and by the network: Wi-Fi,
                            // or a connection when cellular preloading is allowed, and never while
                            // casting. Any error is swallowed so the gallery still opens.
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
                        // The gallery gets the rating filter, tag filter and search text, so it
                        // shows the same subset as this grid; "selection" is the tapped adapter
                        // position.
                        Intent intent = new Intent();
                        intent.setClass(ThumbnailActivity.this, GalleryActivity.class);
                        intent.putExtra("account", getBravazo().getAccount());
                        intent.putExtra("album", getSmugAlbum());
                        intent.putExtra("selection", position);
                        intent.putExtra("filter", getRatingFilter());
                        intent.putExtra("tagFilter", getTagFilter());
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

        // onPause wrote the first visible position into this extra, so a reload or recreation
        // returns the user to the same place. Position 0 and values beyond the item count are
        // ignored.
        int selection = getIntent().getIntExtra("selection", 0);
        if (selection > 0 && selection < m_gridView.getCount()) {
            m_gridView.setSelection(selection);
        }
        // Runs after every population, so the trial banner and the empty-album dialogs follow the
        // latest data.
        checkDialog();
    }

    /**
     * Updates the trial banner, then handles an empty grid by album kind. A contact shows a
     * no-public-photos or no-public-favorites dialog with a refresh option; a search, the CONTACTS
     * album and the FAVORITES album each show their own dialog. OK closes the screen. Other empty
     * albums rely on the empty-folder view, and a non-empty grid goes to
     * ReviewUtils.listThumbnails instead. Any error is logged.
     */
    public void checkDialog() {
        try {
            checkTrial();
            if (m_gridView != null && m_gridView.getCount() == 0) {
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
                ReviewUtils.listThumbnails(this, SDKHelper.isTV(this), Constants.AMAZON_STORE);
            }
        } catch (Throwable t) {
            Bravazo.log("", t);
        }
    }

    /**
     * Sets the banner for three states: trial running (days left), not entitled (expired text), or
     * entitled (hidden). The banner is clicked to open the IAP screen. Each state change schedules
     * recalculateHeaderSizes for after the next layout.
     */
    public void checkTrial() {
        final View layout = findViewById(R.id.trial_layout);
        if (IAP.isTrial(this)) {
            String trialtext = SDKHelper.isTV(this) ? getResources().getString(com.bravazo.sharedlibrary.R.string.trialdays_tv) : getResources().getString(com.bravazo.sharedlibrary.R.string.trialdays_phone);
            // One day is added to the whole days remaining. Example: 36 hours left gives 1 + 1 =
            // 2, and 5 hours left gives 0 + 1 = 1.
            long daysLeft = TimeUnit.MILLISECONDS.toDays(IAP.trialRemaining(this)) + 1;
            ((TextView) findViewById(R.id.trial_text)).setText(String.format(trialtext, daysLeft));
            // The click and layout listeners are attached only on the transition to visible;
            // repeated calls from populate and onResume just refresh the text.
            if (layout.getVisibility() != View.VISIBLE) {

                layout.setVisibility(View.VISIBLE);
                // D-pad Up from the grid then moves focus to the banner.
                if (m_gridView != null)
                    m_gridView.setNextFocusUpId(R.id.trial_layout);
                layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        IAP.show(ThumbnailActivity.this);
                    }
                });
                // One-shot listener: it removes itself on the first layout pass, then recalculates
                // once the banner's height is known.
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
        } else if (!IAP.isEntitled(this)) {
            ((TextView) findViewById(R.id.trial_text)).setText(SDKHelper.isTV(this) ? com.bravazo.sharedlibrary.R.string.trialexpired_tv : com.bravazo.sharedlibrary.R.string.trialexpired_phone);
            // Users who have been subscribers before see the subscription-expired text instead of
            // trial-expired.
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
            // For entitled users the banner is hidden, and only when it is not already gone.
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

    /**
     * Back is handled in stages. On TV with scrollToTop enabled, a selection past the first row
     * jumps to the top and stays on the screen. An open search bar is closed next. Only then are
     * loads cancelled and the screen finished.
     */
    @Override
    public void onBackPressed() {
        GridView gridView = getGridView();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        // The threshold is 1 in list mode and 7 in grid mode. Example: grid selection at position
        // 10 with the delay passed moves the selection to 0, and a second Back leaves the screen.
        int pos = LocalTabHelper.isList(getBaseContext()) ? 1 : 7;
        // The jump is skipped if Back arrives within the remote-config delay after onResume, so
        // Back pressed right after returning from a child screen leaves normally.
        if (SDKHelper.isTV(this) && prefs.getBoolean("scrollToTop", false) && (System.currentTimeMillis() - mLastResume) > RemoteConfig.number("last_resume_on_back2")) {
            if (gridView != null && gridView.getSelectedItemPosition() >= pos) {
                gridView.setSelection(0);
                return;
            }
        }
        // Forced onSearch only closes the bar; it never opens it.
        if (findViewById(R.id.search_layout).getVisibility() == View.VISIBLE) {
            onSearch(true);
            return;
        }

        // Adapter loads and thumbnail tasks are stopped before the screen finishes.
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
     * Toggles between the search bar and the sort strip. Closing resets the favorite filter and
     * tag filter, clears the text and the adapter filter, hides the keyboard and shows the sort
     * strip. Opening, allowed only when force is false, focuses the field and shows the keyboard.
     * Each switch recalculates the header after layout. With force true and the bar hidden,
     * nothing happens.
     */
    private void onSearch(boolean force) {
        final View searchLayout = findViewById(R.id.search_layout);
        final View sortLayout = findViewById(R.id.sort_layout);
        if (searchLayout.getVisibility() == View.VISIBLE) {
            searchLayout.setVisibility(View.GONE);
            if (m_gridView != null) {
                // resetRatingFilter starts a reload only if favorites-only was on, while
                // setTagFilter always starts one.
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
     * Cancels the delayed dialog timer under the lock, then dismisses any held progress dialog and
     * clears the slot. The swipe spinner is turned off in the same step as the dismissal, so it is
     * reset only when a dialog is held. Dismissal errors are printed and ignored.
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
                m_progressDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
            m_progressDialog = null;
        }
    }

    /**
     * Lets tasks and the static helpers, addToGroup and playVideo (through IProgress), hand over
     * their dialog so stopProgress can dismiss it.
     */
    public void setProgress(MaterialDialog dialog) {
        m_progressDialog = dialog;
    }

	/**
	 * Saves state for the return trip and releases resources. The first visible position goes into
	 * the intent for populate, the scanner is disconnected, the thumbnail prefetch is restarted,
	 * and the pause time is recorded for onResume.
	 */
	@Override
	protected void onPause()
	{
		Bravazo.log("ThumbnailActivity onPause");
		stopProgress();
		GridView grid = (GridView) findViewById(R.id.grid);
		if (grid != null)
		{
			int current = grid.getFirstVisiblePosition();
			getIntent().putExtra("selection", current);
		}
		if (m_scanner != null)
		{
			m_scanner.disconnect();
			m_scanner = null;
		}
		Prefetcher.restartThumbnails(this);
		mOnPauseTime = System.currentTimeMillis();
		super.onPause();
	}

	/**
	 * Filter state carried across a configuration change by onRetainCustomNonConfigurationInstance
	 * and read back in onCreate.
	 */
	public class LastConfiguration
	{
		public int m_ratingFilter = 0;
		public String m_tagFilter = "";
	}

	/**
	 * Cancels the adapter's loads and restarts the shared thumbnail tasks. A ListItemAdapter is
	 * cancelled through its own type; any other adapter is cast to ThumbnailListAdapter.
	 */
	public void cancelTasks()
	{
		GridView grid = (GridView) findViewById(R.id.grid);
		if (grid != null && grid.getAdapter() != null)
		{
			if (grid.getAdapter() instanceof ListItemAdapter)
				((ListItemAdapter) grid.getAdapter()).cancel();
			else
				((ThumbnailListAdapter) grid.getAdapter()).cancel();
		}
		ThumbBaseAsyncTask.restart();
		SMBThumbBaseAsyncTask.restart();
	}

	/**
	 * Rebuilds the grid from the images the current adapter already holds, so the column count and
	 * cell size are recomputed for the new width without another load.
	 */
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		if (m_gridView != null)
		{
			List<SnapImage> images = null;
			if (m_gridView.getAdapter() instanceof ThumbnailListAdapter)
				images = ((ThumbnailListAdapter) m_gridView.getAdapter()).getImages();
			else if (m_gridView.getAdapter() instanceof ListItemAdapter)
				images = Arrays.asList(((ListItemAdapter) m_gridView.getAdapter()).getImages());
			if (images != null)
			{
				populate(images);
			}
		}
	}

	/**
	 * Refreshes state after a child screen or the app returns. It rereads favorites and clears the
	 * video statics and preloads, stamps mLastResume and updates the banner. It then decides
	 * whether to reload, and reapplies swipe-to-refresh and calibration padding. Local albums
	 * always reload after a pause; other albums reload only if RefreshUtils reports a refresh
	 * since the pause, or if favorites changed while an adapter is present.
	 */
	protected void onResume()
	{
		Bravazo.log("ThumbnailActivity onResume");
		// The old store is kept so that equals can detect changes made in the gallery or
		// elsewhere.
		LegacyRatingFavoriteStore oldFavorites = m_favorites;
		readFavorites();
		// Static video state is cleared so playback started from this screen begins fresh.
		PlayVideoTask.mActiveTask = null;
		VideoActivity.mShowingVideo = false;
		VideoActivity.sGalleryActivity = null;
		ExoUtils.clearPreloads();
		mLastResume = System.currentTimeMillis();
		checkTrial();

		// reload when the album was refreshed elsewhere since pausing, or when the favorites changed
		boolean refreshed = false;
		
		// mOnPauseTime > 0 skips this on the first resume, whose load onCreate already started.
		if (m_snapAlbum != null && mOnPauseTime > 0)
		{
			refreshed = RefreshUtils.hasRefreshedSince(this, mOnPauseTime, (String) m_snapAlbum.get("id"));
		}

		if (m_snapAlbum != null && mOnPauseTime > 0 && PhotoUtils.isLocalType(m_snapAlbum.m_data))
		{
			GetImagesAsyncTask task = new GetImagesAsyncTask(this, true, true);
			task.execute();
		}
		else if (refreshed || (!m_favorites.equals(oldFavorites) && m_gridView != null && m_gridView.getAdapter() != null))
		{
			GetImagesAsyncTask task = new GetImagesAsyncTask(this, false, true);
			task.execute();
		}
		
		if (SDKHelper.isWIFI(this))
		{
			GridView grid = (GridView) findViewById(R.id.grid);
			if (grid != null && grid.getAdapter() != null)
			{
				if (m_gridView.getAdapter() instanceof ThumbnailListAdapter)
					((ThumbnailListAdapter) m_gridView.getAdapter()).getImages();
				else if (m_gridView.getAdapter() instanceof ListItemAdapter)
					Arrays.asList(((ListItemAdapter) m_gridView.getAdapter()).getImages());
			}
		}
				
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		// Swipe-to-refresh follows its preference, which defaults to on.
		mSwipeLayout.setEnabled(sp.getBoolean("swipeToRefresh", true));

		View view = findViewById(R.id.mainLayout);
		if (view != null)
		{
			// The content is inset by "calibrate" on every side, with 8 dp of extra top padding on
			// TV.
			int left = 0;
			left = sp.getInt("calibrate", 0);
			int scale = 0;
			if (SDKHelper.isTV(this))
				scale = SDKHelper.scaleToDPI(this, 8);
			view.setPadding(left, left + scale, left, left);
		}
		super.onResume();

		// Rebuilds the menu so onPrepareOptionsMenu reflects the current selection state.
		invalidateOptionsMenu();
	}
	
	/**
	 * Stops loads and releases the scanner before the activity goes away.
	 */
	protected void onDestroy()
	{
		cancelTasks();
		if (m_scanner != null)
		{
			m_scanner.disconnect();
			m_scanner = null;
		}
		super.onDestroy();
	}

	/**
	 * State is retained only when a filter is active; otherwise the superclass value is returned,
	 * and onCreate's null check keeps the default filters.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		if (m_ratingFilter > 0 || m_tagFilter.length() > 0)
		{
			LastConfiguration cfg = new LastConfiguration();
			cfg.m_ratingFilter = m_ratingFilter;
			cfg.m_tagFilter = m_tagFilter;
			return cfg;
		}
		else
			return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Records the long-pressed position for the context actions. On non-TV devices it also starts
	 * multiselect with an action mode and pre-selects the pressed item. On TV, or when multiselect
	 * is already active, only the position is recorded.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);
		if (menuInfo instanceof AdapterView.AdapterContextMenuInfo)
			m_position = ((AdapterView.AdapterContextMenuInfo) menuInfo).position;
		if (!isMultiselect() && !SDKHelper.isTV(this))
		{
			enableMultiselect();
			m_actionMode = SDKHelper.startActionMode(this);
			if (menuInfo instanceof AdapterView.AdapterContextMenuInfo)
			{
				final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
				int selected = info.position;
				if (selected >= 0)
				{
					setSelected(selected, true);
					updateView(selected);
					SDKHelper.invalidateActionMode(m_actionMode);
				}
			}
		}
	}

	/**
	 * Runs one single-image action on the item at m_position. Actions that return a progress
	 * dialog store it in m_progressDialog so stopProgress can dismiss it. Save and wallpaper may
	 * first ask for a permission, then continue from onRequestPermissionsResult. Unknown ids go to
	 * the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		Intent intent = null;
		switch (item.getItemId())
		{
			case R.id.save:
				onSave();
				return true;
			case R.id.wallpaper:
				onSetWallpaper();
				return true;
			case R.id.sendurl:
				{
					SnapImage image = (SnapImage) ((GridView) findViewById(R.id.grid)).getAdapter().getItem(m_position);
					ImageContextMenu.sendImageURL(this, m_bravazo, m_snapAlbum, image);
				}
				return true;
			case R.id.send:
				{
					SnapImage image = (SnapImage) ((GridView) findViewById(R.id.grid)).getAdapter().getItem(m_position);
					m_progressDialog = ImageContextMenu.sendImage(this, m_bravazo, m_snapAlbum, image);
				}
				return true;
			case R.id.viewweb:
				{
					SnapImage image = (SnapImage) ((GridView) findViewById(R.id.grid)).getAdapter().getItem(m_position);
					ImageContextMenu.viewWeb(this, m_bravazo, m_snapAlbum, image);
				}
				return true;
			// Passes the image and the file URL of its thumbnail to CreateAlbumActivity, so a new
			// album can start from this image.
			case R.id.createset:
				intent = new Intent();
				intent.setClass(this, CreateAlbumActivity.class);
				intent.putExtra("account", m_bravazo.getAccount());
				SnapImage image = (SnapImage) ((GridView) findViewById(R.id.grid)).getAdapter().getItem(m_position);
				intent.putExtra("image", image);
				intent.putExtra("filename", m_bravazo.getImageFileURL(this, (String) m_snapAlbum.get("id"), image, image.getURLForType(this, m_snapAlbum.getURL((String) image.get("farm")), "thumbnail"),  true));
				startActivity(intent);
				return true;
			case R.id.favorite:
				{
					SnapImage img = (SnapImage) ((GridView) findViewById(R.id.grid)).getAdapter().getItem(m_position);
					ImageContextMenu.makeFavorite(this, m_bravazo, m_snapAlbum, img, true);
				}
				return true;
			// Wraps the single image in a list so the same group-loading task used for bulk
			// actions can run; the loading dialog is stored first.
			case R.id.addgroup:
				{
					SnapImage img = (SnapImage) ((GridView) findViewById(R.id.grid)).getAdapter().getItem(m_position);
					List<SnapImage> images = new ArrayList<SnapImage>(1);
					images.add(img);
					m_progressDialog = MyProgressDialog.show(this, getResources().getString(R.string.app_name), getResources().getString(R.string.loading), true, false);
					AddGroupLoadAsyncTask task = new AddGroupLoadAsyncTask(this, m_bravazo, images);
					task.execute();
				}
				return true;
			case R.id.add:
				{
					SnapImage img = (SnapImage) ((GridView) findViewById(R.id.grid)).getAdapter().getItem(m_position);
					List<SnapImage> images = new ArrayList<SnapImage>(1);
					images.add(img);
					ImageContextMenu.add(this, m_bravazo, m_snapAlbum, images);
				}
				return true;
			case R.id.move:
				{
					SnapImage img = (SnapImage) ((GridView) findViewById(R.id.grid)).getAdapter().getItem(m_position);
					List<SnapImage> images = new ArrayList<SnapImage>(1);
					images.add(img);
					ImageContextMenu.move(this, m_bravazo, m_snapAlbum, images);
				}
				return true;
			case R.id.removefavorite:
				{
					SnapImage img = (SnapImage) ((GridView) findViewById(R.id.grid)).getAdapter().getItem(m_position);
					ImageContextMenu.makeFavorite(this, m_bravazo, m_snapAlbum, img, false);
				}
				return true;
			// Builds a synthetic contact-favorites album for the image's owner. Example: owner
			// "123" gives id "123favorites". The username is null, so onCreate leaves the default
			// title.
			case R.id.viewfavorites:
				{
					intent = new Intent();
					intent.setClass(this, ThumbnailActivity.class);
					intent.putExtra("account", m_bravazo.getAccount());
					SnapAlbum album = new SnapAlbum();
					album.put("contact", true);
					album.put("favorites", true);
					SnapImage img = (SnapImage) ((GridView) findViewById(R.id.grid)).getAdapter().getItem(m_position);
					album.put("username", null);
					album.put("owner", img.get("owner"));
					album.put("id", img.get("owner") + "favorites");
					intent.putExtra("album", album);
					startActivity(intent);
				}
				return true;
			// The owner's stream uses the owner id itself as the album id.
			case R.id.viewstream:
				{
					intent = new Intent();
					intent.setClass(this, ThumbnailActivity.class);
					intent.putExtra("account", m_bravazo.getAccount());
					SnapAlbum album = new SnapAlbum();
					album.put("contact", true);
					SnapImage img = (SnapImage) ((GridView) findViewById(R.id.grid)).getAdapter().getItem(m_position);
					album.put("username", null);
					album.put("id", img.get("owner"));
					intent.putExtra("album", album);
					startActivity(intent);
				}
				return true;
			case R.id.details:
				{
					SnapImage img = (SnapImage) ((GridView) findViewById(R.id.grid)).getAdapter().getItem(m_position);
					m_progressDialog = ImageContextMenu.showImageInfo(this, m_bravazo, m_snapAlbum, img);
				}
				return true;
			case R.id.editcaption:
				{
					SnapImage img = (SnapImage) ((GridView) findViewById(R.id.grid)).getAdapter().getItem(m_position);
					m_progressDialog = ImageContextMenu.editImageInfo(this, m_bravazo, m_snapAlbum, img);
				}
				return true;
			case R.id.delete:
				{
					SnapImage img = (SnapImage) ((GridView) findViewById(R.id.grid)).getAdapter().getItem(m_position);
					ImageContextMenu.delete(this, m_bravazo, false, (String) img.get("id"), img);
				}
				return true;
			case R.id.comments:
				{
					SnapImage img = (SnapImage) ((GridView) findViewById(R.id.grid)).getAdapter().getItem(m_position);
					m_progressDialog = ImageContextMenu.showImageComments(this, m_bravazo, m_snapAlbum, img);
				}
				return true;
			case R.id.showmap:
				{
					// The map screen takes an array, so even one image is wrapped.
					SnapImage[] images = new SnapImage[1];
					images[0] = (SnapImage) ((GridView) findViewById(R.id.grid)).getAdapter().getItem(m_position);
					intent = new Intent(this, GoogleMapActivity.class);
					intent.putExtra("image", images);
					intent.putExtra("album", m_snapAlbum);
					intent.putExtra("account", m_bravazo.getAccount());
					startActivity(intent);
				}
				return true;
			case R.id.whofavorited:
				{
					SnapImage img = (SnapImage) ((GridView) findViewById(R.id.grid)).getAdapter().getItem(m_position);
					m_progressDialog = ImageContextMenu.showFavorited(this, m_bravazo, m_snapAlbum, img);
				}
				return true;
		}
		return super.onContextItemSelected(item);
	}

	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{

		// Request code 1 is the storage write used by onSave, 2 is SET_WALLPAPER used by
		// onSetWallpaper and 3 the storage write used by onSaveAlbum. These must match the codes
		// passed to requestPermissions.
		if (requestCode == 1)
		{

			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				// The stored m_position still points at the long-pressed item when the grant
				// arrives.
				onSavePermission();
			}
		}

		if (requestCode == 2)
		{
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				onSetWallpaperPermission();
			}
		}

		if (requestCode == 3)
		{
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				onSaveAlbumPermission();
			}
		}
	}

	/**
	 * SET_WALLPAPER is requested with code 2 when it is missing; otherwise the wallpaper is set at
	 * once.
	 */
	public void onSetWallpaper()
	{
		int permission = ContextCompat.checkSelfPermission(this, android.Manifest.permission.SET_WALLPAPER);
		if (permission != PackageManager.PERMISSION_GRANTED)
		{
			ActivityCompat.requestPermissions(this, new String[]
			{ android.Manifest.permission.SET_WALLPAPER }, 2);
		}
		else
		{
			onSetWallpaperPermission();
		}
	}

	/**
	 * Sets the item at m_position as wallpaper and keeps the returned dialog for stopProgress.
	 */
	public void onSetWallpaperPermission()
	{
		SnapImage img = (SnapImage) ((GridView) findViewById(R.id.grid)).getAdapter().getItem(m_position);
		m_progressDialog = WallpaperManager.setWallpaper(this, m_bravazo, m_snapAlbum, img);
	}

	/**
	 * Below Android 10 the storage write permission is needed (request code 1); from Android 10
	 * on, saving proceeds without asking.
	 */
	public void onSave()
	{
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
		{
			int permission = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
			if (permission != PackageManager.PERMISSION_GRANTED)
			{
				ActivityCompat.requestPermissions(this, new String[]
				{ android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, 1);
			}
			else
			{
				onSavePermission();
			}
		}
		else
		{
			onSavePermission();
		}
	}

	/**
	 * Saves the item at m_position and keeps the returned progress dialog.
	 */
	public void onSavePermission()
	{
		SnapImage img = (SnapImage) ((GridView) findViewById(R.id.grid)).getAdapter().getItem(m_position);
		m_progressDialog = ImageContextMenu.saveImage(this, m_bravazo, m_snapAlbum, img);
	}
	/**
	 * Inflates the cast-enabled menu when the superclass allows it, and falls back to the plain
	 * menu if that fails. On TV the main items are always shown with text and get a leading space
	 * in their titles. The search item is hidden when the showFilter preference is off.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		try
		{
			if (!shouldUseCastMenu())
				inflater.inflate(R.menu.thumbnailsmenu_noncast, menu);
			else
			{
				inflater.inflate(R.menu.thumbnailsmenu, menu);
				createCastButton(menu);
			}
		}
		catch(Throwable e)
		{
			Bravazo.log("error creating cast containing menu", e);
			inflater.inflate(R.menu.thumbnailsmenu_noncast, menu);
		}
		if (SDKHelper.isTV(this))
		{
			MenuItem item = menu.findItem(R.id.search);
			item.setTitle(" " + item.getTitle());
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
			item = menu.findItem(R.id.slideshow);
			item.setTitle(" " + item.getTitle());
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
			item = menu.findItem(R.id.refresh);
			item.setTitle(" " + item.getTitle());
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
			item = menu.findItem(R.id.settings);
			item.setTitle(" " + item.getTitle());
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		}
		if (!PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getBoolean("showFilter", true))
			menu.findItem(R.id.search).setVisible(false);
		return true;
	}

    /**
     * Sets visibility and enabled state for multiselect and album kind. Inside the loop, both
     * flags keep their values between iterations, so each item takes the state set by the latest
     * selectAll or moveMultiple item up to and including itself. Items before the first of those
     * are hidden. Cancel is never disabled. moveMultiple is enabled only when something is
     * selected.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean multiSelect = false;
        boolean enabled = true;
        int size = menu.size();
        for (int i = 0; i < size; i++) {
            MenuItem menuItem = menu.getItem(i);
            if (menuItem.getItemId() == R.id.selectAll) {
                multiSelect = isMultiselect();
                enabled = true;
                if (m_selectAll) {
                    menuItem.setTitle(R.string.menu_selectall);
                } else {
                    menuItem.setTitle(R.string.menu_deselectall);
                }
            } else if (menuItem.getItemId() == R.id.moveMultiple) {
                multiSelect = isMultiselect();
                if (getSelection().size() <= 0) {
                    enabled = false;
                } else {
                    enabled = true;
                }
            }
            menuItem.setVisible(multiSelect);
            if (menuItem.getItemId() != R.id.cancel)
                menuItem.setEnabled(enabled);
        }
        // Multiselect is not offered for albums the user does not own, nor for groups, searches,
        // contacts, contact photos or favorites.
        if (SnapAlbumOperations.isOtherAlbum(m_snapAlbum) || m_snapAlbum.isGroup() || m_snapAlbum.isSearch() || m_snapAlbum.isContact() || m_snapAlbum.isContactPhotos() || m_snapAlbum.isFavorites()) {
            menu.findItem(R.id.selectMultiple).setVisible(false);
        }
        MenuItem move = menu.findItem(R.id.moveMultiple);
        MenuItem copy = menu.findItem(R.id.addMultiple);
        String id = (String) m_snapAlbum.get("id");
        // The stream and NOSET albums have no source album to move from, so the move item becomes
        // "add to album" with the copy icon and the separate copy item is hidden.
        if ("PHOTOSTREAM".equals(id) || "NOSET".equals(id)) {
            move.setTitle(R.string.addalbum);
            move.setIcon(R.drawable.ic_menu_copy);
            copy.setVisible(false);
        } else {
            move.setTitle(R.string.movealbum);
            move.setIcon(R.drawable.ic_menu_move);
        }

        // Outside multiselect the normal toolbar items are shown again after the loop hid them;
        // settings is shown only on TV.
        if (!isMultiselect()) {
            menu.findItem(R.id.overflow).setVisible(true);
            menu.findItem(R.id.search).setVisible(true);
            menu.findItem(R.id.slideshow).setVisible(true);
            menu.findItem(R.id.refresh).setVisible(true);
            menu.findItem(R.id.settings).setVisible(SDKHelper.isTV(this));
        }
        // Contacts and searches have no overflow sheet.
        if (m_snapAlbum.isContact() || m_snapAlbum.isSearch()) {
            menu.findItem(R.id.overflow).setVisible(false);
        }
        prepareCastButton(menu);

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        // The showFilter preference is checked again here because the code above forces search
        // visible.
        if (!preferences.getBoolean("showFilter", true)) {
            menu.findItem(R.id.search).setVisible(false);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Sends the Menu key straight to onKeyDown and onKeyUp so that it always opens the overflow
     * sheet; every other key follows the default dispatch.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();
        boolean isDown = event.getAction() == KeyEvent.ACTION_DOWN;
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            if (isDown) {
                return onKeyDown(keyCode, event);
            } else {
                return onKeyUp(keyCode, event);
            }
        } else {
            return super.dispatchKeyEvent(event);
        }
    }

    /**
     * Menu opens the overflow sheet. Play or Play/Pause starts a gallery slideshow at the selected
     * item with the current filters and search, or does nothing before the first load.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            handleOptionSelected(R.id.overflow);
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY) {
            if (m_gridView == null)
                return true;
            Intent intent = new Intent();
            intent.setClass(this, GalleryActivity.class);
            intent.putExtra("account", getBravazo().getAccount());
            intent.putExtra("album", getSmugAlbum());
            intent.putExtra("slideshow", true);
            intent.putExtra("filter", getRatingFilter());
            intent.putExtra("tagFilter", getTagFilter());
            // With nothing selected, the grid reports -1, which is passed on unchanged.
            intent.putExtra("selection", m_gridView.getSelectedItemPosition());
            ListAdapter adapter = m_gridView.getAdapter();
            if (adapter instanceof ListItemAdapter) {
                intent.putExtra("search", ((ListItemAdapter) m_gridView.getAdapter()).getFilter());
            } else if (adapter instanceof SharedImageAdapter) {
                intent.putExtra("search", ((SharedImageAdapter) m_gridView.getAdapter()).getFilter());
            }

            startActivityForResult(intent, 202);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Menu actions are ignored until populate has created m_gridView.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (m_gridView == null)
            return true;
        return handleOptionSelected(item.getItemId());
    }

    /**
     * Single dispatcher for menu ids, used by toolbar items, sheet rows and keys. It returns true
     * for handled ids and false for unknown ones; selectAll returns directly. Several cases open
     * child screens with request codes (202, 206) that onActivityResult handles.
     */
    public boolean handleOptionSelected(int featureId) {
        switch (featureId) {
            case R.id.search: {
                Analytics.logEvent("action_search");
                onSearch();
            }
            break;
            case android.R.id.home: {
                finish();
            }
            break;
            case R.id.sort: {
                showSort();
            }
            break;
            case R.id.refresh: {
                Analytics.logEvent("action_refresh");
                // RefreshUtils decides from the album and item count; when it declines, a toast
                // reports that a refresh is already running.
                int count = ((BaseAdapter) ((GridView) findViewById(R.id.grid)).getAdapter()).getCount();
                if (RefreshUtils.shouldForegroundRefresh(this, (String) m_snapAlbum.get("id"), count))
                    refresh();
                else
                    Toast.makeText(this, R.string.refresh_in_progress, Toast.LENGTH_SHORT).show();
            }
            break;
            case R.id.slideshow: {
                Analytics.logEvent("action_slideshow");
                // During a trial the IAP prompt may replace the slideshow; otherwise the slideshow
                // counter is incremented first.
                if (IAP.isTrial(this) && IAP.canShowOnSlideshow(this)) {
                    IAP.showOnSlideshow(this);
                } else {
                    IAP.incrementSlideshow(this);
                    BaseAdapter adapter = (BaseAdapter) ((GridView) findViewById(R.id.grid)).getAdapter();
                    int count = adapter.getCount();
                    if (count == 0) {
                        MaterialDialog dialog = new MaterialDialog.Builder(this).title(R.string.app_name)
                                .content(R.string.photosempty)
                                .positiveText(R.string.dialog_ok).positiveFocus(true).onPositive(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(MaterialDialog dialog, DialogAction which) {
                                        finish();
                                    }
                                }).negativeText(R.string.menu_refresh).onNegative(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(MaterialDialog dialog, DialogAction which) {
                                        refresh();
                                    }
                                }).build();
                        dialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog_corners);
                        dialog.show();
                    } else {
                        boolean folder = false;
                        // Scanning stops at the first folder item. Any folder switches to
                        // StartSlideshowTask, which gathers photos for this album.
                        for (int ii = 0; ii < count; ++ii) {
                            SnapImage firstImage = (SnapImage) adapter.getItem(ii);
                            if ("folder".equals(firstImage.get("type"))) {
                                folder = true;
                                break;
                            }
                        }
                        if (folder) {
                            m_progressDialog = MyProgressDialog.show(this, getString(R.string.app_name), getString(com.bravazo.sharedlibrary.R.string.loading_photo_data), true, true);
                            List<SnapAlbum> albums = new ArrayList<SnapAlbum>();
                            albums.add(getSmugAlbum());
                            new StartSlideshowTask(this, getBravazo(), albums, true).execute();
                        } else {
                            Intent intent = new Intent();
                            intent.setClass(this, GalleryActivity.class);
                            intent.putExtra("account", getBravazo().getAccount());
                            intent.putExtra("album", getSmugAlbum());
                            intent.putExtra("slideshow", true);
                            intent.putExtra("filter", getRatingFilter());
                            intent.putExtra("tagFilter", getTagFilter());
                            ListAdapter adapt = m_gridView.getAdapter();
                            if (adapt instanceof ListItemAdapter) {
                                intent.putExtra("search", ((ListItemAdapter) m_gridView.getAdapter()).getFilter());
                            } else if (adapt instanceof SharedImageAdapter) {
                                intent.putExtra("search", ((SharedImageAdapter) m_gridView.getAdapter()).getFilter());
                            }

                            startActivityForResult(intent, 202);
                        }
                    }
                }
            }
            break;
            case R.id.selectAll: {
                // The flag flips before selecting, so the next use does the opposite and the menu
                // title matches.
                if (m_selectAll) {
                    m_selectAll = false;
                    selectAll(true);
                } else {
                    m_selectAll = true;
                    selectAll(false);
                }
                return true;
            }
            case R.id.selectMultiple: {
                // Starts multiselect the same way a long press does, but without pre-selecting an
                // item.
                enableMultiselect();
                m_actionMode = SDKHelper.startActionMode(this);
            }
            break;
            case R.id.addMultiple: {
                // Each bulk action reads the selection before disableMultiselect replaces the map,
                // so this order must be kept.
                addMultiple();
                disableMultiselect();
            }
            break;
            case R.id.moveMultiple: {
                moveMultiple();
                disableMultiselect();
            }
            break;
            case R.id.groupMultiple: {
                addGroupMultiple();
                disableMultiselect();
            }
            break;
            case R.id.deleteMultiple: {
                deleteMultiple();
                disableMultiselect();
            }
            break;
            case R.id.shareMultiple: {
                shareMultiple();
                disableMultiselect();
            }
            break;
            case R.id.exportMultiple: {
                downloadMultiple();
                disableMultiselect();
            }
            break;
            case R.id.cancel: {
                disableMultiselect();
            }
            break;
            case R.id.filter: {
                toggleFavoriteFilter();
            }
            break;
            case R.id.tagfilter: {
                // A null adapter makes showTagFilter return without a dialog.
                showTagFilter(this, m_gridView == null ? null : (BaseAdapter) m_gridView.getAdapter());
            }
            break;
            case R.id.edit: {
                Intent intent = new Intent();
                intent.setClass(this, CreateAlbumActivity.class);
                intent.putExtra("account", getBravazo().getAccount());
                intent.putExtra("album", m_snapAlbum);
                // Request 206 lets onActivityResult take the new title when the album is saved.
                startActivityForResult(intent, 206);
            }
            break;
            case R.id.hide: {
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                String id = (String) m_snapAlbum.get("id");
                SharedPreferences.Editor edit = preferences.edit();
                // Built-in album ids map to their own explore or stream visibility flags, set to
                // false to hide. Any other album is hidden by "a" + id set to true; for example,
                // album 77 writes a77 = true.
                if (id.equals("INTERESTINGNESS"))
                    edit.putBoolean("exploreInteresting", false);
                else if (id.equals("CONTACTS"))
                    edit.putBoolean("exploreContactPhotos", false);
                else if (id.equals("FAVORITES"))
                    edit.putBoolean("exploreFavorites", false);
                else if (id.equals("CONTACTLIST"))
                    edit.putBoolean("exploreContacts", false);
                else if (id.equals("GROUPLIST"))
                    edit.putBoolean("exploreGroups", false);
                else if (id.equals("PHOTOSTREAM"))
                    edit.putBoolean("recentPhotoStream", false);
                else if (id.equals("NOSET"))
                    edit.putBoolean("noSet", false);
                else
                    edit.putBoolean("a" + id, true);
                // Marks that at least one album has been hidden.
                edit.putBoolean("hideAlbums", true);
                SDKHelper.commit(edit);
                // The caller receives a light-refresh result so its list can reflect the change.
                setResult(Constants.RESULT_LIGHT_REFRESH);
            }
            break;
            case R.id.unhide: {
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                String id = (String) m_snapAlbum.get("id");
                SharedPreferences.Editor edit = preferences.edit();
                // Mirror of hide: the flags are restored, and "a" + id is set to false. hideAlbums
                // is left as it is.
                if (id.equals("INTERESTINGNESS"))
                    edit.putBoolean("exploreInteresting", true);
                else if (id.equals("CONTACTS"))
                    edit.putBoolean("exploreContactPhotos", true);
                else if (id.equals("FAVORITES"))
                    edit.putBoolean("exploreFavorites", true);
                else if (id.equals("CONTACTLIST"))
                    edit.putBoolean("exploreContacts", true);
                else if (id.equals("GROUPLIST"))
                    edit.putBoolean("exploreGroups", true);
                else if (id.equals("PHOTOSTREAM"))
                    edit.putBoolean("recentPhotoStream", true);
                else if (id.equals("NOSET"))
                    edit.putBoolean("noSet", true);
                else
                    edit.putBoolean("a" + id, false);
                SDKHelper.commit(edit);
                setResult(Constants.RESULT_LIGHT_REFRESH);
            }
            break;
            // The album URL is sent by SendAlbumUrlTask while a progress dialog is shown.
            case R.id.sendurl: {
                Analytics.logEvent("action_sendurl");
                String message = getResources().getString(R.string.menu_send);
                m_progressDialog = MyProgressDialog.show(this, getResources().getString(R.string.app_name), message, true, false);
                new SendAlbumUrlTask(this, m_snapAlbum).execute();

            }
            break;

            case R.id.settings: {
                Intent intent = new Intent(ThumbnailActivity.this, SettingsActivity.class);
                intent.putExtra("account", m_bravazo.getAccount());
                startActivityForResult(intent, 202);
            }
            break;
            case R.id.sendLogs: {
                m_progressDialog = MyProgressDialog.show(this, getString(R.string.app_name), "Sending Logs", true, false);
                new SendLogsAsyncTask(this).execute();
            }
            break;
            // Builds the overflow bottom sheet. Each row either calls back into
            // handleOptionSelected or clicks an existing button, so both paths share one
            // implementation. Rows are hidden by album kind, device type, read-only mode and
            // network or local source. The sheet opens expanded with focus on Reload.
            case R.id.overflow: {
                Analytics.logEvent("action_overflow");
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                final BottomSheetDialog dialog = new BottomSheetDialog(this, R.style.BottomSheetDialog);
                final View bottomLayout = getLayoutInflater().inflate(R.layout.thumbnails_bottomsheet, null);
                if (SDKHelper.isTV(this)) {
                    int calibrate = preferences.getInt("calibrate", 0) + 2;
                    bottomLayout.setPadding(calibrate, calibrate, calibrate, calibrate);
                    View child = bottomLayout.findViewById(R.id.nested_layout);
                    if (child != null)
                        child.setPadding(SDKHelper.scaleToDPI(this, 8), 0, SDKHelper.scaleToDPI(this, 8), 0);
                }
                // The header appears only for titled albums; the icon is cleared and then filled
                // asynchronously with the album's image.
                final String title = (String) m_snapAlbum.get("title");
                if (title != null) {
                    bottomLayout.findViewById(R.id.bottom_sheet_header).setVisibility(View.VISIBLE);
                    bottomLayout.<TextView>findViewById(R.id.bottom_sheet_header_title).setText(title);
                    ImageView thumb = bottomLayout.<ImageView>findViewById(R.id.bottom_sheet_header_icon);
                    thumb.setImageBitmap(null);
                    try {
                        new GetAlbumImageAsyncTask(this, m_bravazo, thumb, m_snapAlbum, true).execute();
                    } catch (Throwable t) {
                        Bravazo.log("", t);
                    }
                } else
                    bottomLayout.findViewById(R.id.bottom_sheet_header).setVisibility(View.GONE);
                bottomLayout.findViewById(R.id.action_sendlogs).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        handleOptionSelected(R.id.sendLogs);
                        dialog.dismiss();
                    }
                });
                // The send-logs row is shown only when Constants.DEBUG_EMAIL is set.
                if (!Constants.DEBUG_EMAIL)
                    bottomLayout.findViewById(R.id.action_sendlogs).setVisibility(View.GONE);

                bottomLayout.findViewById(R.id.action_multiselect).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Analytics.logEvent("action_multiselect");
                        handleOptionSelected(R.id.selectMultiple);
                        dialog.dismiss();
                    }
                });
                // Multiselect is hidden on TV and for other users' albums, contacts and searches.
                if (SDKHelper.isTV(this) || SnapAlbumOperations.isOtherAlbum(m_snapAlbum) || m_snapAlbum.isContact() || m_snapAlbum.isSearch())
                    bottomLayout.findViewById(R.id.action_multiselect).setVisibility(View.GONE);

                bottomLayout.findViewById(R.id.action_filter).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Analytics.logEvent("action_filter");
                        showFavoriteFilter();
                        dialog.dismiss();
                    }
                });
                bottomLayout.findViewById(R.id.action_sort).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Analytics.logEvent("action_sort");
                        // Sorting reuses the header's sort button, so the same sort sheet opens.
                        View sortView = findViewById(R.id.sort_button);
                        if (sortView != null)
                            sortView.callOnClick();
                        dialog.dismiss();
                    }
                });

                bottomLayout.findViewById(R.id.action_share_link).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Analytics.logEvent("action_share_link");
                        handleOptionSelected(R.id.sendurl);
                        dialog.dismiss();
                    }
                });
                // Share link is hidden for network or local sources, TV, other users' albums,
                // contacts, searches and the RECENTACTIVITY, NOSET and PHOTOSTREAM albums.
                if (PhotoUtils.isNetworkOrLocalActive(this) || SDKHelper.isTV(this) || SnapAlbumOperations.isOtherAlbum(m_snapAlbum) || m_snapAlbum.isContact() || m_snapAlbum.isSearch() || "RECENTACTIVITY".equals(m_snapAlbum.get("id")) || "NOSET".equals(m_snapAlbum.get("id")) || "PHOTOSTREAM".equals(m_snapAlbum.get("id")))
                    bottomLayout.findViewById(R.id.action_share_link).setVisibility(View.GONE);

                bottomLayout.findViewById(R.id.action_edit).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Analytics.logEvent("action_edit");
                        handleOptionSelected(R.id.edit);
                        dialog.dismiss();
                    }
                });
                // Edit uses the same conditions as share link, plus read-only mode.
                if (preferences.getBoolean("readonly", false) || PhotoUtils.isNetworkOrLocalActive(this) || SDKHelper.isTV(this) || SnapAlbumOperations.isOtherAlbum(m_snapAlbum) || m_snapAlbum.isContact() || m_snapAlbum.isSearch() || "RECENTACTIVITY".equals(m_snapAlbum.get("id")) || "NOSET".equals(m_snapAlbum.get("id")) || "PHOTOSTREAM".equals(m_snapAlbum.get("id")))
                    bottomLayout.findViewById(R.id.action_edit).setVisibility(View.GONE);

                bottomLayout.findViewById(R.id.action_new_folder).setVisibility(View.GONE);

                bottomLayout.findViewById(R.id.action_export).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Analytics.logEvent("action_export");
                        dialog.dismiss();
                        // An untitled album falls back to "Flickfolio", and slashes become spaces,
                        // so "A/B" becomes "A B".
                        String album = (String) m_snapAlbum.get("title");
                        if (album == null)
                            album = "Flickfolio";
                        album = album.replace("/", " ");

                        File destDir = new File(SDKHelper.getDownloadDirectory(ThumbnailActivity.this), album);
                        String message = getString(com.bravazo.sharedlibrary.R.string.download_folder_sure);
                        MaterialDialog dialog = new MaterialDialog.Builder(ThumbnailActivity.this)
                                .title(R.string.menu_savelocally)
                                .content(message)
                                .positiveText(R.string.dialog_yes)
                                .onPositive(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(MaterialDialog dialog, DialogAction which) {
                                        onSaveAlbum();
                                    }
                                })
                                .negativeText(R.string.dialog_no)
                                .positiveFocus(true).build();
                        dialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog_corners);
                        dialog.show();
                    }

                });
                // Because && binds tighter than ||, export is hidden for network or local sources;
                // for TV with local photos disabled; and for contacts, searches and other users'
                // albums.
                if (PhotoUtils.isNetworkOrLocalActive(this) || !preferences.getBoolean("enable_local_photos", false) && SDKHelper.isTV(this) || m_snapAlbum.isContact() || m_snapAlbum.isSearch() || SnapAlbumOperations.isOtherAlbum(m_snapAlbum))
                    bottomLayout.findViewById(R.id.action_export).setVisibility(View.GONE);

                final ImageButton uploadbutton = (ImageButton) findViewById(R.id.uploadbutton);
                // The upload row clicks the real upload button and is shown only while that button
                // is visible.
                bottomLayout.findViewById(R.id.action_upload).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Analytics.logEvent("action_upload");
                        Analytics.logTrialAction(ThumbnailActivity.this, "upload");
                        uploadbutton.callOnClick();
                        dialog.dismiss();
                    }
                });
                if (uploadbutton == null || uploadbutton.getVisibility() != View.VISIBLE) {
                    bottomLayout.findViewById(R.id.action_upload).setVisibility(View.GONE);
                }
                bottomLayout.findViewById(R.id.action_grid).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        View lb = findViewById(R.id.layout_button);
                        if (lb != null)
                            lb.callOnClick();
                        dialog.dismiss();
                    }
                });
                // The switch starts at the current thumbnail mode, and toggling it clicks the row,
                // so switch and row behave the same.
                final boolean value = LocalTabHelper.isThumbnails(getBaseContext());
                ((BottomSheetItem) bottomLayout.findViewById(R.id.action_grid)).setSwitchListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        bottomLayout.findViewById(R.id.action_grid).callOnClick();
                    }
                }, value);
                bottomLayout.findViewById(R.id.action_hideshow).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Analytics.logEvent("action_hideshow");
                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                        // "a" + id true means the album is hidden, so the row unhides it;
                        // otherwise the row hides it.
                        if (prefs.getBoolean("a" + (String) m_snapAlbum.get("id"), false))
                            handleOptionSelected(R.id.unhide);
                        else
                            handleOptionSelected(R.id.hide);
                        dialog.dismiss();
                    }
                });
                String id = (String) m_snapAlbum.get("id");
                final boolean hide = preferences.getBoolean("a" + id, false);
                ((BottomSheetItem) bottomLayout.findViewById(R.id.action_hideshow)).setSwitchListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        bottomLayout.findViewById(R.id.action_hideshow).callOnClick();
                    }
                }, hide);
                if (m_snapAlbum.isContact() || m_snapAlbum.isSearch())
                    bottomLayout.findViewById(R.id.action_hideshow).setVisibility(View.GONE);
                bottomLayout.findViewById(R.id.action_offline).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Analytics.logEvent("action_offline");
                        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                        String id = (String) m_snapAlbum.get("id");
                        // "sync" + id defaults to true; each click inverts the stored value.
                        boolean value = preferences.getBoolean("sync" + id, true);
                        SharedPreferences.Editor edit = preferences.edit();
                        edit.putBoolean("sync" + id, !value);
                        edit.apply();
                        dialog.dismiss();
                    }
                });
                final boolean sync = preferences.getBoolean("sync" + id, true);
                ((BottomSheetItem) bottomLayout.findViewById(R.id.action_offline)).setSwitchListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        bottomLayout.findViewById(R.id.action_offline).callOnClick();
                    }
                }, sync);
                // Offline sync is hidden for network or local sources, TV, hidden albums,
                // contacts, searches, and when global synchronize is off.
                if (PhotoUtils.isNetworkOrLocalActive(this) || SDKHelper.isTV(this) || hide || !preferences.getBoolean("synchronize", true) || m_snapAlbum.isContact() || m_snapAlbum.isSearch()) {
                    bottomLayout.findViewById(R.id.action_offline).setVisibility(View.GONE);
                }
                bottomLayout.findViewById(R.id.action_delete).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Analytics.logEvent("action_delete");
                        // The true flag together with the album id and a null image deletes the
                        // whole album rather than one image.
                        ImageContextMenu.delete(ThumbnailActivity.this, m_bravazo, true, (String) m_snapAlbum.get("id"), null);
                        dialog.dismiss();
                    }
                });
                if (preferences.getBoolean("readonly", false) || PhotoUtils.isNetworkOrLocalActive(this) || SDKHelper.isTV(this) || SnapAlbumOperations.isOtherAlbum(m_snapAlbum) || m_snapAlbum.isContact() || m_snapAlbum.isSearch() || "RECENTACTIVITY".equals(m_snapAlbum.get("id")) || "NOSET".equals(m_snapAlbum.get("id")) || "PHOTOSTREAM".equals(m_snapAlbum.get("id")))
                    bottomLayout.findViewById(R.id.action_delete).setVisibility(View.GONE);
                // Network or local sources use the shared library's delete label.
                if (PhotoUtils.isNetworkOrLocalActive(this)) {
                    ((BottomSheetItem) bottomLayout.findViewById(R.id.action_delete)).setText(getResources().getString(com.bravazo.sharedlibrary.R.string.action_delete));
                }
                bottomLayout.findViewById(R.id.action_settings).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        handleOptionSelected(R.id.settings);
                        dialog.dismiss();
                    }
                });
                bottomLayout.findViewById(R.id.action_reload).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Analytics.logEvent("action_reload");
                        refresh();
                        dialog.dismiss();
                    }
                });
                // Reload is always visible, so focus can land on it when the sheet opens.
                bottomLayout.findViewById(R.id.action_reload).setVisibility(View.VISIBLE);
                dialog.setContentView(bottomLayout);
                dialog.getBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);
                dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {
                        bottomLayout.findViewById(R.id.action_reload).requestFocus();
                    }
                });
                dialog.show();
            }
            break;
            default:
                return false;
        }
        return true;
    }

	// whether the image is marked as a favorite in this album
	public boolean isFavorite(String sig) {
		return m_favorites.isFavorite(sig);
	}

	// read the favorites for all the images in this album
	public void readFavorites() {
		LegacyRatingFavoriteStore favorites = new LegacyRatingFavoriteStore();
		try {
			// The file is "ALBUM_R_" + album id. Service albums open it through
			// SDKHelper.openFileInput; other albums use the activity's private storage.
			favorites = LegacyRatingFavoriteStore.read(PhotoUtils.isService(m_snapAlbum.m_data) ? SDKHelper.openFileInput(this, "ALBUM_R_" + m_snapAlbum.get("id")) : openFileInput("ALBUM_R_" + m_snapAlbum.get("id")));
		}
		catch (FileNotFoundException fnf) {
			// ignore, probably no prior data
		}
		catch (Throwable t) {
			Bravazo.log("Error opening favorite file '" + "ALBUM_R_" + m_snapAlbum.get("id") + "'", t);
		}
		// After any failure the empty store replaces the previous favorites.
		m_favorites = favorites;
	}

	/**
	 * Below Android 10, without storage write permission, request code 3 is used and
	 * onRequestPermissionsResult continues; otherwise saving starts at once.
	 */
	public void onSaveAlbum() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					3);
		}
		else {
			onSaveAlbumPermission();
		}
	}

	/**
	 * Saves the whole album into a download subfolder named after the title (slashes become
	 * spaces, untitled becomes "Flickfolio"). SaveAlbumAsyncTask receives the progress dialog, and
	 * cancelling that dialog cancels the task.
	 */
	public void onSaveAlbumPermission() {
		String title = (String) m_snapAlbum.get("title");
		if (title == null)
			title = "Flickfolio";
		String prefix = title.replace("/", " ");
		final File dir = new File(SDKHelper.getDownloadDirectory(this), prefix);

		m_progressDialog = MyProgressDialog.show(this, getResources().getString(R.string.app_name), getResources().getString(R.string.savingtext), true, true);
		final SaveAlbumAsyncTask task = new SaveAlbumAsyncTask(this, getBravazo(), m_snapAlbum, dir, m_progressDialog);
		task.execute();
		m_progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				task.cancel(true);
			}
		});
	}

	/**
	 * Stores the filter and shows the filled tag icon when it is non-empty (the outline icon for
	 * null or empty). It always starts a reload, even when the value is unchanged.
	 */
	@Override
    public void setTagFilter(String tagFilter) {
		m_tagFilter = tagFilter;
		if (m_tagFilter == null || m_tagFilter.isEmpty())
			((Button) findViewById(R.id.tagFilter)).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_tag, 0, 0, 0);
		else
			((Button) findViewById(R.id.tagFilter)).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_tag_filled, 0, 0, 0);
		final GetImagesAsyncTask gtat = new GetImagesAsyncTask(this, false, true);
		gtat.execute();
	}

    @Override
    public String getTagFilter() {
        return m_tagFilter;
    }

	/**
	 * Offers the tags found in the adapter's items as a multi-choice list with counts. OK adds the
	 * checked tags to the activity's current filter, and Clear empties it. Tags are split on
	 * spaces and commas. Example: one image tagged "sea, sun" and another tagged "sea" give "sea
	 * (2)" and "sun (1)". It is static and typed on ITagFilterActivity so other activities can
	 * reuse it. If no tags exist, an OK dialog reports that instead.
	 */
	public static void showTagFilter(final ITagFilterActivity context, BaseAdapter adapter) {
		if (adapter == null)
			return;
		int count = adapter.getCount();
		Map<String, Integer> tagCounts = new HashMap<>();
		for (int i = 0; i < count; i++) {
			SnapImage image = (SnapImage) adapter.getItem(i);
			String tags = (String) image.get("tags");
			if (tags != null) {
				StringTokenizer st = new StringTokenizer(tags, " ,");
				while (st.hasMoreTokens()) {
					String tag = st.nextToken();
					if (tag != null)
						tag = tag.trim();
					// Counting by map means a tag repeated within one image counts each time it
					// appears.
					Integer tagCount = tagCounts.get(tag);
					if (tagCount == null)
						tagCounts.put(tag, 1);
					else
						tagCounts.put(tag, tagCount + 1);
				}
			}
		}
		if (tagCounts.size() == 0) {
			Constants.showOKDialog((Context) context, R.string.menu_tagfilter, R.string.error_notags);
			return;
		}
		List<String> tagList = new ArrayList<>();
		Iterator<String> it = tagCounts.keySet().iterator();
		while (it.hasNext()) {
			String tag = it.next();
			tagList.add(tag + " (" + tagCounts.get(tag) + ")");
		}
		// Labels are sorted case-insensitively, so "Beach (1)" and "apple (3)" list as apple
		// first.
		Collections.sort(tagList, new Comparator<String>() {
			@Override
			public int compare(String lhs, String rhs) {
				return lhs.compareToIgnoreCase(rhs);
			}
		});
		final CharSequence[] tags = new CharSequence[tagCounts.size()];
		for (int i = 0; i < tagList.size(); i++)
			tags[i] = tagList.get(i);
		// Checked state is mirrored here because the callback fires on every change
		// (alwaysCallMultiChoiceCallback), and OK reads this array.
		final boolean[] selections = new boolean[tagCounts.size()];
		final MaterialDialog dialog = new MaterialDialog.Builder((Context) context)
                .title(R.string.menu_tagfilter)
                .items(tags)
                .itemsCallbackMultiChoice(null, new MaterialDialog.ListCallbackMultiChoice() {
					@Override
					public boolean onSelection(MaterialDialog dialog, Integer[] which, CharSequence[] text) {
						Arrays.fill(selections, false);
						for (int sel : which)
							selections[sel] = true;
						return true;
					}
				})
                .alwaysCallMultiChoiceCallback()
                .callback(new MaterialDialog.ButtonCallback() {
                	@Override
                	public void onPositive(MaterialDialog dialog) {
						String newTagFilter = "";
						for (int i = 0; i < selections.length; i++) {
							if (selections[i]) {
								if (newTagFilter.length() > 0)
                                    newTagFilter += " ";
								String label = tags[i].toString();
								// The tag is the text before " (". Tokens never contain spaces, so
								// the first " (" is always the one added with the count. Example:
								// choosing both labels above gives "sea sun".
								newTagFilter += label.substring(0, label.indexOf(" ("));
							}
						}
						// An existing filter is kept and the new tags are appended. Example: "cat"
						// plus "sea sun" gives "cat sea sun".
						if (context.getTagFilter() == null || context.getTagFilter().trim().equals(""))
                            context.setTagFilter(newTagFilter);
                        else
                            context.setTagFilter(context.getTagFilter() + " " + newTagFilter);
                		dialog.dismiss();
                	}
                	@Override
                	public void onNegative(MaterialDialog dialog) {
                		context.setTagFilter("");
                		dialog.dismiss();
                	}
                })
                .positiveText(R.string.dialog_ok)
                .positiveFocus(true)
                .negativeText(R.string.menu_clearfilter)
                .build();
        dialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog_corners);
     	// D-pad Left or Right moves focus between the OK and Clear buttons in turn, whichever is
     	// focused, so TV users can reach both.
     	dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
     		public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT && event.getAction() == KeyEvent.ACTION_DOWN) {
					if (dialog.getActionButton(DialogAction.NEGATIVE).hasFocus())
						dialog.getActionButton(DialogAction.POSITIVE).requestFocus();
					else
						dialog.getActionButton(DialogAction.NEGATIVE).requestFocus();
					return true;
				}
				else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT && event.getAction() == KeyEvent.ACTION_DOWN) {
					if (dialog.getActionButton(DialogAction.POSITIVE).hasFocus())
						dialog.getActionButton(DialogAction.NEGATIVE).requestFocus();
					else
						dialog.getActionButton(DialogAction.POSITIVE).requestFocus();
					return true;
				}
				return false;
     		}
     	});
		dialog.show();
	}
	/**
	 * Reads the saved-selection names stored as a pipe-separated list under "add.selections"; for
	 * example "Travel|Pets|" gives [Travel, Pets].
	 */
	private static List<String> getGroupSelectionNames(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		List<String> ret = new ArrayList<String>();
		StringTokenizer st = new StringTokenizer(prefs.getString("add.selections", ""), "|");
		while (st.hasMoreElements())
			ret.add(st.nextToken());

		return ret;
	}
	
	/**
	 * Puts "none" at index 0 of the given list, which changes the caller's list, then fills the
	 * spinner. Callers pass a saved name's index + 1 for that reason.
	 */
	private static void loadGroupSelections(Context context, Spinner spinner, List<String> groupSelections, int selected) {
		groupSelections.add(0, "none");
		String[] strings = new String[groupSelections.size()];
		groupSelections.toArray(strings);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, R.layout.textview, strings);
		spinner.setAdapter(adapter);
        spinner.setSelection(selected);
	}
	
	/**
	 * Position of a name in the stored list, or -1 if absent. Adding 1 then lands on "none".
	 */
	private static int getGroupSelectionIndex(Context context, String name) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		StringTokenizer st = new StringTokenizer(prefs.getString("add.selections", ""), "|");
		int ii = 0;
		while (st.hasMoreElements()) {
			if (name.equals(st.nextToken()))
				return ii;
			ii++;
		}
		
		return -1;
	}

    /**
     * Shows a multi-choice list of the user's groups for adding the given images. Groups whose
     * index GroupListAdapter.load puts into "loaded" are listed first. Named presets of checked
     * groups can be saved under "selections.<name>", applied from a spinner header, and removed
     * through the header's edit button. The dialog does not auto-dismiss, so each button closes it
     * explicitly. Any error is logged and no dialog appears.
     */
    public static void addToGroup(final Activity parent, final Bravazo bravazo, final List<SnapImage> images)
    {
        try
        {
            final SnapAlbum[] groups = bravazo.getGroups(parent, false);
            HashMap<Integer, Integer> loaded = new HashMap<Integer, Integer>();
            GroupListAdapter.load(parent, loaded, groups);
            final List<SnapAlbum> selected = new ArrayList<SnapAlbum>();
            List<SnapAlbum> unselected = new ArrayList<SnapAlbum>();
            for(int i = 0; i < groups.length; i++)
            {
                // The keys of "loaded" are treated as indices into groups, and those groups move
                // to the front.
                if (loaded.containsKey(i))
                {
                    selected.add(groups[i]);
                }
                else
                {
                    unselected.add(groups[i]);
                }
            }
            selected.addAll(unselected);
            // "selected" has exactly groups.length entries, so toArray fills the groups array
            // itself with the reordered list; names and dialog indices follow this order.
            SnapAlbum[] temp = selected.toArray(groups);
            final String[] names = new String[temp.length];
            for(int i = 0; i < temp.length; i++)
            {
                names[i] = (String) temp[i].get("name");
            }
            final boolean selections[] = new boolean[names.length];
            LayoutInflater layoutInflater =  (LayoutInflater) parent.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final View header = layoutInflater.inflate(R.layout.addgroupheader, null);
            final Spinner spinner = header.findViewById(R.id.selections);
            // The header starts hidden and is shown further down only if saved presets exist.
            header.setVisibility(View.GONE);
            final MaterialDialog dialog = new MaterialDialog.Builder(parent)
                .title(R.string.menu_addgroup)
                .items(names)
                .itemsCallbackMultiChoice(null, new MaterialDialog.ListCallbackMultiChoice()
                {
                    @Override
                    public boolean onSelection(MaterialDialog dialog, Integer[] which, CharSequence[] text)
                    {
                        Arrays.fill(selections, false);
                        for(Integer index : which)
                        {
                            int i = index;
                            Bravazo.log("Dialog onSelection: " + i);
                            selections[i] = true;
                        }
                        return (true);
                    }
                })
                .alwaysCallMultiChoiceCallback()
                .callback(new MaterialDialog.ButtonCallback()
                {
                    @Override
                    public void onPositive(MaterialDialog dialog)
                    {
                        List<SnapAlbum> addToGroups = new ArrayList<SnapAlbum>();
                        // The dialog's own selected indices map into "selected", whose order
                        // matches the listed names.
                        Integer[] selections = dialog.getSelectedIndices();
                        if (selections != null)
                        {
                            Bravazo.log("selections length:" + selections.length + " selected size: " + selected.size());
                            for(int i = 0; i < selections.length; i++)
                            {

                                Bravazo.log("dialog selection: " + i + " " + selections[i]);
                                addToGroups.add(selected.get(selections[i]));
                            }
                        }
                        Bravazo.log("Selection size: " + selections.length + " addToGroups: " + addToGroups.size());
                        // With nothing checked, OK just closes. When the add call returns no
                        // dialog, the method returns and this dialog stays open.
                        if (addToGroups.size() > 0)
                        {
                            MaterialDialog addDialog = ImageContextMenu.addToGroups(parent, bravazo, images, addToGroups);
                            ((IProgress)parent).setProgress(addDialog);
                            if (addDialog == null)
                                return;
                        }
                        dialog.dismiss();
                    }

                    @Override
                    public void onNegative(MaterialDialog dialog)
                    {
                        dialog.cancel();
                    }

                    @Override
                    public void onNeutral(final MaterialDialog dialog)
                    {
                        // Saves the currently checked groups under a name entered in a second
                        // dialog, refreshes the spinner on that name and shows the header.
                        final MaterialDialog saveDialog = new MaterialDialog.Builder(parent)
                                .title(R.string.menu_save)
                                .negativeText(R.string.dialog_cancel)
                                .positiveText(R.string.dialog_ok)
                                .positiveFocus(true)
                                .customView(R.layout.saveselection, true)
                                .showListener(new DialogInterface.OnShowListener() 
                                {
                                    @Override
                                    public void onShow(DialogInterface dialog) 
                                    {
                                        EditText selectionName = (EditText) ((MaterialDialog)dialog).findViewById(R.id.selectionName);
                                        selectionName.requestFocus();
                                    }
                                })
                                .callback(new MaterialDialog.ButtonCallback()
                                {
                                    @Override
                                    public void onPositive(MaterialDialog positiveDialog)
                                    {
                                        View view = positiveDialog.findViewById(R.id.selectionName);
                                        EditText selectionName = (EditText)view;
                                        String name = selectionName.getText().toString();
                                        // An empty name saves nothing.
                                        if (name.equals(""))
                                            return;
                                        List<SnapAlbum> addToGroups = new ArrayList<SnapAlbum>();
                                        for(int i = 0; i < selections.length; i++)
                                        {
                                            if (selections[i])
                                                addToGroups.add(selected.get(i));
                                        }
                                        // Group ids are joined with a trailing pipe; for example,
                                        // groups 11 and 22 give "11|22|".
                                        String groupString = "";
                                        for(SnapAlbum qualified : addToGroups)
                                        {
                                            groupString += qualified.get("id") + "|";
                                        }
                                        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(parent);
                                        List<String> selectionsNames = new ArrayList<String>();
                                        String sourceString = sharedPreferences.getString("add.selections", "");
                                        StringTokenizer tokenizer = new StringTokenizer(sourceString, "|");
                                        while (tokenizer.hasMoreElements())
                                        {
                                            selectionsNames.add(tokenizer.nextToken());
                                        }
                                        // Reusing an existing name keeps one entry in the name
                                        // list and overwrites that name's group list.
                                        if (!selectionsNames.contains(name))
                                            selectionsNames.add(name);
                                        String namesString = "";
                                        for(String qualified : selectionsNames)
                                        {
                                            namesString += qualified + "|";
                                        }
                                        SharedPreferences.Editor edit = sharedPreferences.edit();
                                        edit.putString("add.selections", namesString);
                                        edit.putString("selections." + name, groupString);
                                        edit.apply();
                                        // index + 1 skips the "none" entry that
                                        // loadGroupSelections inserts.
                                        int index = getGroupSelectionIndex(parent, name);
                                        loadGroupSelections(parent, spinner, getGroupSelectionNames(parent), index + 1);
                                        header.setVisibility(View.VISIBLE);
                                        // Let the header lay out before shifting the list below it
                                        new Handler().postDelayed(new Runnable() 
                                        {
                                            @Override
                                            public void run() 
                                            {
                                                if (header.getVisibility() == View.VISIBLE)
                                                {
                                                    FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) dialog.getRecyclerView().getLayoutParams();
                                                    // The list is pushed below the header by the
                                                    // header's measured height, which is available only
                                                    // after the delayed layout.
                                                    layoutParams.topMargin = header.getHeight();
                                                    dialog.getRecyclerView().setLayoutParams(layoutParams);
                                                }
                                                else
                                                {
                                                    FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) dialog.getRecyclerView().getLayoutParams();
                                                    layoutParams.topMargin = 0;
                                                    dialog.getRecyclerView().setLayoutParams(layoutParams);
                                                }
                                            }
                                        }, 100);       
                                    }
                                })
                            .build();
                        saveDialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog_corners);
                        saveDialog.show();
                    }
                })
                .autoDismiss(false)
                .positiveText(R.string.dialog_ok)
                .positiveFocus(true)
                .negativeText(R.string.dialog_cancel)
                .neutralText(R.string.menu_save)
                .build();
            dialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog_corners);

            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(parent);
            List<String> names2 = getGroupSelectionNames(parent);
            if (names2.size() > 0)
                header.setVisibility(View.VISIBLE);

            // The spinner starts at "none", so no preset is applied when the dialog opens.
            loadGroupSelections(parent, spinner, names2, 0);
            spinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener()
            {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
                {
                    // Every spinner change clears the checks first, so choosing "none" (position
                    // 0) leaves the list unchecked.
                    dialog.setSelectedIndices(new Integer[0]);
                    if (position == 0)
                        return;
                    String name = (String)spinner.getAdapter().getItem(position);
                    List<String> groupIds = new ArrayList<String>();
                    StringTokenizer tokenizer = new StringTokenizer(prefs.getString("selections." + name, ""), "|");
                    while (tokenizer.hasMoreElements())
                    {
                        groupIds.add(tokenizer.nextToken());
                    }
                    List<Integer> indexes = new ArrayList<Integer>();
                    // Each stored group id is matched against "selected" by id; ids whose groups
                    // are no longer listed are skipped.
                    for(String groupId : groupIds)
                    {
                        int index = 0;
                        for(SnapAlbum album : selected)
                        {
                            if (groupId.equals(album.get("id")))
                            {
                                indexes.add(index);
                                break;
                            }
                            index++;
                        }
                    }
                    Integer[] selections = new Integer[indexes.size()];
                    indexes.toArray(selections);
                    dialog.setSelectedIndices(selections);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent)
                {

                }
            });
            // The header is added on top of the list inside the list's FrameLayout parent; the
            // list's top margin is then set by onShowListener.
            FrameLayout dialogParent = (FrameLayout)dialog.getRecyclerView().getParent();
            FrameLayout.LayoutParams headerParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            headerParams.gravity = Gravity.TOP; 
            header.setLayoutParams(headerParams);
            dialogParent.addView(header);

            final DialogInterface.OnShowListener onShowListener = new DialogInterface.OnShowListener()
            {
                @Override
                public void onShow(DialogInterface dialogInterface)
                {
                    // Sets the list's top margin to the header's height while the header is
                    // visible, and to 0 otherwise. It is reused after preset edits to relayout the
                    // open dialog.
                    if (header.getVisibility() == View.VISIBLE)
                    {
                        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) dialog.getRecyclerView().getLayoutParams();
                        layoutParams.topMargin = header.getHeight();
                        dialog.getRecyclerView().setLayoutParams(layoutParams);
                    }
                    else
                    {
                        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) dialog.getRecyclerView().getLayoutParams();
                        layoutParams.topMargin = 0;
                        dialog.getRecyclerView().setLayoutParams(layoutParams);
                    }
                }
            };

            dialog.setOnShowListener(onShowListener);
            ImageButton edit = header.findViewById(R.id.edit);
            edit.setOnClickListener(new View.OnClickListener() 
            {
                @Override
                public void onClick(View v) 
                {
                    // Lists the saved preset names with checkboxes; Remove keeps only the
                    // unchecked names in "add.selections" and reloads the spinner.
                    final List<String> names = getGroupSelectionNames(parent);
                    String[] itemnames = new String[names.size()];
                    names.toArray(itemnames);
                    final boolean selections[] = new boolean[itemnames.length];
                    final MaterialDialog dialog = new MaterialDialog.Builder(parent)
                        .title(R.string.dialog_remove)
                        .items(itemnames)
                        .itemsCallbackMultiChoice(null, new MaterialDialog.ListCallbackMultiChoice()
                        {
                            @Override
                            public boolean onSelection(MaterialDialog dialog, Integer[] which, CharSequence[] text)
                            {
                                Arrays.fill(selections, false);
                                for(Integer index : which)
                                {
                                    int i = index;
                                    selections[i] = true;
                                }
                                return (true);
                            }
                        })
                        .alwaysCallMultiChoiceCallback()
                        .callback(new MaterialDialog.ButtonCallback()
                        {
                            @Override
                            public void onPositive(MaterialDialog dialog)
                            {
                                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(parent);
                                String namesString = "";
                                for(int i = 0; i < itemnames.length; i++)
                                {
                                    if (!selections[i])
                                        namesString += itemnames[i] + "|";
                                }
                                SharedPreferences.Editor edit = sharedPreferences.edit();
                                edit.putString("add.selections", namesString);
                                SDKHelper.commit(edit);
                                List<String> names = getGroupSelectionNames(parent);
                                loadGroupSelections(parent, spinner, names, 0); 
                                // When no presets remain, the header is hidden and the list margin
                                // goes back to 0.
                                if (namesString.equals(""))
                                {
                                    header.setVisibility(View.GONE);
                                    onShowListener.onShow(dialog);
                                    return;
                                }
                                header.setVisibility(View.VISIBLE);
                                onShowListener.onShow(dialog);          
                            }
                        })
                        .positiveText(R.string.dialog_remove)
                        .positiveFocus(true)
                        .negativeText(R.string.dialog_cancel)
                        .build();
                    dialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog_corners);
                    dialog.show();
                }
            });

            // D-pad left/right moves focus between the positive and negative buttons
            dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
	        	
	                @Override
	                public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
	                    if( keyCode == KeyEvent.KEYCODE_DPAD_RIGHT && event.getAction() == KeyEvent.ACTION_DOWN ) {
	                    	if (dialog.getActionButton(DialogAction.NEGATIVE).hasFocus())
	                    	{
	                    		dialog.getActionButton(DialogAction.POSITIVE).requestFocus();
	                    	}
	                    	else
	                    	{
	                    		dialog.getActionButton(DialogAction.NEGATIVE).requestFocus();
	                    	}
                			return true;
	                    }
	                    if( keyCode == KeyEvent.KEYCODE_DPAD_LEFT && event.getAction() == KeyEvent.ACTION_DOWN ) {
	                    	if (dialog.getActionButton(DialogAction.POSITIVE).hasFocus())
	                    	{
	                    		dialog.getActionButton(DialogAction.NEGATIVE).requestFocus();
	                    	}
	                    	else
	                    	{
	                    		dialog.getActionButton(DialogAction.POSITIVE).requestFocus();
	                    	}
                			return true;
	                    }
	                    return false;
	                }
	            });

            dialog.show();
            
        }
        catch(Throwable e)
        {
            Bravazo.log("AddToGroupError", e);
        }
    }

    /**
     * Bottom sheet with Favorites and All Photos. The current choice is checked and focused when
     * the sheet opens, and each row calls setFavoriteFilter, then closes. On TV it uses the
     * calibrated padding.
     */
    private void showFavoriteFilter()
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        final BottomSheetDialog dialog = new BottomSheetDialog(this, R.style.BottomSheetDialog);
        View view = getLayoutInflater().inflate(R.layout.thumbnail_filter_bottomsheet, null);
        if (SDKHelper.isTV(this))
        {
            int size = prefs.getInt("calibrate", 0) + 2;
            view.setPadding(size, size, size, size);
            View nestedLayout = view.findViewById(R.id.nested_layout);
            if (nestedLayout != null)
                nestedLayout.setPadding(SDKHelper.scaleToDPI(this, 8), 0, SDKHelper.scaleToDPI(this, 8), 0);
        }
        view.findViewById(R.id.bottom_sheet_header).setVisibility(View.VISIBLE);
        ((TextView)view.findViewById(R.id.bottom_sheet_header_title)).setText(R.string.filter);
        ((ImageView)view.findViewById(R.id.bottom_sheet_header_icon)).setImageResource(R.drawable.ic_rating_filter);

        BottomSheetItem favorites = (BottomSheetItem)view.findViewById(R.id.filter_favorites);
        BottomSheetItem allPhotos = (BottomSheetItem)view.findViewById(R.id.filter_all_photos);
        boolean favoritesSelected = m_ratingFilter > 0;

        favorites.setImageResource(favoritesSelected ? R.drawable.ic_check : 0);
        allPhotos.setImageResource(favoritesSelected ? 0 : R.drawable.ic_check);
        favorites.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                setFavoriteFilter(true);
                dialog.dismiss();
            }
        });
        allPhotos.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                setFavoriteFilter(false);
                dialog.dismiss();
            }
        });
        View selectedItem = favoritesSelected ? favorites : allPhotos;
        dialog.setContentView(view);
        dialog.getBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);
        dialog.setOnShowListener(new DialogInterface.OnShowListener()
        {
            @Override
            public void onShow(DialogInterface dialogInterface)
            {
                selectedItem.requestFocus();
            }
        });
        dialog.show();
    }

    private void updateFavoriteFilterButton()
    {
        // The filter button's look follows m_ratingFilter.
        FavoriteUi.renderFilterButton((ImageButton)findViewById(R.id.ratingFilter), m_ratingFilter > 0);
    }

    private void toggleFavoriteFilter()
    {
        // Flips between favorites-only and all photos.
        setFavoriteFilter(!(m_ratingFilter > 0));
    }

    private void setFavoriteFilter(boolean favoritesOnly)
    {
        // Choosing the mode that is already active does nothing, so no reload starts.
        if ((m_ratingFilter > 0) == favoritesOnly)
            return;
        m_ratingFilter = favoritesOnly ? 1 : 0;
        updateFavoriteFilterButton();
        // The reload applies the new filter, and the button is updated first.
        new GetImagesAsyncTask(this, false, true).execute();
    }

    public int getRatingFilter()
    {
        // Always 0 or 1; the gallery receives it as "filter".
        return (m_ratingFilter > 0 ? 1 : 0);
    }

    public int resetRatingFilter()
    {
        // Starts a reload only when favorites-only was on. It always returns 0.
        setFavoriteFilter(false);
        return (0);
    }

    /**
     * Moves the grid's selection to the first item whose "id" equals the given id. Non-image items
     * are skipped, no match leaves the selection unchanged, and errors are logged.
     */
    public void selectItem(String imageId)
    {
        try
        {
            if (m_gridView != null)
            {
                BaseAdapter adapter = (BaseAdapter)m_gridView.getAdapter();
                if (adapter != null)
                {
                    for(int i = 0, size = adapter.getCount(); i < size; i++)
                    {
                        Object item = adapter.getItem(i);
                        if ((item instanceof SnapImage) &&  imageId.equals(((SnapImage)item).get("id")))
                        {
                            m_gridView.setSelection(i);
                            break;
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

    /**
     * Handles returns from child screens. Returning to request 202 on TV can reselect the image
     * last shown in the gallery. Refresh results reload the grid, and a cascading refresh is also
     * passed up to this screen's caller. A created album result (206) updates the title, request
     * 204 refreshes, and 781 settles a pending delete. Any other return just redraws the cells.
     * The branches for 1011, 206, 204 and 781 return without calling super.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        GridView grid = getGridView();
        if (grid != null)
            enableFastScroll(grid);
        if (SDKHelper.isTV(this) && (requestCode == 202) && (GalleryActivity.sRestoreOnBack != null) && RemoteConfig.bool("select_on_back"))
        {
            selectItem(GalleryActivity.sRestoreOnBack);
        }
        // The restore id is always cleared, so it is used for one return only.
        GalleryActivity.sRestoreOnBack = null;
        if (requestCode == 1011)
        {
            // Request 1011 starts the slideshow action again.
            handleOptionSelected(R.id.slideshow);
            return;
		}
		else if ((resultCode == Constants.RESULT_LIGHT_REFRESH) || (resultCode == Constants.RESULT_CASCADING_REFRESH))
		{
            if (resultCode == Constants.RESULT_CASCADING_REFRESH)
                setResult(resultCode);
            new GetImagesAsyncTask(this, false, true).execute();
		}
		else if ((requestCode == 206) && (resultCode == Constants.RESULT_CREATED))
		{
            // The title comes from the returned intent.
            setTitle(data.getStringExtra("title"));
            setResult(Constants.RESULT_REFRESH);
            return;
        }
        else if (requestCode == 204)
        {
            refresh();
            return;
        }
        else if (requestCode == 781)
        {
            // An OK result deletes a pending image through DeleteAsyncTask, or refreshes when none
            // is pending; any other result discards the pending image.
            if (resultCode == Activity.RESULT_OK)
            {
                if (DeleteAsyncTask.hasPendingImage())
                {
                    DeleteAsyncTask.deletePendingImage(this, m_bravazo);
                }
                else
                {
                    refresh();
                }
            }
            else
            {
                DeleteAsyncTask.clearPendingImage();
            }
            return;
        }
        else if (getGridView() != null)
        {
            // Cells are redrawn without a reload, picking up state changed elsewhere.
            getGridView().invalidateViews();
		}
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Shows a refreshing dialog, stored so stopProgress can dismiss it, and starts a full reload.
     */
    @Override
    public void refresh()
    {
        m_progressDialog = MyProgressDialog.show(this, getResources().getString(R.string.menu_refresh), getResources().getString(R.string.message_refreshing), true, false);

        new GetImagesAsyncTask(this, true, false).execute();
    }

    /**
     * The system search key opens SearchActivity with the account instead of the in-grid filter.
     */
    @Override
    public boolean onSearchRequested()
    {
        Intent login = new Intent(this, SearchActivity.class);
        login.putExtra("account", m_bravazo.getAccount());
        startActivity(login);
        return (true);
    }

    /**
     * Adds a saved file to the media store. Any earlier connection is disconnected, a new one
     * scans the file once connected, and the connection disconnects itself when the scan
     * completes.
     */
    @Override
    public void scan(String filename)
    {
        if (m_scanner != null)
            m_scanner.disconnect();
        m_scanner = new MediaScannerConnection(this, new MediaScannerConnection.MediaScannerConnectionClient()
        {
            @Override
            public void onMediaScannerConnected()
            {
                // The null check covers the case where onPause or onDestroy disconnected the
                // scanner before it connected.
                if (m_scanner != null)
                    try
                    {
                        m_scanner.scanFile(filename, null);
                    }
                    catch(Throwable e)
                    {
                        Bravazo.log("", e);
                    }
            }
            @Override
            public void onScanCompleted(String path, Uri uri)
            {
                if (m_scanner != null)
                {
                    m_scanner.disconnect();
                    m_scanner = null;
                }
            }
        });
        m_scanner.connect();
    }
    
	public boolean isSelectAll()
	{
		return(m_selectAll);
	}

    /**
     * Marks every adapter position selected or unselected, redraws the grid and refreshes the
     * action mode. Example: 40 items give 40 map entries. Without a grid or adapter, nothing
     * happens.
     */
    public void selectAll(boolean select) {
    	GridView gridView = (GridView)findViewById(R.id.grid);
    	if (gridView != null) {
	    	BaseAdapter adapter = (BaseAdapter)gridView.getAdapter();
	    	if (adapter != null) {
	    		int count = adapter.getCount();
	    		for (int i = 0; i < count; i++) {
	    			m_selectMap.put(i,  select);
	    		}
	        	((BaseAdapter)gridView.getAdapter()).notifyDataSetChanged();
	        	SDKHelper.invalidateActionMode(m_actionMode);
	    	}
    	}
    }
	
	public boolean isMultiselect() {
		return m_multipleSelect;
	}
	/**
	 * Positions missing from the map count as unselected.
	 */
	public boolean isSelected(int pos) {
		Boolean b = m_selectMap.get(pos);
		
		if (b == null) 
			return false;
		
		return b.booleanValue();
	}
	public void setSelected(int pos, boolean select) {
		m_selectMap.put(pos, select);
	}
	
	/**
	 * Calls recalculateHeaderSizes once after the header's next layout, then removes the listener.
	 */
	public void delayHeaderUpdate() {
		ViewTreeObserver vto = findViewById(R.id.header).getViewTreeObserver(); 
        if (vto.isAlive()) {
        	vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() { 
		        @Override
		        public void onGlobalLayout() {
		        	ViewTreeObserver obs = findViewById(R.id.header).getViewTreeObserver();
		            obs.removeOnGlobalLayoutListener(this);
		            recalculateHeaderSizes();
		        } 
		    });
        }
	}
	
	/**
	 * Starts multiselect with an empty selection, redraws so cells can show checkboxes, and hides
	 * the upload button and header. Swipe-to-refresh is disabled so pulling does not reload
	 * mid-selection.
	 */
	public void enableMultiselect() {
		m_selectMap = new TreeMap<Integer, Boolean>();
		m_multipleSelect = true;
		((BaseAdapter)((GridView)findViewById(R.id.grid)).getAdapter()).notifyDataSetChanged();
		findViewById(R.id.uploadbutton).setVisibility(View.GONE);
		findViewById(R.id.header).setVisibility(View.GONE);
		mSwipeLayout.setEnabled(false);
		delayHeaderUpdate();
	}
	/**
	 * Ends multiselect, clears the selection, redraws, and shows the header and swipe again. The
	 * upload button is shown again only for the user's own writable albums, using the same
	 * conditions onCreate applies.
	 */
	public void disableMultiselect() {
		m_selectMap = new TreeMap<Integer, Boolean>();
		m_multipleSelect = false;
		((BaseAdapter)((GridView)findViewById(R.id.grid)).getAdapter()).notifyDataSetChanged();
		findViewById(R.id.uploadbutton).setVisibility(View.VISIBLE);
		findViewById(R.id.header).setVisibility(View.VISIBLE);
		mSwipeLayout.setEnabled(true);
		delayHeaderUpdate();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        // The upload button stays visible only for the user's own, writable albums
        if (!PhotoUtils.isNetworkOrLocalActive(this) && !SDKHelper.isTV(this) && !SnapAlbumOperations.isOtherAlbum(m_snapAlbum) && !m_snapAlbum.isGroup() && !m_snapAlbum.isSearch() && !m_snapAlbum.isContact() && !m_snapAlbum.isContactPhotos() && !m_snapAlbum.isFavorites() && !prefs.getBoolean("readonly", false)) {
            return;
        }
        findViewById(R.id.uploadbutton).setVisibility(View.GONE);
	}
	/**
	 * Maps selected positions back to adapter items in ascending position order.
	 */
	public List<SnapImage> getSelection() {
		BaseAdapter adapter = (BaseAdapter)((GridView)findViewById(R.id.grid)).getAdapter();
		List<SnapImage> images = new ArrayList<SnapImage>();
		for (Integer key : m_selectMap.keySet()) {
			if (isSelected((key.intValue()))) {
				SnapImage image = (SnapImage)adapter.getItem(key.intValue());
				images.add(image);
			}
		}
		return images;
	}
	
	/**
	 * Copies the selection into another album through ImageContextMenu.add.
	 */
	public void addMultiple() {
		List<SnapImage> images = getSelection();
		ImageContextMenu.add(ThumbnailActivity.this, m_bravazo, m_snapAlbum, images);
	}
	/**
	 * Moves the selection through ImageContextMenu.move; for the stream and NOSET albums the menu
	 * labels this action as adding to an album.
	 */
	public void moveMultiple() {
		List<SnapImage> images = getSelection();
		ImageContextMenu.move(ThumbnailActivity.this, m_bravazo, m_snapAlbum, images);
	}
	/**
	 * Loads the group list for the selection with a stored loading dialog.
	 */
	public void addGroupMultiple() {
		List<SnapImage> images = getSelection();
		m_progressDialog = MyProgressDialog.show(ThumbnailActivity.this, this.getResources().getString(R.string.app_name), getResources().getString(R.string.loading), true,  false);
		(new AddGroupLoadAsyncTask(ThumbnailActivity.this, m_bravazo, images)).execute();
	}
	/**
	 * Deletes the selected images through ImageContextMenu.
	 */
	public void deleteMultiple() {
		List<SnapImage> images = getSelection();
		ImageContextMenu.deleteMultiple(ThumbnailActivity.this, m_bravazo, images);
	}
	/**
	 * Shares the selected images and keeps the returned progress dialog.
	 */
	public void shareMultiple() {
		List<SnapImage> images = getSelection();
		m_progressDialog = ImageContextMenu.sendImages(ThumbnailActivity.this, m_bravazo, m_snapAlbum, images);
	}
	/**
	 * Saves the selected images locally and keeps the returned progress dialog.
	 */
	public void downloadMultiple() {
		List<SnapImage> images = getSelection();
		m_progressDialog = ImageContextMenu.saveImages(ThumbnailActivity.this, m_bravazo, m_snapAlbum, images);
	}
	
	/**
	 * True as soon as any image has a "longitude" value; a null or empty list gives false.
	 */
	public static boolean hasGeo(List<SnapImage> images) {
        if (images != null) {
        	for (SnapImage image : images) {
        		Double longitude = (Double)(image.get("longitude"));
        		if (longitude != null) {
        			return true;
        		}
        	}
        }
        return false;
	}

	public static void launchMapView(SnapAlbum snapAlbum, List<SnapImage> images) {
	}

	public void fullVersionNag(String feature) {
	}

	public void recalculateHeaderSizes() {
	}

	@Override
	public void castStarted() {
		castLogo();
	}

    /**
     * Dialog-based sort picker stored under album-id keys ("<id>.sort" and "<id>.sort.reverse"),
     * separate from the header's per-tab keys. It opens on the saved type and direction. OK saves,
     * clears the cached list, and reloads only when the grid has items. Reset stores type 0,
     * ascending. Cancel changes nothing.
     */
    public void showSort() {
    	if (m_snapAlbum == null)
    		return;
    	
    	final String albumId = (String) m_snapAlbum.get("id");

        MaterialDialog d = new MaterialDialog.Builder(ThumbnailActivity.this)
            .title(R.string.menu_sort)
            .customView(R.layout.sort, true)
            .positiveText(R.string.dialog_ok)
            .positiveFocus(true)
            .neutralText(R.string.menu_reset)
            .negativeText(R.string.dialog_cancel)
            .callback(new MaterialDialog.ButtonCallback() {
                @Override
                public void onPositive(MaterialDialog dialog) {
                    View view = dialog.getCustomView();
                    Spinner sortTypes = (Spinner) view.findViewById(R.id.sort_types);
                    SortValue value = (SortValue) sortTypes.getSelectedItem();
                    RadioButton ascending = (RadioButton) view.findViewById(R.id.ascending);
                    SharedPreferences.Editor edit = PreferenceManager
                            .getDefaultSharedPreferences(getBaseContext())
                            .edit();
                    // Reverse is stored as the opposite of the Ascending button.
                    edit.putInt(albumId + ".sort", value.mType);
                    edit.putBoolean(albumId + ".sort.reverse", !ascending.isChecked());
                    edit.apply();
                    dialog.dismiss();

                    BaseAdapter adapter = (BaseAdapter) ((GridView) findViewById(R.id.grid)).getAdapter();
                    // The first item decides how to reload: without "date_upload" a full refresh
                    // runs, otherwise a reload from the cleared cache.
                    if (adapter.getCount() > 0) {
                        m_bravazo.clearImageListCache();
                        List<SnapImage> items;
                        if (m_gridView.getAdapter() instanceof ThumbnailListAdapter)
                            items = ((ThumbnailListAdapter)(m_gridView.getAdapter())).getImages();
                        else
                            items = Arrays.asList(((ListItemAdapter)(m_gridView.getAdapter())).getImages());
                        SnapImage cancel = items.get(0);

                        if (cancel.get("date_upload") == null) {
                            refresh();
                        }
                        else {
                            new GetImagesAsyncTask(ThumbnailActivity.this, false, true).execute();
                        }
                    }
                }

                @Override
                public void onNeutral(MaterialDialog dialog) {
                    m_bravazo.clearImageListCache();
                    SharedPreferences.Editor edit = PreferenceManager
                            .getDefaultSharedPreferences(getBaseContext())
                            .edit();
                    edit.putInt(albumId + ".sort", 0);
                    edit.putBoolean(albumId + ".sort.reverse", false);
                    edit.apply();
                    dialog.dismiss();
                    new GetImagesAsyncTask(ThumbnailActivity.this, false, true).execute();
                }
            })
            .build();

        d.getWindow().setBackgroundDrawableResource(R.drawable.dialog_corners);

        View view = d.getCustomView();
        final RadioGroup radioGroup = (RadioGroup) view.findViewById(R.id.radio_layout);
        final Spinner sortTypes = (Spinner) view.findViewById(R.id.sort_types);
        final List<SortValue> sortValues = new ArrayList<SortValue>();
        // List order differs from type order: position 5 holds type 6 and position 6 holds type 5,
        // so selection is matched by mType, not by index.
        sortValues.add(new SortValue(0, "Default Sort", true));
        sortValues.add(new SortValue(1, "Date Taken", false));
        sortValues.add(new SortValue(2, "Date Uploaded", false));
        sortValues.add(new SortValue(3, "Last Modified", false));
        sortValues.add(new SortValue(4, "# of views", false));
        sortValues.add(new SortValue(6, "# of favorites", false));
        sortValues.add(new SortValue(5, "# of comments", false));
        sortValues.add(new SortValue(7, "Photo Title", true));

        ArrayAdapter<SortValue> adapter = new ArrayAdapter<SortValue>(this, R.layout.textview, sortValues);
        sortTypes.setAdapter(adapter);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        int currentSort = prefs.getInt(albumId + ".sort", 0);
        boolean isAlbumReversed = prefs.getBoolean(albumId + ".sort.reverse", false);
        SortValue defaultSelection = null;
        int defaultSelectionIndex = 0;
        // Finds the saved type's list position. Example: type 6 stops at index 5. An unknown type
        // runs the index up to the list size, and the spinner stays at 0.
        for (SortValue value : sortValues) {
            if (value.mType == currentSort) {
                defaultSelection = value;
                break;
            }
            defaultSelectionIndex++;
        }
        if (defaultSelectionIndex < sortValues.size())
            sortTypes.setSelection(defaultSelectionIndex);

        final RadioButton ascending = (RadioButton) view.findViewById(R.id.ascending);
        RadioButton descending = (RadioButton) view.findViewById(R.id.descending);
        // The saved direction also becomes the default for that type, so choosing it again in the
        // spinner restores the saved direction.
        if (isAlbumReversed) {
            descending.setChecked(true);
            if (defaultSelection != null)
                defaultSelection.mDefaultAscending = false;
        }
        else {
            ascending.setChecked(true);
            if (defaultSelection != null)
                defaultSelection.mDefaultAscending = true;
        }
        // Position 0 (default sort) has no direction, so the radio group hides; any other position
        // shows it checked to that type's default.
        sortTypes.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position == 0) {
                    radioGroup.setVisibility(View.GONE);
                }
                else {
                    radioGroup.setVisibility(View.VISIBLE);
                    if (sortValues.get(position).mDefaultAscending) {
                        ascending.setChecked(true);
                    }
                    else {
                        descending.setChecked(true);
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                radioGroup.setVisibility(View.GONE);
            }
        });
        d.show();
    }
    
    //
    // True when the indicator for this sort type is shown reversed
    //
    public boolean reverseIndicator(int currentSort) {
		// Types 7 and 8, which fillSortHeader labels as title and type, use the opposite arrow in
		// applySortIndicator and fillSortHeader.
		return currentSort == 7 || currentSort == 8;
	}
    
    /**
     * Spinner entry: the sort type stored in preferences, the label shown through toString, and
     * the direction preselected for that type.
     */
    class SortValue {
    	public SortValue(int type, String label, boolean ascending) {
    		mType = type;
    		mLabel = label;
    		mDefaultAscending = ascending;
    	}
    	int mType;
    	String mLabel;
    	boolean mDefaultAscending;
    	
    	public String toString() {
    		return mLabel;
    	}
    }

    /**
     * Plays a video, first stopping the caller's progress dialog. A null URL is logged and
     * ignored. While casting, the video goes to the cast device. Local files that VideoUtils
     * routes to the external player open in that app, with a store prompt if it is missing.
     * Otherwise the URL is rewritten by source and passed to VideoActivity, which catches and logs
     * any failure.
     */
    public static void playVideo(final CastActivity activity, String videoUrl, SnapAlbum snapAlbum, final SnapImage image) {
    	((IProgress)activity).stopProgress();

    	if (videoUrl == null) {
    		Bravazo.log("Video url was null");
    		return;
    	}
    	
    	if (CastActivity.isCasting()) {
        	activity.castVideo(null, CastActivity.cleanURL(videoUrl), snapAlbum, image, 0);
        	return;
    	}

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
		if (PhotoUtils.isLocal(image.m_data)  && VideoUtils.isVLC(activity, (String) image.get("name"))) {
    		try {
		    	Intent vlcIntent = new Intent(Intent.ACTION_VIEW);
		    	if (PhotoUtils.isLocal(image.m_data)) {
			    	// A local file is served through the built-in web server, which starts on
			    	// demand, and the player gets that server's URL.
			    	if (CastActivity.mSimpleWebServer == null)
			    		CastActivity.startWebServer();
			    	vlcIntent.setDataAndType(Uri.parse(activity.getVideoURL(image, videoUrl)), "video/*");
		    	}
		    	else {
		    		String uri = videoUrl;
	    			if (!uri.startsWith("http")) {
	    				Uri vuri = SnapFileProvider.getUriForFile(activity, "com.bravazo.flickfolio.fileprovider", new File(uri));
						vlcIntent.setDataAndType(vuri, "video/*");
	    			}
	    			else if (uri.startsWith("file://")) {
	    				Uri vuri = SnapFileProvider.getUriForFile(activity, "com.bravazo.flickfolio.fileprovider", new File(uri.replace("file://", "")));
		    			Bravazo.log("Alex - using content resolver... " + vuri.toString());
		    			vlcIntent.setDataAndType(vuri, "video/*");
	    			}
	    			else {
			    		vlcIntent.setDataAndType(Uri.parse(uri), "video/*");
	    			}
		    	}
		    	// Read permission is granted so the player can open content URIs.
		    	vlcIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		    	Bravazo.log("Alex - launching vlc on " + vlcIntent.getData());
				// From API 33 the intent is limited to the player's package; earlier versions name
				// its video activity explicitly.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
					vlcIntent.setPackage("org.videolan.vlc");
				}
				else {
					ComponentName component = new ComponentName("org.videolan.vlc", "org.videolan.vlc.gui.video.VideoPlayerActivity");
					vlcIntent.setComponent(component);
				}
		    	activity.startActivity(vlcIntent);
		    	return;
    		}
    		catch(ActivityNotFoundException anfe) {
	    	    // No handler found: a prompted flag is saved, and a dialog offers to open the
	    	    // player's store page. Constants flags choose which store URI is used.
	    	    String marketUri = (Constants.AMAZON_STORE || Constants.AMAZON_DEVICE) ? "amzn://apps/android?p=org.videolan.vlc&ie=UTF8&camp=1789&creative=9325&creativeASIN=B00U65KQMQ&linkCode=as2&tag=YOUR_ASSOCIATE_TAG&linkId=YOUR_LINK_ID" : "market://details?id=org.videolan.vlc";
	    		
	    		SharedPreferences.Editor edit = preferences.edit();
	    		edit.putBoolean("promptedVLC", true);
		    	edit.apply();

	    		final String storeLink = marketUri;

	        	MaterialDialog d = new MaterialDialog.Builder(activity).title(R.string.app_name)
    				.content(R.string.vlc_required)
    				.positiveText(R.string.vlc_get)
    				.onPositive(new MaterialDialog.SingleButtonCallback() { 
						@Override
						public void onClick(MaterialDialog dialog, DialogAction which) {
							try {
								Intent launcher = new Intent(Intent.ACTION_VIEW, Uri.parse(storeLink));
								launcher.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								activity.startActivity(launcher);
							}
							catch(Throwable t) {
								Bravazo.log("", t);
							}
						}
					})
    				.negativeText(R.string.dialog_no)
    				.onNegative(new MaterialDialog.SingleButtonCallback() {
    					
						@Override
						public void onClick(MaterialDialog dialog, DialogAction which) {
						}
					})
					.build();
	        	
	        	d.getWindow().setBackgroundDrawableResource(R.drawable.dialog_corners);
	        	d.show();
	        	return;
    		}
    	}
    	else if (PhotoUtils.isNetwork(image.m_data))
    		videoUrl = "network";
    	else if (PhotoUtils.isLocal(image.m_data))
    		videoUrl = PhotoUtils.uri(image.m_data);
    	else {
    		// Network sources use the marker "network", and local sources use PhotoUtils.uri. Any
    		// other non-http path becomes a file-provider content URI, so VideoActivity never gets
    		// a raw file path.
    		if (!videoUrl.startsWith("http"))
    			videoUrl = SnapFileProvider.getUriForFile(activity, "com.bravazo.flickfolio.fileprovider", new File(videoUrl)).toString();
    	}
    	
		try {
			VideoActivity.startActivity(activity, videoUrl, false, false, image);
		} catch (Throwable t) {
			Bravazo.log("", t);
		}
    }

    /**
     * Queues thumbnails ahead of the visible range. The block size comes from remote config,
     * adjusted per album by Prefetcher. A new block starts only after the position moves more than
     * a third of a block past the last start. Example: count 30 gives a step of 10; from a last
     * start of 0, position 11 queues up to 30 eligible images from 11 onward, while position 8
     * queues nothing. It runs only on API levels above 25 and when Prefetcher allows the album.
     */
    public void prefetch(final AbsListView view, int firstThumb) {
        long prefetchCount = RemoteConfig.number("prefetch_thumbnails_count");
        prefetchCount = Prefetcher.getThumbnailPrefetchCount(this, m_snapAlbum, prefetchCount);
        // Only prefetch ahead as we scroll up
        if (prefetchCount > 0) {
            long half = Math.max(1, prefetchCount / 3);
            if (firstThumb != mLastPrefetchStart && firstThumb > mLastPrefetchStart + half) {
                mLastPrefetchStart = firstThumb;
                if (Prefetcher.shouldPrefetchThumbnails(m_snapAlbum) && Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
                    List<SnapImage> images = null;
                    if (view.getAdapter() instanceof ThumbnailListAdapter)
                        images = ((ThumbnailListAdapter)(view.getAdapter())).getImages();
                    else if (view.getAdapter() instanceof ListItemAdapter)
                        images = Arrays.asList(((ListItemAdapter)(view.getAdapter())).getImages());
                    // A start at or beyond the end of the list queues nothing.
                    if (images != null && firstThumb < images.size()) {
                        List<SnapImage> prefetchList = new ArrayList<SnapImage>();
                        for (int i = firstThumb; i < images.size() && prefetchList.size() < prefetchCount; i++) {
                            SnapImage image = images.get(i);
                            if (Prefetcher.canPrefetchThumbnail(image)) {
                                prefetchList.add(image);
                            }
                        }
                        if (!prefetchList.isEmpty()) {
                            Prefetcher.enqueueThumbnails(this, m_bravazo, m_snapAlbum, prefetchList);
                        }
                    }
                }
            }
            else if (firstThumb < mLastPrefetchStart) {
                // Scrolling down, so reset last prefetch start so that we will fill another prefetch block.
                mLastPrefetchStart = firstThumb;
            }
        }
    }

    /**
     * Installs the scroll listener that drives the fast-scroll index and prefetch. On TV the index
     * is off; the listener still prefetches on every scroll.
     */
    public void enableFastScroll(final AbsListView grid) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        final boolean fastScroll = !SDKHelper.isTV(this);

		grid.setFastScrollEnabled(false);
        grid.setOnScrollListener(new AbsListView.OnScrollListener() {
        	boolean track = false;
            @Override
            public void onScrollStateChanged(AbsListView listView, int scrollState) {
            	if (fastScroll) {
	            	// Tracking starts only while scrolling through more than 20 items in
	            	// always-list mode, or more than 30 otherwise; stopping refills the header.
	            	int maxCount = prefs.getBoolean("alwaysList", false) ? 20 : 30;
	            	if (scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE && (grid.getCount() > maxCount))
	            		track = true;
	            	else {
	            		track = false;
	                	fillSortHeader();
	            	}
            	}
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            	if (fastScroll) {
	            	if (track) {
		            	// At the top with swipe-to-refresh on, the fast-scroll thumb is turned off
		            	// and the header is restored.
		            	if (firstVisibleItem == 0 && prefs.getBoolean("swipeToRefresh", true)) {
				        	grid.setFastScrollEnabled(false);
		                	fillSortHeader();
		            	}
		            	else {
				        	grid.setFastScrollEnabled(true);
				        	Object o = grid.getItemAtPosition(firstVisibleItem);
				        	if (o instanceof SnapImage) {
				        		SnapImage image = (SnapImage)o;
				        		// The first visible image's string for the cached sort, such as
				        		// its date or title, is shown in the index; items that are not
				        		// images restore the header.
				        		String toSort = image.getStringForSort(mCurrentSort);
				        		if (toSort != null)
				        			updateScrollIndexLayout(toSort);
				        	}
				        	else {
			                	fillSortHeader();
				        	}
		            	}
	            	}
            	}

        		// firstVisibleItem + visibleItemCount is the position just past the last visible
        		// cell, so prefetch starts beyond what is on screen.
        		prefetch(view, firstVisibleItem + visibleItemCount);
            }
        });
    }
    
    /**
     * D-pad version of the scroll index: while the grid has focus and an item is selected, the
     * selected image's sort string is shown. Otherwise, or for items that are not images, the
     * header is restored.
     */
    public void showFastScrollPosition() {
        GridView grid = getGridView();
        if (grid != null) {
        	int selection = grid.getSelectedItemPosition();
        	if (selection >= 0) {
        		if (grid.hasFocus()) {
        			Object o = grid.getItemAtPosition(selection);
		        	if (o instanceof SnapImage) {
		        		SnapImage image = (SnapImage)o;
		        		String toSort = image.getStringForSort(mCurrentSort);
		        		if (toSort != null)
		        			updateScrollIndexLayout(toSort);
		        	}
		        	else {
	                	fillSortHeader();
		        	}
        		}
        		else {
                	fillSortHeader();
        		}
        	}
        	else {
            	fillSortHeader();
        	}
        }
    }
}
