/*
 * Backs a list, grid or spinner of albums, folders and root photos with an array that can be
 * filtered by title. setAlbums keeps the full array in m_originalAlbums, and filter() derives
 * m_albums from it. getView binds one row and hands cover and thumbnail loads to async tasks,
 * tracked per view in m_viewTaskMap, so a recycled view cancels the load it started before.
 * Slideshow picks are held as positions in m_albums and saved to a per-tab preference as
 * comma-separated album ids; slideshowLoad maps them back to positions.
 */
package com.bravazo.flickfolio.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravazo.flickfolio.R;
import com.bravazo.flickfolio.SDKHelper;
import com.bravazo.flickfolio.SelectAlbumActivity;
import com.bravazo.flickfolio.data.SnapAlbum;
import com.bravazo.flickfolio.data.SnapImage;
import com.bravazo.flickfolio.operations.Bravazo;
import com.bravazo.flickfolio.tasks.GetAlbumImageAsyncTask;
import com.bravazo.flickfolio.tasks.ThumbGetImageAsyncTask;
import com.bravazo.sharedlibrary.LocalTabHelper;
import com.bravazo.sharedlibrary.PhotoUtils;
import com.bravazo.sharedlibrary.tasks.ICancelTask;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.StringTokenizer;

/**
 * The home screen's list of albums and folders (and the photos at the root), as list rows or, in
 * thumbnail mode, as grid cells. In slideshow mode it shows a check box per row and keeps the
 * albums picked for the tab's slideshow; in spinner mode each row is only the album's title.
 * m_slideshowSelections holds positions in m_albums as keys; the values are unused.
 */
public class AlbumListAdapter extends BaseAdapter {
    private Activity m_parent = null;
    private Bravazo m_bravazo = null;
    /**
     * The rows shown: m_originalAlbums itself when no filter is set, otherwise a new array of the
     * matches.
     */
    private SnapImage[] m_albums = null;
    private SnapImage[] m_originalAlbums = null;
    /**
     * Always lower case; empty means no filter.
     */
    private String m_filter = "";
    private boolean m_slideshow = false;
    private boolean m_spinner = false;
    /**
     * Keys are positions in m_albums, not in the unfiltered list; the values are always null.
     */
    private HashMap<Integer, Integer> m_slideshowSelections = new HashMap<Integer, Integer>();
    /**
     * Pending image loads, keyed by the hashCode of the row view they fill. The soft references
     * let the tasks be reclaimed under memory pressure, and then there is nothing left to cancel.
     */
    private HashMap<Integer, SoftReference<ICancelTask>> m_viewTaskMap = new HashMap<Integer, SoftReference<ICancelTask>>();

    public AlbumListAdapter(Activity parent, Bravazo bravazo, SnapImage[] albums) {
        this(parent, bravazo, albums, false, false);
    }

    public AlbumListAdapter(Activity parent, Bravazo bravazo, SnapImage[] albums, boolean slideshow, boolean spinner) {
        m_parent = parent;
        m_bravazo = bravazo;
        m_slideshow = slideshow;
        m_spinner = spinner;
        setAlbums(albums);
    }

    /**
     * Replaces the list and reapplies the current filter. Returns true when that already notified
     * the list of the change, so the caller needn't.
     */
    public boolean setAlbums(SnapImage[] albums) {
        m_originalAlbums = albums;
        m_albums = albums;
        String filter = m_filter;
        // The filter is cleared first so that filter() sees a change and rebuilds m_albums from
        // the new array. With an empty filter it sees no change and does not notify, and false is
        // returned.
        m_filter = "";
        filter(filter);
        return m_filter.length() > 0;
    }

    public SnapImage[] getAlbums() {
        return m_albums;
    }

    /**
     * Case-insensitive substring match on the title (albums) or the name (folders and photos).
     * Text equal to the current filter does nothing; blank text restores the full list.
     */
    public void filter(String text) {
        // Lowercasing happens before the comparison, so "Cat" after "cat" changes nothing.
        text = text.toLowerCase();
        if (!text.equals(m_filter)) {
            // Whitespace-only text such as "  " counts as blank, but a filter that isn't blank
            // keeps its spaces: " cat" matches only titles with a space before "cat".
            if (text.trim().equals("")) {
                m_filter = "";
                m_albums = m_originalAlbums;
            } else {
                m_filter = text;
                List<SnapImage> list = new ArrayList<SnapImage>();
                for (SnapImage album : m_originalAlbums) {
                    String title = getTitle(album);
                    // Items with neither a title nor a name never match a filter that isn't blank.
                    if (title != null && title.toLowerCase().contains(text))
                        list.add(album);
                }
                m_albums = list.toArray(new SnapImage[list.size()]);
            }
            notifyDataSetChanged();
        }
    }

    private static String getTitle(SnapImage album) {
        String title = (String) album.get("title");
        // When both are set, the title wins.
        return title != null ? title : (String) album.get("name");
    }

    public int getCount() {
        return m_albums.length;
    }

    public Object getItem(int position) {
        return m_albums[position];
    }

    public long getItemId(int position) {
        return m_albums[position].hashCode();
    }

    /** Cancels every thumbnail load still pending for a row. */
    public void cancel() {
        for (SoftReference<ICancelTask> task : m_viewTaskMap.values()) {
            // A reference whose task was already reclaimed yields null and is skipped.
            ICancelTask taskObject = task == null ? null : task.get();
            if (taskObject != null)
                taskObject.cancel(true);
        }
        m_viewTaskMap.clear();
    }

    private void cancelFor(View view) {
        // Removing the entry first means a view that starts no new load leaves nothing behind to
        // cancel later.
        SoftReference<ICancelTask> task = m_viewTaskMap.remove(view.hashCode());
        ICancelTask taskObject = task == null ? null : task.get();
        if (taskObject != null)
            taskObject.cancel(false);
    }

    public View getView(int position, View view, ViewGroup parent) {
        SnapImage album = m_albums[position];
        // Spinner rows are plain text views and never load an image, so they skip task tracking; a
        // recycled view of any other kind is replaced.
        if (m_spinner) {
            if (!(view instanceof TextView))
                view = LayoutInflater.from(m_parent).inflate(android.R.layout.simple_list_item_1, parent, false);
            ((TextView) view).setText(getTitle(album));
            return view;
        }
        // A recycled view first cancels the load still pending for the row it showed before.
        if (view != null)
            cancelFor(view);
        // The grid layout is used only on SelectAlbumActivity, outside slideshow mode, when
        // thumbnails are switched on.
        boolean thumbnails = LocalTabHelper.isThumbnails(m_parent) && !m_slideshow && m_parent instanceof SelectAlbumActivity;
        // Thumbnail cells carry R.id.caption and list rows don't, so a view of the other kind is
        // inflated again rather than reused.
        if (view == null || (view.findViewById(R.id.caption) != null) != thumbnails) {
            LayoutInflater inflater = (LayoutInflater) m_parent.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(thumbnails ? R.layout.albumthumbnail : R.layout.album, null);
        }
        view.setId(position);
        ImageView image = (ImageView) view.findViewById(R.id.albumimage);
        // Cleared first so that a recycled view doesn't keep showing the previous album's image
        // while the new one is found.
        image.setImageBitmap(null);
        if (thumbnails) {
            int columnWidth = ((SelectAlbumActivity) m_parent).getColumnWidth();
            // Cells are 4:3, so a column width of 200 px gives an image 150 px high; the cast
            // drops fractions.
            image.setLayoutParams(new FrameLayout.LayoutParams(columnWidth, (int) (columnWidth * .75)));
            TextView tv = (TextView) view.findViewById(R.id.caption);
            tv.setTextColor(Color.WHITE);
            tv.setText(getTitle(album));
        } else {
            CheckBox checkbox = (CheckBox) view.findViewById(R.id.check);
            if (m_slideshow) {
                checkbox.setVisibility(View.VISIBLE);
                // The box only reflects the selection and takes no clicks or focus, so a tap
                // reaches the row instead.
                checkbox.setChecked(m_slideshowSelections.containsKey(position));
                checkbox.setClickable(false);
                checkbox.setFocusable(false);
            } else {
                checkbox.setVisibility(View.GONE);
            }
            TextView tv = (TextView) view.findViewById(R.id.albumtext);
            tv.setTextColor(m_parent.getResources().getColor(R.color.list_text_color));
            tv.setText(getTitle(album));
            tv = (TextView) view.findViewById(R.id.albumsubtext);
            tv.setTextColor(Color.GRAY);
            Object photos = album.get("photos");
            // The count line appears only when "photos" is an Integer; with any other value, or
            // none, it is hidden.
            if (photos instanceof Integer) {
                int count = (Integer) photos;
                // One photo uses the singular string; any other count, including 0, is put in
                // place of "#" in the plural string.
                if (count == 1)
                    tv.setText(R.string.photocount);
                else
                    tv.setText(m_parent.getResources().getString(R.string.photoscount).replace("#", "" + count));
                tv.setVisibility(View.VISIBLE);
            } else {
                tv.setVisibility(View.GONE);
            }
            view.findViewById(R.id.albumsubtext2).setVisibility(View.GONE);
        }
        loadImage(view, image, album);
        return view;
    }

    /**
     * Shows the album's cover from the cache or starts its load; a photo at the root gets its
     * thumbnail the same way.
     */
    private void loadImage(View view, ImageView image, SnapImage album) {
        ICancelTask task = null;
        // Albums and folders go through the album cover cache, which is given their "RANDOM" value
        // along with the key; everything else is treated as a photo at the root.
        if (album instanceof SnapAlbum || album.isAlbum()) {
            Bitmap bitmap = null;
            try {
                bitmap = m_bravazo.checkAlbumCache(GetAlbumImageAsyncTask.getAlbumCacheKey(album), (String) album.get("RANDOM"));
            } catch (Throwable t) {
                Bravazo.log("", t);
            }
            if (bitmap != null)
                image.setImageBitmap(bitmap);
            else {
                // The folder icon stays in place until the load task sets the cover.
                image.setImageResource(R.drawable.folder);
                task = new GetAlbumImageAsyncTask(m_parent, m_bravazo, image, album instanceof SnapAlbum ? (SnapAlbum) album : album.toAlbum());
            }
        } else {
            // Root photos have no real album, so a SnapAlbum with id "root" serves as their
            // container for the file name and the thumbnail task.
            SnapAlbum root = new SnapAlbum();
            root.put("id", "root");
            String file = m_bravazo.getImageFilename(m_parent, "root", (String) album.get("id"), PhotoUtils.isLocalType(album.m_data));
            Bitmap bitmap = m_bravazo.checkCache("" + file);
            if (bitmap != null)
                image.setImageBitmap(bitmap);
            else
                task = new ThumbGetImageAsyncTask(m_parent, m_bravazo, image, root, album, "thumbnail", false);
        }
        if (task != null) {
            // A previous task stored under the same view hash is cancelled, so at most one tracked
            // load fills a view.
            SoftReference<ICancelTask> oldTask = m_viewTaskMap.put(view.hashCode(), new SoftReference<ICancelTask>(task));
            ICancelTask oldTaskObject = oldTask == null ? null : oldTask.get();
            if (oldTaskObject != null)
                oldTaskObject.cancel(false);
            try {
                // A failing execute is logged; its entry stays in the map until it is replaced or
                // cancelled.
                task.execute();
            } catch (Throwable t) {
                Bravazo.log("exception on task.execute", t);
            }
        }
    }

    /** Ticks the albums picked for the active tab's slideshow. */
    public void slideshowLoad() {
        // Uses m_albums, so while a filter is set the picks map to positions among the filtered
        // rows.
        slideshowLoad(m_parent, m_slideshowSelections, m_albums, LocalTabHelper.activeTab(m_parent));
    }

    private static String slideshowVariable(Context context, int tab) {
        // Each tab has its own preference, named by the tab's select-album variable plus "Ids".
        return LocalTabHelper.selectAlbumVariable(context, tab) + "Ids";
    }

    /**
     * Puts into selection the positions in albums of the albums picked for the tab's slideshow.
     * Stored ids that match no album are ignored.
     */
    public static void slideshowLoad(Context context, HashMap<Integer, Integer> selection, SnapImage[] albums, int tab) {
        // An unset or empty preference leaves selection unchanged; this method only adds entries
        // and never removes them.
        String ids = PreferenceManager.getDefaultSharedPreferences(context).getString(slideshowVariable(context, tab), "");
        if (ids.length() == 0)
            return;
        HashMap<String, Integer> map = new HashMap<String, Integer>();
        // If two albums share an id, the later position wins.
        for (int i = 0; i < albums.length; i++)
            map.put((String) albums[i].get("id"), i);
        StringTokenizer st = new StringTokenizer(ids, ",");
        while (st.hasMoreTokens()) {
            Integer index = map.get(st.nextToken());
            if (index != null)
                selection.put(index, null);
        }
    }

    private void slideshowSave() {
        // Builds a comma-separated id list in row order: picks at rows 0 and 2 with ids a and c
        // store "a,c", and no picks store an empty string.
        String ids = "";
        for (int i = 0; i < m_albums.length; i++) {
            if (m_slideshowSelections.containsKey(i))
                ids += (ids.length() == 0 ? "" : ",") + m_albums[i].get("id");
        }
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(m_parent).edit();
        editor.putString(slideshowVariable(m_parent, LocalTabHelper.activeTab(m_parent)), ids);
        SDKHelper.commit(editor);
    }

    public void slideshowToggleSelection(int position) {
        if (m_slideshowSelections.containsKey(position))
            m_slideshowSelections.remove(position);
        else
            m_slideshowSelections.put(position, null);
        // Every toggle is written to the preferences at once.
        slideshowSave();
    }

    public void slideshowSelectAll(boolean persist) {
        for (int i = 0; i < m_albums.length; i++)
            m_slideshowSelections.put(i, null);
        // With persist false the change lives only in memory until the next save, such as the next
        // toggle.
        if (persist)
            slideshowSave();
    }

    public void slideshowDeselectAll(boolean persist) {
        // Clearing and then saving stores an empty string, which slideshowLoad treats as no picks.
        m_slideshowSelections.clear();
        if (persist)
            slideshowSave();
    }
}
