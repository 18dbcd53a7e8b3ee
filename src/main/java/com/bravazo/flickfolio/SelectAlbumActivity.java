package com.bravazo.flickfolio;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.bravazo.flickfolio.data.SnapAlbum;
import com.bravazo.flickfolio.data.SnapImage;
import com.bravazo.flickfolio.operations.Bravazo;
import com.bravazo.flickfolio.storage.Account;
import com.bravazo.flickfolio.tasks.GetAlbumsAsyncTask;
import com.bravazo.sharedlibrary.Analytics;
import com.bravazo.sharedlibrary.LocalTabHelper;
import java.util.List;
import java.util.Timer;

public class SelectAlbumActivity extends CastActivity implements IProgress, IRefresh, AdapterView.OnItemClickListener {
	private List<Account> m_accounts = null;
	private Bravazo m_bravazo = null;
	private MaterialDialog m_progressDialog = null;
	private int m_position = 0;
	private boolean m_categories = false;
	private boolean m_albumLaunch = false;
	private SnapImage[] m_albums = null;
	
	private boolean m_nagged = false;
	private SwipeRefreshLayout mSwipeLayout;

	private EditText m_searchField = null;
	private String m_startingFolder = null;
	private LocalTabHelper mLocalTabHelper;

	private View.OnClickListener mAccountsListener = null;
	int m_columnWidth = -1;
	public boolean foundNothing = false;
	private Object mProgressLock = new Object();
	Timer mProgressTimer = new Timer();
	long mLastResume = 0L;
	
	@Override
	public void onStart() {
		super.onStart();
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}
	
	public static void assignTheme(Activity context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getBaseContext());
		String theme = prefs.getString("theme", "0");
		
		// When introDialog is false and migrated2021 is not set, the stored theme is overridden
		// with "20", which falls through to dark mode below.
		if (!prefs.getBoolean("introDialog", true) && !prefs.getBoolean("migrated2021", false))
		{
			theme = "20";
		}

		// "0" follows the system, "10" forces light, and any other value, including "20", forces
		// dark.
		if (theme.equals("0"))
			AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
		else if (theme.equals("10"))
			AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
		else
			AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
	}

	int mCurrentSort = -1;
	/**
	 * Stores the chosen sort and reloads the list. Picking the mode that is already stored flips
	 * its reverse flag; picking a different mode always resets it to false.
	 */
	public void sortSelected(BottomSheetDialog dialog, BottomSheetItem bsl, int mode) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		boolean reverseSort = false;
		// Category lists keep one global sort under fixed keys with default mode 12; album lists
		// keep a sort per active tab, defaulting to SnapAlbum.defaultSort.
		if (m_categories) {
			if (prefs.getInt("sortCategories2", 12) == mode) {
				reverseSort = prefs.getBoolean("reverseSortCategories2", false);
				reverseSort = !reverseSort;
			}
			SharedPreferences.Editor edit = prefs.edit();
			edit.putInt("sortCategories2", mode);
			edit.putBoolean("reverseSortCategories2", reverseSort);
			edit.apply();
		}
		else {
			if (prefs.getInt(LocalTabHelper.sortAlbumsVariable(this, LocalTabHelper.activeTab(this)), SnapAlbum.defaultSort(this)) == mode) {
				reverseSort = prefs.getBoolean(LocalTabHelper.reverseSortAlbumsVariable(this, LocalTabHelper.activeTab(this)), false);
				reverseSort = !reverseSort;
			}
			SharedPreferences.Editor edit = prefs.edit();
			edit.putInt(LocalTabHelper.sortAlbumsVariable(this, LocalTabHelper.activeTab(this)), mode);
			edit.putBoolean(LocalTabHelper.reverseSortAlbumsVariable(this, LocalTabHelper.activeTab(this)), reverseSort);
			edit.apply();
		}
		// apply() updates the in-memory preferences at once, so the header reads the new mode and
		// direction before the disk write finishes.
		fillSortHeader();

		// The list is fetched again so the new order is shown.
		GetAlbumsAsyncTask task = new GetAlbumsAsyncTask(this, false, true, LocalTabHelper.activeTab(this));
		task.execute();
	}

	/**
	 * Shows an arrow only on the row whose mode matches the stored sort. reverseIndicator(mode)
	 * swaps which arrow means reversed for that mode.
	 */
	public void applySortIndicator(BottomSheetItem bsl, int mode) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		int sortDefinedMode = prefs.getInt(LocalTabHelper.sortAlbumsVariable(this, LocalTabHelper.activeTab(this)), SnapAlbum.defaultSort(getBaseContext()));
		if (m_categories) {
			sortDefinedMode = prefs.getInt("sortCategories2", 12);
		}
		if (sortDefinedMode == mode) {
			boolean reverseSort = prefs.getBoolean(LocalTabHelper.reverseSortAlbumsVariable(this, LocalTabHelper.activeTab(this)), false);
			if (m_categories) {
				reverseSort = prefs.getBoolean("reverseSortCategories2", false);
			}
			if (reverseSort) {
				bsl.setImageResource(reverseIndicator(mode) ? R.drawable.ic_arrowdown : R.drawable.ic_arrowup);
			} else {
				bsl.setImageResource(reverseIndicator(mode) ? R.drawable.ic_arrowup : R.drawable.ic_arrowdown);
			}
		} else {
			// Resource 0 clears the arrow on rows that are not the active sort.
			bsl.setImageResource(0);
		}
	}

	/**
	 * Updates the header title and arrow from the stored sort, using the category keys when
	 * m_categories is set.
	 */
	public void fillSortHeader() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		int mode = prefs.getInt(LocalTabHelper.sortAlbumsVariable(this, LocalTabHelper.activeTab(this)), SnapAlbum.defaultSort(this));
		
		if (m_categories)
			mode = prefs.getInt("sortCategories2", 12);
		
		ImageView sortDirection = findViewById(R.id.sort_direction);
		TextView sortTitle = findViewById(R.id.sort_title);
		sortTitle.setTypeface(null, Typeface.NORMAL);
		// Mode codes match the bottom sheet rows: 12 default, 0 name, 3 date updated, 9 albums, 10
		// photos. Any other value leaves the title text unchanged.
		switch (mode) {
			case 12:
				sortTitle.setText(R.string.default_sort);
				break;
			
			case 0:
				sortTitle.setText(R.string.name);
				break;
			
			case 3:
				sortTitle.setText(R.string.date_updated);
				break;
			
			case 9:
				sortTitle.setText(R.string.albums);
				break;
			
			case 10:
				sortTitle.setText(R.string.sort_photos);
				break;
			
		}
		mCurrentSort = mode;
		boolean reverseSort = prefs.getBoolean(LocalTabHelper.reverseSortAlbumsVariable(this, LocalTabHelper.activeTab(this)), false);
		if (m_categories)
			reverseSort = prefs.getBoolean("reverseSortCategories2", false);
		if (reverseSort)
			sortDirection.setImageResource(reverseIndicator(mode) ? R.drawable.ic_arrowdown : R.drawable.ic_arrowup);
		else
			sortDirection.setImageResource(reverseIndicator(mode) ? R.drawable.ic_arrowup : R.drawable.ic_arrowdown);
	}

	/**
	 * Wires the sort and layout buttons, then fills the header from the stored sort.
	 */
	public void initHeader() {
		View sortButton = findViewById(R.id.sort_button);
		sortButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Analytics.logEvent("sort_button");
				final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
				final BottomSheetDialog dialog = new BottomSheetDialog(SelectAlbumActivity.this, R.style.BottomSheetDialog);
				View bottomsheet = getLayoutInflater().inflate(R.layout.account_sort_bottomsheet, null);
				if (SDKHelper.isTV(SelectAlbumActivity.this)) {
					// On TV the sheet is padded by the stored calibrate value plus 2, so calibrate
					// 0 gives 2 pixels on each side.
					int calibrate = 2 + prefs.getInt("calibrate", 0);
					bottomsheet.setPadding(calibrate, calibrate, calibrate, calibrate);
					View nestedLayout = bottomsheet.findViewById(R.id.nested_layout);
					if (nestedLayout != null) {
						nestedLayout.setPadding(SDKHelper.scaleToDPI(SelectAlbumActivity.this, 8), 0, SDKHelper.scaleToDPI(SelectAlbumActivity.this, 8), 0);
					}
				}
				bottomsheet.findViewById(R.id.bottom_sheet_header).setVisibility(View.VISIBLE);
				((TextView)bottomsheet.findViewById(R.id.bottom_sheet_header_title)).setText(R.string.menu_sort);
				((ImageView)bottomsheet.findViewById(R.id.bottom_sheet_header_icon)).setImageResource(R.drawable.ic_sort);
				
				bottomsheet.findViewById(R.id.sort_default).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						sortSelected(dialog, (BottomSheetItem)v, 12);
						dialog.dismiss();
					}
				});
				applySortIndicator((BottomSheetItem)bottomsheet.findViewById(R.id.sort_default), 12);
				
				// The default row exists only for the photos service. Its focus target in onShow
				// follows the same check.
				if (!LocalTabHelper.isServicePhotos(SelectAlbumActivity.this)) {
					bottomsheet.findViewById(R.id.sort_default).setVisibility(View.GONE);
				}
				
				bottomsheet.findViewById(R.id.sort_name).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						sortSelected(dialog, (BottomSheetItem)v, 0);
						dialog.dismiss();
					}
				});
				applySortIndicator((BottomSheetItem)bottomsheet.findViewById(R.id.sort_name), 0);
				
				// The date created row is always hidden here.
				bottomsheet.findViewById(R.id.sort_datecreated).setVisibility(View.GONE);

				bottomsheet.findViewById(R.id.sort_datemodified).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						sortSelected(dialog, (BottomSheetItem)v, 3);
						dialog.dismiss();
					}
				});
				// Categories cannot sort by date updated, and album lists cannot sort by album or
				// photo count. Hidden rows get no indicator.
				if (m_categories)
					bottomsheet.findViewById(R.id.sort_datemodified).setVisibility(View.GONE);
				else
					applySortIndicator((BottomSheetItem)bottomsheet.findViewById(R.id.sort_datemodified), 3);
				
				bottomsheet.findViewById(R.id.sort_albums).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						sortSelected(dialog, (BottomSheetItem)v, 9);
						dialog.dismiss();
					}
				});
				if (m_categories)
					applySortIndicator((BottomSheetItem)bottomsheet.findViewById(R.id.sort_albums), 9);
				else
					bottomsheet.findViewById(R.id.sort_albums).setVisibility(View.GONE);

				bottomsheet.findViewById(R.id.sort_photos).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						sortSelected(dialog, (BottomSheetItem)v, 10);
						dialog.dismiss();
					}
				});
				if (m_categories)
					applySortIndicator((BottomSheetItem)bottomsheet.findViewById(R.id.sort_photos), 10);
				else
					bottomsheet.findViewById(R.id.sort_photos).setVisibility(View.GONE);


				dialog.setContentView(bottomsheet);
				dialog.getBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);
				// Focus is set once the sheet is showing, so the first visible row receives it on
				// TV.
				dialog.setOnShowListener(new DialogInterface.OnShowListener() {
					@Override
					public void onShow(DialogInterface d) {
						if (LocalTabHelper.isServicePhotos(SelectAlbumActivity.this))
							bottomsheet.findViewById(R.id.sort_default).requestFocus();
						else
							bottomsheet.findViewById(R.id.sort_datemodified).requestFocus();
					}
				});
				dialog.show();
			}
		});

		final ImageButton layoutButton = findViewById(R.id.layout_button);
		layoutButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Analytics.logEvent("layout_button");
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
				// The layout is read before it is toggled. The button icon always shows the layout
				// a tap would switch to, so after switching to lists it shows thumbnails.
				boolean thumbnails = LocalTabHelper.isThumbnails(getBaseContext());
				LocalTabHelper.setThumbnails(getBaseContext(), !thumbnails);
				configView();
				if (thumbnails) {
					layoutButton.setImageResource(R.drawable.ic_thumbnails);
				} else {
					layoutButton.setImageResource(R.drawable.ic_lists);
				}
			}});

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		// Initial icon follows the same rule: in thumbnail layout it offers lists.
		if (LocalTabHelper.isThumbnails(getBaseContext())) {
			layoutButton.setImageResource(R.drawable.ic_lists);
		}
		else {
			layoutButton.setImageResource(R.drawable.ic_thumbnails);
		}
		
		fillSortHeader();
	}
}
