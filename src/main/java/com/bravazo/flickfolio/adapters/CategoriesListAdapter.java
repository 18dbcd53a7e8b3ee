/*
 * Groups albums under the categories each album lists and shows those categories either as
 * thumbnails or as rows with album and photo counts and an optional selection checkbox. setAlbums
 * builds m_map (category id to albums) and a sorted m_alphaList, keeps a copy in
 * m_originalCollections, then reapplies the current filter. filter narrows m_alphaList from that
 * copy. Both view builders look up the category icon in the cache and otherwise start a background
 * image task, tracked per view so that a recycled view cancels its earlier load. Selections are
 * positions in m_alphaList; saveDeselections and load persist the unselected category ids in
 * shared preferences for each user.
 */
package com.bravazo.flickfolio.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravazo.flickfolio.R;
import com.bravazo.flickfolio.SDKHelper;
import com.bravazo.flickfolio.SelectAlbumActivity;
import com.bravazo.flickfolio.data.SnapAlbum;
import com.bravazo.flickfolio.data.SnapCollection;
import com.bravazo.flickfolio.operations.Bravazo;
import com.bravazo.flickfolio.tasks.GetAlbumImageAsyncTask;
import com.bravazo.sharedlibrary.LocalTabHelper;
import com.bravazo.sharedlibrary.tasks.ICancelTask;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.StringTokenizer;

public class CategoriesListAdapter extends BaseAdapter {
    private Activity                              m_parent      = null;
    /**
     * Category id to the albums in that category, in input order; an album listed under several
     * categories appears in each list.
     */
    HashMap<String, List<SnapAlbum> >             m_map         = new HashMap<String, List<SnapAlbum> >();
    /**
     * Full sorted category list that filter always works from, so narrowing and then widening the
     * filter loses nothing.
     */
    private List<SnapCollection>                  m_originalCollections = null;
    /**
     * Categories currently shown, sorted and possibly filtered; every position used by the adapter
     * and by m_selections refers to this list.
     */
    List<SnapCollection>                          m_alphaList   = null;
    private boolean                               m_select      = false;
    private Bravazo m_smugMug = null;
    private String          m_filter = "";
    /**
     * Selected positions; only key membership matters, and every value stored is null.
     */
    private HashMap<Integer, Integer>             m_selections = new  HashMap<Integer, Integer>();
    /**
     * View hashCode to the last image task started for that view, held softly so a finished task
     * can be collected.
     */
    private HashMap<Integer, SoftReference<ICancelTask> > m_viewTaskMap = new HashMap<Integer, SoftReference<ICancelTask> >();

    public CategoriesListAdapter(Activity parent, Bravazo smugmug, SnapAlbum[] albums) {
        this(parent, smugmug, albums, false);
    }

    /**
     * setAlbums runs before m_select is assigned, and m_filter is still empty, so its closing
     * filter call changes nothing here.
     */
    public CategoriesListAdapter(Activity parent, Bravazo smugmug, SnapAlbum[] albums, boolean select) {
        m_parent = parent;
        m_smugMug = smugmug;
        setAlbums(albums);
        m_select = select;
        // When selecting, every category starts selected; loadDeselections can later remove the
        // saved ones.
        if (m_select == true) {
            for (int i = 0; i < m_alphaList.size(); i++)
                m_selections.put(i,  null);
        }
        m_originalCollections = (List<SnapCollection>)((ArrayList<SnapCollection>)m_alphaList).clone();
    }

    /**
     * Rebuilds the map and the sorted list from scratch, so calling it again with new albums
     * replaces all earlier grouping.
     */
    public void setAlbums(SnapAlbum[] albums) {
        m_map = new HashMap<String, List<SnapAlbum> >();
        m_alphaList = new ArrayList<SnapCollection>();
        SnapCollection private_collection = null;
        for (int i = 0; i < albums.length; i++) {
            // Each album carries its categories under "category"; albums without that key are left
            // out of every group.
            List<SnapCollection> collections = (List<SnapCollection>) albums[i].get("category");
            if (collections != null) {
                for (SnapCollection collection : collections) {
                    List<SnapAlbum> list = m_map.get(collection.getId());
                    // The first time an id is seen, the collection is added once to the sort list,
                    // or held aside if its id is "991".
                    if (list == null) {
                        if (collection.getId().equals("991"))
                            private_collection = collection;
                        else
                            m_alphaList.add(collection);
                        list = new ArrayList<SnapAlbum>();
                    }
                    list.add(albums[i]);
                    // Putting again on later albums only re-stores the same list object.
                    m_map.put(collection.getId(), list);
                }
            }
        }
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(m_parent);
        // Sort mode 0 or 12 (the default) orders by name, 9 by album count, 10 by total photos;
        // any other value makes every pair equal, so the stable sort keeps discovery order.
        final int sort = prefs.getInt("sortCategories2", 12);
        final boolean reverse = prefs.getBoolean("reverseSortCategories2", false);
        Collections.sort(m_alphaList, new Comparator<SnapCollection>() {

                    @Override
                    public int compare(SnapCollection object1, SnapCollection object2) {
                        switch (sort) {
                          case 0:
                          case 12: {
                            String name1 = object1.getName();
                            String name2 = object2.getName();
                            // Null names sort after named ones and two nulls compare equal; for
                            // "b", null, "a" the result is "a", "b", null.
                            if (name1 == null || name2 == null)
                                return name1 == name2 ? 0 : (name1 == null ? 1 : -1);
                            return name1.compareTo(name2);
                          }
                          

                          case 9: {
                            List<SnapAlbum> object1List = m_map.get(object1.getId());
                            List<SnapAlbum> object2List = m_map.get(object2.getId());
                            // Arguments are swapped so larger groups come first: a category with 5
                            // albums sorts before one with 2.
                            return Integer.compare(object2List.size(), object1List.size());
                          } 
                          
                          case 10: {
                            int count1 = 0;
                            int count2 = 0;
                            List<SnapAlbum> object1List = m_map.get(object1.getId());
                            List<SnapAlbum> object2List = m_map.get(object2.getId());
                            for (SnapAlbum album : object1List) {
                                // Each album must hold an Integer under "photos"; the sums are
                                // compared largest first, like case 9.
                                count1 += ((Integer) album.get("photos")).intValue();
                            }
                            for (SnapAlbum album : object2List) {
                                count2 += ((Integer) album.get("photos")).intValue();
                            }
                            return Integer.compare(count2, count1);
                          }
                          
                          default:
                            return 0;
                        }
                    }
        
                }
        );
        // Reversal is applied after any sort mode, so a reversed name sort puts null names first.
        if (reverse) {
            Collections.reverse(m_alphaList);
        }

        // The "991" collection is inserted after sorting and reversal, so it is always first when
        // present.
        if (private_collection != null)
            m_alphaList.add(0, private_collection);

        m_originalCollections = (List<SnapCollection>)((ArrayList<SnapCollection>)m_alphaList).clone();

        // Clearing m_filter first makes filter see a change and rebuild m_alphaList from the new
        // originals; with an unchanged saved filter it would otherwise return early and keep stale
        // results. An empty saved filter still returns early, which leaves the freshly sorted full
        // list in place.
        String filter = m_filter;
        m_filter = "";
        filter(filter);
    }

    public void filter(String text)
    {
        // Matching is case-insensitive because both the stored filter and each name are
        // lowercased.
        text = text.toLowerCase();
        // Repeating the same text does nothing, including no notifyDataSetChanged.
        if (!text.equals(m_filter)) {
            // Whitespace-only text counts as no filter and restores a copy of the full list.
            if (text.trim().equals("")) {
                m_filter = "";
                m_alphaList = (ArrayList<SnapCollection>)((ArrayList<SnapCollection>)m_originalCollections).clone();
            }
            else {
                m_filter = text;
                List<SnapCollection> libraryListCopy = new ArrayList<SnapCollection>();
                // Substring match keeps the sorted order: "trav" keeps "My Travels" but not
                // "Trips". Categories without a name never match a non-empty filter.
                for (SnapCollection gallery : m_originalCollections) {
                    String name = gallery.getName();
                    if (name != null) {
                        if (name.toLowerCase().contains(text))
                            libraryListCopy.add(gallery);
                    }
                }
                m_alphaList = libraryListCopy;
            }
        notifyDataSetChanged();
        }
    }

    public int getCount() {
        return m_alphaList.size();
    }

    public Object getItem(int position) {
        return m_alphaList.get(position);
    }

    public long getItemId(int position) {
        // The id comes from the collection object, not its position, so it follows the category
        // when filtering shifts positions.
        return m_alphaList.get(position).hashCode();
    }

    /**
     * Returns a fresh array of the albums grouped under the category at this position of the shown
     * list.
     */
    public SnapAlbum[] getAlbums(int position) {
        SnapCollection collection = m_alphaList.get(position);
        List<SnapAlbum> list = m_map.get(collection.getId());
        SnapAlbum[] albums = new SnapAlbum[list.size()];
        list.toArray(albums);

        return albums;
    }

    public View getThumbnailView(int position, View view, ViewGroup parent) {
        // A recycled view may still have an image load running for an earlier position; it is
        // cancelled so it cannot overwrite this view's image.
        if (view != null) {
            SoftReference<ICancelTask> task = m_viewTaskMap.remove(view.hashCode());
            if (task != null)
             {
                ICancelTask taskObject = task.get();
                if (taskObject != null)
                    taskObject.cancel(false);
            }
        }
        
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(m_parent);
        SnapCollection collection = m_alphaList.get(position);
        List<SnapAlbum> list = m_map.get(collection.getId());

        // Only the thumbnail layout has a caption, so a row view from the list layout is replaced
        // instead of reused.
        if (view == null || view.findViewById(R.id.caption) == null) {
            LayoutInflater inflater = (LayoutInflater) m_parent.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.albumthumbnail, null);
        }

        view.setId(position);

        ImageView image = (ImageView)view.findViewById(R.id.albumimage);
        // The parent must be a SelectAlbumActivity; the image is three quarters as tall as the
        // column is wide, e.g. 200 wide gives 150 high.
        int columnWidth = ((SelectAlbumActivity)m_parent).getColumnWidth();
        image.setLayoutParams(new FrameLayout.LayoutParams(columnWidth,
                (int)(columnWidth * .75)));
        // Clears any bitmap left from the view's earlier position while the new one loads.
        image.setImageBitmap(null);
        
        TextView tv = (TextView)view.findViewById(R.id.caption);
        tv.setTextColor(Color.WHITE);
        tv.setText(collection.getName());

        // Every grouped category has at least one album, so the first album's id is always
        // available; it joins the collection in the cache key.
        String albumKey = (String) list.get(0).get("id");
        boolean found = false;
        // Any failure in the cache lookup is only logged and falls through to starting a download.
        try {
            String uri = collection.getIcon();
            if (uri != null) {
                Bitmap bitmap = m_smugMug.checkAlbumCache(GetAlbumImageAsyncTask.getCollectionCacheKey(collection, albumKey), uri);
                if (bitmap != null) {
                    found = true;
                    image.setImageBitmap(bitmap);
                }
            }
        } catch(Throwable t) {
            t.printStackTrace();
        }
        if (found == false) {
            GetAlbumImageAsyncTask task = new GetAlbumImageAsyncTask(m_parent, m_smugMug, image, collection, albumKey);
            // put returns any task still registered for this view hashCode, which is cancelled so
            // just one load per view remains.
            SoftReference<ICancelTask> oldTask = m_viewTaskMap.put(view.hashCode(), new SoftReference<ICancelTask>(task));
            if (oldTask != null) {
                ICancelTask taskObject = oldTask.get();
                if (taskObject != null)
                    taskObject.cancel(false);
            }
            task.execute();
        }
        return view;
    }

    /**
     * Thumbnail mode is used only when not selecting, because the thumbnail layout has no
     * checkbox.
     */
    public View getView(int position, View view, ViewGroup parent) { 
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(m_parent);
        if (LocalTabHelper.isThumbnails(m_parent) && !m_select)
            return getThumbnailView(position, view, parent);

        if (view != null) {
            SoftReference<ICancelTask> task = m_viewTaskMap.remove(view.hashCode());
            if (task != null)
             {
                ICancelTask taskObject = task.get();
                if (taskObject != null)
                    taskObject.cancel(false);
            }
        }
        
        SnapCollection collection = m_alphaList.get(position);
        List<SnapAlbum> list = m_map.get(collection.getId());
        // The reverse of the thumbnail check: a view with a caption came from the thumbnail layout
        // and is replaced with the row layout.
        if (view == null || view.findViewById(R.id.caption) != null) {
            LayoutInflater inflater = (LayoutInflater) m_parent.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.album, null);
        }

        view.setId(position);

        CheckBox checkbox = (CheckBox)view.findViewById(R.id.check);
        if (m_select == false) {
            checkbox.setVisibility(View.GONE);
        }
        else {
            // The box is not clickable or focusable, so touches reach the row; its checked state
            // always comes from m_selections.
            checkbox.setChecked(m_selections.containsKey(position));
            checkbox.setClickable(false);
            checkbox.setFocusable(false);
        }
        
        int count = list.size();

        ImageView image = (ImageView)view.findViewById(R.id.albumimage);
        image.setImageBitmap(null);
        final WindowManager wm = (WindowManager) m_parent.getSystemService(Context.WINDOW_SERVICE);
        final DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);
        
        // Icon size grows with the screen size and density
        if (metrics.widthPixels >= 2200 || metrics.heightPixels >= 2200) {
          LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(metrics.densityDpi > 360 ? 300 : 240, 
              metrics.densityDpi > 360 ? 300 : 240);
          params.leftMargin = 20;
          params.rightMargin = 20;
          image.setLayoutParams(params);
        }
        else if (metrics.widthPixels >= 1760 || metrics.heightPixels >= 1760) {
          LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(metrics.densityDpi > 360 ? 280 : 220,
              metrics.densityDpi > 360 ? 280 : 220);
          params.leftMargin = 15;
          params.rightMargin = 15;
          image.setLayoutParams(params);
        }
        else if (metrics.widthPixels >= 1550 || metrics.heightPixels >= 1550) {
          LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(metrics.densityDpi > 360 ? 272 : 190,
              metrics.densityDpi > 360 ? 272 : 190);
          params.leftMargin = 15;
          params.rightMargin = 15;
          image.setLayoutParams(params);
        }
        else if (metrics.widthPixels >= 1180 || metrics.heightPixels >= 1180) {
          LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(172, 172);
          params.leftMargin = 15;
          params.rightMargin = 15;
          image.setLayoutParams(params);
        }
        else {
          LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(140, 140);
          params.leftMargin = 10;
          params.rightMargin = 10;
          image.setLayoutParams(params);
        }
        
        String albumKey = (String) list.get(0).get("id");
        boolean found = false;
        try {
            String uri = collection.getIcon();
            if (uri != null) {
                Bitmap bitmap = m_smugMug.checkAlbumCache(GetAlbumImageAsyncTask.getCollectionCacheKey(collection, albumKey), uri);
                if (bitmap != null) {
                    found = true;
                    // Cached icons in rows get rounded corners unless the "roundedCorners"
                    // preference is off; the thumbnail path shows them unrounded.
                    image.setImageBitmap(Bravazo.getRoundedCornerBitmap(m_parent, bitmap, prefs.getBoolean("roundedCorners", true)));
                }
            }
        } catch(Throwable t) {
            t.printStackTrace();
        }
        if (found == false) {
            GetAlbumImageAsyncTask task = new GetAlbumImageAsyncTask(m_parent, m_smugMug, image, collection, albumKey);
            SoftReference<ICancelTask> oldTask = m_viewTaskMap.put(view.hashCode(), new SoftReference<ICancelTask>(task));
            if (oldTask != null) {
                ICancelTask taskObject = oldTask.get();
                if (taskObject != null)
                    taskObject.cancel(false);
            }
            task.execute();
        }
        
        // Fill out the text
        TextView tv = (TextView)view.findViewById(R.id.albumtext);
        tv.setTextColor(m_parent.getResources().getColor(R.color.list_text_color));
        tv.setTextSize(16);
        tv.setText(collection.getName());

        tv = (TextView)view.findViewById(R.id.albumsubtext);
        tv.setTextColor(Color.GRAY);
        tv.setTextSize(12);
        // A single album uses a fixed English word; other counts use the localized string with "#"
        // replaced by the number.
        if (count == 1)
            tv.setText(count + " album");
        else
            tv.setText(m_parent.getResources().getString(R.string.galleriescount).replace("#", "" + count));
        
        tv = (TextView)view.findViewById(R.id.albumsubtext2);
        tv.setTextColor(Color.GRAY);
        tv.setTextSize(12);
        // The counter is reused for the total photo count across every album in the category.
        count = 0;
        for (SnapAlbum album : list)
            count += ((Integer) album.get("photos")).intValue();
        if (count == 1)
            tv.setText(R.string.photocount);
        else
            tv.setText(m_parent.getResources().getString(R.string.photoscount).replace("#", "" + count));

        return view; 
    }
    
    /**
     * Marks every position of the shown list selected; persisting is optional because
     * loadDeselections calls this before applying the saved deselections.
     */
    public void selectAll(boolean persist) {
        for (int i = 0; i < m_alphaList.size(); i++)
            m_selections.put(i,  null);
        if (persist)
            saveDeselections();
    }

    public void deselectAll() {
        // Clearing all selections and saving stores the id of every shown category as deselected.
        m_selections.clear();
        saveDeselections();
    }

    public void toggleSelection(int position) {
        if (m_selections.containsKey(position))
            m_selections.remove(position);
        else
            m_selections.put(position, null);
        // Each toggle is written to preferences at once.
        saveDeselections();
    }
    
    public void loadDeselections() {
        // Starts from everything selected, then removes the categories saved as deselected.
        selectAll(false);
        load(m_parent, m_selections, m_alphaList);
    }

    /**
     * The stored value is a comma-joined list of deselected category ids, under "syncCategories"
     * plus the current user name, or the bare key when no user is set.
     */
    public static void load(Context parent, HashMap<Integer, Integer> selections, List<SnapCollection> alphaList) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(parent);
        String currentUser = prefs.getString("currentUser", null);
        String syncCategories = prefs.getString("syncCategories" + (currentUser == null ? "" : currentUser), "");
        
        if (syncCategories != null && syncCategories.length() > 0) {
            HashMap<String, Integer> map = new HashMap<String, Integer>();
            int i = 0;
            // Maps each id to its position in the given list, so saved ids not in this list are
            // ignored.
            for (SnapCollection gallery : alphaList)
                map.put(gallery.getId(), i++);
            // A value without a comma is a single id; if that id is not in the list, the lookup
            // gives null and removing a null key does nothing.
            if (syncCategories.indexOf(',') == -1) {
                Integer index = map.get(syncCategories);
                selections.remove(index);
            }
            else {
                // For "12,45" the positions of categories 12 and 45 are unselected and all others
                // stay as they were.
                StringTokenizer st = new StringTokenizer(syncCategories, ",");
                while (st.hasMoreTokens()) {
                    Integer index = map.get(st.nextToken());
                    if (index != null)
                        selections.remove(index);
                }
            }
        }
    }
    
    /**
     * Overwrites the stored list with the ids of shown categories that are not selected;
     * categories outside the current m_alphaList are not written.
     */
    public void saveDeselections() {
        String syncCategories = "";
        for (int i = 0; i < m_alphaList.size(); i++) {
            if (m_selections.containsKey(i) == false) {
                String id = m_alphaList.get(i).getId();
                if (syncCategories.length() == 0)
                    syncCategories = id;
                else
                    syncCategories += "," + id;
            }
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(m_parent);
        String currentUser = prefs.getString("currentUser", null);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("syncCategories" + (currentUser == null ? "" : currentUser), syncCategories);
        // The edit is stored through SDKHelper.commit rather than by calling commit on the editor
        // here.
        SDKHelper.commit(editor);
    }
}
