package com.bravazo.flickfolio;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import androidx.core.app.ActivityCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bravazo.flickfolio.adapters.ListItemAdapter;
import com.bravazo.flickfolio.adapters.ThumbnailListAdapter;
import com.bravazo.flickfolio.data.SnapAlbum;
import com.bravazo.flickfolio.data.SnapImage;
import com.bravazo.flickfolio.operations.SnapAlbumOperations;
import com.bravazo.flickfolio.operations.Bravazo;
import com.bravazo.flickfolio.tasks.AddGroupLoadAsyncTask;
import com.bravazo.flickfolio.tasks.GetImagesAsyncTask;
import com.bravazo.sharedlibrary.PhotoUtils;
import com.bravazo.sharedlibrary.RemoteConfig;
import com.bravazo.sharedlibrary.VideoUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class ThumbnailActivity extends CastActivity implements IProgress, IRefresh, ITagFilterActivity, IMediaScanner,  ActivityCompat.OnRequestPermissionsResultCallback {

	private SwipeRefreshLayout mSwipeLayout;
	
	private Bravazo m_bravazo = null;
	private SnapAlbum m_snapAlbum = null;
	private GridView m_gridView = null;
	private MaterialDialog m_progressDialog = null;

	private boolean m_multipleSelect = false;
	/**
	 * Keys are adapter positions, not image identities, so entries only hold while the adapter
	 * contents are unchanged. The TreeMap makes getSelection return images in position order.
	 */
	private Map<Integer, Boolean> m_selectMap = new TreeMap<Integer, Boolean>();
	private Object m_actionMode = null;
	int mCurrentSort = -1;
	public int mLastPrefetchStart = 0;

	
    /**
     * Marks every adapter position with the given value, then redraws the grid and refreshes the
     * action mode.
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
	        	((BaseAdapter)((GridView)gridView).getAdapter()).notifyDataSetChanged();
	        	SDKHelper.invalidateActionMode(m_actionMode);
	    	}
    	}
    }
	
	public boolean isMultiselect() {
		return m_multipleSelect;
	}
	public boolean isSelected(int pos) {
		Boolean b = m_selectMap.get(pos);
		
		// A position never touched counts as unselected.
		if (b == null) 
			return false;
		
		return b.booleanValue();
	}
	public void setSelected(int pos, boolean select) {
		m_selectMap.put(pos, select);
	}
	
	public void delayHeaderUpdate() {
		ViewTreeObserver vto = findViewById(R.id.header).getViewTreeObserver(); 
        if (vto.isAlive()) {
        	vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() { 
		        @Override
		        public void onGlobalLayout() {
		        	// The observer is fetched again because the one taken earlier may no longer be
		        	// alive. Removing the listener makes the header recalculation run once per
		        	// call.
		        	ViewTreeObserver obs = findViewById(R.id.header).getViewTreeObserver();
		            obs.removeOnGlobalLayoutListener(this);
		            recalculateHeaderSizes();
		        } 
		    });
        }
	}
	
	public void enableMultiselect() {
		// Each change of mode starts from an empty selection.
		m_selectMap = new TreeMap<Integer, Boolean>();
		m_multipleSelect = true;
		((BaseAdapter)((GridView)findViewById(R.id.grid)).getAdapter()).notifyDataSetChanged();
		findViewById(R.id.uploadbutton).setVisibility(View.GONE);
		findViewById(R.id.header).setVisibility(View.GONE);
		// Pull-to-refresh is off while selecting, and is turned back on in disableMultiselect.
		mSwipeLayout.setEnabled(false);
		delayHeaderUpdate();
	}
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
	public List<SnapImage> getSelection() {
		BaseAdapter adapter = (BaseAdapter)((GridView)findViewById(R.id.grid)).getAdapter();
		List<SnapImage> images = new ArrayList<SnapImage>();
		// Entries set to false are skipped.
		for (Integer key : m_selectMap.keySet()) {
			if (isSelected((key.intValue()))) {
				SnapImage image = (SnapImage)adapter.getItem(key.intValue());
				images.add(image);
			}
		}
		return images;
	}
	
	public void addMultiple() {
		List<SnapImage> images = getSelection();
		ImageContextMenu.add(ThumbnailActivity.this, m_bravazo, m_snapAlbum, images);
	}
	public void moveMultiple() {
		List<SnapImage> images = getSelection();
		ImageContextMenu.move(ThumbnailActivity.this, m_bravazo, m_snapAlbum, images);
	}
	public void addGroupMultiple() {
		List<SnapImage> images = getSelection();
		m_progressDialog = MyProgressDialog.show(ThumbnailActivity.this, this.getResources().getString(R.string.app_name), getResources().getString(R.string.loading), true,  false);
		(new AddGroupLoadAsyncTask(ThumbnailActivity.this, m_bravazo, images)).execute();
	}
	public void deleteMultiple() {
		List<SnapImage> images = getSelection();
		ImageContextMenu.deleteMultiple(ThumbnailActivity.this, m_bravazo, images);
	}
	public void shareMultiple() {
		List<SnapImage> images = getSelection();
		m_progressDialog = ImageContextMenu.sendImages(ThumbnailActivity.this, m_bravazo, m_snapAlbum, images);
	}
	public void downloadMultiple() {
		List<SnapImage> images = getSelection();
		m_progressDialog = ImageContextMenu.saveImages(ThumbnailActivity.this, m_bravazo, m_snapAlbum, images);
	}
	
	public static boolean hasGeo(List<SnapImage> images) {
        // A null list, or a list whose images all lack "longitude", gives false. Latitude is not
        // checked.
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
                    // Sort settings are stored per album under "<albumId>.sort" and
                    // "<albumId>.sort.reverse". showSort reads the same keys back.
                    edit.putInt(albumId + ".sort", value.mType);
                    edit.putBoolean(albumId + ".sort.reverse", !ascending.isChecked());
                    edit.apply();
                    dialog.dismiss();

                    BaseAdapter adapter = (BaseAdapter) ((GridView) findViewById(R.id.grid)).getAdapter();
                    // The count check guards items.get(0) below against an empty grid.
                    if (adapter.getCount() > 0) {
                        m_bravazo.clearImageListCache();
                        List<SnapImage> items;
                        if (m_gridView.getAdapter() instanceof ThumbnailListAdapter)
                            items = ((ThumbnailListAdapter)(m_gridView.getAdapter())).getImages();
                        else
                            items = Arrays.asList(((ListItemAdapter)(m_gridView.getAdapter())).getImages());
                        SnapImage cancel = items.get(0);

                        // If the first image has no "date_upload", the whole album is refreshed.
                        // Otherwise only the image list is fetched again with the new sort.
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
                    // Reset writes type 0 and ascending, then always reloads, even for an empty
                    // grid.
                    new GetImagesAsyncTask(ThumbnailActivity.this, false, true).execute();
                }
            })
            .build();

        d.getWindow().setBackgroundDrawableResource(R.drawable.dialog_corners);

        View view = d.getCustomView();
        final RadioGroup radioGroup = (RadioGroup) view.findViewById(R.id.radio_layout);
        final Spinner sortTypes = (Spinner) view.findViewById(R.id.sort_types);
        final List<SortValue> sortValues = new ArrayList<SortValue>();
        sortValues.add(new SortValue(0, "Default Sort", true));
        sortValues.add(new SortValue(1, "Date Taken", false));
        sortValues.add(new SortValue(2, "Date Uploaded", false));
        sortValues.add(new SortValue(3, "Last Modified", false));
        sortValues.add(new SortValue(4, "# of views", false));
        // List order is not type order (6 comes before 5), so the spinner position differs from
        // the type. The code saves mType, never the position.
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
        // If the stored sort type matches no entry, the index ends equal to the list size and the
        // spinner keeps its first entry.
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
        // The stored direction is copied into the matching entry's default. Reselecting that entry
        // in the spinner then restores the saved direction rather than the built-in one.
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
        sortTypes.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is "Default Sort", which has no direction, so the
                // ascending/descending choice is hidden.
                if (position == 0) {
                    radioGroup.setVisibility(View.GONE);
                }
                else {
                    radioGroup.setVisibility(View.VISIBLE);
                    // Picking a different type resets the radio buttons to that type's own default
                    // direction.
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
		// Sort types 7 and 8 give true.
		return currentSort == 7 || currentSort == 8;
	}
    
    /**
     * toString returns the label, which is what the ArrayAdapter shows in the spinner.
     * mDefaultAscending is changed in showSort to reflect the saved direction.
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

    
    //
    // Last configuration
    //
    public class LastConfiguration {
    	/**
    	 * Defaults are a rating filter of 0 and an empty tag filter.
    	 */
    	public int m_ratingFilter = 0;
    	public String m_tagFilter = "";
    }
    
    public static void playVideo(final CastActivity activity, String videoUrl, SnapAlbum snapAlbum, final SnapImage image) {
    	((IProgress)activity).stopProgress();

    	if (videoUrl == null) {
    		Bravazo.log("Video url was null");
    		return;
    	}
    	
    	// While casting, the video goes to the cast device and no local player is started.
    	if (CastActivity.isCasting()) {
        	activity.castVideo(null, CastActivity.cleanURL(videoUrl), snapAlbum, image, 0);
        	return;
    	}

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
		// VLC is used only for local items whose name VideoUtils.isVLC accepts. Every other item
		// falls through to VideoActivity.
		if (PhotoUtils.isLocal(image.m_data)  && VideoUtils.isVLC(activity, (String) image.get("name"))) {
    		try {
		    	Intent vlcIntent = new Intent(Intent.ACTION_VIEW);
		    	if (PhotoUtils.isLocal(image.m_data)) {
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
		    	// Lets VLC read content URIs produced by the file provider.
		    	vlcIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		    	Bravazo.log("Alex - launching vlc on " + vlcIntent.getData());
				// On Android 13 and later only the VLC package is targeted, so the system resolves
				// the activity. Older versions name VLC's player activity directly.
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
								// NEW_TASK is set on the store intent.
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
    		// Plain file paths are turned into file provider content URIs. URLs starting with
    		// "http" are passed through unchanged.
    		if (!videoUrl.startsWith("http"))
    			videoUrl = SnapFileProvider.getUriForFile(activity, "com.bravazo.flickfolio.fileprovider", new File(videoUrl)).toString();
    	}
    	
		try {
			VideoActivity.startActivity(activity, videoUrl, false, false, image);
		} catch (Throwable t) {
			Bravazo.log("", t);
		}
    }

    public void prefetch(final AbsListView view, int firstThumb) {
        long prefetchCount = RemoteConfig.number("prefetch_thumbnails_count");
        prefetchCount = Prefetcher.getThumbnailPrefetchCount(this, m_snapAlbum, prefetchCount);
        // Only prefetch ahead as we scroll up
        if (prefetchCount > 0) {
            // The prefetch window only advances once the first unseen thumb moves more than a
            // third of the prefetch count past the last start, with a floor of 1. For example, a
            // count of 30 gives a step of 10, so starting at 40 the next batch is queued only past
            // position 50.
            long half = Math.max(1, prefetchCount / 3);
            if (firstThumb != mLastPrefetchStart && firstThumb > mLastPrefetchStart + half) {
                mLastPrefetchStart = firstThumb;
                if (Prefetcher.shouldPrefetchThumbnails(m_snapAlbum) && Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
                    List<SnapImage> images = null;
                    if (view.getAdapter() instanceof ThumbnailListAdapter)
                        images = ((ThumbnailListAdapter)(view.getAdapter())).getImages();
                    else if (view.getAdapter() instanceof ListItemAdapter)
                        images = Arrays.asList(((ListItemAdapter)(view.getAdapter())).getImages());
                    if (images != null && firstThumb < images.size()) {
                        List<SnapImage> prefetchList = new ArrayList<SnapImage>();
                        // Stops at the end of the list or once prefetchCount images are collected.
                        // Images that cannot be prefetched are skipped and do not count toward the
                        // limit.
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

    public void enableFastScroll(final AbsListView grid) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        // Fast scroll is never enabled on TV.
        final boolean fastScroll = !SDKHelper.isTV(this);

		grid.setFastScrollEnabled(false);
        grid.setOnScrollListener(new AbsListView.OnScrollListener() {
        	boolean track = false;
            @Override
            public void onScrollStateChanged(AbsListView listView, int scrollState) {
            	if (fastScroll) {
	            	// A scroll is tracked only while moving and when the list has more than 20
	            	// items (list mode) or 30 items (grid mode). Shorter lists, or a return to
	            	// idle, just refresh the sort header.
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
		            	// At the top of the list with swipe-to-refresh on, fast scroll is switched
		            	// off and the sort header is shown instead of an index label.
		            	if (firstVisibleItem == 0 && prefs.getBoolean("swipeToRefresh", true)) {
				        	grid.setFastScrollEnabled(false);
		                	fillSortHeader();
		            	}
		            	else {
				        	grid.setFastScrollEnabled(true);
				        	Object o = grid.getItemAtPosition(firstVisibleItem);
				        	if (o instanceof SnapImage) {
				        		SnapImage image = (SnapImage)o;
				        		// The label comes from the first visible image under the current
				        		// sort. A null label leaves the index unchanged.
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

        		// Runs on every scroll event, even when fast scroll is off. The argument is the
        		// first position past the visible range, so prefetching starts just beyond what is
        		// on screen.
        		prefetch(view, firstVisibleItem + visibleItemCount);
            }
        });
    }
    
    /**
     * Shows the index label only for a focused grid with a selected item, as with D-pad
     * navigation. In every other case the sort header is shown.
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
