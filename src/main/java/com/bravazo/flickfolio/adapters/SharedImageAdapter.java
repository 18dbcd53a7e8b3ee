/*
 * Builds each grid or gallery cell in code as a FrameLayout around an ImageView with overlays, and
 * starts a background load when the picture isn't already cached. Subclasses supply the image view
 * setup, the cell size, the favorite lookup and the video control. A cell is a full gallery page
 * when the adapter is a GalleryListAdapter, and a thumbnail otherwise. The thumbnail branch casts
 * the host activity to ThumbnailActivity, and the gallery branch casts it to GalleryActivity.
 * filter narrows the shown list starting from m_originalImages, setImages replaces both lists, and
 * load tasks started for thumbnail hosts are tracked per cell view so that recycling a view or
 * calling cancel stops them.
 */
package com.bravazo.flickfolio.adapters;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bravazo.flickfolio.GalleryActivity;
import com.bravazo.flickfolio.R;
import com.bravazo.flickfolio.SDKHelper;
import com.bravazo.flickfolio.ThumbnailActivity;
import com.bravazo.flickfolio.ViewHolder;
import com.bravazo.flickfolio.data.SnapAlbum;
import com.bravazo.flickfolio.data.SnapImage;
import com.bravazo.flickfolio.operations.Bravazo;
import com.bravazo.flickfolio.tasks.GetAlbumImageAsyncTask;
import com.bravazo.flickfolio.tasks.GetImageAsyncTask;
import com.bravazo.flickfolio.tasks.SMBGetImageAsyncTask;
import com.bravazo.flickfolio.tasks.SMBThumbGetImageAsyncTask;
import com.bravazo.flickfolio.tasks.ThumbGetImageAsyncTask;
import com.bravazo.sharedlibrary.FavoriteUi;
import com.bravazo.sharedlibrary.PhotoUtils;
import com.bravazo.sharedlibrary.ZoomImageView;
import com.bravazo.sharedlibrary.tasks.ICancelTask;

import fr.castorflex.android.circularprogressbar.CircularProgressDrawable;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public abstract class SharedImageAdapter extends BaseAdapter {
    /**
     * Hosting activity; getView casts it to ThumbnailActivity or GalleryActivity depending on the
     * branch, so each subclass must be hosted by the matching activity type.
     */
    protected Activity m_parent = null;
    /**
     * List currently shown; getCount, getItem and getView positions all index into it, and after a
     * filter it is a separate list from m_originalImages.
     */
    private List<SnapImage> m_images = null;
    private List<SnapImage> m_originalImages = null;
    private String m_type = null;
    private SnapAlbum m_album = null;
    private Bravazo m_bravazo = null;
    /**
     * Maps a cell view's hashCode to the load task last started for it; soft references let an
     * unreferenced task be collected, and entries are written only when the host is a
     * ThumbnailActivity.
     */
    private HashMap<Integer, java.lang.ref.SoftReference<ICancelTask>> m_viewTaskMap = new HashMap<Integer, java.lang.ref.SoftReference<ICancelTask>>();
    /**
     * Lower-cased active filter text, with an empty string meaning no filter; filter compares
     * against it to skip repeated work.
     */
    private String m_filter = "";

    public SharedImageAdapter(Activity parent, Bravazo bravazo, SnapAlbum album, List<SnapImage> images, String type) {

        m_parent = parent;
        m_images = images;
        m_originalImages = m_images;
        m_album = album;
        m_type = type;
        m_bravazo = bravazo;
        // Applies the search field's current text right away, so a thumbnail screen that is not in
        // multiselect starts out already filtered.
        if (parent instanceof ThumbnailActivity && !(((ThumbnailActivity) parent).isMultiselect())) {
            EditText etFilter = (EditText) parent.findViewById(R.id.searchField);
            if (etFilter != null) {
                filter(etFilter.getText().toString());
            }
        }
    }

    /**
     * Leaves m_filter untouched and doesn't call notifyDataSetChanged, so the caller must refresh
     * the view.
     */
    public void setImages(List<SnapImage> images) {
        setImages(images, false);
    }

    /**
     * Runs on the currently shown list, so if a text filter is active its result becomes the new
     * original list.
     */
    public void filterVideos() {
        setImages(m_images, true);
    }

    public void setImages(List<SnapImage> images, boolean videosOnly) {
        // drops the videos, unless that would leave the list empty
        if (videosOnly) {
            // Example: three items, one of them a video, leaves two; if every item is a video, the
            // new list stays empty and the input list is kept as is.
            List<SnapImage> videos = new ArrayList<SnapImage>();
            for (SnapImage snapImage : images) {
                String t = (String) snapImage.get("type");
                if (!"video".equals(t)) {
                    videos.add(snapImage);
                }
            }
            if (videos.size() > 0) {
                images = videos;
            }
        }

        m_images = images;
        // Shown and original lists are set to the same list here, which removes any narrowing from
        // the items on screen.
        m_originalImages = m_images;
    }

    public List<SnapImage> getImages() {
        return (m_images);
    }

    public void setAlbum(SnapAlbum album) {
        m_album = album;
    }

    public String getFilter() {
        return (m_filter);
    }

    /**
     * Always filters from m_originalImages, so going from "ca" to "cat" doesn't compound on the
     * earlier result; "Cat" after "cat" lower-cases to the same text and changes nothing.
     */
    public void filter(String constraint) {
        String lc = constraint.toLowerCase();
        if (!lc.equals(m_filter)) {
            // Whitespace-only input such as "  " differs from the stored filter but trims to
            // empty, so the full list is restored and m_filter is reset to "".
            if (lc.trim().equals("")) {
                m_filter = "";
                m_images = m_originalImages;
            } else {
                m_filter = lc;
                m_images = ListItemAdapter.filter(m_originalImages, lc);
            }
            notifyDataSetChanged();
        }
    }

    public int getCount() {
        return m_images.size();
    }

    public Object getItem(int position) {
        return m_images.get(position);
    }

    public long getItemId(int position) {
        // Id is the item's hashCode, so it is only as distinct as SnapImage.hashCode makes it.
        return m_images.get(position).hashCode();
    }

    /**
     * Called once for every newly created ImageView, before it is hidden and tagged onto its cell.
     */
    public abstract void buildImageView(View view);

    /**
     * Sizes the outer FrameLayout; in thumbnail cells its width and height also size the ImageView
     * itself.
     */
    public abstract ViewGroup.LayoutParams getLayoutParams();

    /**
     * Looked up by the item's "id" on every bind to set the local favorite indicator.
     */
    public abstract boolean isFavorite(String id);

    /**
     * Returns the overlay for video items; getView adds it hidden and shows it once a cached
     * thumbnail has been set.
     */
    public abstract View addVideoControl(SnapImage si);

    public View getView(int position, View convertView, ViewGroup parent) {
        // When a thumbnail cell is recycled, a matching id returns it unchanged; otherwise the
        // task still registered for that view is cancelled before the view is rebound to another
        // item.
        if (convertView != null && m_parent instanceof ThumbnailActivity) {
            if (convertView.getId() == position)
                return (convertView);
            java.lang.ref.SoftReference<ICancelTask> stask = m_viewTaskMap.remove(Integer.valueOf(convertView.hashCode()));
            if (stask != null) {
                ICancelTask task = stask.get();
                if (task != null)
                    task.cancel(true);
            }
        }
        SnapImage image = m_images.get(position);
        View v = null;
        String type = (String) image.get("type");

        ImageView iv = null;

        // Tag chain used throughout: the cell's tag is the ImageView, the ImageView's tag is the
        // ViewHolder, and the TextView's tag is the video overlay.
        if (convertView == null) {
            if (this instanceof GalleryListAdapter) {
                ZoomImageView ziv = new ZoomImageView(m_parent, ((GalleryActivity) m_parent).isSlideshow(), SDKHelper.isTV(m_parent));
                iv = ziv;
            } else {
                iv = new ImageView(m_parent);
            }

            ViewHolder holder = new ViewHolder();
            iv.setTag(holder);

            TextView tv = new TextView(m_parent);
            // Text fills the cell, with 20dp margins on both sides.
            LayoutParams fillW = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT);
            fillW.leftMargin = SDKHelper.scaleToDPI(m_parent, 20);
            fillW.rightMargin = SDKHelper.scaleToDPI(m_parent, 20);
            tv.setLayoutParams(fillW);
            tv.setGravity(Gravity.CENTER);
            if (this instanceof GalleryListAdapter) {
                tv.setText("");
            } else {
                tv.setText("");
            }
            tv.setTextSize(9);
            tv.setTypeface(Typeface.MONOSPACE);
            holder.m_textView = tv;

            // Gallery page layout: the image, a centered 14sp text and a 50dp circular spinner on
            // top.
            if (this instanceof GalleryListAdapter) {
                FrameLayout layout = new FrameLayout(m_parent);
                layout.setLayoutParams(getLayoutParams());
                layout.addView(iv);
                tv.setTextSize(14);

                layout.addView(tv);


                ProgressBar loader = new ProgressBar(m_parent);
                loader.setIndeterminateDrawable(new CircularProgressDrawable.Builder(m_parent)
                        .color(m_parent.getResources().getColor(R.color.accent))
                        .sweepSpeed(1f)
                        .strokeWidth(SDKHelper.scaleToDPI(m_parent, 4))
                        .style(CircularProgressDrawable.STYLE_ROUNDED)
                        .build());
                LayoutParams params = new FrameLayout.LayoutParams(SDKHelper.scaleToDPI(m_parent, 50), SDKHelper.scaleToDPI(m_parent, 50));
                params.gravity = Gravity.CENTER;
                loader.setLayoutParams(params);
                holder.mProgress = loader;
                layout.addView(loader);
                v = layout;
            } else {
                // Thumbnail layout: FrameLayout draws later children on top, so the stacking order
                // is image, text, scrim, folder label, favorite marks, and last the selection
                // overlay.
                tv.setVisibility(View.GONE);

                FrameLayout layout = new FrameLayout(m_parent);
                layout.setPadding(0, 0, 0, 0);
                layout.setLayoutParams(getLayoutParams());
                layout.addView(iv);

                layout.addView(tv);

                iv.setLayoutParams(new FrameLayout.LayoutParams(getLayoutParams().width, getLayoutParams().height));
                View scrim = new View(m_parent);
                LayoutParams fillL = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.BOTTOM);
                scrim.setBackgroundResource(R.drawable.album_scrim);

                scrim.setLayoutParams(fillL);
                layout.addView(scrim);
                holder.mScrim = scrim;

                // A folder label is only built here if this view's first item is a folder; a
                // recycled view gets one later when it first shows a folder.
                if ("folder".equals(image.get("type"))) {
                    LayoutParams fillWBottom = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
                    TextView folderView = new TextView(m_parent);
                    folderView.setLayoutParams(fillWBottom);
                    folderView.setTextColor(Color.WHITE);
                    layout.addView(folderView);
                    holder.m_folderView = folderView;
                }

                ImageView favoriteIndicator = FavoriteUi.createThumbnailIndicator(m_parent);
                FavoriteUi.bindThumbnailIndicator(favoriteIndicator, isFavorite((String) image.get("id")));
                layout.addView(favoriteIndicator);
                holder.m_localFavoriteIndicator = favoriteIndicator;

                // Fixed 20dp mark in the top-right corner, hidden until the bind step decides
                // whether to show it.
                ImageView favorite = new ImageView(m_parent);
                int favoriteSize = SDKHelper.scaleToDPI(m_parent, 20);
                LayoutParams favoriteParams = new FrameLayout.LayoutParams(favoriteSize, favoriteSize, Gravity.TOP | Gravity.RIGHT);
                favorite.setLayoutParams(favoriteParams);
                favorite.setImageResource(R.drawable.ic_favorite_on_thumbnail);
                favorite.setVisibility(View.GONE);
                holder.m_favoriteIndicator = favorite;
                layout.addView(favorite);

                ImageView checkimage = new ImageView(m_parent);
                int defaultWidth = SDKHelper.scaleToDPI(m_parent, 36);
                // Selection overlay covers the whole cell with a translucent accent colour, with
                // the checkmark centered.
                LayoutParams checkParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                checkimage.setLayoutParams(checkParams);
                checkimage.setScaleType(ScaleType.CENTER);
                checkimage.setBackgroundColor(m_parent.getResources().getColor(R.color.accent_transparent));
                holder.m_checkBox = checkimage;
                layout.addView(checkimage);

                // In multiselect the overlay appears only for selected positions; unselected cells
                // clear the drawable and hide it.
                if (((ThumbnailActivity) m_parent).isMultiselect()) {
                    checkimage.setVisibility(View.VISIBLE);
                    if (((ThumbnailActivity) m_parent).isSelected(position)) {
                        checkimage.setImageResource(R.drawable.ic_checkmark);
                        checkimage.setVisibility(View.VISIBLE);
                    } else {
                        checkimage.setImageDrawable(null);
                        checkimage.setVisibility(View.GONE);
                    }
                } else {
                    checkimage.setVisibility(View.GONE);
                }
                v = layout;
            }

            // Video overlay starts hidden, and the holder and text view both keep a reference to
            // it.
            if ("video".equals(type)) {
                View view = addVideoControl(image);
                ((FrameLayout) v).addView(view);
                view.setVisibility(View.GONE);
                tv.setTag(view);
                holder.m_video = view;
            }

            buildImageView(iv);
            // Image stays hidden until a bitmap is set; the cell's tag points at the ImageView so
            // the recycled path can recover it.
            iv.setVisibility(View.GONE);
            v.setTag(iv);
        } else {
            // Recycled cell is reset to the loading state: text cleared, spinner shown, old bitmap
            // dropped and image hidden, so no stale picture shows while the new one loads.
            v = convertView;
            iv = (ImageView) convertView.getTag();
            ViewHolder holder = (ViewHolder) iv.getTag();
            TextView tv = holder.m_textView;
            tv.setVisibility(View.GONE);
            tv.setText("");
            if (holder.mProgress != null) {
                holder.mProgress.setVisibility(View.VISIBLE);
            }
            iv.setImageBitmap(null);
            iv.setVisibility(View.GONE);
            if (holder.m_video != null) {
                holder.m_video.setVisibility(View.GONE);
            } else if (holder.m_video == null && "video".equals(type)) {
                View view = addVideoControl(image);
                ((ViewGroup) iv.getParent()).addView(view);
                tv.setTag(view);
                holder.m_video = view;
                view.setVisibility(View.GONE);
            }
            // Favorite state is rebound because the recycled cell may now hold a different item.
            FavoriteUi.bindThumbnailIndicator(holder.m_localFavoriteIndicator, isFavorite((String) image.get("id")));

            ImageView checkimage = (holder).m_checkBox;
            if (checkimage != null) {
                if (((ThumbnailActivity) m_parent).isMultiselect()) {
                    checkimage.setVisibility(View.VISIBLE);
                    if (((ThumbnailActivity) m_parent).isSelected(position)) {
                        checkimage.setImageResource(R.drawable.ic_checkmark);
                        checkimage.setVisibility(View.VISIBLE);
                    } else {
                        checkimage.setImageDrawable(null);
                        checkimage.setVisibility(View.GONE);
                    }
                } else {
                    checkimage.setVisibility(View.GONE);
                }
            }
        }
        iv.setId(position);
        iv.setVisibility(View.GONE);

        // In the gallery, videos can't be zoomed; during a slideshow the image is shown right away
        // and the spinner is hidden.
        if (m_parent instanceof GalleryActivity) {
            if (iv instanceof ZoomImageView) {
                if ("video".equals(type)) {
                    ((ZoomImageView) iv).mAllowZoom = false;
                } else {
                    ((ZoomImageView) iv).mAllowZoom = true;
                }
            }
            if (((GalleryActivity) m_parent).isSlideshow()) {
                iv.setVisibility(View.VISIBLE);
                ViewHolder holder = (ViewHolder) iv.getTag();
                holder.m_textView.setVisibility(View.GONE);
                if (holder.mProgress != null) {
                    holder.mProgress.setVisibility(View.GONE);
                }
            }
        }

        // Stays null when nothing needs loading, for example a thumbnail found in the cache.
        ICancelTask task = null;
        // Folder cells hide the spinner and show the label, creating it on the spot when the cell
        // was first built for a non-folder.
        if ("folder".equals(image.get("type"))) {
            ViewHolder holder = (ViewHolder) iv.getTag();
            holder.m_textView.setVisibility(View.GONE);
            if (holder.mProgress != null) {
                holder.mProgress.setVisibility(View.GONE);
            }
            if (holder.m_folderView != null) {
                holder.m_folderView.setVisibility(View.VISIBLE);
            } else {
                LayoutParams fillWBottom = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
                TextView folderView = new TextView(m_parent);
                folderView.setLayoutParams(fillWBottom);
                folderView.setTextColor(Color.WHITE);
                ((ViewGroup) iv.getParent()).addView(folderView);
                holder.m_folderView = folderView;
            }
            String name = ((String) image.get("name"));
            // Example: a 25-character name becomes its first 20 characters plus "...", 23 in all;
            // names of 21 or 22 characters are kept whole and left to the single-line end
            // ellipsis.
            if (name.length() > 22) {
                name = name.substring(0, 20) + "...";
            }

            holder.m_folderView.setText(name);
            holder.m_folderView.setTextSize(12);
            holder.m_folderView.setPadding(2, 2, 2, 2);
            holder.m_folderView.setMaxLines(1);
            holder.m_folderView.setEllipsize(TextUtils.TruncateAt.END);
            if (holder.mScrim != null) {
                holder.mScrim.setVisibility(View.VISIBLE);
            }
        } else {
            // Non-folder items hide any folder label and scrim left over from an earlier folder in
            // this cell.
            ViewHolder holder = (ViewHolder) iv.getTag();
            if (holder.m_folderView != null) {
                holder.m_folderView.setVisibility(View.GONE);
            }
            if (holder.mScrim != null) {
                holder.mScrim.setVisibility(View.GONE);
            }
        }
        if (this instanceof GalleryListAdapter) {
            SnapAlbum album = m_album;
            // In a slideshow pager each position can belong to its own album, so the album is
            // taken from the pager adapter instead of m_album.
            if (((GalleryActivity) m_parent).getGallery().getAdapter() instanceof SlideshowGalleryPagerAdapter) {
                album = ((SlideshowGalleryPagerAdapter) ((GalleryActivity) m_parent).getGallery().getAdapter()).getAlbumForPosition(position);
            }
            // Network items load through the SMB task, and every other item through the plain
            // image task.
            if (PhotoUtils.isNetwork(image.m_data)) {
                task = new SMBGetImageAsyncTask(m_parent, m_bravazo, iv, album, image, m_type);
            } else {
                task = new GetImageAsyncTask(m_parent, m_bravazo, iv, album, image, m_type);
            }
        } else if (!"folder".equals(image.get("type"))) {
            ViewHolder holder = (ViewHolder) iv.getTag();
            // Star mark is shown only in contact, contact-photo, group and search albums, only for
            // items flagged "isfavorite", and never in multiselect.
            if (m_album.isContact() || m_album.isContactPhotos() || m_album.isGroup() || m_album.isSearch()) {
                Boolean isFavorite = (Boolean) image.get("isfavorite");
                if (isFavorite != null && isFavorite && !((ThumbnailActivity) m_parent).isMultiselect()) {
                    holder.m_favoriteIndicator.setVisibility(View.VISIBLE);
                } else {
                    holder.m_favoriteIndicator.setVisibility(View.GONE);
                }
            } else {
                holder.m_favoriteIndicator.setVisibility(View.GONE);
            }
            // Cache key is the filename built from the album id, the image id and whether the item
            // is local. A hit shows the bitmap at once and starts no task.
            String file = m_bravazo.getImageFilename(m_parent, (String) m_album.get("id"), (String) image.get("id"), PhotoUtils.isLocalType(image.m_data));
            Bitmap bitmap = m_bravazo.checkCache("" + file);
            boolean found = false;
            if (bitmap != null) {
                found = true;
                iv.setImageBitmap(bitmap);
                iv.setVisibility(View.VISIBLE);
                if ("video".equals((String) image.get("type"))) {
                    holder.m_video.setVisibility(View.VISIBLE);
                } else {
                    if (holder.m_video != null)
                        holder.m_video.setVisibility(View.GONE);
                }

                // Local favorite indicator is hidden in multiselect and otherwise revealed
                // alongside the cached thumbnail.
                if (((ThumbnailActivity) m_parent).isMultiselect()) {
                    holder.m_localFavoriteIndicator.setVisibility(View.GONE);
                } else {
                    FavoriteUi.revealThumbnailIndicator(holder.m_localFavoriteIndicator);
                }
            }
            TextView tv = holder.m_textView;
            if (holder.m_textView != null) {
                tv.setVisibility(View.GONE);
            }
            if (holder.mProgress != null) {
                holder.mProgress.setVisibility(View.GONE);
            }
            if (!found) {
                // On a cache miss the thumbnail task is chosen by source, SMB for network items.
                if (PhotoUtils.isNetwork(image.m_data)) {
                    task = new SMBThumbGetImageAsyncTask(m_parent, m_bravazo, iv, m_album, image, m_type, false);
                } else {
                    task = new ThumbGetImageAsyncTask(m_parent, m_bravazo, iv, m_album, image, m_type, false);
                }
            }
        }
        if (m_parent instanceof ThumbnailActivity) {
            if ("folder".equals(image.get("type"))) {
                Bitmap bitmap = null;
                if ("folder".equals(image.get("type"))) {
                    SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(m_parent);
                    String date = (String) image.get("RANDOM");

                    // With the "folderThumbnail" preference on (the default), a cached album cover
                    // is looked up using the item's "RANDOM" value. On a miss the folder icon is
                    // shown while the album task loads the cover; with the preference off, only
                    // the icon is shown and no task starts.
                    if (sharedPrefs.getBoolean("folderThumbnail", true)) {
                        bitmap = m_bravazo.checkAlbumCache(GetAlbumImageAsyncTask.getAlbumCacheKey(image), date);
                    }
                    if (bitmap != null) {
                        iv.setImageBitmap(bitmap);
                        task = null;
                    } else if (sharedPrefs.getBoolean("folderThumbnail", true)) {
                        task = new GetAlbumImageAsyncTask(m_parent, m_bravazo, iv, image.toAlbum());
                        iv.setImageResource(R.drawable.folder);
                    } else {
                        iv.setImageResource(R.drawable.folder);
                    }
                }
                ViewHolder holder = (ViewHolder) iv.getTag();
                holder.m_textView.setVisibility(View.GONE);
                if (holder.mProgress != null) {
                    holder.mProgress.setVisibility(View.GONE);
                }
                iv.setVisibility(View.VISIBLE);
            }
            // Registers this view's task, which may be null, and replaces and cancels the task
            // that was previously stored for the same view. Gallery hosts never reach this, so
            // cancel() doesn't reach their tasks.
            java.lang.ref.SoftReference<ICancelTask> stask = m_viewTaskMap.put(Integer.valueOf(v.hashCode()), new SoftReference<ICancelTask>(task));
            if (stask != null) {
                ICancelTask oldTask = stask.get();
                if (oldTask != null)
                    oldTask.cancel(true);
            }
        }

        // Task starts only after it has been registered; a failure in execute is logged, and the
        // cell is still returned.
        if (task != null) {
            try {
                task.execute();
            } catch (Throwable t) {
                Bravazo.log("exception on task.execute", t);
            }
        }
        return (v);
    }

    public void cancel() {
        // Stops each registered task that is still reachable, skips soft references already
        // cleared, then empties the map.
        for (java.lang.ref.SoftReference<ICancelTask> task : m_viewTaskMap.values()) {
            if (task != null) {
                ICancelTask ctask = task.get();
                if (ctask != null)
                    ctask.cancel(true);
            }
        }
        m_viewTaskMap.clear();
    }
}
