/*
 * Handles the action bar shown while grid photos are selected. The bar's title is the selection
 * count from ThumbnailActivity. Each menu item goes to handleOptionSelected, after which every
 * item except Select All closes the mode. Closing the mode by any route switches the grid out of
 * multi-select.
 */
package com.bravazo.flickfolio;

import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.view.ActionMode;

/**
 * The action mode of the album grid while photos are being selected: its bar shows how many are
 * selected and the bulk actions of the multiplemenu menu, which the grid screen carries out.
 * Closing the mode leaves multi-select.
 */
public class MultiSelectActionMode implements ActionMode.Callback {
	private final ThumbnailActivity m_activity;

	public MultiSelectActionMode(ThumbnailActivity activity) {
		m_activity = activity;
	}

	@Override
	public boolean onCreateActionMode(ActionMode mode, Menu menu) {
		mode.getMenuInflater().inflate(R.menu.multiplemenu, menu);
		return true;
	}

	@Override
	public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
		// The count is read each time the mode is invalidated, so the title follows the selection.
		mode.setTitle(m_activity.getResources().getString(R.string.selection_count, m_activity.getSelection().size()));
		return true;
	}

	@Override
	public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
		boolean handled = m_activity.handleOptionSelected(item.getItemId());
		// Selecting all keeps the mode open; every bulk action ends it.
		if (item.getItemId() != R.id.selectAll)
			mode.finish();
		return handled;
	}

	@Override
	public void onDestroyActionMode(ActionMode mode) {
		// Multi-select is left only if still active, so a mode closed after the grid has already
		// left it changes nothing.
		if (m_activity.isMultiselect())
			m_activity.disableMultiselect();
	}
}
