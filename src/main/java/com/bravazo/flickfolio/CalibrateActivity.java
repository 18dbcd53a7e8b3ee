/*
 * Builds the screen from a shared binding: a bordered View filling calibrateContent as its first
 * child, centered instructions, and the OK button at the bottom. The working value lives in
 * m_calibrate and changes only through setCalibrate. setCalibrate clamps the value and applies it
 * as padding, which moves the frame in. Only OK writes the value to prefs; leaving any other way
 * keeps the stored value.
 */
package com.bravazo.flickfolio;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.bravazo.sharedlibrary.SystemUtils;
import com.bravazo.sharedlibrary.databinding.SharedCalibrateBinding;

/**
 * TV overscan: a white frame is drawn inside the screen's edges, moved in by the "calibrate"
 * preference (pixels, the padding every screen adds on each side). Up or right moves it in, down
 * or left out; OK keeps it and answers CALIBRATE_RESULT.
 */
public class CalibrateActivity extends AppCompatActivity
{
	public static final int CALIBRATE_REQUEST = 303;
	public static final int CALIBRATE_RESULT = 304;

	private SharedCalibrateBinding m_binding;
	private View m_frame;
	private int m_calibrate = 0;

	public static void startActivity(Activity activity)
	{
		// The caller gets CALIBRATE_RESULT only after OK. Backing out returns the default
		// cancelled result.
		activity.startActivityForResult(new Intent(activity, CalibrateActivity.class), CALIBRATE_REQUEST);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		m_binding = SharedCalibrateBinding.inflate(getLayoutInflater());
		setContentView(m_binding.getRoot());
		setTitle(com.bravazo.sharedlibrary.R.string.calibrate_screen_title);

		m_frame = new View(this);
		GradientDrawable border = new GradientDrawable();
		border.setStroke(SystemUtils.scaleToDPI(this, 4), Color.WHITE);
		m_frame.setBackground(border);
		// Index 0 places the frame beneath the other children, so it is drawn behind the
		// instructions and the button.
		m_binding.calibrateContent.addView(m_frame, 0, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

		TextView instructions = new TextView(this);
		instructions.setText(com.bravazo.sharedlibrary.R.string.calibrate_screen_instructions);
		instructions.setGravity(Gravity.CENTER);
		m_binding.calibrateContent.addView(instructions, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

		m_binding.calibrateOk.setText(R.string.dialog_ok);
		((FrameLayout.LayoutParams) m_binding.calibrateOk.getLayoutParams()).gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
		m_binding.calibrateOk.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				SharedPreferences.Editor editor = SystemUtils.preferences(CalibrateActivity.this).edit();
				editor.putInt("calibrate", m_calibrate);
				// apply saves the value asynchronously, and the screen finishes right after.
				editor.apply();
				setResult(CALIBRATE_RESULT);
				finish();
			}
		});
		// OK has focus from the start, so the remote's center key presses it.
		m_binding.calibrateOk.requestFocus();

		// The stored value may be larger than this screen allows, and setCalibrate clamps it.
		setCalibrate(SystemUtils.preferences(this).getInt("calibrate", 0));
	}

	/** The frame moves in steps of 2 dp, from the edge to a sixth of the smaller side. */
	private void setCalibrate(int calibrate)
	{
		// The limit comes from the smaller side: a 1920x1080 screen gives 1080/6 = 180, so the
		// padding stays between 0 and 180 pixels.
		int max = Math.min(SystemUtils.metrics(this).widthPixels, SystemUtils.metrics(this).heightPixels) / 6;
		m_calibrate = Math.max(0, Math.min(max, calibrate));
		m_binding.calibrateContent.setPadding(m_calibrate, m_calibrate, m_calibrate, m_calibrate);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		int step = SystemUtils.scaleToDPI(this, 2);
		if (keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT)
		{
			// This is clamped at the top, so the frame stops at the limit: from 178 with a step of
			// 4, up gives 182, which is stored as 180.
			setCalibrate(m_calibrate + step);
			return true;
		}
		if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN || keyCode == KeyEvent.KEYCODE_DPAD_LEFT)
		{
			// This is clamped at 0, so the frame cannot move past the screen's edge.
			setCalibrate(m_calibrate - step);
			return true;
		}
		// Keys other than the four arrows get the default handling.
		return super.onKeyDown(keyCode, event);
	}
}
