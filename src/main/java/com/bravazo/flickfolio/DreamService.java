/*
 * Runs the slideshow as a screensaver. When attached to its window, it goes full screen and
 * non-interactive with a plain layout. When dreaming starts, it launches GalleryActivity in a new,
 * cleared task as a multi-album slideshow. On a normal start it records the time and ends the
 * dream, leaving the gallery in front.
 */
package com.bravazo.flickfolio;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.bravazo.flickfolio.data.SnapAlbum;
import com.bravazo.flickfolio.operations.Bravazo;

/**
 * The slideshow as the device's screensaver (R.xml.dream): when dreaming starts it opens the
 * slideshow of the albums chosen for slideshows and records the time in "dream_launch". On Amazon
 * devices Application starts it again (mRestart) when the app was restarted soon after a launch,
 * without a window of its own.
 */
public class DreamService extends android.service.dreams.DreamService {
	/**
	 * Set from outside before a restart. When true, no launch time is written, the Application
	 * context launches the gallery, and the dream is not finished.
	 */
	public boolean mRestart = false;

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		setInteractive(false);
		setFullscreen(true);
		setContentView(R.layout.dream);
	}

	@Override
	public void onDreamingStarted() {
		super.onDreamingStarted();
		// A restarted dream has no window of its own, so the application context starts the
		// activity.
		Context context = mRestart ? Application.sApplication : this;
		if (!mRestart) {
			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
			editor.putLong("dream_launch", System.currentTimeMillis());
			SDKHelper.commit(editor);
		}
		Bravazo.log("DreamService starting the slideshow, restart=" + mRestart);
		// A placeholder album whose id "slideshow" carries no photos; the extras below select the
		// stored slideshow albums.
		SnapAlbum album = new SnapAlbum();
		album.put("id", "slideshow");
		Intent intent = new Intent(context, GalleryActivity.class);
		intent.putExtra("album", album);
		intent.putExtra("selection", 0);
		intent.putExtra("multiSlideshow", true);
		intent.putExtra("multislidshow_storedalbums", true);
		intent.putExtra("daydream", true);
		// NEW_TASK is required when starting from a non-activity context; CLEAR_TASK drops any
		// existing gallery task so the slideshow opens fresh.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		context.startActivity(intent);
		// A normal dream ends here; the gallery started above keeps the screen.
		if (!mRestart)
			finish();
	}
}
