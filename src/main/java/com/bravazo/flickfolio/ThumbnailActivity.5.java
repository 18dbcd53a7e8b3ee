package com.bravazo.flickfolio;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.GridView;
import android.widget.ListAdapter;
import androidx.core.app.ActivityCompat;
import com.bravazo.flickfolio.adapters.ListItemAdapter;
import com.bravazo.flickfolio.adapters.SharedImageAdapter;
import com.bravazo.flickfolio.data.SnapAlbum;
import com.bravazo.flickfolio.operations.SnapAlbumOperations;

public class ThumbnailActivity extends CastActivity implements IProgress, IRefresh, ITagFilterActivity, IMediaScanner, ActivityCompat.OnRequestPermissionsResultCallback {
    private SnapAlbum m_snapAlbum = null;
    private GridView m_gridView = null;
    private boolean m_selectAll = true;

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // These two flags carry over between loop iterations, so every item after selectAll or
        // moveMultiple takes that item's visibility and enabled state. Any item ahead of both is
        // hidden and enabled. Reordering the menu resource changes the result.
        boolean multiSelect = false;
        boolean enabled = true;
        int size = menu.size();
        for (int i = 0; i < size; i++) {
            MenuItem menuItem = menu.getItem(i);
            if (menuItem.getItemId() == R.id.selectAll) {
                multiSelect = isMultiselect();
                enabled = true;
                if (m_selectAll) {
                    menuItem.setTitle(R.string.menu_selectall);
                } else {
                    menuItem.setTitle(R.string.menu_deselectall);
                }
            } else if (menuItem.getItemId() == R.id.moveMultiple) {
                multiSelect = isMultiselect();
                if (getSelection().size() <= 0) {
                    enabled = false;
                } else {
                    enabled = true;
                }
            }
            menuItem.setVisible(multiSelect);
            // Cancel is never disabled, so multi-select can always be left.
            if (menuItem.getItemId() != R.id.cancel)
                menuItem.setEnabled(enabled);
        }
        if (SnapAlbumOperations.isOtherAlbum(m_snapAlbum) || m_snapAlbum.isGroup() || m_snapAlbum.isSearch() || m_snapAlbum.isContact() || m_snapAlbum.isContactPhotos() || m_snapAlbum.isFavorites()) {
            menu.findItem(R.id.selectMultiple).setVisible(false);
        }
        MenuItem move = menu.findItem(R.id.moveMultiple);
        MenuItem copy = menu.findItem(R.id.addMultiple);
        String id = (String) m_snapAlbum.get("id");
        // For these two ids, move acts as "add to album" and the separate copy item is hidden.
        if ("PHOTOSTREAM".equals(id) || "NOSET".equals(id)) {
            move.setTitle(R.string.addalbum);
            move.setIcon(R.drawable.ic_menu_copy);
            copy.setVisible(false);
        } else {
            move.setTitle(R.string.movealbum);
            move.setIcon(R.drawable.ic_menu_move);
        }

        // Outside multi-select this re-shows the standard items that the loop hid.
        if (!isMultiselect()) {
            menu.findItem(R.id.overflow).setVisible(true);
            menu.findItem(R.id.search).setVisible(true);
            menu.findItem(R.id.slideshow).setVisible(true);
            menu.findItem(R.id.refresh).setVisible(true);
            menu.findItem(R.id.settings).setVisible(SDKHelper.isTV(this));
        }
        if (m_snapAlbum.isContact() || m_snapAlbum.isSearch()) {
            menu.findItem(R.id.overflow).setVisible(false);
        }
        prepareCastButton(menu);

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        // This runs after the items were shown above, so turning the preference off hides search
        // in every mode.
        if (!preferences.getBoolean("showFilter", true)) {
            menu.findItem(R.id.search).setVisible(false);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();
        boolean isDown = event.getAction() == KeyEvent.ACTION_DOWN;
        // The menu key goes straight to onKeyDown/onKeyUp, so its press opens the overflow instead
        // of the default menu handling.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            if (isDown) {
                return onKeyDown(keyCode, event);
            } else {
                return onKeyUp(keyCode, event);
            }
        } else {
            return super.dispatchKeyEvent(event);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            handleOptionSelected(R.id.overflow);
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY) {
            Intent intent = new Intent();
            intent.setClass(this, GalleryActivity.class);
            intent.putExtra("account", getBravazo().getAccount());
            intent.putExtra("album", getSmugAlbum());
            intent.putExtra("slideshow", true);
            intent.putExtra("filter", getRatingFilter());
            intent.putExtra("tagFilter", getTagFilter());
            // This is INVALID_POSITION (-1) when no grid item is selected.
            intent.putExtra("selection", m_gridView.getSelectedItemPosition());
            ListAdapter adapter = m_gridView.getAdapter();
            if (adapter instanceof ListItemAdapter) {
                intent.putExtra("search", ((ListItemAdapter) m_gridView.getAdapter()).getFilter());
            } else if (adapter instanceof SharedImageAdapter) {
                intent.putExtra("search", ((SharedImageAdapter) m_gridView.getAdapter()).getFilter());
            }

            // 202 is the request code for the slideshow result.
            startActivityForResult(intent, 202);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Selections made before the grid exists are consumed and ignored.
        if (m_gridView == null)
            return true;
        return handleOptionSelected(item.getItemId());
    }

}
