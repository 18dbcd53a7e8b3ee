/*
 * Holds a CommonGetImageAsyncTask built with this task, so a cancel of this task reaches that
 * helper's checks and the download. Its doInBackground and onPostExecute simply forward in order,
 * and the constructor may show the video badge before loading starts.
 */
package com.bravazo.flickfolio.tasks;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.bravazo.flickfolio.GalleryActivity;
import com.bravazo.flickfolio.ViewHolder;
import com.bravazo.flickfolio.data.SnapAlbum;
import com.bravazo.flickfolio.data.SnapImage;
import com.bravazo.flickfolio.operations.Bravazo;
import com.bravazo.sharedlibrary.tasks.GalleryBaseAsyncTask;

/**
 * Loads one full-size image of the photo service or the device into the viewer's page, on the
 * viewer's pool. Thin wrapper: the work is done by a CommonGetImageAsyncTask that receives this
 * task.
 */
public class GetImageAsyncTask extends GalleryBaseAsyncTask<Object, Void, Bitmap>
{
	private final CommonGetImageAsyncTask m_task;

	public GetImageAsyncTask(Activity activity, Bravazo bravazo, ImageView view, SnapAlbum album, SnapImage image, String type)
	{
		// Passing this makes this task the cancel handle of the helper and of the download.
		m_task = new CommonGetImageAsyncTask(this, activity, bravazo, view, album, image, type);
		// Outside a slideshow a video page shows its video badge at once.
		if (view != null && activity instanceof GalleryActivity && !((GalleryActivity) activity).isSlideshow() && "video".equals(image.get("type")))
		{
			// A view without a ViewHolder tag, or a holder without a video badge, is left as it
			// is.
			ViewHolder holder = view.getTag() instanceof ViewHolder ? (ViewHolder) view.getTag() : null;
			if (holder != null && holder.m_video != null)
				holder.m_video.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected Bitmap doInBackground(Object... params)
	{
		// Runs on this task's worker thread; the helper keeps any failure for onPostExecute.
		return m_task.doInBackground(params);
	}

	@Override
	protected void onPostExecute(Bitmap bitmap)
	{
		// The helper itself checks for a cancel before touching the view.
		m_task.onPostExecute(bitmap);
	}
}
