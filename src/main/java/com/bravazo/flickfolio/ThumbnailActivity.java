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

/**
 * Grid of an album's photos with a sort header and a sort bottom sheet. Sort choices are stored
 * per tab, either tab-wide or per album (tab-wide key plus the album id), and the per-album value
 * wins when present.
 */
public class ThumbnailActivity extends CastActivity implements IProgress, IRefresh, ITagFilterActivity, IMediaScanner, ActivityCompat.OnRequestPermissionsResultCallback {
	private Bravazo m_bravazo = null;
	private SnapAlbum m_snapAlbum = null;
	private GridView m_gridView = null;

	private SwipeRefreshLayout mSwipeLayout;
	private MaterialDialog m_progressDialog = null;
	private int m_position = -1;
	private LegacyRatingFavoriteStore m_favorites = new LegacyRatingFavoriteStore();
	private int m_ratingFilter = 0;
	private String m_tagFilter = "";
	private boolean m_isHidden = true;
	private MediaScannerConnection m_scanner = null;

	private boolean m_multipleSelect = false;
	private Map<Integer,Boolean> m_selectMap = new TreeMap<Integer, Boolean>();
	private Object m_actionMode = null;
	private boolean m_selectAll = true;
	private EditText m_searchField = null;

	private Timer mProgressTimer;
	private Object mProgressLock = new Object();
	private long mOnPauseTime = 0L;
	int mCurrentSort = -1;
	long mLastResume = 0L;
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
     * With reverse false, picking the album's current sort flips its direction and picking a
     * different sort starts unreversed. The current sort here is the album's own stored value,
     * falling back to SnapAlbum.defaultSort and not to the tab-wide value. With reverse true, the
     * sort becomes the tab-wide choice for every album.
     */
    public void sortSelected(int sort, boolean reverse) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        SharedPreferences.Editor edit = prefs.edit();
        if (reverse) {
            // Capture the album's direction before the removal loop below, which may delete the
            // key it is stored under.
            boolean wasReverse = prefs.getBoolean(LocalTabHelper.reverseSortThumbnailsVariable(this, LocalTabHelper.activeTab(this)) + m_snapAlbum.get("id"), false);
            List<String> keys = new ArrayList<String>();
            for (String key : prefs.getAll().keySet()) {
                // Every per-album sort key begins with the tab-wide key, so this prefix match
                // clears all album overrides and the tab-wide entry itself. Afterwards each album
                // falls back to the value written below.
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
            if (prefs.getInt(LocalTabHelper.sortThumbnailsVariable(this, LocalTabHelper.activeTab(this)) + m_snapAlbum.get("id"), SnapAlbum.defaultSort(this)) == sort)
                wasReverse = !prefs.getBoolean(LocalTabHelper.reverseSortThumbnailsVariable(this, LocalTabHelper.activeTab(this)) + m_snapAlbum.get("id"), false);
            edit.putInt(LocalTabHelper.sortThumbnailsVariable(this, LocalTabHelper.activeTab(this)) + m_snapAlbum.get("id"), sort);
            edit.putBoolean(LocalTabHelper.reverseSortThumbnailsVariable(this, LocalTabHelper.activeTab(this)) + m_snapAlbum.get("id"), wasReverse);
        }
        // apply() updates the in-memory preferences at once, so fillSortHeader reads the new
        // values even before the disk write finishes.
        edit.apply();
        fillSortHeader();
        // Clear the cached list before reloading, or the task could show the images in the old
        // order.
        m_bravazo.clearImageListCache();
        new GetImagesAsyncTask(this, false, true).execute();
    }

    /**
     * Shows an arrow on the sheet item only when it is the active sort, and clears the icon
     * otherwise. The active sort and direction are resolved the same way as in fillSortHeader.
     */
    public void applySortIndicator (BottomSheetItem view, int sort) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        int currentSort = prefs.getInt(LocalTabHelper.sortThumbnailsVariable(this, LocalTabHelper.activeTab(this)) + m_snapAlbum.get("id"), -1);
        boolean reverse = prefs.getBoolean(LocalTabHelper.reverseSortThumbnailsVariable(this, LocalTabHelper.activeTab(this)) + m_snapAlbum.get("id"), false);
        // -1 means this album has no sort of its own. Both the sort and the reverse flag then come
        // from the tab-wide keys, so a stale per-album reverse flag is ignored.
        if (currentSort == -1) {
            currentSort = prefs.getInt(LocalTabHelper.sortThumbnailsVariable(this, LocalTabHelper.activeTab(this)), SnapAlbum.defaultSort(this));
            reverse = prefs.getBoolean(LocalTabHelper.reverseSortThumbnailsVariable(this, LocalTabHelper.activeTab(this)), false);
        }
        if (currentSort == sort) {
            // reverseIndicator decides, per sort, which arrow means the unreversed order, so the
            // same flag can show opposite arrows for different sorts.
            int up = R.drawable.ic_arrowup;
            if (reverse)
                view.setImageResource(reverseIndicator(sort) ? R.drawable.ic_arrowdown : up);
            else
                view.setImageResource(!reverseIndicator(sort) ? R.drawable.ic_arrowdown : up);
        } else {
            view.setImageResource(0);
        }
    }

    /**
     * Resolves the active sort for this album, shows its name and direction arrow, and records it
     * in mCurrentSort.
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

        // Keep the resolved value, not the raw per-album entry, so mCurrentSort is never -1 after
        // this runs.
        mCurrentSort = currentSort;

        int up = R.drawable.ic_arrowup;
        if (reverse)
            v.setImageResource(reverseIndicator(currentSort) ? R.drawable.ic_arrowdown : up);
        else
            v.setImageResource(!reverseIndicator(currentSort) ? R.drawable.ic_arrowdown : up);
    }

    /**
     * Wires the sort and layout buttons and fills the header. Call this after the content view is
     * set, because both buttons are looked up by id.
     */
    public void initHeader() {
	    findViewById(R.id.sort_button).setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View view) {
                Analytics.logEvent("sort_button");
                final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                final BottomSheetDialog dialog = new BottomSheetDialog(ThumbnailActivity.this, R.style.BottomSheetDialog);
                final View bottomLayout = getLayoutInflater().inflate(R.layout.thumbnail_sort_bottomsheet, null);
                if (SDKHelper.isTV(ThumbnailActivity.this)) {
                    // On TV the sheet is padded by the stored "calibrate" value plus 2, which
                    // defaults to 2 when nothing is stored.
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
                        sortSelected(12, false);
                        dialog.dismiss();
                    }
                });
                // The default (service) order only makes sense for the photos service, so its item
                // is hidden on other services. Its click handler is still wired either way.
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

                // Local albums have no upload date, views, favorites or comments, so those sort
                // items are hidden for them.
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
                        int orig = prefs.getInt(LocalTabHelper.sortThumbnailsVariable(ThumbnailActivity.this, LocalTabHelper.activeTab(ThumbnailActivity.this)) + m_snapAlbum.get("id"), -1);
                        if (orig == -1)
                            orig = prefs.getInt(LocalTabHelper.sortThumbnailsVariable(ThumbnailActivity.this, LocalTabHelper.activeTab(ThumbnailActivity.this)), SnapAlbum.defaultSort(ThumbnailActivity.this));
                        sortSelected(orig, true);
                        dialog.dismiss();
                    }
                });

                dialog.setContentView(bottomLayout);
                final BottomSheetBehavior behavior = dialog.getBehavior();
                // Start fully expanded so every sort item is visible without dragging the sheet.
                behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {
                        // Give focus to the first visible item so D-pad navigation on TV starts
                        // inside the sheet. sort_default is hidden unless the service is photos.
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
		final ImageButton layoutButton = (ImageButton) findViewById(R.id.layout_button);
		layoutButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
                Analytics.logEvent("layout_button");
				PreferenceManager.getDefaultSharedPreferences(getBaseContext());
				boolean thumbnails = LocalTabHelper.isThumbnails(getBaseContext());
				// Flip the layout mode before starting the reload so the task builds the grid in
				// the new mode.
				LocalTabHelper.setThumbnails(getBaseContext(), !thumbnails);
				new GetImagesAsyncTask(ThumbnailActivity.this, false, false).execute();
				// The icon shows the mode a tap switches to: the list icon while in thumbnail
				// mode.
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

        fillSortHeader();
    }
}
