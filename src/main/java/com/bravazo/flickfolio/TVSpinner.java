/*
 * A Spinner whose click behaviour can be replaced by a caller-supplied listener; its constructors
 * only forward to Spinner.
 */
package com.bravazo.flickfolio;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Spinner;

public class TVSpinner extends Spinner
{
	/**
	 * When non-null, performClick calls this instead of opening the dropdown; null keeps the
	 * normal Spinner behaviour.
	 */
	private View.OnClickListener mMyClickListener;
	
	public TVSpinner(Context context)
	{
		super(context);
	}
	
	public TVSpinner(Context context, int mode)
	{
		super(context, mode);
	}
	
	public TVSpinner(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	public TVSpinner(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}
	
	public TVSpinner(Context context, AttributeSet attrs, int defStyle, int mode)
	{
		super(context, attrs, defStyle, mode);
	}
	
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public TVSpinner(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes, int mode)
	{
		super(context, attrs, defStyleAttr, defStyleRes, mode);
	}
	
	@TargetApi(Build.VERSION_CODES.M)
	public TVSpinner(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes, int mode, Resources.Theme popupTheme)
	{
		super(context, attrs, defStyleAttr, defStyleRes, mode, popupTheme);
	}
	
	/**
	 * Passing null restores the default dropdown on click.
	 */
	public void setMyOnClickListener(View.OnClickListener listener)
	{
		mMyClickListener = listener;
	}
	
	@Override
	public boolean performClick()
	{
		// If we have been passed a click listener, call that instead
		if (mMyClickListener != null)
		{
			mMyClickListener.onClick(this);
			// Returning true reports the click as handled even though the popup is never opened.
			return true;
		}
		else
		{
			return super.performClick();
		}
	}
}
