/*
 * Reuses the SaveAlbumAsyncTask loop with a fixed list of photos, so the album is not loaded
 * again, and saves into the folder SDKHelper reports for downloads.
 */
package com.bravazo.flickfolio.tasks;

import android.app.Activity;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bravazo.flickfolio.SDKHelper;
import com.bravazo.flickfolio.data.SnapAlbum;
import com.bravazo.flickfolio.data.SnapImage;
import com.bravazo.flickfolio.operations.Bravazo;

import java.io.File;
import java.util.List;

/**
 * Saves the chosen photos to the device's download folder, one after the other, counting them on
 * the progress dialog; cancelling stops after the photo being saved.
 */
public class GetImagesSaveAsyncTask extends SaveAlbumAsyncTask
{
	public GetImagesSaveAsyncTask(Activity activity, Bravazo bravazo, SnapAlbum album, List<SnapImage> images, MaterialDialog progress)
	{
		// Because a list is passed, doInBackground skips loadImages; any folders in the list are
		// dropped there.
		super(activity, bravazo, album, new File(SDKHelper.getDownloadDirectory(activity)), progress, images);
	}
}
