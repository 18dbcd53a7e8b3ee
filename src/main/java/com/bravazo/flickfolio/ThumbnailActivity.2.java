package com.bravazo.flickfolio;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bravazo.flickfolio.adapters.ListItemAdapter;
import com.bravazo.flickfolio.adapters.SharedImageAdapter;
import com.bravazo.flickfolio.data.SnapAlbum;
import com.bravazo.flickfolio.operations.SnapAlbumOperations;
import com.bravazo.flickfolio.operations.Bravazo;
import com.bravazo.flickfolio.storage.Account;
import com.bravazo.flickfolio.tasks.GetImagesAsyncTask;
import com.bravazo.sharedlibrary.Analytics;
import com.bravazo.sharedlibrary.FavoriteUi;
import com.bravazo.sharedlibrary.PhotoUtils;
import com.bravazo.sharedlibrary.RemoteConfig;
import java.util.Timer;
import java.util.TimerTask;

public class ThumbnailActivity
		extends CastActivity
		implements
			IProgress,
			IRefresh,
			ITagFilterActivity,
			IMediaScanner,
			ActivityCompat.OnRequestPermissionsResultCallback

{
	private SwipeRefreshLayout				mSwipeLayout;
	private Bravazo						m_bravazo			= null;
	private SnapAlbum						m_snapAlbum			= null;
	private GridView						m_gridView			= null;
	private MaterialDialog						m_progressDialog	= null;
	private int			m_ratingFilter		= 0;
	private String						m_tagFilter			= "";
	private boolean							m_isHidden			= true;
	private Object							m_actionMode		= null;
	private EditText						m_searchField		= null;
	private Object mProgressLock    = new Object();
	private Timer mProgressTimer;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Intent intent = getIntent();
		Account account = (Account) intent.getSerializableExtra("account");
		m_snapAlbum = (SnapAlbum) intent.getSerializableExtra("album");
		m_bravazo = Bravazo.getInstance(this, account);

		super.onCreate(savedInstanceState);
		SDKHelper.setPrivateWindow(this);
		// The "album" extra is required. It is dereferenced here without a null check, so starting
		// this screen without it throws. A contact album with no username keeps the default title.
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
		// Phones get tighter toolbar insets and a smaller title. TVs and tablets keep the
		// defaults.
		if (!SDKHelper.isTV(this) && !SDKHelper.isTablet(this)) {
			toolbar.setTitleMarginStart(0);
			toolbar.setContentInsetStartWithNavigation(4);
			toolbar.setContentInsetsAbsolute(4, 4);
			toolbar.setTitleTextAppearance(this, R.style.SmallTitleTextAppearance);
		}

		mSwipeLayout = findViewById(R.id.swipeRefresh);
		mSwipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// Clearing the image cache makes a pull-to-refresh fetch images again instead of
				// reusing cached ones.
				m_bravazo.getImageCache().clear();
				refresh();
			}
		});

		final GridView grid = (GridView) findViewById(R.id.grid);
		enableFastScroll(grid);
		if (SDKHelper.isTV(this)) {
			grid.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					if (RemoteConfig.bool("show_index_on_scroll"))
						showFastScrollPosition();

					// On TV, moving the selection prefetches images near the last visible
					// position.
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

		final ImageButton uploadbutton = (ImageButton) findViewById(R.id.uploadbutton);
		uploadbutton.setImageResource(R.drawable.ic_add_black_24dp);
		uploadbutton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Any multiselect action mode is closed before leaving for the uploader.
				if (isMultiselect()) {
					((ActionMode) m_actionMode).finish();
					disableMultiselect();
				}
				Analytics.logTrialAction(ThumbnailActivity.this, "upload");
				SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
				SharedPreferences.Editor editor = p.edit();
				String user = p.getString("currentUser", null);
				if (user == null)
					user = "";
				// "NOSET" is stored as "PHOTOSTREAM". The key is per user, with an empty suffix
				// when no currentUser is saved.
				if ("NOSET".equals(m_snapAlbum.get("id")))
					editor.putString("UploadGallery" + user, "PHOTOSTREAM");
				else
					editor.putString("UploadGallery" + user, (String) m_snapAlbum.get("id"));
				editor.apply();
				Intent upload = new Intent(ThumbnailActivity.this, UploaderActivity.class);
				upload.putExtra("pickPhotos", true);
				// Request code 202 identifies the uploader's result.
				startActivityForResult(upload, 202);
			}
		});

		// Hide the upload button where uploading into this album does not apply:
		// other users' albums, groups, searches, contacts, favorites and read-only mode.
		if (PhotoUtils.isNetworkOrLocalActive(this) || SDKHelper.isTV(this) || SnapAlbumOperations.isOtherAlbum(m_snapAlbum) || m_snapAlbum.isGroup() || m_snapAlbum.isSearch() || m_snapAlbum.isContact() || m_snapAlbum.isContactPhotos() || m_snapAlbum.isFavorites() || p.getBoolean("readonly", false))
			uploadbutton.setVisibility(View.GONE);

		final String loading = getResources().getString(R.string.app_name);
		final String loadphotos = getResources().getString(R.string.loading);
		if (mProgressTimer != null)
			mProgressTimer.cancel();
		mProgressTimer = new Timer("progresstimer");
		// The loading dialog appears only if loading takes longer than 500 ms. The UI-thread
		// runnable shows it only while mProgressTimer is still non-null, and clearing that field
		// under mProgressLock before then suppresses it. Nulling it after showing makes the dialog
		// appear at most once.
		mProgressTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						synchronized (mProgressLock) {
							if (mProgressTimer != null) {
								m_progressDialog = MyProgressDialog.show(ThumbnailActivity.this, loading, loadphotos, true, false);
								mProgressTimer = null;
							}
						}
					}
				});
			}
		}, 500);

		// Hidden items are honoured unless the preference turns this off.
		m_isHidden = p.getBoolean("honorHidden", true);

		readFavorites();
		// The metadata is null on first launch. After a configuration change, it carries the
		// rating and tag filters forward.
		LastConfiguration lc = (LastConfiguration) getLastCustomNonConfigurationInstance();
		if (lc != null) {
			m_ratingFilter = lc.m_ratingFilter;
			m_tagFilter = lc.m_tagFilter;
		}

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
		m_searchField.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// m_gridView stays null until it is assigned, so text typed before then is
				// ignored. Only ListItemAdapter and SharedImageAdapter support filtering; any
				// other adapter is left unchanged.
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
				// Only a non-blank query submitted with the IME search action is handled. After
				// the search is launched, the field and the local filter are reset so this grid is
				// unfiltered on return. Returning false lets any other action take its default
				// handling.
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

		clearsearch.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// The soft keyboard is hidden when focus changes on the clear button.
				InputMethodManager imm = (InputMethodManager) ThumbnailActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
				if (imm != null) {
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				}
			}
		});

		ImageButton ratingFilterButton = (ImageButton) findViewById(R.id.ratingFilter);
		ratingFilterButton.setVisibility(View.VISIBLE);
		FavoriteUi.renderFilterButton(ratingFilterButton, m_ratingFilter > 0);
		ratingFilterButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleFavoriteFilter();
			}
		});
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

		// The keyboard stays hidden on entry, even though the search field is present.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		new GetImagesAsyncTask(this, false, false).execute();
	}

	private int applyThumbnailSize() {
		// In multi-window mode, onAttachedToWindow runs again after 100 ms. This recomputes the
		// layout once the window size has settled.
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
		// The calibrate preference is taken off both the left and right edges.
		int width = (displaymetrics.widthPixels - sp.getInt("calibrate", 0) * 2);
		int SQUARE_SIZE = 0;
		int NUM_COLUMNS = 3;
		// each column size leaves room for 2px spacing between columns
		if (SDKHelper.isTV(this)) {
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
				// Multi-window mode on a tablet in landscape uses a fixed 4 columns instead of
				// sizing by width.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && isInMultiWindowMode()) {
					NUM_COLUMNS = 4;
					SQUARE_SIZE = (width - (2 * (NUM_COLUMNS - 1))) / NUM_COLUMNS;
				}
				else {
					// This asks for 7 columns only when more than 7 cells of 320 px fit, which
					// needs a width of at least 2572 px. At 2560 px, temp is 2548 / 320 = 7, so
					// the grid keeps 6 squares of (2560 - 10) / 6 = 425 px.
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
					// For 3 columns, NUM_COLUMNS + 1 equals 2 * (NUM_COLUMNS - 1): both reserve 4
					// px of spacing.
					SQUARE_SIZE = (width - (NUM_COLUMNS + 1)) / NUM_COLUMNS;
				}
				else {
					// Five columns need a width of at least 1928 px (6 * 320 + 8). Below that the
					// grid keeps 4 columns.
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
				// Worked example: a 1080 px portrait phone with no calibration gives (1080 - 4) /
				// 3 = 358 px squares. The column count below becomes 1080 / 358 = 3.
				SQUARE_SIZE = (width - (NUM_COLUMNS + 1)) / NUM_COLUMNS;
			}
		}

		// number of whole squares that fit in the width
		NUM_COLUMNS = width / SQUARE_SIZE;

		m_gridView.setHorizontalSpacing(2);
		m_gridView.setVerticalSpacing(2);
		m_gridView.setColumnWidth(SQUARE_SIZE);
		m_gridView.setNumColumns(NUM_COLUMNS);
		// NO_STRETCH keeps every cell exactly SQUARE_SIZE wide, so the returned size matches what
		// is drawn.
		m_gridView.setStretchMode(GridView.NO_STRETCH);
		return SQUARE_SIZE;
	}

	public class LastConfiguration {
		public int						m_ratingFilter	= 0;
		public String					m_tagFilter		= "";
	}


}
