package com.bravazo.flickfolio;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.Toast;
import androidx.core.app.ActivityCompat;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.bravazo.flickfolio.adapters.ListItemAdapter;
import com.bravazo.flickfolio.adapters.SharedImageAdapter;
import com.bravazo.flickfolio.data.SnapAlbum;
import com.bravazo.flickfolio.data.SnapImage;
import com.bravazo.flickfolio.operations.SnapAlbumOperations;
import com.bravazo.flickfolio.operations.Bravazo;
import com.bravazo.flickfolio.tasks.GetAlbumImageAsyncTask;
import com.bravazo.flickfolio.tasks.SendAlbumUrlTask;
import com.bravazo.flickfolio.tasks.SendLogsAsyncTask;
import com.bravazo.flickfolio.tasks.StartSlideshowTask;
import com.bravazo.sharedlibrary.Analytics;
import com.bravazo.sharedlibrary.IAP;
import com.bravazo.sharedlibrary.LocalTabHelper;
import com.bravazo.sharedlibrary.PhotoUtils;
import com.bravazo.sharedlibrary.RefreshUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Screen that shows one album's contents as a grid. This method is the single dispatcher for
 * toolbar menu items and for the items in the overflow bottom sheet, so both paths run the same
 * code.
 */
public class ThumbnailActivity extends CastActivity implements IProgress, IRefresh, ITagFilterActivity, IMediaScanner, ActivityCompat.OnRequestPermissionsResultCallback {
    private Bravazo m_bravazo = null;
    private SnapAlbum m_snapAlbum = null;
    private GridView m_gridView = null;
    private MaterialDialog m_progressDialog = null;
    private Object m_actionMode = null;
    private boolean m_selectAll = true;

    /**
     * Returns true when featureId was handled and false for any unknown id, so the caller can pass
     * the event on. selectAll returns true from inside its case; every other handled case breaks
     * out to the final return.
     */
    public boolean handleOptionSelected(int featureId) {
        switch (featureId) {
            case R.id.search: {
                Analytics.logEvent("action_search");
                onSearch();
            }
            break;
            case android.R.id.home: {
                finish();
            }
            break;
            case R.id.sort: {
                showSort();
            }
            break;
            case R.id.refresh: {
                Analytics.logEvent("action_refresh");
                // The current item count goes to RefreshUtils. When it declines a foreground
                // refresh, the user only gets a toast.
                int count = ((BaseAdapter) ((GridView) findViewById(R.id.grid)).getAdapter()).getCount();
                if (RefreshUtils.shouldForegroundRefresh(this, (String) m_snapAlbum.get("id"), count))
                    refresh();
                else
                    Toast.makeText(this, R.string.refresh_in_progress, Toast.LENGTH_SHORT).show();
            }
            break;
            case R.id.slideshow: {
                Analytics.logEvent("action_slideshow");
                // In trial mode the purchase prompt can take the place of the slideshow. The
                // counter is bumped only when the slideshow actually starts.
                if (IAP.isTrial(this) && IAP.canShowOnSlideshow(this)) {
                    IAP.showOnSlideshow(this);
                } else {
                    IAP.incrementSlideshow(this);
                    BaseAdapter adapter = (BaseAdapter) ((GridView) findViewById(R.id.grid)).getAdapter();
                    int count = adapter.getCount();
                    // An empty album gets a dialog instead of a slideshow. OK closes this screen
                    // and the other button reloads.
                    if (count == 0) {
                        MaterialDialog dialog = new MaterialDialog.Builder(this).title(R.string.app_name)
                                .content(R.string.photosempty)
                                .positiveText(R.string.dialog_ok).positiveFocus(true).onPositive(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(MaterialDialog dialog, DialogAction which) {
                                        finish();
                                    }
                                }).negativeText(R.string.menu_refresh).onNegative(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(MaterialDialog dialog, DialogAction which) {
                                        refresh();
                                    }
                                }).build();
                        // The rounded background is applied to the window before show().
                        dialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog_corners);
                        dialog.show();
                    } else {
                        // Looks at every item, not just the first: one item of type "folder" is
                        // enough to start the slideshow through StartSlideshowTask. That task gets
                        // a one-element list holding this album.
                        boolean folder = false;
                        for (int ii = 0; ii < count; ++ii) {
                            SnapImage firstImage = (SnapImage) adapter.getItem(ii);
                            if ("folder".equals(firstImage.get("type"))) {
                                folder = true;
                                break;
                            }
                        }
                        if (folder) {
                            m_progressDialog = MyProgressDialog.show(this, getString(R.string.app_name), getString(com.bravazo.sharedlibrary.R.string.loading_photo_data), true, true);
                            List<SnapAlbum> albums = new ArrayList<SnapAlbum>();
                            albums.add(getSmugAlbum());
                            new StartSlideshowTask(this, getBravazo(), albums, true).execute();
                        } else {
                            Intent intent = new Intent();
                            intent.setClass(this, GalleryActivity.class);
                            intent.putExtra("account", getBravazo().getAccount());
                            intent.putExtra("album", getSmugAlbum());
                            intent.putExtra("slideshow", true);
                            intent.putExtra("filter", getRatingFilter());
                            intent.putExtra("tagFilter", getTagFilter());
                            // The search text is forwarded only for the two adapter types that
                            // expose getFilter. With any other adapter, the "search" extra is left
                            // out.
                            ListAdapter adapt = m_gridView.getAdapter();
                            if (adapt instanceof ListItemAdapter) {
                                intent.putExtra("search", ((ListItemAdapter) m_gridView.getAdapter()).getFilter());
                            } else if (adapt instanceof SharedImageAdapter) {
                                intent.putExtra("search", ((SharedImageAdapter) m_gridView.getAdapter()).getFilter());
                            }

                            // Request code 202 is also used when opening settings, so both results
                            // arrive under the same code.
                            startActivityForResult(intent, 202);
                        }
                    }
                }
            }
            break;
            case R.id.selectAll: {
                // m_selectAll holds what the next press will do. It is flipped before selecting,
                // so presses alternate between select all and clear all.
                if (m_selectAll) {
                    m_selectAll = false;
                    selectAll(true);
                } else {
                    m_selectAll = true;
                    selectAll(false);
                }
                return true;
            }
            case R.id.selectMultiple: {
                enableMultiselect();
                // Multiselect is switched on before the action mode starts, and the returned
                // handle is kept in m_actionMode.
                m_actionMode = SDKHelper.startActionMode(this);
            }
            break;
            case R.id.addMultiple: {
                // Each bulk action runs first, while multiselect is still on, and the mode is
                // turned off right after. The same order applies to move, group, delete and share.
                addMultiple();
                disableMultiselect();
            }
            break;
            case R.id.moveMultiple: {
                moveMultiple();
                disableMultiselect();
            }
            break;
            case R.id.groupMultiple: {
                addGroupMultiple();
                disableMultiselect();
            }
            break;
            case R.id.deleteMultiple: {
                deleteMultiple();
                disableMultiselect();
            }
            break;
            case R.id.shareMultiple: {
                shareMultiple();
                disableMultiselect();
            }
            break;
            case R.id.cancel: {
                disableMultiselect();
            }
            break;
            case R.id.filter: {
                toggleFavoriteFilter();
            }
            break;
            case R.id.tagfilter: {
                showTagFilter(this, (BaseAdapter) m_gridView.getAdapter());
            }
            break;
            case R.id.edit: {
                Intent intent = new Intent();
                intent.setClass(this, CreateAlbumActivity.class);
                intent.putExtra("account", getBravazo().getAccount());
                intent.putExtra("album", m_snapAlbum);
                startActivityForResult(intent, 206);
            }
            break;
            case R.id.hide: {
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                String id = (String) m_snapAlbum.get("id");
                SharedPreferences.Editor edit = preferences.edit();
                // Each built-in pseudo-album id has its own preference key, and false means
                // hidden. Any other album uses the key "a" + id, where true means hidden. id must
                // not be null, since equals is called on it.
                if (id.equals("INTERESTINGNESS"))
                    edit.putBoolean("exploreInteresting", false);
                else if (id.equals("CONTACTS"))
                    edit.putBoolean("exploreContactPhotos", false);
                else if (id.equals("FAVORITES"))
                    edit.putBoolean("exploreFavorites", false);
                else if (id.equals("CONTACTLIST"))
                    edit.putBoolean("exploreContacts", false);
                else if (id.equals("GROUPLIST"))
                    edit.putBoolean("exploreGroups", false);
                else if (id.equals("PHOTOSTREAM"))
                    edit.putBoolean("recentPhotoStream", false);
                else if (id.equals("NOSET"))
                    edit.putBoolean("noSet", false);
                else
                    edit.putBoolean("a" + id, true);
                // hideAlbums is only ever set here and the unhide case leaves it untouched, so it
                // stays true after the first hide.
                edit.putBoolean("hideAlbums", true);
                SDKHelper.commit(edit);
                // The caller is told to do a light refresh after the hidden state changes.
                setResult(Constants.RESULT_LIGHT_REFRESH);
            }
            break;
            case R.id.unhide: {
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                String id = (String) m_snapAlbum.get("id");
                SharedPreferences.Editor edit = preferences.edit();
                // Mirrors the hide mapping with every value flipped. Keep the two lists in step
                // when adding an id.
                if (id.equals("INTERESTINGNESS"))
                    edit.putBoolean("exploreInteresting", true);
                else if (id.equals("CONTACTS"))
                    edit.putBoolean("exploreContactPhotos", true);
                else if (id.equals("FAVORITES"))
                    edit.putBoolean("exploreFavorites", true);
                else if (id.equals("CONTACTLIST"))
                    edit.putBoolean("exploreContacts", true);
                else if (id.equals("GROUPLIST"))
                    edit.putBoolean("exploreGroups", true);
                else if (id.equals("PHOTOSTREAM"))
                    edit.putBoolean("recentPhotoStream", true);
                else if (id.equals("NOSET"))
                    edit.putBoolean("noSet", true);
                else
                    edit.putBoolean("a" + id, false);
                SDKHelper.commit(edit);
                setResult(Constants.RESULT_LIGHT_REFRESH);
            }
            break;
            case R.id.sendurl: {
                Analytics.logEvent("action_sendurl");
                String message = getResources().getString(R.string.menu_send);
                m_progressDialog = MyProgressDialog.show(this, getResources().getString(R.string.app_name), message, true, false);
                new SendAlbumUrlTask(this, m_snapAlbum).execute();

            }
            break;

            case R.id.settings: {
                Intent intent = new Intent(ThumbnailActivity.this, SettingsActivity.class);
                intent.putExtra("account", m_bravazo.getAccount());
                startActivityForResult(intent, 202);
            }
            break;
            case R.id.sendLogs: {
                m_progressDialog = MyProgressDialog.show(this, getString(R.string.app_name), "Sending Logs", true, false);
                new SendLogsAsyncTask(this).execute();
            }
            break;
            case R.id.overflow: {
                Analytics.logEvent("action_overflow");
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                final BottomSheetDialog dialog = new BottomSheetDialog(this, R.style.BottomSheetDialog);
                final View bottomLayout = getLayoutInflater().inflate(R.layout.thumbnails_bottomsheet, null);
                if (SDKHelper.isTV(this)) {
                    // On TV the sheet gets a uniform padding of the "calibrate" preference plus 2
                    // pixels. With the default 0 that is 2 px; with calibrate 6 it is 8 px on
                    // every side.
                    int calibrate = preferences.getInt("calibrate", 0) + 2;
                    bottomLayout.setPadding(calibrate, calibrate, calibrate, calibrate);
                    View child = bottomLayout.findViewById(R.id.nested_layout);
                    if (child != null)
                        child.setPadding(SDKHelper.scaleToDPI(this, 8), 0, SDKHelper.scaleToDPI(this, 8), 0);
                }
                // With no title the whole header is hidden. Otherwise the icon is cleared and then
                // filled by an async load. A Throwable from starting that load is only logged, so
                // the sheet still opens.
                final String title = (String) m_snapAlbum.get("title");
                if (title != null) {
                    bottomLayout.findViewById(R.id.bottom_sheet_header).setVisibility(View.VISIBLE);
                    ((TextView) bottomLayout.<TextView>findViewById(R.id.bottom_sheet_header_title)).setText(title);
                    ImageView thumb = bottomLayout.<ImageView>findViewById(R.id.bottom_sheet_header_icon);
                    thumb.setImageBitmap(null);
                    try {
                        new GetAlbumImageAsyncTask(this, m_bravazo, thumb, m_snapAlbum, true).execute();
                    } catch (Throwable t) {
                        Bravazo.log("", t);
                    }
                } else
                    bottomLayout.findViewById(R.id.bottom_sheet_header).setVisibility(View.GONE);
                bottomLayout.findViewById(R.id.action_sendlogs).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Sheet items reuse handleOptionSelected and then dismiss the sheet, so
                        // menu and sheet behave the same.
                        handleOptionSelected(R.id.sendLogs);
                        dialog.dismiss();
                    }
                });
                // The send-logs entry is offered only when Constants.DEBUG_EMAIL is set.
                if (!Constants.DEBUG_EMAIL)
                    bottomLayout.findViewById(R.id.action_sendlogs).setVisibility(View.GONE);


                bottomLayout.findViewById(R.id.action_multiselect).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Analytics.logEvent("action_multiselect");
                        handleOptionSelected(R.id.selectMultiple);
                        dialog.dismiss();
                    }
                });
                // Multiselect is hidden on TV and for other-user, contact and search albums.
                if (SDKHelper.isTV(this) || SnapAlbumOperations.isOtherAlbum(m_snapAlbum) || m_snapAlbum.isContact() || m_snapAlbum.isSearch())
                    bottomLayout.findViewById(R.id.action_multiselect).setVisibility(View.GONE);

                bottomLayout.findViewById(R.id.action_filter).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Analytics.logEvent("action_filter");
                        showFavoriteFilter();
                        dialog.dismiss();
                    }
                });
                bottomLayout.findViewById(R.id.action_sort).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Analytics.logEvent("action_sort");
                        // Sorting is delegated to the activity's own sort button. If that view is
                        // absent nothing happens, but the sheet still closes.
                        View sortView = findViewById(R.id.sort_button);
                        if (sortView != null)
                            sortView.callOnClick();
                        dialog.dismiss();
                    }
                });

                bottomLayout.findViewById(R.id.action_share_link).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Analytics.logEvent("action_share_link");
                        handleOptionSelected(R.id.sendurl);
                        dialog.dismiss();
                    }
                });
                // Share link is hidden in the same cases as multiselect and also while network or
                // local mode is active. It is hidden as well for the RECENTACTIVITY, NOSET and
                // PHOTOSTREAM pseudo-albums.
                if (PhotoUtils.isNetworkOrLocalActive(this) || SDKHelper.isTV(this) || SnapAlbumOperations.isOtherAlbum(m_snapAlbum) || m_snapAlbum.isContact() || m_snapAlbum.isSearch() || "RECENTACTIVITY".equals(m_snapAlbum.get("id")) || "NOSET".equals(m_snapAlbum.get("id")) || "PHOTOSTREAM".equals(m_snapAlbum.get("id")))
                    bottomLayout.findViewById(R.id.action_share_link).setVisibility(View.GONE);

                bottomLayout.findViewById(R.id.action_edit).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Analytics.logEvent("action_edit");
                        handleOptionSelected(R.id.edit);
                        dialog.dismiss();
                    }
                });
                // Edit uses the share-link conditions plus the "readonly" preference.
                if (preferences.getBoolean("readonly", false) || PhotoUtils.isNetworkOrLocalActive(this) || SDKHelper.isTV(this) || SnapAlbumOperations.isOtherAlbum(m_snapAlbum) || m_snapAlbum.isContact() || m_snapAlbum.isSearch() || "RECENTACTIVITY".equals(m_snapAlbum.get("id")) || "NOSET".equals(m_snapAlbum.get("id")) || "PHOTOSTREAM".equals(m_snapAlbum.get("id")))
                    bottomLayout.findViewById(R.id.action_edit).setVisibility(View.GONE);

                bottomLayout.findViewById(R.id.action_new_folder).setVisibility(View.GONE);

                bottomLayout.findViewById(R.id.action_export).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Analytics.logEvent("action_export");
                        // The sheet is dismissed first. The MaterialDialog declared below reuses
                        // the name dialog and shadows the sheet from there on.
                        dialog.dismiss();
                        // An untitled album falls back to "Flickfolio". Slashes become spaces so
                        // the title stays a single folder name, e.g. "Cats/Dogs" becomes "Cats
                        // Dogs".
                        String album = (String) m_snapAlbum.get("title");
                        if (album == null)
                            album = "Flickfolio";
                        album = album.replace("/", " ");

                        File destDir = new File(SDKHelper.getDownloadDirectory(ThumbnailActivity.this), album);
                        String message = getString(com.bravazo.sharedlibrary.R.string.download_folder_sure);
                        MaterialDialog dialog = new MaterialDialog.Builder(ThumbnailActivity.this)
                                .title(R.string.menu_savelocally)
                                .content(message)
                                .positiveText(R.string.dialog_yes)
                                .onPositive(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(MaterialDialog dialog, DialogAction which) {
                                        onSaveAlbum();
                                    }
                                })
                                .negativeText(R.string.dialog_no)
                                .positiveFocus(true).build();
                        dialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog_corners);
                        dialog.show();
                    }

                });
                // Because && binds tighter than ||, "local photos disabled and running on TV" is
                // one condition. Export stays visible on TV only when the enable_local_photos
                // preference is on.
                if (PhotoUtils.isNetworkOrLocalActive(this) || !preferences.getBoolean("enable_local_photos", false) && SDKHelper.isTV(this) || m_snapAlbum.isContact() || m_snapAlbum.isSearch() || SnapAlbumOperations.isOtherAlbum(m_snapAlbum))
                    bottomLayout.findViewById(R.id.action_export).setVisibility(View.GONE);

                // Upload forwards to the activity's upload button. The entry is hidden when that
                // button is missing or not visible, so the click handler is only reachable when
                // the button exists.
                final ImageButton uploadbutton = (ImageButton) findViewById(R.id.uploadbutton);
                bottomLayout.findViewById(R.id.action_upload).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Analytics.logEvent("action_upload");
                        Analytics.logTrialAction(ThumbnailActivity.this, "upload");
                        uploadbutton.callOnClick();
                        dialog.dismiss();
                    }
                });
                if (uploadbutton == null || uploadbutton.getVisibility() != View.VISIBLE) {
                    bottomLayout.findViewById(R.id.action_upload).setVisibility(View.GONE);
                }
                bottomLayout.findViewById(R.id.action_grid).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        View lb = findViewById(R.id.layout_button);
                        if (lb != null)
                            lb.callOnClick();
                        dialog.dismiss();
                    }
                });
                // The switch starts from the current thumbnails setting. Flipping it runs the
                // item's click, which presses layout_button and closes the sheet.
                final boolean value = LocalTabHelper.isThumbnails(getBaseContext());
                ((BottomSheetItem) bottomLayout.findViewById(R.id.action_grid)).setSwitchListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        bottomLayout.findViewById(R.id.action_grid).callOnClick();
                    }
                }, value);
                bottomLayout.findViewById(R.id.action_hideshow).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Analytics.logEvent("action_hideshow");
                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                        // The choice reads only the "a" + id key, which hide and unhide write for
                        // ordinary albums.
                        if (prefs.getBoolean("a" + (String) m_snapAlbum.get("id"), false))
                            handleOptionSelected(R.id.unhide);
                        else
                            handleOptionSelected(R.id.hide);
                        dialog.dismiss();
                    }
                });
                String id = (String) m_snapAlbum.get("id");
                // The hidden state also feeds the offline check below: a hidden album offers no
                // offline toggle.
                final boolean hide = preferences.getBoolean("a" + id, false);
                ((BottomSheetItem) bottomLayout.findViewById(R.id.action_hideshow)).setSwitchListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        bottomLayout.findViewById(R.id.action_hideshow).callOnClick();
                    }
                }, hide);
                if (m_snapAlbum.isContact() || m_snapAlbum.isSearch())
                    bottomLayout.findViewById(R.id.action_hideshow).setVisibility(View.GONE);
                bottomLayout.findViewById(R.id.action_offline).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Analytics.logEvent("action_offline");
                        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                        String id = (String) m_snapAlbum.get("id");
                        // Per-album sync defaults to on when the key is missing. Each click
                        // inverts it, and apply() writes it in the background.
                        boolean value = preferences.getBoolean("sync" + id, true);
                        SharedPreferences.Editor edit = preferences.edit();
                        edit.putBoolean("sync" + id, !value);
                        edit.apply();
                        dialog.dismiss();
                    }
                });
                final boolean sync = preferences.getBoolean("sync" + id, true);
                ((BottomSheetItem) bottomLayout.findViewById(R.id.action_offline)).setSwitchListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        bottomLayout.findViewById(R.id.action_offline).callOnClick();
                    }
                }, sync);
                // Offline is also hidden when the global "synchronize" preference, which defaults
                // to true, is off.
                if (PhotoUtils.isNetworkOrLocalActive(this) || SDKHelper.isTV(this) || hide || !preferences.getBoolean("synchronize", true) || m_snapAlbum.isContact() || m_snapAlbum.isSearch()) {
                    bottomLayout.findViewById(R.id.action_offline).setVisibility(View.GONE);
                }
                bottomLayout.findViewById(R.id.action_delete).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Analytics.logEvent("action_delete");
                        ImageContextMenu.delete(ThumbnailActivity.this, m_bravazo, true, (String) m_snapAlbum.get("id"), null);
                        dialog.dismiss();
                    }
                });
                // Delete uses the same conditions as edit.
                if (preferences.getBoolean("readonly", false) || PhotoUtils.isNetworkOrLocalActive(this) || SDKHelper.isTV(this) || SnapAlbumOperations.isOtherAlbum(m_snapAlbum) || m_snapAlbum.isContact() || m_snapAlbum.isSearch() || "RECENTACTIVITY".equals(m_snapAlbum.get("id")) || "NOSET".equals(m_snapAlbum.get("id")) || "PHOTOSTREAM".equals(m_snapAlbum.get("id")))
                    bottomLayout.findViewById(R.id.action_delete).setVisibility(View.GONE);
                if (PhotoUtils.isNetworkOrLocalActive(this)) {
                    ((BottomSheetItem) bottomLayout.findViewById(R.id.action_delete)).setText(getResources().getString(com.bravazo.sharedlibrary.R.string.action_delete));
                }
                bottomLayout.findViewById(R.id.action_settings).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        handleOptionSelected(R.id.settings);
                        dialog.dismiss();
                    }
                });
                bottomLayout.findViewById(R.id.action_reload).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Analytics.logEvent("action_reload");
                        refresh();
                        dialog.dismiss();
                    }
                });
                // Reload is always shown, whatever the album type.
                bottomLayout.findViewById(R.id.action_reload).setVisibility(View.VISIBLE);
                dialog.setContentView(bottomLayout);
                // The sheet opens fully expanded instead of peeking. This is set before show().
                dialog.getBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);
                // Focus goes to reload once the sheet is on screen, so D-pad or keyboard
                // navigation starts on an item that is always visible.
                dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {
                        bottomLayout.findViewById(R.id.action_reload).requestFocus();
                    }
                });
                dialog.show();
            }
            break;
            default:
                return false;
        }
        return true;
    }
}
