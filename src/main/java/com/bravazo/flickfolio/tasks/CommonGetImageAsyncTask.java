/*
 * Fetches and shows one image for a wrapping task, which calls doInBackground on its worker thread
 * and then onPostExecute on the main thread. doInBackground builds the address from the album's
 * farm and the size type, downloads through Bravazo with the wrapper as the cancel handle, and
 * keeps any failure in m_exception. onPostExecute puts the bitmap into the view, or the failure's
 * text into the ViewHolder tagged on the view. For sizes other than "thumbnail" it then has
 * processBackground paint the backdrop, with mutedColor computing the flat colour modes.
 */
package com.bravazo.flickfolio.tasks;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;

import com.bravazo.flickfolio.GalleryActivity;
import com.bravazo.flickfolio.R;
import com.bravazo.flickfolio.SDKHelper;
import com.bravazo.flickfolio.ViewHolder;
import com.bravazo.flickfolio.data.SnapAlbum;
import com.bravazo.flickfolio.data.SnapImage;
import com.bravazo.flickfolio.exceptions.UserException;
import com.bravazo.flickfolio.operations.Bravazo;
import com.bravazo.sharedlibrary.blurry.Blurry;
import com.bravazo.sharedlibrary.tasks.ICancelTask;

/**
 * The loading and display work of one image, shared by the image tasks that wrap it (they pass
 * themselves as the task, so their cancel reaches the download and the caches). The image of the
 * given size type ("thumbnail", "image") is fetched through Bravazo into its cache cell and shown
 * in the view; a failure shows its message in the cell's text. A full-size image in the gallery
 * also gets the backdrop the slide background setting asks for.
 */
public class CommonGetImageAsyncTask
{
	/**
	 * The wrapping task, also handed to getImage as its cancel handle; when null, isCancelled is
	 * always false.
	 */
	private final ICancelTask	m_task;
	private final Activity		m_activity;
	private final Bravazo		m_bravazo;
	public final ImageView		m_view;
	private final SnapAlbum		m_album;
	private final SnapImage		m_image;
	private final String		m_type;
	/**
	 * Written by doInBackground and read by onPostExecute, so it carries the failure across
	 * threads; null after a success and after a cancelled download.
	 */
	private UserException		m_exception	= null;

	public CommonGetImageAsyncTask(ICancelTask task, Activity activity, Bravazo bravazo, ImageView view, SnapAlbum album, SnapImage image, String type)
	{
		m_task = task;
		m_activity = activity;
		m_bravazo = bravazo;
		m_view = view;
		m_album = album;
		m_image = image;
		m_type = type;
	}

	private boolean isCancelled()
	{
		return m_task != null && m_task.isCancelled();
	}

	public Bitmap doInBackground(Object... params)
	{
		if (isCancelled())
			return null;
		try
		{
			// The base address comes from the album and the image's farm, and getURLForType picks
			// the size for m_type on top of it.
			String url = m_image.getURLForType(m_activity, m_album.getURL((String) m_image.get("farm")), m_type);
			// The last argument is true only for the "thumbnail" type; both the album id and the
			// image id are passed so the file lands in the cell of that album.
			return m_bravazo.getImage(m_activity, m_activity, m_task, null, (String) m_album.get("id"), (String) m_image.get("id"), m_image, url, "thumbnail".equals(m_type));
		}
		catch (UserException e)
		{
			// A UserException already holds a message for the user, so it is kept as it is.
			m_exception = e;
		}
		catch (Throwable t)
		{
			// Any other failure is logged with the image id and replaced by the generic message,
			// so a failed cell still gets a readable text.
			Bravazo.log("Unable to load image " + m_image.get("id"), t);
			m_exception = new UserException(R.string.error_unexpected);
		}
		return null;
	}

	public void onPostExecute(Bitmap bitmap)
	{
		// After a cancel nothing on screen is touched, not even the progress indicator.
		if (isCancelled() || m_view == null)
			return;
		// The view may carry no ViewHolder tag; every use of holder below checks for null first.
		ViewHolder holder = m_view.getTag() instanceof ViewHolder ? (ViewHolder) m_view.getTag() : null;
		if (holder != null && holder.mProgress != null)
			holder.mProgress.setVisibility(View.GONE);
		if (bitmap != null)
		{
			m_view.setImageBitmap(bitmap);
			m_view.setVisibility(View.VISIBLE);
			if (holder != null && holder.m_textView != null)
				holder.m_textView.setText("");
			// Only the larger sizes get a backdrop; thumbnails never call processBackground.
			if (!"thumbnail".equals(m_type))
				processBackground(bitmap);
		}
		else if (holder != null && holder.m_textView != null)
		{
			// A cancelled download ends without an exception and without a message.
			if (m_exception != null)
				holder.m_textView.setText(m_exception.getResourceText());
			// The text view is made visible even when it stays empty, as after a cancelled
			// download.
			holder.m_textView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Fills the backdrop of the view's cell from the photo: nothing for "black", the photo blurred
	 * for "blur" and "blur_dark" (darkened), or a calm colour from the photo's average for
	 * "muted", "muted_dark" and "muted_light". Cells without a backdrop are left alone.
	 */
	public void processBackground(Bitmap bitmap)
	{
		if (m_view == null || bitmap == null || !(m_view.getTag() instanceof ViewHolder))
			return;
		ImageView backdrop = ((ViewHolder) m_view.getTag()).mImageBackground;
		if (backdrop == null)
			return;
		// The mode is the slideshow setting during a slideshow and the slide setting otherwise;
		// both default to "black".
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(m_activity);
		boolean slideshow = m_activity instanceof GalleryActivity && ((GalleryActivity) m_activity).isSlideshow();
		String mode = slideshow ? prefs.getString("slideshowBackground", "black") : prefs.getString("slideBackground", "black");
		// With new_overscan_settings on, the slide setting wins even in a slideshow:
		// slideshowBackground "blur" with slideBackground "muted" gives "muted".
		if (prefs.getBoolean("new_overscan_settings", false))
			mode = prefs.getString("slideBackground", "black");
		// Clearing first means "black" or an unknown mode leaves no backdrop from the previous
		// photo.
		backdrop.setImageDrawable(null);
		try
		{
			// Both blur modes use radius 48 on a 4-times smaller sample; "blur_dark" also lays
			// black at alpha 170 of 255 over it.
			if (mode.equals("blur") || mode.equals("blur_dark"))
			{
				if (mode.equals("blur_dark"))
					Blurry.with(m_activity).radius(48).sampling(4).color(Color.argb(170, 0, 0, 0)).from(bitmap).into(SDKHelper.getRenderscript(m_activity), backdrop);
				else
					Blurry.with(m_activity).radius(48).sampling(4).from(bitmap).into(SDKHelper.getRenderscript(m_activity), backdrop);
			}
			else if (mode.startsWith("muted"))
				backdrop.setImageDrawable(new ColorDrawable(mutedColor(bitmap, mode)));
		}
		catch (Throwable t)
		{
			// A failed blur or colour is only logged; the backdrop then stays cleared.
			Bravazo.log("Unable to draw the slide background", t);
		}
	}

	/**
	 * The photo's average colour (about a 40x40 sample grid) held in a calm range: for example a
	 * white photo gives a grey (value 0.62) in "muted" and stays light in "muted_light".
	 */
	static int mutedColor(Bitmap bitmap, String mode)
	{
		long red = 0, green = 0, blue = 0, count = 0;
		// About 40 samples per side: a 4000x3000 photo gives steps of 100 and 75, and a photo
		// under 40 pixels wide has step 1, so every column is read.
		int stepX = Math.max(1, bitmap.getWidth() / 40);
		int stepY = Math.max(1, bitmap.getHeight() / 40);
		for (int y = 0; y < bitmap.getHeight(); y += stepY)
			for (int x = 0; x < bitmap.getWidth(); x += stepX)
			{
				int c = bitmap.getPixel(x, y);
				// Fully transparent pixels are left out of the average.
				if (Color.alpha(c) > 0)
				{
					red += Color.red(c);
					green += Color.green(c);
					blue += Color.blue(c);
					count++;
				}
			}
		// When every sample was transparent (count 0) the dark grey-blue rgb(42, 46, 54) is used,
		// which also avoids dividing by zero.
		int average = count == 0 ? Color.rgb(42, 46, 54) : Color.rgb((int) (red / count), (int) (green / count), (int) (blue / count));
		float[] hsv = new float[3];
		Color.colorToHSV(average, hsv);
		// Clamps by mode: "muted_light" has saturation at most 0.32 and value at least 0.72;
		// "muted_dark" has saturation 0.24 to 0.48 and value at most 0.34; any other mode has
		// saturation at most 0.42 and value 0.44 to 0.62. A pure red average (saturation 1, value
		// 1) in "muted" becomes saturation 0.42, value 0.62.
		if (mode.equals("muted_light"))
		{
			hsv[1] = Math.min(hsv[1], 0.32f);
			hsv[2] = Math.max(hsv[2], 0.72f);
		}
		else if (mode.equals("muted_dark"))
		{
			hsv[1] = Math.min(Math.max(hsv[1], 0.24f), 0.48f);
			hsv[2] = Math.min(hsv[2], 0.34f);
		}
		else
		{
			hsv[1] = Math.min(hsv[1], 0.42f);
			hsv[2] = Math.min(Math.max(hsv[2], 0.44f), 0.62f);
		}
		return Color.HSVToColor(hsv);
	}
}
