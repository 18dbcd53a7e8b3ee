/*
 * Base class for PIN-protected compat activities that turns off transition animations and adds
 * shared window, focus and purchase handling. Every startActivity, startActivityForResult and
 * startActivityFromChild override adds the no-animation flag. The variants that take options pass
 * null instead of the given Bundle. Lifecycle hooks mark the window private before creation and
 * enable edge-to-edge after creation, except in VideoActivity and GalleryActivity. They also
 * refresh purchases on resume except in VideoActivity, and update the app lock's last-active time
 * on pause when locking is on.
 */
package com.bravazo.flickfolio;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;

import androidx.appcompat.widget.Toolbar;

import com.github.omadahealth.lollipin.lib.PinCompatActivity;
import com.github.omadahealth.lollipin.lib.managers.LockManager;
import com.bravazo.sharedlibrary.IAP;
import com.bravazo.sharedlibrary.SystemUtils;

abstract public class SnapCompatLockActivity extends PinCompatActivity {
	/**
	 * A null intent is left as it is and passed on unchanged.
	 */
	public void noAnimation(Intent intent) {
		if (intent != null)
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
	}

	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		noAnimation(intent);
		super.startActivityForResult(intent, requestCode);
	}

	@Override
	public void startActivityForResult(Intent intent, int requestCode, Bundle options) {
		noAnimation(intent);
		super.startActivityForResult(intent, requestCode, null);
	}

	@Override
	public void startActivity(Intent intent) {
		noAnimation(intent);
		super.startActivity(intent);
	}

	@Override
	public void startActivity(Intent intent, Bundle options) {
		noAnimation(intent);
		super.startActivity(intent, null);
	}

	@Override
	public void startActivityFromChild(Activity child, Intent intent, int requestCode) {
		noAnimation(intent);
		super.startActivityFromChild(child, intent, requestCode);
	}

	@Override
	public void startActivityFromChild(Activity child, Intent intent, int requestCode, Bundle options) {
		noAnimation(intent);
		super.startActivityFromChild(child, intent, requestCode, null);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Called before super.onCreate so it takes effect before the superclass sets up the
		// activity.
		SDKHelper.setPrivateWindow(this);
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		if (!(this instanceof VideoActivity))
			if (!(this instanceof GalleryActivity))
				SystemUtils.enableEdgeToEdge(this);
	}

	@Override
	protected void onResume() {
		if (!(this instanceof VideoActivity))
			IAP.refreshPurchases(this);
		super.onResume();
	}

	@Override
	protected void onPause() {
		// Same lock bookkeeping as the PIN screen: when the lock preference is on, leaving any
		// subclass refreshes the app lock's last-active time.
		if (PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getBoolean("lock", false)) {
			LockManager lockManager = LockManager.getInstance();
			if (lockManager != null && lockManager.getAppLock() != null) {
				lockManager.getAppLock().setLastActiveMillis();
			}
		}
		super.onPause();
	}

	@Override
	public void setSupportActionBar(Toolbar toolbar) {
		super.setSupportActionBar(toolbar);
		// From API 28 on, this lets key focus move into the toolbar's children even on touchscreen
		// devices, where a toolbar would otherwise block it.
		if (Build.VERSION.SDK_INT >= 28)
			toolbar.setTouchscreenBlocksFocus(false);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Escape acts as Back in every subclass except SelectAlbumActivity, which falls through to
		// the default key handling.
		if (keyCode == KeyEvent.KEYCODE_ESCAPE) {
			if (!(this instanceof SelectAlbumActivity)) {
				onBackPressed();
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

}
