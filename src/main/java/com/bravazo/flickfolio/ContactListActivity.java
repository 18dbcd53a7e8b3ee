/*
 * Lists the user's Flickr contacts, built on BaseGroupActivity. launchAsyncLoad starts
 * GetContactsAsyncTask to fill the list, and launchAlbum opens a chosen contact's album in
 * ThumbnailActivity using the account from the inherited m_smugMug. checkDialog handles an empty
 * list by offering to close the screen or to reload through refresh.
 */
package com.bravazo.flickfolio;

import android.content.Intent;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bravazo.flickfolio.data.SnapAlbum;
import com.bravazo.flickfolio.tasks.GetContactsAsyncTask;

public class ContactListActivity extends BaseGroupActivity implements IProgress, IRefresh, AdapterView.OnItemClickListener
{
	private int m_position = 0;
	
	
	/**
	 * Runs only when the list is empty. The positive button finishes the activity and the negative
	 * button calls refresh to try the load again.
	 */
	public void checkDialog ()
	{
		if (getListView().getCount() == 0)
		{
			MaterialDialog dialog = new MaterialDialog.Builder(this)
											.title("Contacts")
											.content("You do not have any contacts on Flickr.  Add a contact on Flickr to see them listed here.")
											.positiveText(R.string.dialog_ok)
											.positiveFocus(true)
											.onPositive(new MaterialDialog.SingleButtonCallback()
											{
												@Override
												public void onClick(MaterialDialog dialog, DialogAction dialogAction)
												{
													finish();
												}
											})
											.positiveFocus(true)
											.negativeText(R.string.menu_refresh)
											.onNegative(new MaterialDialog.SingleButtonCallback()
											{
												@Override
												public void onClick(MaterialDialog dialog, DialogAction dialogAction)
												{
													refresh();
												}
											})
											.build();
			dialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog_corners);
			dialog.show();
		}
	}
	public void displayIntroDialog ()
	{
	}
	public void launchAsyncLoad (boolean currentCategoryOnly)
	{
		// currentCategoryOnly is passed straight to the task, which decides what it limits.
		new GetContactsAsyncTask(this, currentCategoryOnly).execute();
	}
	public void launchAlbum(SnapAlbum album)
	{
        Intent thumbnailIntent = new Intent();
        thumbnailIntent.setClass(ContactListActivity.this, ThumbnailActivity.class);
        thumbnailIntent.putExtra(Constants.PROPERTY_ACCOUNT, m_smugMug.getAccount());
        thumbnailIntent.putExtra(Constants.PROPERTY_ALBUM, album);

        // This uses ACTIVITY_SETTINGS (202), the same request code as the settings menu item, so
        // the two results cannot be told apart by request code.
        startActivityForResult(thumbnailIntent, Constants.ACTIVITY_SETTINGS);
	}
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.contactlistmenu, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
        // Handle item selection
        switch (item.getItemId()) 
        {
	        // Refresh and settings are handled here, and any other menu item falls through to the
	        // base class.
	        case R.id.refresh:
	            refresh();
	            return true;
	        case R.id.settings:
	        	Intent intent = new Intent(this, SettingsActivity.class);
	        	intent.putExtra(Constants.PROPERTY_ACCOUNT, m_smugMug.getAccount());
	        	startActivityForResult(intent, Constants.ACTIVITY_SETTINGS);
	        	return true;
	        default:
	            return super.onOptionsItemSelected(item);
        }
    }
    
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);
	}

	public boolean onContextItemSelected(MenuItem item)
	{
		return super.onContextItemSelected(item);
	}
}
