/*
 * Gathers the slideshow's source albums in the background, then reuses StartSlideshowTask for both
 * halves of its work. The walk's doInBackground runs inline on this task's worker thread. Its
 * onPostExecute runs from this task's onPostExecute on the UI thread, before the viewer is told to
 * load the slideshow albums.
 */
package com.bravazo.flickfolio.tasks;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.bravazo.flickfolio.GalleryActivity;
import com.bravazo.flickfolio.SelectAlbumActivity;
import com.bravazo.flickfolio.data.SnapAlbum;
import com.bravazo.flickfolio.exceptions.UserException;
import com.bravazo.flickfolio.operations.Bravazo;
import com.bravazo.sharedlibrary.LocalTabHelper;
import com.bravazo.sharedlibrary.PhotoUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the albums of a slideshow over several albums, from inside the viewer: the albums the
 * slideshow settings choose for the viewer album's tab (or for every tab when sources are
 * combined), walked down to the albums that hold photos of their own. They are stored as the
 * slideshow's albums, and the viewer then starts on them (it closes when there are none to
 * read). An error is shown.
 */
public class BuildSlideshowAsyncTask extends CustomAsyncTask<Object, Void, Object>
{
	private final GalleryActivity	m_activity;
	private StartSlideshowTask		m_walk		= null;
	private UserException			m_exception	= null;

	public BuildSlideshowAsyncTask(GalleryActivity activity)
	{
		m_activity = activity;
	}

	@Override
	protected Object doInBackground(Object... params)
	{
		Bravazo bravazo = m_activity.getBravazo();
		if (bravazo == null || isCancelled())
			return null;
		try
		{
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(m_activity);
			List<SnapAlbum> albums = new ArrayList<SnapAlbum>();
			// With combined sources, the local, network and service tabs are each built and
			// appended in that order.
			if (prefs.getBoolean("slideshowCombineSources", false))
			{
				albums.addAll(SelectAlbumActivity.buildSlideshowForTab(m_activity, bravazo, LocalTabHelper.TYPE_LOCAL));
				albums.addAll(SelectAlbumActivity.buildSlideshowForTab(m_activity, bravazo, LocalTabHelper.TYPE_NETWORK));
				albums.addAll(SelectAlbumActivity.buildSlideshowForTab(m_activity, bravazo, LocalTabHelper.TYPE_SERVICE));
			}
			else
			{
				SnapAlbum album = m_activity.getAlbum();
				// Without combining, the tab comes from the viewer album's data when there is an
				// album, else from the active tab.
				int tab = album != null ? PhotoUtils.getType(album.m_data) : LocalTabHelper.activeTab(m_activity);
				albums.addAll(SelectAlbumActivity.buildSlideshowForTab(m_activity, bravazo, tab));
			}
			// The walk of a slideshow started from the album list, storing its albums only.
			m_walk = new StartSlideshowTask(m_activity, bravazo, albums, false, true);
			// Called directly rather than executed, so it runs on this worker thread and any
			// exception it throws is captured below like the rest.
			m_walk.doInBackground();
		}
		catch (Throwable t)
		{
			m_exception = TaskError.unexpected("Exception during BuildSlideshowAsyncTask", t);
		}
		// The result is always null; onPostExecute works from m_walk and m_exception instead.
		return null;
	}

	@Override
	protected void onPostExecute(Object result)
	{
		m_activity.stopProgress();
		if (m_activity.isFinishing())
			return;
		if (m_exception != null)
		{
			TaskError.show(m_activity, m_exception);
			return;
		}
		// m_walk stays null when there was no Bravazo or the task was cancelled, and then nothing
		// more happens. Otherwise the walk's own post step runs first, and only then is
		// onLoadSlideshowAlbums called.
		if (m_walk != null)
		{
			m_walk.onPostExecute(null);
			m_activity.onLoadSlideshowAlbums();
		}
	}
}
