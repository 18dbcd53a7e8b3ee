/*
 * Lets the shared image-loading logic of CommonGetImageAsyncTask run under the
 * SMBGalleryBaseAsyncTask base. Both phases delegate to m_task, which is given this task as its
 * owner. In a gallery activity that is not in slideshow mode, the constructor also shows the video
 * overlay for video images.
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
import com.bravazo.sharedlibrary.tasks.SMBGalleryBaseAsyncTask;

public class SMBGetImageAsyncTask extends SMBGalleryBaseAsyncTask<Object, Void, Bitmap>
{
	private CommonGetImageAsyncTask	m_task		= null;

	public SMBGetImageAsyncTask(Activity activity, Bravazo smugMug, ImageView view, SnapAlbum album, SnapImage image, String imageURL)
	{
		super();
		m_task = new CommonGetImageAsyncTask(this, activity, smugMug, view, album, image, imageURL);
		if ((activity instanceof GalleryActivity) && !((GalleryActivity)activity).isSlideshow())
		{
			if ("video".equals(image.get("type")))
			{
				// The overlay is found through the ViewHolder stored as the view's tag; a view
				// without one is left alone.
				ViewHolder viewHolder = (ViewHolder)view.getTag();
				if (viewHolder != null && viewHolder.m_video != null)
					viewHolder.m_video.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	protected Bitmap doInBackground(Object... params)
	{
		return m_task.doInBackground(params); 
	}

	@Override
	protected void onPostExecute(Bitmap bitmap)
	{
		m_task.onPostExecute(bitmap);
	}
}
