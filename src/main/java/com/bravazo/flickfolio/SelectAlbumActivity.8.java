package com.bravazo.flickfolio;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ListAdapter;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bravazo.flickfolio.adapters.AlbumListAdapter;
import com.bravazo.flickfolio.adapters.CategoriesListAdapter;
import com.bravazo.flickfolio.data.SnapAlbum;
import com.bravazo.flickfolio.data.SnapImage;
import com.bravazo.flickfolio.exceptions.UserException;
import com.bravazo.flickfolio.operations.SnapAlbumOperations;
import com.bravazo.flickfolio.operations.Bravazo;
import com.bravazo.flickfolio.tasks.StartSlideshowTask;
import com.bravazo.sharedlibrary.IAP;
import com.bravazo.sharedlibrary.LoadLocalPhotos;
import com.bravazo.sharedlibrary.LoadSMBPhotos;
import com.bravazo.sharedlibrary.LocalTabHelper;
import com.bravazo.sharedlibrary.PhotoUtils;
import com.bravazo.sharedlibrary.tasks.SMBThumbBaseAsyncTask;
import com.bravazo.sharedlibrary.tasks.ThumbBaseAsyncTask;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SelectAlbumActivity extends CastActivity implements IProgress, IRefresh, AdapterView.OnItemClickListener {
	private Bravazo m_bravazo = null;
	private LocalTabHelper mLocalTabHelper;
	private MaterialDialog m_progressDialog = null;
	private int m_position = 0;
	private boolean m_categories = false;
	int mCurrentSort = -1;

	public static List<SnapAlbum> buildSlideshowForTab(Context context, Bravazo bravazo, int tab) throws UserException {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		List<SnapAlbum> albums = new ArrayList<SnapAlbum>();
		// a network tab needs an active connection and a local tab needs the photos permission
		if ((tab != LocalTabHelper.TYPE_NETWORK || LoadSMBPhotos.activeConnection(context) != null) && (tab != LocalTabHelper.TYPE_LOCAL || LoadLocalPhotos.hasLocalPhotosPermission(context))) {
			if (tab == LocalTabHelper.TYPE_NETWORK || tab == LocalTabHelper.TYPE_LOCAL) {
				SnapAlbum[] objs = bravazo.getRootAlbums(context, 0, false, tab);
				HashMap<Integer, Integer> selection = new HashMap<Integer, Integer>();
				// A non-zero saved value means the user picked albums; slideshowLoad fills
				// selection keyed by position in objs.
				if (prefs.getInt(LocalTabHelper.selectAlbumVariable(context, tab), 0) != 0) {
					AlbumListAdapter.slideshowLoad(context, selection, objs, tab);
				}
				int count = 0;
				// Entries that are neither a SnapAlbum nor an album are skipped, but count still
				// advances so the selection keys stay aligned with positions in objs.
				for (SnapImage obj : objs) {
					if (obj instanceof SnapAlbum) {
						// An empty selection means nothing was picked, so every album is included.
						if (selection.isEmpty() || selection.containsKey(count)) {
							albums.add((SnapAlbum) obj);
						}
					} else if (obj.isAlbum()) {
						if (selection.isEmpty() || selection.containsKey(count)) {
							albums.add(obj.toAlbum());
						}
					}
					count++;
				}
				// With no saved pick, a folder album for the tab's starting location (default
				// "root") is added so its contents are included as well.
				if (prefs.getInt(LocalTabHelper.selectAlbumVariable(context, tab), 0) == 0) {
					String startingLocation = LocalTabHelper.getLocalStartingLocation(context, tab, "root");
					SnapAlbum album = new SnapAlbum();
					album.put("id", startingLocation);
					album.put("type", "folder");
					album.put(PhotoUtils.getPROP_LOCAL_TYPE(), tab);
					// Network albums need the connection details in their map; local ones start at
					// the path "/".
					if (tab == LocalTabHelper.TYPE_NETWORK) {
						LoadSMBPhotos.loadIntoAlbumMap(context, album.m_data);
					} else {
						album.put("path", "/");
					}
					albums.add(album);
				}
			} else {
				SnapAlbum[] objs = bravazo.getStartingAlbums(context, false, tab);
				// A null result leaves the list empty.
				if (objs != null) {
					if (prefs.getInt(LocalTabHelper.selectAlbumVariable(context, tab), 0) == 0) {
						for (SnapAlbum obj : objs) {
							if (!SnapAlbumOperations.isOtherAlbum(obj)) {
								albums.add(obj);
							}
						}
						String startingLocation = SDKHelper.getSessionString(context, "startingLocation", "root");
						// A root starting location returns at once with an extra "root" folder
						// album titled with the location; any other location returns only the
						// filtered starting albums.
						if (startingLocation.equals("root") || startingLocation.contains("_root")) {
							SnapAlbum album = new SnapAlbum();
							album.put("id", "root");
							album.put("type", "folder");
							album.put("title", startingLocation);
							albums.add(album);
							return albums;
						}
					} else {
						HashMap<Integer, Integer> selection = new HashMap<Integer, Integer>();
						AlbumListAdapter.slideshowLoad(context, selection, objs, tab);
						int count = 0;
						for (SnapImage obj : objs) {
							if (obj instanceof SnapAlbum) {
								if (selection.isEmpty() || selection.containsKey(count)) {
									albums.add((SnapAlbum) obj);
								}
							} else if (obj.isAlbum()) {
								if (selection.isEmpty() || selection.containsKey(count)) {
									albums.add(obj.toAlbum());
								}
							}
							count++;
						}
					}
				}
			}
		}
		return albums;
	}

	public void startSlideshow() {
		try {
			IAP.incrementSlideshow(this);
			// Any earlier dialog is closed before m_progressDialog is replaced.
			stopProgress();
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
			// With combined sources the lists are joined in the order local, network, service; a
			// tab that is unavailable adds nothing.
			if ((prefs.getBoolean("slideshowCombineSources", false))) {
				m_progressDialog = MyProgressDialog.show(this, getString(R.string.menu_slideshow), getString(com.bravazo.sharedlibrary.R.string.loading_photo_data), true, true);
				List<SnapAlbum> localAlbums = buildSlideshowForTab(getBaseContext(), m_bravazo, LocalTabHelper.TYPE_LOCAL);
				List<SnapAlbum> networkAlbums = buildSlideshowForTab(getBaseContext(), m_bravazo, LocalTabHelper.TYPE_NETWORK);
				List<SnapAlbum> serviceAlbums = buildSlideshowForTab(getBaseContext(), m_bravazo, LocalTabHelper.TYPE_SERVICE);
				List<SnapAlbum> multiAlbums = new ArrayList<SnapAlbum>();
				multiAlbums.addAll(localAlbums);
				multiAlbums.addAll(networkAlbums);
				multiAlbums.addAll(serviceAlbums);
				Bravazo.log("Dana - starting slideshow with " + localAlbums.size() + " local, " + networkAlbums.size() + " network, " + serviceAlbums.size() + " service albums");
				(new StartSlideshowTask(this, getBravazo(), multiAlbums, true)).execute();
			} else {
				// Only network and local tabs build an album list here; the service tab hands
				// GalleryActivity a single album instead.
				int tab = LocalTabHelper.activeTab(this);
				if (tab == LocalTabHelper.TYPE_NETWORK || tab == LocalTabHelper.TYPE_LOCAL) {
					m_progressDialog = MyProgressDialog.show(this, getString(R.string.menu_slideshow), getString(com.bravazo.sharedlibrary.R.string.loading_photo_data), true, true);
					List<SnapAlbum> albums = buildSlideshowForTab(getBaseContext(), m_bravazo, tab);
					(new StartSlideshowTask(this, getBravazo(), albums, true)).execute();
				} else {
					Bravazo client = getBravazo();
					if (client != null) {
						SnapAlbum album = new SnapAlbum();
						// The "slideshow" id stays only when the starting location is root.
						album.put("id", "slideshow");
						Intent intent = new Intent();
						String startingLocation = SDKHelper.getSessionString(this, "startingLocation", "root");
						String startingLocationTitle = SDKHelper.getSessionString(this, "startingLocationLabel", "");
						// Local and network tabs use their own starting location and tag the album
						// with the tab type.
						if (!LocalTabHelper.isServicePhotos(this)) {
							startingLocation = LocalTabHelper.getLocalStartingLocation(this, "root");
							startingLocationTitle = LocalTabHelper.getLocalStartingLocationTitle(this, "");
							album.put(PhotoUtils.getPROP_LOCAL_TYPE(), LocalTabHelper.activeTab(this));
							if (LocalTabHelper.isNetworkPhotos(this)) {
								LoadSMBPhotos.loadIntoAlbumMap(this, album.m_data);
							}
						}
						// A root location asks GalleryActivity for a multi-album slideshow;
						// otherwise the album is the starting location itself.
						if (startingLocation.equals("root") || startingLocation.contains("_root")) {
							intent.putExtra("multiSlideshow", true);
						} else {
							album.put("id", startingLocation);
							album.put("title", startingLocationTitle);
							intent.putExtra("slideshow", true);
						}
						intent.setClass(this, GalleryActivity.class);
						intent.putExtra("account", client.getAccount());
						intent.putExtra("album", album);
						intent.putExtra("selection", 0);
						startActivityForResult(intent, 202);
					}
				}
			}
		} catch (Throwable e) {
			Bravazo.log("", e);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		switch (item.getItemId()) {
		case R.id.hide: {
			SnapImage obj = (SnapImage) getListAdapter().getItem(m_position);
			String albumId = (String) obj.get("id");
			SharedPreferences.Editor editor = prefs.edit();
			// Hidden state is kept under "a" plus the album id; unhide writes false rather than
			// removing the key.
			editor.putBoolean("a" + albumId, true);
			SDKHelper.commit(editor);
			populateList(false, true, LocalTabHelper.activeTab(this));
			return true;
		}
		case R.id.unhide: {
			SnapImage obj = (SnapImage) getListAdapter().getItem(m_position);
			SharedPreferences prefs1 = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
			String albumId = (String) obj.get("id");
			SharedPreferences.Editor editor = prefs1.edit();
			editor.putBoolean("a" + albumId, false);
			SDKHelper.commit(editor);
			populateList(false, true, LocalTabHelper.activeTab(this));
			return true;
		}
		case R.id.comments: {
			SnapImage obj = (SnapImage) getListAdapter().getItem(m_position);
			if (obj instanceof SnapAlbum) {
				m_progressDialog = ImageContextMenu.showAlbumComments(this, m_bravazo, (SnapAlbum) obj);
			} else {
				// A non-album item gets comments with the session starting location as its
				// containing album.
				SnapAlbum album = new SnapAlbum();
				String startingLocation = SDKHelper.getSessionString(this, "startingLocation", "root");
				album.put("id", startingLocation);
				m_progressDialog = ImageContextMenu.showImageComments(this, m_bravazo, album, obj);
			}
			return true;
		}
		case R.id.delete: {
			SnapImage obj = (SnapImage) getListAdapter().getItem(m_position);
			ImageContextMenu.delete(this, m_bravazo, true, (String) obj.get("id"), null);
			return true;
		}
		default:
			break;
		}

		return super.onContextItemSelected(item);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		m_bravazo.cleanup();
		AbsListView grid = getListView();
		BaseAdapter adapter = (BaseAdapter) grid.getAdapter();
		// A category opens a nested SelectAlbumActivity with that category's albums in the "album"
		// extra.
		if (adapter instanceof CategoriesListAdapter) {
			Intent intent = new Intent();
			intent.setClass(SelectAlbumActivity.this, SelectAlbumActivity.class);
			CategoriesListAdapter categories = (CategoriesListAdapter) adapter;
			SnapImage[] objs = categories.getAlbums(position);
			intent.putExtra("album", objs);
			startActivityForResult(intent, 202);
		} else {
			SnapImage obj = (SnapImage) adapter.getItem(position);
			launchAlbum(view, obj);
		}
	}

	public void cancelTasks() {
		ListAdapter adapter = getListAdapter();
		if (adapter instanceof AlbumListAdapter) {
			((AlbumListAdapter) adapter).cancel();
		}
		// Both thumbnail loaders are restarted even when the adapter is not an AlbumListAdapter.
		ThumbBaseAsyncTask.restart();
		SMBThumbBaseAsyncTask.restart();
	}

	@Override
	public boolean onSearchRequested() {
		Intent intent = new Intent(this, SearchActivity.class);
		intent.putExtra("account", m_bravazo.getAccount());
		startActivity(intent);
		return true;
	}

	public void toggleCategories(boolean rebuild) {
		// The toggled value is saved before any rebuild; with rebuild false the list keeps its
		// current layout until repopulated.
		m_categories = !m_categories;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("categories", m_categories);
		SDKHelper.commit(editor);
		if (rebuild) {
			populateList();
		}
	}

	public boolean isCategories() {
		return m_categories;
	}

	@Override
	public void refresh() {
		populateList(true, false, LocalTabHelper.activeTab(this));
	}

	@Override
	public void castStarted() {
		castLogo();
	}

	public void enableFastScroll(final AbsListView grid) {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		// Fast scrolling is never enabled on TV.
		final boolean fastScroll = !SDKHelper.isTV(this);
		// Fast scroll starts off and is switched on only while a long list is moving.
		grid.setFastScrollEnabled(false);

		grid.setOnScrollListener(new AbsListView.OnScrollListener() {
			boolean track = false;

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (mLocalTabHelper != null && scrollState != SCROLL_STATE_IDLE) {
					mLocalTabHelper.collapseForScroll();
				}
				if (fastScroll) {
					// Grids need more than 30 items and lists more than 20 before the scroll index
					// shows.
					int acceptableCount = 30;
					if (LocalTabHelper.isList(getBaseContext())) {
						acceptableCount = 20;
					}
					if (scrollState != SCROLL_STATE_IDLE && grid.getCount() > acceptableCount) {
						track = true;
					} else {
						track = false;
						fillSortHeader();
					}
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				if (fastScroll && track) {
					// At the top of the list with swipe-to-refresh on (default true), fast scroll
					// is turned off and the sort header comes back.
					if (firstVisibleItem == 0 && (prefs.getBoolean("swipeToRefresh", true))) {
						grid.setFastScrollEnabled(false);
						fillSortHeader();
						return;
					}
					grid.setFastScrollEnabled(true);
					Object obj = grid.getItemAtPosition(firstVisibleItem);
					if (obj instanceof SnapImage) {
						SnapImage item = (SnapImage) obj;
						String string = item.getStringForSort(mCurrentSort);
						// A null sort string leaves the header as it is.
						if (string != null) {
							updateScrollIndexLayout(string);
							return;
						}
					} else {
						fillSortHeader();
					}
				}
			}
		});

	}

	public void showFastScrollPosition() {
		GridView grid = (GridView) getListView();
		if (grid != null) {
			int position = grid.getSelectedItemPosition();
			// No selection (-1) or no focus shows the sort header instead of an index.
			if (position >= 0 && grid.hasFocus()) {
				Object obj = grid.getItemAtPosition(position);
				if (obj instanceof SnapImage) {
					SnapImage item = (SnapImage) obj;
					String string = item.getStringForSort(mCurrentSort);
					if (string != null) {
						updateScrollIndexLayout(string);
						return;
					}
				} else {
					fillSortHeader();
				}
			} else {
				fillSortHeader();
			}
		}
	}

	public void recalculateHeaderSizes() {
	}
	
	// sort modes 0 and 7 show their indicator reversed
	public boolean reverseIndicator(int sort) {
		if (sort == 0 || sort == 7) {
			return true;
		}
		return false;
	}



}
