/*
 * Lets the user browse albums and folder-type images as a drill-down list and hand the chosen
 * folder back to the caller. onCreate pushes a null root onto mBackStack and loads the top level.
 * Each item click pushes the tapped album and reloads the list through BrowseAlbumsAsyncTask; back
 * pops and reloads the new top, and closes the screen once the stack is empty. The select button
 * returns m_newFolder and m_newFolderLabel as result extras, and for ACTION_SET_STARTING_FOLDER
 * also stores that folder as the starting location; these fields are only read in this class.
 */
package com.bravazo.flickfolio;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bravazo.flickfolio.data.SnapAlbum;
import com.bravazo.flickfolio.data.SnapImage;
import com.bravazo.flickfolio.operations.Bravazo;
import com.bravazo.flickfolio.tasks.BrowseAlbumsAsyncTask;
import com.bravazo.flickfolio.tasks.GetAlbumImageAsyncTask;
import com.bravazo.flickfolio.tasks.GetImageAsyncTask;
import com.bravazo.flickfolio.tasks.SMBGetImageAsyncTask;
import com.bravazo.sharedlibrary.Analytics;
import com.bravazo.sharedlibrary.LocalTabHelper;
import com.bravazo.sharedlibrary.tasks.GalleryBaseAsyncTask;
import com.bravazo.sharedlibrary.tasks.SMBThumbBaseAsyncTask;
import com.bravazo.sharedlibrary.tasks.ThumbBaseAsyncTask;

import java.util.Stack;

public class AlbumSelector extends SnapCompatLockActivity implements IProgress, AdapterView.OnItemClickListener
{
	/**
	 * Value of the "action" intent extra that makes the select button also save the chosen folder
	 * as the starting location.
	 */
	public static int ACTION_SET_STARTING_FOLDER = 1;

	/**
	 * Loading dialog shown by populateList; stopProgress dismisses it and sets it back to null,
	 * and setProgress lets other code hand over a dialog to be dismissed later.
	 */
	private MaterialDialog m_progressDialog = null;

	/**
	 * Id of the folder returned by the select button; it is sent as both the "path" and the "id"
	 * extra.
	 */
	public String m_newFolder = null;
	public String m_newFolderLabel = null;
	public String m_newFolderPath = null;

	/**
	 * Navigation history: the bottom entry is null, meaning the top level, and each entry above it
	 * is an album the user opened, with the top entry being the one currently listed.
	 */
	public Stack<SnapAlbum> mBackStack = new Stack<>();

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		try
		{
			// Only the side effects of these calls are wanted; their results are dropped and any
			// Throwable is swallowed so the screen still opens.
			ThumbBaseAsyncTask.getMaxThreads();
			SMBThumbBaseAsyncTask.getMaxThreads();
			GetAlbumImageAsyncTask.getMaxThreads();
			GetImageAsyncTask.getMaxThreads();
			SMBGetImageAsyncTask.getMaxThreads();
			GalleryBaseAsyncTask.getMaxThreads();
		}
		catch (Throwable t)
		{
		}

		final Intent intent = getIntent();
		setContentView(R.layout.selectalbum);
		SDKHelper.homeUp(this);
		String label = intent.getStringExtra("label");
		String button = intent.getStringExtra("button");

		View v = findViewById(R.id.mainLayout);

		// Calibration inset from settings, applied on all four sides; on TV the top also gets 8 dp
		// scaled to the display density.
		int p = settings.getInt("calibrate", 0);

		v.setPadding(p, p + (SDKHelper.isTV(this) ? SDKHelper.scaleToDPI(this, 8) : 0), p, p);

		final int action = intent.getIntExtra("action", 0);

		Button select = (Button) findViewById(R.id.select);

		select.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				Intent result = new Intent();
				result.putExtra("path", m_newFolder);
				result.putExtra("title", m_newFolderLabel);
				result.putExtra("id", m_newFolder);
				AlbumSelector.this.setResult(RESULT_OK, result);
				// For local tabs the starting folder is stored through LocalTabHelper, while the
				// service tab only keeps it as session values with forceAlbums set; either way the
				// tab's select-album setting and dreamscope are reset to 0 and categories is
				// turned off.
				if (action == ACTION_SET_STARTING_FOLDER)
				{
					if (LocalTabHelper.activeTab(AlbumSelector.this) != LocalTabHelper.TYPE_SERVICE)
					{
						LocalTabHelper.setLocalStartingLocation(AlbumSelector.this, m_newFolder, m_newFolderLabel, m_newFolderPath);
					}
					else
					{
						SDKHelper.setSessionBoolean(AlbumSelector.this, "forceAlbums", true);
						SDKHelper.setSessionString(AlbumSelector.this, "startingLocation", m_newFolder);
						SDKHelper.setSessionString(AlbumSelector.this, "startingLocationLabel", m_newFolderLabel);
					}
					SharedPreferences.Editor editor = settings.edit();
					editor.putInt(LocalTabHelper.selectAlbumVariable(AlbumSelector.this, LocalTabHelper.activeTab(AlbumSelector.this)), 0);
					editor.putInt("dreamscope", 0);
					editor.putBoolean("categories", false);
					SDKHelper.commit(editor);
					Analytics.logEvent("location_success");
				}
				finish();
			}

		});
		if (action == ACTION_SET_STARTING_FOLDER && SDKHelper.isTV(this))
		{
			select.setText(com.bravazo.sharedlibrary.R.string.set_as_starting_folder);
		}
		// A caller-supplied "button" extra wins over the TV text because it is applied afterwards.
		if (button != null)
		{
			select.setText(button);
		}
		if (label != null)
		{
			((TextView) findViewById(R.id.selectLabel)).setText(label);
		}

		findViewById(R.id.header).setVisibility(View.GONE);
		findViewById(R.id.pathLayout).setVisibility(View.GONE);
		findViewById(R.id.selectLabel).setVisibility(View.GONE);

		setTitle(com.bravazo.sharedlibrary.R.string.selectfolder_title);
		getListView().setOnItemClickListener(this);
		getListView().setFastScrollEnabled(false);
		getListView().setSelector(R.drawable.toolbaritem);
		SDKHelper.setFastScrollThumbColor(getListView(), getResources().getColor(R.color.accent));

		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		// The null root marks the top level, so with the stack at [null] the first back press
		// empties it and closes the screen.
		mBackStack.push(null);
		populateList(false, null);
	}

	public AbsListView getListView()
	{
		return (AbsListView) findViewById(android.R.id.list);
	}

	public ListAdapter getListAdapter()
	{
		return getListView().getAdapter();
	}

	public void setListAdapter(ListAdapter adapter)
	{
		getListView().setAdapter(adapter);
	}

	/**
	 * Dismisses any open loading dialog before showing a new one, so only one is tracked; the task
	 * loads the children of _album, or the top level when it is null.
	 */
	public void populateList(boolean isRefresh, SnapAlbum _album)
	{
		stopProgress();
		m_progressDialog = MyProgressDialog.show(this, getResources().getString(R.string.app_name), getResources().getString(R.string.loading), true, false);
		BrowseAlbumsAsyncTask task = new BrowseAlbumsAsyncTask(this, _album);
		task.execute();
	}

	public void stopProgress()
	{
		if (m_progressDialog != null)
		{
			try
			{
				m_progressDialog.dismiss();
			}
			catch (Exception e)
			{
				Bravazo.log("",e);
			}
			m_progressDialog = null;
		}
	}

	public void setProgress(MaterialDialog progress)
	{
		m_progressDialog = progress;
	}

	@Override
	public void onBackPressed()
	{
		// Pops the album being shown, then reloads whatever is now on top with its title, or the
		// default title for the null root. Example: [null, A, B] becomes [null, A] and A is
		// reloaded; [null] becomes empty and the screen closes.
		if (mBackStack.size() > 0)
			mBackStack.pop();
		if (mBackStack.size() > 0)
		{
			SnapAlbum album = mBackStack.peek();
			if (album != null)
			{
				setTitle((String) album.get("title"));
			}
			else
			{
				setTitle(com.bravazo.sharedlibrary.R.string.selectfolder_title);
			}
			BrowseAlbumsAsyncTask task = new BrowseAlbumsAsyncTask(this, album);
			task.execute();
		}
		else
			super.onBackPressed();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id)
	{
		// Items are either albums or images; only images whose type is "folder" can be opened, and
		// they are wrapped in a new SnapAlbum that takes the image's data, so taps on other images
		// do nothing.
		Object o = ((BaseAdapter) getListView().getAdapter()).getItem(position);

		final SnapAlbum album2;
		if (o instanceof SnapAlbum)
		{
			album2 = (SnapAlbum) o;
		} else
		{
			SnapImage img = (SnapImage)o;

			if (!"folder".equals(img.get("type")))
			{
				return;
			}
			album2 = new SnapAlbum();
			album2.m_data = img.m_data;
			if (img.get("title") != null)
				album2.put("title", img.get("title"));
		}

		final SnapAlbum album = album2;
		setTitle((String) album.get("title"));
		// Pushing before loading keeps the stack top equal to the album being listed, which
		// onBackPressed relies on.
		mBackStack.push(album);
		populateList(false, album);
		findViewById(R.id.actionbar).requestFocus();
	}
}
