package com.bravazo.flickfolio;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import androidx.core.app.ActivityCompat;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.bravazo.flickfolio.adapters.SlideshowGalleryPagerAdapter;
import com.bravazo.flickfolio.data.SnapAlbum;
import com.bravazo.flickfolio.data.SnapImage;
import com.bravazo.flickfolio.operations.SnapAlbumOperations;
import com.bravazo.flickfolio.operations.Bravazo;
import com.bravazo.flickfolio.tasks.SMBThumbGetImageAsyncTask;
import com.bravazo.flickfolio.tasks.ThumbGetImageAsyncTask;
import com.bravazo.sharedlibrary.Analytics;
import com.bravazo.sharedlibrary.GalleryFavoriteController;
import com.bravazo.sharedlibrary.IAP;
import com.bravazo.sharedlibrary.PhotoUtils;
import com.bravazo.sharedlibrary.ZoomImageView;
import java.io.File;

/**
 * Full-screen photo gallery for one album, with an overflow bottom sheet whose items are shown or
 * hidden by device type, image location, album kind and preferences.
 */
public class GalleryActivity extends CastActivity implements IProgress, IRefresh, ITagFilterActivity, IMediaScanner, ActivityCompat.OnRequestPermissionsResultCallback {
    private Bravazo m_bravazo = null;
    private SnapAlbum m_snapAlbum = null;
    private GalleryWidget m_gallery = null;
    private GalleryFavoriteController mGalleryFavoriteController = null;
    private BottomSheetDialog mGalleryBottomSheetDialog = null;

    /**
     * Dispatches menu and sheet actions by id. It returns false only for ids it does not know;
     * every case listed here reports true.
     */
    public boolean handleOptionSelected(int id) {
        switch (id) {
            case R.id.overflow: {
                // Guards against stacking a second sheet while one is open. The field is set only
                // just before show() and cleared by the dismiss listener, so the next overflow
                // press after a dismissal builds a fresh sheet.
                if (mGalleryBottomSheetDialog != null) {
                    return true;
                }
                final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                final BottomSheetDialog dialog = new BottomSheetDialog(this, R.style.BottomSheetDialog);
                final View layout = getLayoutInflater().inflate(R.layout.gallery_bottomsheet, null);
                // Calibration applies only on TV; elsewhere the padding stays at zero. For
                // example, a stored calibrate of 10 pads all four sides by 12 px.
                int calibrate = 0;
                if (SDKHelper.isTV(this)) {
                    calibrate = prefs.getInt("calibrate", 0);
                    layout.setPadding(calibrate + 2, calibrate + 2, calibrate + 2, calibrate + 2);
                    View base = layout.findViewById(R.id.nested_layout);
                    if (base instanceof ViewGroup) {
                        ((ViewGroup) base).setPadding(SDKHelper.scaleToDPI(this, 8), 0, SDKHelper.scaleToDPI(this, 8), 0);
                        // Reordering runs after the inner padding is set and only when the nested
                        // layout really is a ViewGroup.
                        reorderGalleryBottomSheetForTV((ViewGroup) base);
                    }
                }
                // With nothing selected the method reports the id as handled but shows nothing.
                // The dialog built above is dropped without being stored.
                SnapImage image = (SnapImage) m_gallery.getSelectedItem();
                if (null == image) {
                    return true;
                }
                BottomSheetItem action_favorite = layout.findViewById(R.id.action_favorite);
                boolean isFavoriteAction = SDKHelper.isTV(this);
                action_favorite.setVisibility(isFavoriteAction ? View.VISIBLE : View.GONE);
                if (isFavoriteAction) {
                    // Binds the controller to the current image before reading isFavorite, so the
                    // icon and label reflect this photo. A null controller counts as not favorite.
                    bindSelectedFavorite();
                    boolean isFavorite = mGalleryFavoriteController != null && mGalleryFavoriteController.isFavorite();
                    action_favorite.setImageResource(isFavorite ? 2131231585 : 2131231586);
                    action_favorite.setText(getString(isFavorite ? com.bravazo.sharedlibrary.R.string.shared_unfavorite_action : com.bravazo.sharedlibrary.R.string.shared_favorite_action));
                    action_favorite.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            if (mGalleryFavoriteController != null) {
                                mGalleryFavoriteController.toggleFavorite();
                            }
                            dialog.dismiss();
                        }
                    });
                }

                String caption = (String) image.get("title");
                // Only a null title hides the header; an empty title still shows it.
                if (null != caption) {
                    layout.findViewById(R.id.bottom_sheet_header).setVisibility(View.VISIBLE);
                    TextView labelView = layout.findViewById(R.id.bottom_sheet_header_title);
                    labelView.setText(caption);
                    ImageView icon = layout.findViewById(R.id.bottom_sheet_header_icon);
                    // The header icon starts blank until the thumbnail task fills it. Network
                    // images use the SMB task and the rest use the regular one. Any throwable is
                    // logged and swallowed, so a failed thumbnail never stops the sheet from
                    // opening.
                    icon.setImageBitmap(null);
                    try {
                        (PhotoUtils.isNetwork(image.m_data)
                                ? new SMBThumbGetImageAsyncTask(GalleryActivity.this, m_bravazo, icon, m_snapAlbum, image, "thumbnail", true)
                                : new ThumbGetImageAsyncTask(GalleryActivity.this, m_bravazo, icon, m_snapAlbum, image, "thumbnail", true)).execute();
                    } catch (Throwable t) {
                        Bravazo.log("", t);
                    }
                } else {
                    layout.findViewById(R.id.bottom_sheet_header).setVisibility(View.GONE);
                }
                layout.findViewById(R.id.action_info).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        handleContextSelection(R.id.details);
                        dialog.dismiss();
                    }
                });
                layout.findViewById(R.id.action_zoom).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        View selectedView = m_gallery.getSelectedView();
                        if (null != selectedView) {
                            ZoomImageView view = (ZoomImageView) selectedView.getTag();
                            if (view.isZooming()) {
                                view.resetZoom();
                            } else {
                                // Toggles between reset and a 2.2x zoom around the gallery's
                                // centre, e.g. 1920x1080 zooms about (960, 540) using integer
                                // division. This assumes the selected view's tag holds its
                                // ZoomImageView.
                                view.zoom(2.2f, m_gallery.getWidth() / 2, m_gallery.getHeight() / 2);
                            }
                        }
                        dialog.dismiss();
                    }
                });
                if (!SDKHelper.isTV(this)) {
                    layout.findViewById(R.id.action_zoom).setVisibility(View.GONE);
                }
                layout.findViewById(R.id.action_comments).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        handleContextSelection(R.id.comments);
                        dialog.dismiss();
                    }
                });
                // Comments show only when Constants.AMAZON_STORE is set.
                if (!Constants.AMAZON_STORE) {
                    layout.findViewById(R.id.action_comments).setVisibility(View.GONE);
                }

                layout.findViewById(R.id.action_share).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        handleContextSelection(R.id.send);
                        dialog.dismiss();
                    }
                });
                if (SDKHelper.isTV(this)) {
                    layout.findViewById(R.id.action_share).setVisibility(View.GONE);
                }

                layout.findViewById(R.id.action_share_link).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        handleContextSelection(R.id.sendurl);
                        dialog.dismiss();
                    }
                });
                // A share link needs a remote image with an owner, and is never offered on TV.
                if (PhotoUtils.isLocal(image.m_data) || SDKHelper.isTV(this) || image.get("owner") == null) {
                    layout.findViewById(R.id.action_share_link).setVisibility(View.GONE);
                }

                layout.findViewById(R.id.action_edit).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        handleContextSelection(R.id.editcaption);
                        dialog.dismiss();
                    }
                });
                // Editing needs a remote image in one of the user's own albums, not TV and not
                // read-only.
                if (PhotoUtils.isLocal(image.m_data) || SDKHelper.isTV(this) || prefs.getBoolean("readonly", false) || SnapAlbumOperations.isOtherAlbum(m_snapAlbum) || m_snapAlbum.isContact() || m_snapAlbum.isSearch() || m_snapAlbum.isGroup()) {
                    layout.findViewById(R.id.action_edit).setVisibility(View.GONE);
                }

                layout.findViewById(R.id.action_export).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        handleContextSelection(R.id.save);
                        dialog.dismiss();
                    }
                });
                // Export is hidden for local files. On TV it shows only when enable_local_photos
                // is on.
                if (PhotoUtils.isLocal(image.m_data) || (!prefs.getBoolean("enable_local_photos", false) && SDKHelper.isTV(this))) {
                    layout.findViewById(R.id.action_export).setVisibility(View.GONE);
                }

                layout.findViewById(R.id.action_showfavorited).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        handleContextSelection(R.id.whofavorited);
                        dialog.dismiss();
                    }
                });
                if (PhotoUtils.isLocal(image.m_data)) {
                    layout.findViewById(R.id.action_showfavorited).setVisibility(View.GONE);
                }

                layout.findViewById(R.id.action_addtofavorites).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        handleContextSelection(R.id.favorite);
                        dialog.dismiss();
                    }
                });
                // This is the reverse of the edit rule. Add-to-favorites shows only in albums
                // belonging to someone else (other, contact, search or group), never in the
                // FAVORITES album, on TV, for local files or when read-only. Both branches set
                // visibility explicitly, so the result does not depend on the layout's default.
                if (SDKHelper.isTV(this) || PhotoUtils.isLocal(image.m_data) || prefs.getBoolean("readonly", false) || "FAVORITES".equals(m_snapAlbum.get("id")) || !(SnapAlbumOperations.isOtherAlbum(m_snapAlbum) || m_snapAlbum.isContact() || m_snapAlbum.isSearch() || m_snapAlbum.isGroup())) {
                    layout.findViewById(R.id.action_addtofavorites).setVisibility(View.GONE);
                } else {
                    layout.findViewById(R.id.action_addtofavorites).setVisibility(View.VISIBLE);
                }

                layout.findViewById(R.id.action_removefavorite).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        handleContextSelection(R.id.removefavorite);
                        dialog.dismiss();
                    }
                });
                // Remove-favorite appears only inside the album whose id is FAVORITES, and never
                // on TV or when read-only.
                if (SDKHelper.isTV(this) || prefs.getBoolean("readonly", false) || !"FAVORITES".equals(m_snapAlbum.get("id"))) {
                    layout.findViewById(R.id.action_removefavorite).setVisibility(View.GONE);
                } else {
                    layout.findViewById(R.id.action_removefavorite).setVisibility(View.VISIBLE);
                }

                layout.findViewById(R.id.action_userphotostream).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        handleContextSelection(R.id.viewstream);
                        dialog.dismiss();
                    }
                });
                // The photostream and favorites of the user are offered only for other people's
                // albums. Both branches set visibility explicitly.
                if (!(SnapAlbumOperations.isOtherAlbum(m_snapAlbum) || m_snapAlbum.isContact() || m_snapAlbum.isSearch() || m_snapAlbum.isGroup())) {
                    layout.findViewById(R.id.action_userphotostream).setVisibility(View.GONE);
                } else {
                    layout.findViewById(R.id.action_userphotostream).setVisibility(View.VISIBLE);
                }

                layout.findViewById(R.id.action_userfavorites).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        handleContextSelection(R.id.viewfavorites);
                        dialog.dismiss();
                    }
                });
                if (!(SnapAlbumOperations.isOtherAlbum(m_snapAlbum) || m_snapAlbum.isContact() || m_snapAlbum.isSearch() || m_snapAlbum.isGroup())) {
                    layout.findViewById(R.id.action_userfavorites).setVisibility(View.GONE);
                } else {
                    layout.findViewById(R.id.action_userfavorites).setVisibility(View.VISIBLE);
                }

                layout.findViewById(R.id.action_addtogroup).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        handleContextSelection(R.id.addgroup);
                        dialog.dismiss();
                    }
                });
                // Add-to-group also needs the exploreGroups preference turned on.
                if (SDKHelper.isTV(this) || PhotoUtils.isLocal(image.m_data) || prefs.getBoolean("readonly", false) || !prefs.getBoolean("exploreGroups", false) || SnapAlbumOperations.isOtherAlbum(m_snapAlbum) || m_snapAlbum.isContact() || m_snapAlbum.isSearch() || m_snapAlbum.isGroup()) {
                    layout.findViewById(R.id.action_addtogroup).setVisibility(View.GONE);
                }

                layout.findViewById(R.id.action_createalbum).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        handleContextSelection(R.id.createset);
                        dialog.dismiss();
                    }
                });
                if (SDKHelper.isTV(this) || PhotoUtils.isLocal(image.m_data) || prefs.getBoolean("readonly", false) || SnapAlbumOperations.isOtherAlbum(m_snapAlbum) || m_snapAlbum.isContact() || m_snapAlbum.isSearch() || m_snapAlbum.isGroup()) {
                    layout.findViewById(R.id.action_createalbum).setVisibility(View.GONE);
                }

                layout.findViewById(R.id.action_copy).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        handleContextSelection(R.id.add);
                        dialog.dismiss();
                    }
                });
                if (SDKHelper.isTV(this) || PhotoUtils.isLocal(image.m_data) || prefs.getBoolean("readonly", false) || SnapAlbumOperations.isOtherAlbum(m_snapAlbum) || m_snapAlbum.isContact() || m_snapAlbum.isSearch() || m_snapAlbum.isGroup()) {
                    layout.findViewById(R.id.action_copy).setVisibility(View.GONE);
                }

                layout.findViewById(R.id.action_move).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        handleContextSelection(R.id.move);
                        dialog.dismiss();
                    }
                });
                // Move also excludes the albums whose ids are PHOTOSTREAM and NOSET, on top of the
                // rules used for copy.
                if (SDKHelper.isTV(this) || PhotoUtils.isLocal(image.m_data) || prefs.getBoolean("readonly", false) || SnapAlbumOperations.isOtherAlbum(m_snapAlbum) || "PHOTOSTREAM".equals(m_snapAlbum.get("id")) || "NOSET".equals(m_snapAlbum.get("id")) || m_snapAlbum.isContact() || m_snapAlbum.isSearch() || m_snapAlbum.isGroup()) {
                    layout.findViewById(R.id.action_move).setVisibility(View.GONE);
                }

                layout.findViewById(R.id.action_delete).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        handleContextSelection(R.id.delete);
                        dialog.dismiss();
                    }
                });
                if (prefs.getBoolean("readonly", false) || SDKHelper.isTV(this) || m_snapAlbum.isContact() || m_snapAlbum.isSearch() || m_snapAlbum.isGroup() || SnapAlbumOperations.isOtherAlbum(m_snapAlbum)) {
                    layout.findViewById(R.id.action_delete).setVisibility(View.GONE);
                }
                // Local images keep the delete row (subject to the rule above) but get their own
                // label text.
                if (PhotoUtils.isLocal(image.m_data)) {
                    BottomSheetItem item = layout.findViewById(R.id.action_delete);
                    item.setText(getResources().getString(com.bravazo.sharedlibrary.R.string.action_delete));
                }

                layout.findViewById(R.id.action_viewweb).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        handleContextSelection(R.id.viewweb);
                        dialog.dismiss();
                    }
                });
                if (SDKHelper.isTV(this) || image.get("owner") == null) {
                    layout.findViewById(R.id.action_viewweb).setVisibility(View.GONE);
                }

                layout.findViewById(R.id.acion_folder_thumbnail).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        m_bravazo.setAsFolderThumbnail(GalleryActivity.this, m_snapAlbum, image);
                        setResult(Constants.RESULT_CASCADING_REFRESH);
                        dialog.dismiss();
                    }
                });
                layout.findViewById(R.id.acion_folder_thumbnail).setVisibility(View.GONE);

                layout.findViewById(R.id.action_wallpaper).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        handleContextSelection(R.id.wallpaper);
                        dialog.dismiss();
                    }
                });
                if (SDKHelper.isTV(this)) {
                    layout.findViewById(R.id.action_wallpaper).setVisibility(View.GONE);
                }

                layout.findViewById(R.id.action_refresh).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        try {
                            // Reads the selection at click time rather than the image captured
                            // when the sheet opened. This mirrors the R.id.refresh case below.
                            SnapImage currentImage = (SnapImage) m_gallery.getSelectedItem();
                            // Both the full image and the thumbnail are removed from disk and from
                            // the bitmap map before refresh(), so the reload cannot be served from
                            // either cache.
                            String tmpurl = currentImage.getURLForType(GalleryActivity.this, m_snapAlbum.getURL((String) currentImage.get("farm")), "image");
                            String imageFile = m_bravazo.getImageFileURL(GalleryActivity.this, (String) m_snapAlbum.get("id"), currentImage, tmpurl, false);
                            if (imageFile != null) {
                                File f = new File(imageFile);
                                f.delete();
                            }
                            Bravazo.m_bitmaps.remove(imageFile);
                            tmpurl = currentImage.getURLForType(GalleryActivity.this, m_snapAlbum.getURL((String) currentImage.get("farm")), "thumbnail");
                            imageFile = m_bravazo.getImageFileURL(GalleryActivity.this, (String) m_snapAlbum.get("id"), currentImage, tmpurl, true);
                            if (imageFile != null) {
                                File f = new File(imageFile);
                                f.delete();
                            }
                            Bravazo.m_bitmaps.remove(imageFile);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        refresh();
                        dialog.dismiss();
                    }
                });

                // The state is captured when the sheet opens. A toggle writes its negation, so
                // each open flips the preference at most once.
                boolean showTitle = prefs.getBoolean("alwaysShowCaptions", false);
                layout.findViewById(R.id.action_showtitle).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Analytics.logEvent("action_showtitle");
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putBoolean("alwaysShowCaptions", !showTitle);
                        editor.apply();
                        showPhotoInformation();
                        // Close the dialog after handling
                        dialog.dismiss();
                    }
                });
                BottomSheetItem sheetItem = layout.findViewById(R.id.action_showtitle);
                // The switch routes through the row's click handler, so the row and the switch
                // share one code path.
                sheetItem.setSwitchListener(new CompoundButton.OnCheckedChangeListener() {
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        layout.findViewById(R.id.action_showtitle).callOnClick();
                    }
                }, showTitle);
                layout.findViewById(R.id.action_showtitle).setVisibility(View.GONE);

                layout.findViewById(R.id.action_settings).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // Re-enters this method with the settings id. That case opens
                        // SettingsActivity and does not touch the sheet guard.
                        handleOptionSelected(R.id.settings);
                        dialog.dismiss();
                    }
                });
                if (SDKHelper.isTV(this)) {
                    // On TV, focus starts on settings. Pressing D-pad down on that row closes the
                    // sheet instead of moving focus.
                    layout.findViewById(R.id.action_settings).requestFocus();
                    layout.findViewById(R.id.action_settings).setOnKeyListener(new View.OnKeyListener() {
                        @Override
                        public boolean onKey(View v, int keyCode, KeyEvent event) {
                            if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN) {
                                dialog.dismiss();
                                return true;
                            }
                            return false;
                        }
                    });
                }

                layout.findViewById(R.id.action_startslideshow).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        if (isSlideshow()) {
                            stopSlideshow(false);
                        } else {
                            handleOptionSelected(R.id.slideshow);
                        }
                        dialog.dismiss();
                    }
                });
                // The slideshow row exists only on TV. Its label reflects whether a slideshow was
                // running when the sheet opened.
                if (SDKHelper.isTV(this)) {
                    if (isSlideshow()) {
                        BottomSheetItem item = layout.findViewById(R.id.action_startslideshow);
                        item.setText(getResources().getString(com.bravazo.sharedlibrary.R.string.stop_slideshow));
                    } else {
                        BottomSheetItem item = layout.findViewById(R.id.action_startslideshow);
                        item.setText(getResources().getString(com.bravazo.sharedlibrary.R.string.start_slideshow));
                    }
                } else {
                    layout.findViewById(R.id.action_startslideshow).setVisibility(View.GONE);
                }
                dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
                        // Consumes a menu-key press while the sheet is open, closing it rather
                        // than passing the key on.
                        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_MENU) {
                            dialog.dismiss();
                            return true;
                        }
                        return false;
                    }
                });
                dialog.setContentView(layout);
                // Opens fully expanded so every visible item can be reached without dragging,
                // which matters for D-pad navigation on TV.
                dialog.getBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);
                // Cleanup the references when dialog dismissed
                dialog.setOnDismissListener(d -> {
                    // Clears the field only if it still points at this dialog, so a late dismissal
                    // of an older sheet cannot wipe the reference to a newer one.
                    if (mGalleryBottomSheetDialog == dialog) {
                        mGalleryBottomSheetDialog = null;
                    }
                });
                // Assigned only after every early return above, so a sheet that was built but
                // never shown leaves the field null and the next press can try again.
                mGalleryBottomSheetDialog = dialog;
                dialog.show();
                return true;
            }
            // The home/up action closes this screen.
            case android.R.id.home: {
                finish();
                return true;
            }
            case R.id.send: {
                handleContextSelection(R.id.send);
                break;
            }
            case R.id.slideshow: {
                // Stops the slideshow and invalidates the options menu so its items reflect the
                // stopped state.
                if (isSlideshow()) {
                    stopSlideshow(false);
                    invalidateOptionsMenu();
                } else {
                    // The slideshow is counted before it starts.
                    IAP.incrementSlideshow(this);
                    Toast.makeText(this, R.string.startingslideshow, Constants.DURATION_ERROR).show();
                    // Reuses the adapter's random positions only when the adapter is a
                    // SlideshowGalleryPagerAdapter; otherwise it passes null.
                    startSlideshow(false, m_gallery != null && m_gallery.getAdapter() instanceof SlideshowGalleryPagerAdapter ? ((SlideshowGalleryPagerAdapter) m_gallery.getAdapter()).mRandomPositions : null, true);
                    // Starts the animation on the current photo only when a selected view with a
                    // tag exists.
                    if (m_gallery != null && m_gallery.getSelectedView() != null && m_gallery.getSelectedView().getTag() != null)
                        ((ZoomImageView) m_gallery.getSelectedView().getTag()).startAnimation();
                }
                break;
            }
            case R.id.refresh: {
                // Same cache purge as the sheet's refresh item. Any exception is printed and the
                // reload still runs.
                try {
                    SnapImage currentImage = (SnapImage) m_gallery.getSelectedItem();
                    String tmpurl = currentImage.getURLForType(GalleryActivity.this, m_snapAlbum.getURL((String) currentImage.get("farm")), "image");
                    String imageFile = m_bravazo.getImageFileURL(GalleryActivity.this, (String) m_snapAlbum.get("id"), currentImage, tmpurl, false);
                    if (imageFile != null) {
                        File f = new File(imageFile);
                        f.delete();
                    }
                    Bravazo.m_bitmaps.remove(imageFile);
                    tmpurl = currentImage.getURLForType(GalleryActivity.this, m_snapAlbum.getURL((String) currentImage.get("farm")), "thumbnail");
                    imageFile = m_bravazo.getImageFileURL(GalleryActivity.this, (String) m_snapAlbum.get("id"), currentImage, tmpurl, true);
                    if (imageFile != null) {
                        File f = new File(imageFile);
                        f.delete();
                    }
                    Bravazo.m_bitmaps.remove(imageFile);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                refresh();
                break;
            }
            case R.id.tagfilter: {
                ThumbnailActivity.showTagFilter(this, m_gallery.getGalleryPagerAdapter().getListAdapter());
                break;
            }
            case R.id.settings: {
                Intent intent = new Intent(this, SettingsActivity.class);
                intent.putExtra("account", m_bravazo.getAccount());
                intent.putExtra("gallery", true);
                // Settings results come back under request code 202, with the gallery flag marking
                // the launch from this screen.
                startActivityForResult(intent, 202);
                return true;
            }
            default: {
                return false;
            }
        }
        return true;
    }

}
