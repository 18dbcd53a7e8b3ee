package com.bravazo.flickfolio;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bravazo.flickfolio.adapters.SlideshowGalleryPagerAdapter;
import com.bravazo.flickfolio.data.SnapAlbum;
import com.bravazo.flickfolio.data.SnapImage;
import com.bravazo.flickfolio.operations.SnapAlbumOperations;
import com.bravazo.flickfolio.operations.Bravazo;
import com.bravazo.flickfolio.tasks.AddGroupLoadAsyncTask;
import com.bravazo.flickfolio.tasks.FollowAsyncTask;
import com.bravazo.sharedlibrary.SystemUtils;
import java.util.ArrayList;
import java.util.List;

public class GalleryActivity extends CastActivity implements IProgress, IRefresh, ITagFilterActivity,
    IMediaScanner, ActivityCompat.OnRequestPermissionsResultCallback {

    private Bravazo m_bravazo = null;
    private SnapAlbum m_snapAlbum = null;
    private GalleryWidget m_gallery = null;
    private ImageButton m_favoriteButton = null;
    private View m_bottomToolbar = null;
    private ImageButton m_bottomShareButton = null;
    private ImageButton m_bottomFavoriteButton = null;
    private ImageButton m_bottomInfoButton = null;
    private ImageButton m_bottomDeleteButton = null;
    public boolean m_overlayDisplayed = false;
    private MaterialDialog m_progressDialog = null;
    private int mBottomToolbarBasePaddingBottom = -1;
    public boolean mEdgeToEdge = false;

    /**
     * Configures bottom toolbar visibility rules.
     *
     * <p>The bottom toolbar is not shown on TV form factors or in slideshow mode.
     */
    private void updateBottomToolbarVisibility() {
        // With no toolbar, this returns before the inset update, so the content root's margin is
        // left as it was.
        if (m_bottomToolbar == null) {
            return;
        }

        // The toolbar shows only while the overlay is displayed, and never on TV or during a
        // slideshow. Every button below is hidden whenever the toolbar is hidden.
        boolean show = !SDKHelper.isTV(this) && m_overlayDisplayed && !isSlideshow();
        m_bottomToolbar.setVisibility(show ? View.VISIBLE : View.GONE);

        // Fine-grained visibility for individual bottom toolbar actions.
        if (m_bottomShareButton != null) {
            m_bottomShareButton.setVisibility((show && !SDKHelper.isTV(this)) ? View.VISIBLE : View.GONE);
        }
        if (m_bottomFavoriteButton != null) {
            m_bottomFavoriteButton.setVisibility(show ? View.VISIBLE : View.GONE);
        }

        if (m_bottomInfoButton != null) {
            m_bottomInfoButton.setVisibility(show ? View.VISIBLE : View.GONE);
        }

        // Delete is only shown when this action can actually work in the current context.
        if (m_bottomDeleteButton != null) {
            boolean allowDelete  = canShowBottomDeleteAction();
            m_bottomDeleteButton.setVisibility((show && allowDelete) ? View.VISIBLE : View.GONE);
        }

        // This must run after the visibility changes above, because the inset and content margin
        // calculations read the toolbar's current visibility.
        updateBottomToolbarInsets();
    }

    private void updateBottomToolbarInsets() {
        int iconSize = getResources().getDimensionPixelSize(2131165431);
        int systemInset = 0;

        if (m_bottomToolbar != null) {
            // The toolbar's own bottom padding is captured once, on the first call, with -1
            // meaning not yet captured. Later calls overwrite that padding with base plus inset,
            // so reading it again would add the inset a second time on each pass.
            if (mBottomToolbarBasePaddingBottom < 0) {
                mBottomToolbarBasePaddingBottom = m_bottomToolbar.getPaddingBottom();
            }

            // The system bar inset is added only when drawing edge to edge and the toolbar is
            // visible. Otherwise it is 0.
            systemInset = (mEdgeToEdge && m_bottomToolbar.getVisibility() == View.VISIBLE) ? SystemUtils.bottomEdgePadding(m_bottomToolbar) : 0;
            // For example, a base padding of 8, an icon size of 48 and an inset of 24 give a
            // toolbar height of 80 px.
            int newHeight = mBottomToolbarBasePaddingBottom + iconSize + systemInset;
            ViewGroup.LayoutParams lp = m_bottomToolbar.getLayoutParams();
            // The layout params are reapplied only when the height actually changes, so repeated
            // calls with the same values do not trigger a new layout pass.
            if (lp != null && lp.height != newHeight) {
                lp.height = newHeight;
                m_bottomToolbar.setLayoutParams(lp);
            }

            // The bottom padding carries the inset, so the icon row keeps its height above the
            // system bar area included in the toolbar height.
            m_bottomToolbar.setPadding(m_bottomToolbar.getPaddingLeft(), m_bottomToolbar.getPaddingTop(), m_bottomToolbar.getPaddingRight(), mBottomToolbarBasePaddingBottom + systemInset);
        }

        View contentRoot = findViewById(R.id.root_layout);
        if (contentRoot != null && contentRoot.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams)contentRoot.getLayoutParams();
            // The content margin leaves out the system inset and uses only base padding plus icon
            // size, or 0 when the toolbar is hidden. It is never smaller than the larger side
            // margin. For example, with side margins of 16 and a hidden toolbar the margin is 16;
            // with the toolbar visible, base 8 and icon 48, it is 56.
            int newBottomMargin = 0;
            if (m_bottomToolbar != null && m_bottomToolbar.getVisibility() == View.VISIBLE) {
                newBottomMargin = mBottomToolbarBasePaddingBottom + iconSize;
            }

            // Ensure the gallery content is not obscured by the bottom toolbar
            lp.bottomMargin = Math.max(Math.max(lp.leftMargin, lp.rightMargin), newBottomMargin);
            contentRoot.setLayoutParams(lp);
        }
    }

    /**
     * Delete needs a gallery, an album and a selected item. It is refused when the "readonly"
     * preference is set (default false), on TV, for other users' albums, and for contact, group or
     * search albums.
     */
    private boolean canShowBottomDeleteAction() {
        if (m_gallery == null || m_snapAlbum == null || m_gallery.getSelectedItem() == null) {
            return false;
        }
        if (PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getBoolean("readonly", false)) {
            return false;
        }
        if (SDKHelper.isTV(this)) {
            return false;
        }
        if (SnapAlbumOperations.isOtherAlbum(m_snapAlbum)) {
            return false;
        }
        if (m_snapAlbum.isContact() || m_snapAlbum.isGroup() || m_snapAlbum.isSearch()) {
            return false;
        }
        return true;
    }

    /**
     * Updates the favorite state for the currently displayed image.
     *
     * <p>The UI updates immediately and then the favorite operation is triggered.
     */
    public void toggleFavorite() {
        // This assumes a selected item and a favorite button exist. Neither is checked for null
        // here.
        SnapImage image = (SnapImage)m_gallery.getSelectedItem();

        if (SDKHelper.isConnected(this)) {
            // A missing or null "isfavorite" counts as not favorite, so the toggle makes the image
            // a favorite.
            Boolean favorite = (Boolean) image.get("isfavorite");
            boolean makeFav = true;
            if (favorite != null && favorite) {
                // The icon and the image's own flag change before makeFavorite is called, so the
                // image passed along already carries the new state.
                m_favoriteButton.setImageResource(R.drawable.ic_star);
                image.put("isfavorite", false);
                makeFav = false;
            }
            else {
                m_favoriteButton.setImageResource(R.drawable.ic_star_filled);
                image.put("isfavorite", true);
            }
            ImageContextMenu.makeFavorite(this, m_bravazo, m_snapAlbum, image, makeFav);

            // The refresh result is set as soon as the request is issued, without waiting for its
            // outcome. When offline, nothing changes and only the error dialog is shown.
            setResult(Constants.RESULT_REFRESH);
        } else
            Constants.showOKDialog(this, R.string.app_name, R.string.error_internet);
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onContextItemSelected(android.view.MenuItem)
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        return handleContextSelection(id);
    }

    /**
     * Handles item selections from the gallery's context menu.
     */
    public boolean handleContextSelection(int id) {
        // get the selected item out of the gallery
        SnapImage image = null;
        List<SnapImage> images = null;
        // Each case reads the selected item when the action is chosen. True means handled; unknown
        // ids fall through to false so the framework can keep dispatching.
        switch(id) {
            case R.id.add:
                image = (SnapImage)m_gallery.getSelectedItem();
                images = new ArrayList<SnapImage>(1);
                images.add(image);
                ImageContextMenu.add(this, m_bravazo, m_snapAlbum, images);
                return true;
            case R.id.addgroup:
                image = (SnapImage)m_gallery.getSelectedItem();
                images = new ArrayList<SnapImage>(1);
                images.add(image);
                // Only one dialog reference is kept: each action that returns or shows a dialog
                // overwrites m_progressDialog.
                m_progressDialog = MyProgressDialog.show(this, getResources().getString(R.string.app_name), getResources().getString(R.string.loading), true, false);
                new AddGroupLoadAsyncTask(this, m_bravazo, images).execute();
                return true;
            case R.id.move:
                image = (SnapImage)m_gallery.getSelectedItem();
                images = new ArrayList<SnapImage>(1);
                images.add(image);
                ImageContextMenu.move(this, m_bravazo, m_snapAlbum, images);
                // The refresh result is set right after the move is started, whatever its result.
                this.setResult(Constants.RESULT_REFRESH);
                return true;
            case R.id.save:
                onSave();
                return true;
            case R.id.wallpaper:
                onSetWallpaper();
                return true;
            case R.id.send:
                image = (SnapImage)m_gallery.getSelectedItem();
                m_progressDialog = ImageContextMenu.sendImage(this, m_bravazo, m_snapAlbum, image);
                return true;
            case R.id.sendurl:
                image = (SnapImage)m_gallery.getSelectedItem();
                ImageContextMenu.sendImageURL(this, m_bravazo, m_snapAlbum, image);
                return true;
            case R.id.delete:
                image = (SnapImage)m_gallery.getSelectedItem();
                ImageContextMenu.delete(this, m_bravazo, false, (String)image.get("id"), image);
                this.setResult(Constants.RESULT_REFRESH);
                return true;
            case R.id.favorite:
            case R.id.removefavorite:
            	toggleFavorite();
            	return true;
            case R.id.comments:
                image = (SnapImage)m_gallery.getSelectedItem();
                m_progressDialog = ImageContextMenu.showImageComments(this, m_bravazo, m_snapAlbum, image);
                return true;
            case R.id.details:
                image = (SnapImage)m_gallery.getSelectedItem();
                m_progressDialog = ImageContextMenu.showImageInfo(this, m_bravazo, m_snapAlbum, image);
                return true;
            case R.id.editcaption:
                image = (SnapImage)m_gallery.getSelectedItem();
                m_progressDialog = ImageContextMenu.editImageInfo(this, m_bravazo, m_snapAlbum, image);
                return true;
            case R.id.viewweb:
                image = (SnapImage)m_gallery.getSelectedItem();
                ImageContextMenu.viewWeb(this, m_bravazo, m_snapAlbum, image);
                return true;
            case R.id.showmap:
                images = new ArrayList<SnapImage>(1);
                images.add((SnapImage)m_gallery.getSelectedItem());
                Intent mapIntent = new Intent(this, GoogleMapActivity.class);
                mapIntent.putExtra("image", images.toArray(new SnapImage[images.size()]));
                mapIntent.putExtra("album", m_snapAlbum);
                mapIntent.putExtra("account", m_bravazo.getAccount());
                startActivity(mapIntent);
                return true;

            case R.id.whofavorited:
                image = (SnapImage)m_gallery.getSelectedItem();
                m_progressDialog = ImageContextMenu.showFavorited(this, m_bravazo, m_snapAlbum, image);
                return true;

            case R.id.createset:
                Intent intent1 = new Intent();
                intent1.setClass(this, CreateAlbumActivity.class);
                intent1.putExtra("account", m_bravazo.getAccount());
                image = (SnapImage)m_gallery.getSelectedItem();
                intent1.putExtra("image", image);
                // The file name takes two steps: the "image" URL is built from the album URL for
                // the image's farm, then mapped through getImageFileURL.
                String filename = (String)image.getURLForType(this, m_snapAlbum.getURL((String)image.get("farm")), "image");
                filename = m_bravazo.getImageFileURL(this, (String)m_snapAlbum.get("id"), image, filename, false);
                intent1.putExtra("filename", filename);
                startActivity(intent1);
                return true;
            case R.id.follow:
                // This is final so the dialog callback can read the image that was selected when
                // the dialog opened, even if the selection changes later.
                final SnapImage followImage = (SnapImage)m_gallery.getSelectedItem();
                MaterialDialog dialog = new MaterialDialog.Builder(this)
                    .title(R.string.follow)
                    .content("Are you sure you want to follow " + followImage.get("ownername") + "?")
                    .positiveText(R.string.dialog_yes)
                    .positiveFocus(true)
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(final MaterialDialog dialog, final DialogAction which) {
                            m_progressDialog = MyProgressDialog.show(GalleryActivity.this, getString(R.string.follow), getString(R.string.adding), true, false);
                            new FollowAsyncTask(GalleryActivity.this, m_bravazo, (String) followImage.get("owner"), true).execute();
                        }
                    }).negativeText(R.string.dialog_no)
                    .build();
                // The window background is replaced after build() and before show().
                dialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog_corners);
                dialog.show();
                return true;

            case R.id.viewfavorites:
                intent1 = new Intent();
                intent1.setClass(this, ThumbnailActivity.class);
                intent1.putExtra("account", m_bravazo.getAccount());
                SnapAlbum favorites = new SnapAlbum();
                favorites.put("contact", true);
                favorites.put("favorites", true);
                SnapImage selected = (SnapImage)m_gallery.getSelectedItem();
                favorites.put("username", selected.get("ownername"));
                favorites.put("owner", selected.get("owner"));
                // An owner "abc" gives the id "abcfavorites", which keeps it apart from the plain
                // stream album below, whose id is just the owner.
                favorites.put("id", selected.get("owner") + "favorites");

                intent1.putExtra("album", favorites);
                startActivity(intent1);
                return true;
            case R.id.viewstream:
                intent1 = new Intent();
                intent1.setClass(this, ThumbnailActivity.class);
                intent1.putExtra("account", m_bravazo.getAccount());
                SnapAlbum contacts = new SnapAlbum();
                contacts.put("contact", true);
                selected = (SnapImage)m_gallery.getSelectedItem();
                contacts.put("username", selected.get("ownername"));
                contacts.put("id", selected.get("owner"));

                intent1.putExtra("album", contacts);
                startActivity(intent1);
                return true;
            default:
        }

        return false;
    }

    /**
     * Shows details for the currently selected image.
     */
    public void showSelectedImageInfo() {
        if (m_gallery == null || m_bravazo == null || m_snapAlbum == null) {
            return;
        }
        SnapImage image = (SnapImage)m_gallery.getSelectedItem();
        if (image == null) {
            return;
        }
        m_progressDialog = ImageContextMenu.showImageInfo(this, m_bravazo, m_snapAlbum, image);
    }

    /* (non-Javadoc)
     * @see androidx.core.app.ActivityCompat.OnRequestPermissionsResultCallback#onRequestPermissionsResult(int, java.lang.String[], int[])
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Request codes 1 (save) and 2 (wallpaper) must match those passed to requestPermissions
        // in onSave and onSetWallpaper. A denial or cancellation does nothing.
        if (requestCode == 1) {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                onSavePermission();
            }
        }
        if (requestCode == 2) {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                onSetWallpaperPermission();
            }
        }
    }

    /**
     * Requests wallpaper permission (if needed) and applies wallpaper from the current image.
     */
    public void onSetWallpaper() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.SET_WALLPAPER) == PackageManager.PERMISSION_GRANTED) {
            onSetWallpaperPermission();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.SET_WALLPAPER}, 2);
        }
    }

    /**
     * Called after wallpaper permission is granted; (re)reads the selected image and applies it.
     */
    public void onSetWallpaperPermission() {
        // The selection is read again at this point, so after a permission prompt it may differ
        // from the image selected when the request was made.
        SnapImage image = (SnapImage)m_gallery.getSelectedItem();
        m_progressDialog = WallpaperManager.setWallpaper(this, m_bravazo, m_snapAlbum, image);
    }

    /**
     * Saves the currently displayed image to storage.
     *
     * <p>Android version differences:
     * <ul>
     *   <li>Android 10+ (API 29): no runtime storage permission is requested.</li>
     *   <li>Older Android: requires {@link Manifest.permission#WRITE_EXTERNAL_STORAGE} at runtime.</li>
     * </ul>
     */
    public void onSave() {
    	// On API 29 and above, the permission check is skipped entirely.
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q || ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
    		onSavePermission();
    	} else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, }, 1);
    	}
    }

    /**
     * Called after storage permission is granted (or directly on Android 10+).
     */
    public void onSavePermission() {
        SnapImage image = (SnapImage)m_gallery.getSelectedItem();
        m_progressDialog = ImageContextMenu.saveImage(this, m_bravazo, m_snapAlbum, image);
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        try {
            // If inflating the cast menu or creating the cast button throws, the non-cast menu is
            // inflated instead.
            if (!shouldUseCastMenu()) {
                inflater.inflate(R.menu.gallerymenu_noncast, menu);
            } else {
                inflater.inflate(R.menu.gallerymenu, menu);
                createCastButton(menu);
            }
        }
        catch (Throwable ex) {
            Bravazo.log("error creating cast containing menu", ex);
            inflater.inflate(R.menu.gallerymenu_noncast, menu);
        }
        // For TV form factors, keep all menu items out of the top app bar.
        if (SDKHelper.isTV(this)) {
            // On TV, every item is forced into the overflow.
            for (int i = 0; i < menu.size(); i++) {
                menu.getItem(i).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
            }
        }
        return true;
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onPrepareOptionsMenu(android.view.Menu)
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        prepareCastButton(menu);
        if (getGallery() != null && getGallery().getAdapter() instanceof SlideshowGalleryPagerAdapter) {
        }
        // Both menu resources must define every id looked up with findItem below; findItem returns
        // null for a missing id, which would throw here. Without tapToStop, a slideshow hides
        // overflow and refresh.
        if (!PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getBoolean("tapToStop", false) && isSlideshow()) {
            menu.findItem(R.id.overflow).setVisible(false);
            menu.findItem(R.id.refresh).setVisible(false);
        }
        if (isSlideshow()) {
            menu.findItem(R.id.slideshow).setIcon(R.drawable.ic_pause);
            menu.findItem(R.id.slideshow).setTitle(R.string.slideshow_pause);
            menu.findItem(R.id.send).setVisible(false);
        } else {
            menu.findItem(R.id.slideshow).setIcon(R.drawable.ic_slideshow2);
            menu.findItem(R.id.slideshow).setTitle(R.string.menu_slideshow);
            // Send/share should not be shown on TV form factors
            menu.findItem(R.id.send).setVisible(!SDKHelper.isTV(this));
        }
        // These items are hidden in every mode, after the slideshow-dependent settings above.
        menu.findItem(R.id.filter).setVisible(false);
        menu.findItem(R.id.tagfilter).setVisible(false);
        menu.findItem(R.id.settings).setVisible(false);
        menu.findItem(R.id.send).setVisible(false);

        return super.onPrepareOptionsMenu(menu);
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        return handleOptionSelected(id);
    }

    /**
     * Reorders actions within the bottom sheet for TV-specific layout.
     * Resulting order: Zoom, Favorite, Info, Slideshow.
     */
    private void reorderGalleryBottomSheetForTV(ViewGroup list) {
        // The order of calls matters: each item is placed before the one moved just before it,
        // building the sequence backwards from Slideshow.
        moveBottomSheetItemBefore(list, R.id.action_info, R.id.action_startslideshow);
        moveBottomSheetItemBefore(list, R.id.action_favorite, R.id.action_info);
        moveBottomSheetItemBefore(list, R.id.action_zoom, R.id.action_favorite);
    }

    /**
     * Moves a bottom sheet item to be positioned before a specific target item.
     *
     * @param list   The parent ViewGroup containing the items
     * @param itemId The ID of the item to move
     * @param beforeId The ID of the item to position before
     */
    private void moveBottomSheetItemBefore(ViewGroup list, int itemId, int beforeId) {
        View item = list.findViewById(itemId);
        View before = list.findViewById(beforeId);
        // Nothing moves when either view is missing or both ids find the same view.
        if (item == null || before == null || item == before) {
            return;
        }
        list.removeView(item);
        // The index is looked up after removal, because removing the item can shift the target's
        // position. findViewById also searches nested views; if the target is not a direct child,
        // the index is -1 and the item is appended at the end.
        int beforeIndex = list.indexOfChild(before);
        if (beforeIndex >= 0) {
            list.addView(item, beforeIndex);
        } else {
            list.addView(item);
        }
    }
}
