package com.bravazo.flickfolio;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;

import com.github.omadahealth.lollipin.lib.managers.AppLockActivity;
import com.github.omadahealth.lollipin.lib.managers.LockManager;
import com.bravazo.sharedlibrary.SystemUtils;

/**
 * PIN lock screen showing the app icon. There is no way to recover a forgotten PIN.
 */
public class SnapAppLockActivity extends AppLockActivity {

	protected void onCreate(Bundle b) {
		super.onCreate(b);

		// Hidden to match the empty showForgotDialog below.
		mForgotTextView.setVisibility(View.INVISIBLE);
		ImageView image = (ImageView)findViewById(R.id.com_omadahealth_lollipin_lib_id_logo);
		image.setImageResource(R.drawable.icon);
		image.setVisibility(View.VISIBLE);
		// On TV the keypad keys get a focus background and become focusable, so a D-pad can reach
		// them. The raw resource id gets the same treatment.
		if (SDKHelper.isTV(this)) {
			findViewById(R.id.com_omadahealth_lollipin_lib_id_pin0).setBackgroundResource(R.drawable.focused);
			findViewById(R.id.com_omadahealth_lollipin_lib_id_pin0).setFocusable(true);
			findViewById(R.id.com_omadahealth_lollipin_lib_id_pin1).setBackgroundResource(R.drawable.focused);
			findViewById(R.id.com_omadahealth_lollipin_lib_id_pin1).setFocusable(true);
			findViewById(R.id.com_omadahealth_lollipin_lib_id_pin2).setBackgroundResource(R.drawable.focused);
			findViewById(R.id.com_omadahealth_lollipin_lib_id_pin2).setFocusable(true);
			findViewById(R.id.com_omadahealth_lollipin_lib_id_pin3).setBackgroundResource(R.drawable.focused);
			findViewById(R.id.com_omadahealth_lollipin_lib_id_pin3).setFocusable(true);
			findViewById(R.id.com_omadahealth_lollipin_lib_id_pin4).setBackgroundResource(R.drawable.focused);
			findViewById(R.id.com_omadahealth_lollipin_lib_id_pin4).setFocusable(true);
			findViewById(R.id.com_omadahealth_lollipin_lib_id_pin5).setBackgroundResource(R.drawable.focused);
			findViewById(R.id.com_omadahealth_lollipin_lib_id_pin5).setFocusable(true);
			findViewById(R.id.com_omadahealth_lollipin_lib_id_pin6).setBackgroundResource(R.drawable.focused);
			findViewById(R.id.com_omadahealth_lollipin_lib_id_pin6).setFocusable(true);
			findViewById(R.id.com_omadahealth_lollipin_lib_id_pin7).setBackgroundResource(R.drawable.focused);
			findViewById(R.id.com_omadahealth_lollipin_lib_id_pin7).setFocusable(true);
			findViewById(R.id.com_omadahealth_lollipin_lib_id_pin8).setBackgroundResource(R.drawable.focused);
			findViewById(R.id.com_omadahealth_lollipin_lib_id_pin8).setFocusable(true);
			findViewById(R.id.com_omadahealth_lollipin_lib_id_pin9).setBackgroundResource(R.drawable.focused);
			findViewById(R.id.com_omadahealth_lollipin_lib_id_pin9).setFocusable(true);
			findViewById(2131362833).setBackgroundResource(R.drawable.focused);
			findViewById(2131362833).setFocusable(true);
		}
		SystemUtils.enableEdgeToEdge(this);
	}

	@Override
	protected void onPause() {
		// Same as SnapCompatLockActivity.onPause, except that the last-active time is not recorded
		// when getType() returns 4.
		if (PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getBoolean("lock", false)) {
			LockManager<SnapAppLockActivity> lockManager = LockManager.getInstance();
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

	/**
	 * Nothing extra happens on either PIN outcome.
	 */
	@Override
	public void onPinFailure(int attempts) {
	}

	@Override
	public void onPinSuccess(int attempts) {
	}

}
