/*
 * PIN entry screen from the lollipin library, changed so the forgot-PIN option is hidden and does
 * nothing. onCreate shows the app icon as the logo. On TV devices it also gives each keypad button
 * a focus background and makes it focusable so a remote can reach it. onPause records the
 * last-active time when the lock preference is on, and the failure and success callbacks add no
 * behaviour.
 */
package com.bravazo.flickfolio;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;

import com.github.omadahealth.lollipin.lib.managers.AppLockActivity;
import com.github.omadahealth.lollipin.lib.managers.LockManager;
import com.bravazo.sharedlibrary.SystemUtils;

public class SnapAppLockActivity extends AppLockActivity {

	protected void onCreate(Bundle b) {
		super.onCreate(b);

		// INVISIBLE rather than GONE, so the view still takes its space and the layout around it
		// does not shift.
		mForgotTextView.setVisibility(View.INVISIBLE);
		ImageView image = (ImageView)findViewById(com.bravazo.sharedlibrary.R.id.pin_code_logo_imageview);
		image.setImageResource(R.drawable.icon);
		image.setVisibility(View.VISIBLE);
		// On TV the keys must take focus to be reachable with a directional pad, and the focused
		// drawable shows where focus is.
		if (SDKHelper.isTV(this)) {
			findViewById(com.bravazo.sharedlibrary.R.id.pin_code_button_0).setBackgroundResource(R.drawable.focused);
			findViewById(com.bravazo.sharedlibrary.R.id.pin_code_button_0).setFocusable(true);
			findViewById(com.bravazo.sharedlibrary.R.id.pin_code_button_1).setBackgroundResource(R.drawable.focused);
			findViewById(com.bravazo.sharedlibrary.R.id.pin_code_button_1).setFocusable(true);
			findViewById(com.bravazo.sharedlibrary.R.id.pin_code_button_2).setBackgroundResource(R.drawable.focused);
			findViewById(com.bravazo.sharedlibrary.R.id.pin_code_button_2).setFocusable(true);
			findViewById(com.bravazo.sharedlibrary.R.id.pin_code_button_3).setBackgroundResource(R.drawable.focused);
			findViewById(com.bravazo.sharedlibrary.R.id.pin_code_button_3).setFocusable(true);
			findViewById(com.bravazo.sharedlibrary.R.id.pin_code_button_4).setBackgroundResource(R.drawable.focused);
			findViewById(com.bravazo.sharedlibrary.R.id.pin_code_button_4).setFocusable(true);
			findViewById(com.bravazo.sharedlibrary.R.id.pin_code_button_5).setBackgroundResource(R.drawable.focused);
			findViewById(com.bravazo.sharedlibrary.R.id.pin_code_button_5).setFocusable(true);
			findViewById(com.bravazo.sharedlibrary.R.id.pin_code_button_6).setBackgroundResource(R.drawable.focused);
			findViewById(com.bravazo.sharedlibrary.R.id.pin_code_button_6).setFocusable(true);
			findViewById(com.bravazo.sharedlibrary.R.id.pin_code_button_7).setBackgroundResource(R.drawable.focused);
			findViewById(com.bravazo.sharedlibrary.R.id.pin_code_button_7).setFocusable(true);
			findViewById(com.bravazo.sharedlibrary.R.id.pin_code_button_8).setBackgroundResource(R.drawable.focused);
			findViewById(com.bravazo.sharedlibrary.R.id.pin_code_button_8).setFocusable(true);
			findViewById(com.bravazo.sharedlibrary.R.id.pin_code_button_9).setBackgroundResource(R.drawable.focused);
			findViewById(com.bravazo.sharedlibrary.R.id.pin_code_button_9).setFocusable(true);
			findViewById(2131362833).setBackgroundResource(R.drawable.focused);
			findViewById(2131362833).setFocusable(true);
		}
		SystemUtils.enableEdgeToEdge(this);
	}

	@Override
	protected void onPause() {
		// The lock preference defaults to off; only when it is on does leaving this screen refresh
		// the app lock's last-active time.
		if (PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getBoolean("lock", false)) {
			LockManager<SnapAppLockActivity> lockManager = LockManager.getInstance();
			// Null checks cover the case where the lock manager or its app lock has not been set
			// up.
			if (lockManager != null && lockManager.getAppLock() != null && getType() != 4) {
				lockManager.getAppLock().setLastActiveMillis();
			}
		}
		super.onPause();
	}

	// don't allow them to bypass the login for any reason
	@Override
	public void showForgotDialog() {
	}

	@Override
	public void onPinFailure(int attempts) {
	}

	@Override
	public void onPinSuccess(int attempts) {
	}

}
