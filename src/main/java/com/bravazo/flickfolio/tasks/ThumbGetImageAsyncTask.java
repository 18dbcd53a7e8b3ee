/*
 * Wraps a CommonGetImageAsyncTask so it can run as a ThumbBaseAsyncTask. The constructor clears
 * and prepares the ImageView, then builds the inner task with this as its owner. doInBackground
 * delegates the load to the inner task and rounds the corners when asked; onPostExecute passes the
 * bitmap back to the inner task.
 */
package com.bravazo.flickfolio.tasks;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.bravazo.flickfolio.R;
import com.bravazo.flickfolio.ViewHolder;
import com.bravazo.flickfolio.data.SnapAlbum;
import com.bravazo.flickfolio.data.SnapImage;
import com.bravazo.flickfolio.operations.Bravazo;
import com.bravazo.sharedlibrary.tasks.ThumbBaseAsyncTask;

/**
 * Loads one thumbnail of the photo service or the device into a grid cell or a sheet's header
 * icon, on the thumbnail pool. The cell shows a placeholder meanwhile (the rounded one for a
 * rounded icon); the work is done by a CommonGetImageAsyncTask that receives this task.
 */
public class ThumbGetImageAsyncTask extends ThumbBaseAsyncTask<Object, Void, Bitmap>
{
	private final CommonGetImageAsyncTask	m_task;
	private final Activity					m_activity;
	private final boolean					m_rounded;

	public ThumbGetImageAsyncTask(Activity activity, Bravazo bravazo, ImageView view, SnapAlbum album, SnapImage image, String type, boolean rounded)
	{
		m_activity = activity;
		m_rounded = rounded;
		if (view != null)
		{
			// A reused cell drops its earlier picture before the new one loads.
			view.setImageBitmap(null);
			if (rounded)
				view.setImageResource(R.drawable.rounded_thumbnail);
			view.setVisibility(View.VISIBLE);
			// The video badge is shown only when the tag is a ViewHolder with a video view and the
			// image's type is "video". It is never hidden here.
			ViewHolder holder = view.getTag() instanceof ViewHolder ? (ViewHolder) view.getTag() : null;
			if (holder != null && holder.m_video != null && "video".equals(image.get("type")))
				holder.m_video.setVisibility(View.VISIBLE);
		}
		m_task = new CommonGetImageAsyncTask(this, activity, bravazo, view, album, image, type);
	}

	@Override
	protected Bitmap doInBackground(Object... params)
	{
		Bitmap bitmap = m_task.doInBackground(params);
		// Rounding runs on the background thread on the decoded bitmap. A null result is passed on
		// unchanged.
		if (bitmap != null && m_rounded)
			bitmap = Bravazo.getRoundedCornerBitmap(m_activity, bitmap);
		return bitmap;
	}

	@Override
	protected void onPostExecute(Bitmap bitmap)
	{
		m_task.onPostExecute(bitmap);
	}
}
