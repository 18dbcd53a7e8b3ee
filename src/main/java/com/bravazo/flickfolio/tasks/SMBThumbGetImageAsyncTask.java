/*
 * Loads a thumbnail through CommonGetImageAsyncTask, after the constructor first prepares the
 * ImageView. The view gets a placeholder: either the rounded drawable or one of three fixed colors
 * picked from the view's hash, with separate sets for TV and other devices. On API 26 and above,
 * when the view does not use CENTER_CROP, the loaded bitmap is resized to the larger of the view's
 * width and height. The result is passed to m_task.onPostExecute.
 */
package com.bravazo.flickfolio.tasks;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.bravazo.flickfolio.R;
import com.bravazo.flickfolio.SDKHelper;
import com.bravazo.flickfolio.ViewHolder;
import com.bravazo.flickfolio.data.SnapAlbum;
import com.bravazo.flickfolio.data.SnapImage;
import com.bravazo.flickfolio.operations.Bravazo;
import com.bravazo.sharedlibrary.BitmapUtils;
import com.bravazo.sharedlibrary.tasks.SMBThumbBaseAsyncTask;

public class SMBThumbGetImageAsyncTask extends SMBThumbBaseAsyncTask<Object, Void, Bitmap>
{
	private CommonGetImageAsyncTask m_task = null;

	private boolean mRounded = false;
    private final boolean mViewUsesCenterCrop;

	public SMBThumbGetImageAsyncTask(Activity activity, Bravazo smugMug, ImageView view, SnapAlbum album, SnapImage image, String imageURL, boolean rounded)
	{
		super();

        // The scale type is read here on the constructing thread, since doInBackground runs off
        // the UI thread.
        mViewUsesCenterCrop = view != null && view.getScaleType() == ImageView.ScaleType.CENTER_CROP;

		if (view != null)
		{
			// Clears any earlier bitmap so a reused view does not show the previous image while
			// loading.
			view.setImageBitmap(null);
			mRounded = rounded;
			view.setVisibility(View.VISIBLE);
			if (mRounded)
			{
				view.setImageResource(R.drawable.rounded_thumbnail);
			}
			else
			{
				if (SDKHelper.isTV(activity))
				{
					// hashCode() % 3 spreads views over the three colors; a negative hash gives a
					// negative remainder that matches no case, leaving the view with no drawable.
					switch (view.hashCode() % 3)
					{
						case 0:
							view.setImageDrawable(new ColorDrawable(0xff000000));
							break;
						case 1:
							view.setImageDrawable(new ColorDrawable(0xff131313));
							break;
						case 2:
							view.setImageDrawable(new ColorDrawable(0xff1f1f1f));
					}
				}
				else
				{
					switch (view.hashCode() % 3)
					{
						case 0:
							view.setImageDrawable(new ColorDrawable(0xff000000));
							break;
						case 1:
							view.setImageDrawable(new ColorDrawable(0xff0d0d0d));
							break;
						case 2:
							view.setImageDrawable(new ColorDrawable(0xff0a0a0a));
					}
				}
			}
		}
		m_task = new CommonGetImageAsyncTask(this, activity, smugMug, view, album, image, imageURL);
		// The video overlay is only touched when the constructor runs on the main thread, and only
		// when a view exists.
		if (view != null && (Looper.myLooper() == Looper.getMainLooper()))
		{
			if ("video".equals(image.get("type")))
			{
				ViewHolder viewHolder = (ViewHolder)view.getTag();
				if (viewHolder != null && viewHolder.m_video != null)
					viewHolder.m_video.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	protected Bitmap doInBackground(Object... params)
	{
		Bitmap bitmap = m_task.doInBackground(params);
		if (!mViewUsesCenterCrop && Build.VERSION.SDK_INT >= 26 && m_task.m_view != null)
		{
			// For a 300x200 view, size is 300; a view not yet laid out reports 0 and the bitmap is
			// kept as loaded.
			int size = Math.max(m_task.m_view.getWidth(), m_task.m_view.getHeight());
			if (size > 0)
				bitmap = BitmapUtils.resizeBitmap(bitmap, size);
		}
		return bitmap;
	}

	@Override
	protected void onPostExecute(Bitmap bitmap)
	{
		m_task.onPostExecute(bitmap);
	}
}
