/*
 * Shows the user's Flickr groups on top of BaseGroupActivity. It loads them through
 * GetGroupsAsyncTask and opens a chosen group in ThumbnailActivity. It also offers refresh,
 * settings, and a context action that opens the group's discussion page. When the list is empty,
 * checkDialog offers OK, which finishes, or Refresh, which reloads; otherwise it hands off to
 * ReviewUtils.listThumbnails.
 */
package com.bravazo.flickfolio;

import android.content.Intent;
import android.net.Uri;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bravazo.flickfolio.data.SnapAlbum;
import com.bravazo.flickfolio.tasks.GetGroupsAsyncTask;
import com.bravazo.sharedlibrary.ReviewUtils;

public class GroupListActivity extends BaseGroupActivity implements IProgress, IRefresh, AdapterView.OnItemClickListener {
    /**
     * Row position of the long-pressed group, saved in onCreateContextMenu and read in
     * onContextItemSelected.
     */
    private int m_position = 0;

    @Override
	public void checkDialog() {
		if (getListView().getCount() == 0) {
            // The positive button closes the screen and the negative one reloads through refresh;
            // the rounded background is set after build.
            MaterialDialog dialog = new MaterialDialog.Builder(GroupListActivity.this).title(R.string.set_exploregroups).content("You have not joined any groups on Flickr.  Join a group to see it listed here.").positiveText(R.string.dialog_ok).positiveFocus(true).onPositive(new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(MaterialDialog dialog, DialogAction which) {
                    GroupListActivity.this.finish();
                }
            }).negativeText(R.string.menu_refresh).onNegative(new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(MaterialDialog dialog, DialogAction which) {
                    GroupListActivity.this.refresh();
                }
            }).build();
            dialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog_corners);
            dialog.show();
        } else {
			// With groups present, the TV and store flags are passed to
			// ReviewUtils.listThumbnails.
			ReviewUtils.listThumbnails(this, SDKHelper.isTV(this), Constants.AMAZON_STORE);
		}
	}

	@Override
    public void displayIntroDialog() {
	}

	@Override
    public void launchAsyncLoad(boolean refresh) {
		// The refresh flag is passed straight through to the task.
		new GetGroupsAsyncTask(this, refresh).execute();
	}

	@Override
    public void launchAlbum(SnapAlbum album) {
		Intent i = new Intent();
		i.setClass(this, ThumbnailActivity.class);
		// The account and the group, as a SnapAlbum, go to ThumbnailActivity with the same request
		// code the settings screen uses.
		i.putExtra("account", m_smugMug.getAccount());
		i.putExtra("album", album);

		startActivityForResult(i, 202);
	}

	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.grouplistmenu, menu);
		return true;
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int i = item.getItemId();
        if (i == R.id.refresh) {
            refresh();
            return true;
        } else if (i == R.id.settings) {
            Intent intent = new Intent(GroupListActivity.this, SettingsActivity.class);
            intent.putExtra("account", m_smugMug.getAccount());
            startActivityForResult(intent, 202);

            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuinfo) {
		super.onCreateContextMenu(menu, v, menuinfo);

		Adapter adapter = getListView().getAdapter();

		// The menu is offered only for a BaseAdapter, the type onContextItemSelected casts to.
		if (adapter instanceof BaseAdapter) {
			m_position = ((AdapterView.AdapterContextMenuInfo) menuinfo).position;

			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.groupmenu, menu);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.comments) {
            // Uses the position saved when the menu opened; the group's "id" builds the discussion
            // page URL, which is opened with ACTION_VIEW.
            SnapAlbum album = (SnapAlbum) ((BaseAdapter) getListView().getAdapter()).getItem(m_position);

            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.flickr.com/groups/" + album.get("id") + "/discuss/")));
            return true;
		} else {
			return super.onContextItemSelected(item);
		}
	}
}
