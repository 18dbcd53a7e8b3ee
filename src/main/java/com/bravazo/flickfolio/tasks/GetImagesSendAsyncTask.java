/*
 * Opens the list constructor of GetImageSendAsyncTask, which is package-private, to callers
 * outside the package. A list holding one photo still builds a single send intent, and several
 * photos build a multiple send.
 */
package com.bravazo.flickfolio.tasks;

import android.app.Activity;

import com.bravazo.flickfolio.data.SnapAlbum;
import com.bravazo.flickfolio.data.SnapImage;
import com.bravazo.flickfolio.operations.Bravazo;

import java.util.List;

/**
 * Shares the chosen photos at once with the app the user picks (folders among them are left
 * out), as GetImageSendAsyncTask shares one.
 */
public class GetImagesSendAsyncTask extends GetImageSendAsyncTask
{
	public GetImagesSendAsyncTask(Activity activity, Bravazo bravazo, SnapAlbum album, List<SnapImage> images, String type)
	{
		super(activity, bravazo, album, images, type);
	}
}
