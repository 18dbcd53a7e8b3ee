/*
 * Starts setting one photo as the device wallpaper in the background. It chooses the largest image
 * URL the photo offers and shows a progress dialog. The dialog is returned so the caller can
 * dismiss it, and the activity must implement IProgress to receive the task's progress.
 */
package com.bravazo.flickfolio;

import android.app.Activity;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bravazo.flickfolio.data.SnapAlbum;
import com.bravazo.flickfolio.data.SnapImage;
import com.bravazo.flickfolio.operations.Bravazo;
import com.bravazo.flickfolio.tasks.SetWallpaperAsyncTask;

public class WallpaperManager {
	public static MaterialDialog setWallpaper(final Activity activity, final Bravazo bravazo, final SnapAlbum album, final SnapImage snap) {

		android.app.WallpaperManager wm = android.app.WallpaperManager.getInstance(activity);
		int h = wm.getDesiredMinimumHeight();
		int w = wm.getDesiredMinimumWidth();

		String sq = (String) snap.get("url_sq");
		// url_sq must contain "_s", otherwise substring(0, -1) throws. Example: "abc_s.jpg" gives
		// index 3, so the fallback URL ends in "abc_z.jpg".
		int index = sq.lastIndexOf("_s");

		// prefer the largest available size over the medium one built from the square URL
		String url = album.getURL((String) snap.get("farm")) + sq.substring(0, index) + "_z.jpg";
		if (snap.get("url_h") != null) {
			url = (String) snap.get("url_h");
		} else if (snap.get("url_l") != null) {
			url = (String) snap.get("url_l");
		}

		MaterialDialog dialog = MyProgressDialog.show(activity, activity.getResources().getString(R.string.app_name), activity.getResources()
				.getString(R.string.loading), true, false);
		// The cast fails unless the activity implements IProgress.
		new SetWallpaperAsyncTask((IProgress) activity, bravazo, album, snap, url).execute();
		return dialog;
	}
}
