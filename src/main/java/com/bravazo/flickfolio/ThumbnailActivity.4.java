package com.bravazo.flickfolio;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.MediaScannerConnection;
import android.os.Build;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bravazo.flickfolio.adapters.ListItemAdapter;
import com.bravazo.flickfolio.adapters.ThumbnailListAdapter;
import com.bravazo.flickfolio.data.SnapAlbum;
import com.bravazo.flickfolio.data.SnapImage;
import com.bravazo.flickfolio.operations.Bravazo;
import com.bravazo.flickfolio.tasks.AddGroupLoadAsyncTask;
import com.bravazo.flickfolio.tasks.GetImagesAsyncTask;
import com.bravazo.flickfolio.tasks.PlayVideoTask;
import com.bravazo.sharedlibrary.ExoUtils;
import com.bravazo.sharedlibrary.LegacyRatingFavoriteStore;
import com.bravazo.sharedlibrary.PhotoUtils;
import com.bravazo.sharedlibrary.RefreshUtils;
import com.bravazo.sharedlibrary.tasks.SMBThumbBaseAsyncTask;
import com.bravazo.sharedlibrary.tasks.ThumbBaseAsyncTask;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Grid screen for one album's thumbnails. It carries the rating and tag filters, the multiselect
 * context menu and the per-image actions.
 */
public class ThumbnailActivity extends CastActivity
	implements IProgress, IRefresh, ITagFilterActivity, IMediaScanner, ActivityCompat.OnRequestPermissionsResultCallback
{
	private SwipeRefreshLayout mSwipeLayout;
	private Bravazo m_bravazo = null;
	private SnapAlbum m_snapAlbum = null;
	private GridView m_gridView = null;
	private MaterialDialog m_progressDialog = null;
	private int m_position = -1;
	private LegacyRatingFavoriteStore m_favorites = new LegacyRatingFavoriteStore();
	private int m_ratingFilter = 0;
	private String m_tagFilter = "";
	private MediaScannerConnection m_scanner = null;
	private Object m_actionMode = null;
	private long mOnPauseTime = 0;
	long mLastResume = 0;

	@Override
	protected void onPause()
	{
		Bravazo.log("ThumbnailActivity onPause");
		stopProgress();
		GridView grid = (GridView) findViewById(R.id.grid);
		if (grid != null)
		{
			int current = grid.getFirstVisiblePosition();
			// Stores the first visible position in this activity's own intent under "selection",
			// so the value stays with the intent after the pause.
			getIntent().putExtra("selection", current);
		}
		if (m_scanner != null)
		{
			m_scanner.disconnect();
			m_scanner = null;
		}
		Prefetcher.restartThumbnails(this);
		// onResume compares against this time. It stays 0 until the first pause, so the first
		// resume never triggers the reload checks.
		mOnPauseTime = System.currentTimeMillis();
		super.onPause();
	}

	/**
	 * Carries the active filters across a configuration change. See
	 * onRetainCustomNonConfigurationInstance.
	 */
	public class LastConfiguration
	{
		public int m_ratingFilter = 0;
		public String m_tagFilter = "";
	}

	/**
	 * Any adapter that is not a ListItemAdapter is cast to ThumbnailListAdapter. A third adapter
	 * type here would throw ClassCastException.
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
	 * Rebuilds the grid from the images already held by the current adapter. Nothing happens with
	 * a null or unrecognised adapter.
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

	protected void onResume()
	{
		Bravazo.log("ThumbnailActivity onResume");
		// Captured before readFavorites() so a change in favorites can be detected below.
		LegacyRatingFavoriteStore oldFavorites = m_favorites;
		readFavorites();
		// Leaving the video screen returns here, so the static video state and preloads are reset.
		PlayVideoTask.mActiveTask = null;
		VideoActivity.mShowingVideo = false;
		VideoActivity.sGalleryActivity = null;
		ExoUtils.clearPreloads();
		mLastResume = System.currentTimeMillis();
		checkTrial();

		// reload when the album was refreshed elsewhere since pausing, or when the favorites changed
		boolean refreshed = false;
		
		if (m_snapAlbum != null && mOnPauseTime > 0)
		{
			refreshed = RefreshUtils.hasRefreshedSince(this, mOnPauseTime, (String) m_snapAlbum.get("id"));
		}

		// Local albums are always reloaded after a pause, whatever the refresh flag says. Other
		// albums reload only when refreshed elsewhere or when favorites changed.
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
		mSwipeLayout.setEnabled(sp.getBoolean("swipeToRefresh", true));

		View view = (View) findViewById(R.id.mainLayout);
		if (view != null)
		{
			// The "calibrate" value pads all four sides. On TV the top also gets 8 units scaled by
			// SDKHelper.scaleToDPI. For example, calibrate 10 with a scaled value of 16 gives
			// padding 10, 26, 10, 10.
			int left = 0;
			left = sp.getInt("calibrate", 0);
			int scale = 0;
			if (SDKHelper.isTV(this))
				scale = SDKHelper.scaleToDPI(this, 8);
			view.setPadding(left, left + scale, left, left);
		}
		super.onResume();

		// Rebuilds the options menu so preferences read in onCreateOptionsMenu, such as
		// "showFilter", take effect after returning.
		invalidateOptionsMenu();
	}
	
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

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// State is retained only when a filter is active. Otherwise the superclass decides.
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


	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);
		// A long press enters multiselect on non-TV devices only, and only when multiselect is
		// off. The pressed item becomes the first selection.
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

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// Every single-image action reads the item at m_position. It must point at the image the
		// menu was opened for. It starts at -1.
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
			case R.id.createset:
				intent = new Intent();
				intent.setClass(this, CreateAlbumActivity.class);
				intent.putExtra("account", m_bravazo.getAccount());
				SnapImage image = (SnapImage) ((GridView) findViewById(R.id.grid)).getAdapter().getItem(m_position);
				intent.putExtra("image", image);
				// The file name comes from the thumbnail URL, which is built from the image's
				// "farm" value.
				intent.putExtra("filename", m_bravazo.getImageFileURL(this, (String) m_snapAlbum.get("id"), image, image.getURLForType(this, m_snapAlbum.getURL((String) image.get("farm")), "thumbnail"),  true));
				startActivity(intent);
				return true;
			case R.id.favorite:
				{
					SnapImage img = (SnapImage) ((GridView) findViewById(R.id.grid)).getAdapter().getItem(m_position);
					ImageContextMenu.makeFavorite(this, m_bravazo, m_snapAlbum, img, true);
				}
				return true;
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
					// The favorites album id is the owner plus "favorites". This keeps it distinct
					// from the owner's stream, whose id is the bare owner (see viewstream).
					album.put("id", img.get("owner") + "favorites");
					intent.putExtra("album", album);
					startActivity(intent);
				}
				return true;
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

		// Request code 1 is the storage write used by onSave, and 2 is SET_WALLPAPER used by
		// onSetWallpaper. These must match the codes passed to requestPermissions.
		if (requestCode == 1)
		{

			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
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
	}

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

	public void onSetWallpaperPermission()
	{
		SnapImage img = (SnapImage) ((GridView) findViewById(R.id.grid)).getAdapter().getItem(m_position);
		m_progressDialog = WallpaperManager.setWallpaper(this, m_bravazo, m_snapAlbum, img);
	}

	public void onSave()
	{
		// From Android Q onward no storage permission is requested, and the save goes ahead
		// directly.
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

	public void onSavePermission()
	{
		SnapImage img = (SnapImage) ((GridView) findViewById(R.id.grid)).getAdapter().getItem(m_position);
		m_progressDialog = ImageContextMenu.saveImage(this, m_bravazo, m_snapAlbum, img);
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		// If the cast menu or cast button fails, the non-cast menu is inflated instead, so the
		// screen always gets a menu.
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
		// On TV these four items are always shown with text, behind a leading space. Both menu
		// resources must define search, slideshow, refresh and settings, or findItem returns null
		// here.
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
		// The search item is hidden only when "showFilter" is explicitly false. It defaults to
		// shown.
		if (!PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getBoolean("showFilter", true))
			menu.findItem(R.id.search).setVisible(false);
		return true;
	}

	
}
