/*
 * The constructor inflates the layout into this row itself and keeps its three children. It hides
 * the switch and applies the icon and label from XML attributes. The setters change those children
 * afterwards. The switch appears only once setSwitchListener is called.
 */
package com.bravazo.flickfolio;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * One row of a bottom sheet: an icon, a label and an optional switch, from the layout
 * bottomsheetitem (ids icon, text and toggle). In XML the icon and label come from android:src and
 * android:text. The row itself takes the clicks.
 */
public class BottomSheetItem extends LinearLayout {
	private ImageView mIcon;
	private TextView mText;
	private CompoundButton mSwitch;

	public BottomSheetItem(Context context) {
		this(context, null);
	}

	public BottomSheetItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		// attachToRoot true adds the layout's children inside this LinearLayout, so they can be
		// looked up by id right after.
		LayoutInflater.from(context).inflate(R.layout.bottomsheetitem, this, true);
		mIcon = (ImageView) findViewById(R.id.icon);
		mText = (TextView) findViewById(R.id.text);
		mSwitch = (CompoundButton) findViewById(R.id.toggle);
		// The switch stays hidden on rows that never call setSwitchListener.
		mSwitch.setVisibility(View.GONE);
		// Making the row clickable and focusable lets it take taps and D-pad focus as a whole.
		setClickable(true);
		setFocusable(true);
		if (attrs != null) {
			TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.BottomSheetItem);
			Drawable icon = a.getDrawable(R.styleable.BottomSheetItem_android_src);
			if (icon != null)
				mIcon.setImageDrawable(icon);
			CharSequence text = a.getText(R.styleable.BottomSheetItem_android_text);
			if (text != null)
				mText.setText(text);
			// The TypedArray is recycled once both attributes have been read.
			a.recycle();
		}
	}

	public void setText(CharSequence text) {
		mText.setText(text);
	}

	/** 0 clears the icon. */
	public void setImageResource(int resId) {
		mIcon.setImageResource(resId);
	}

	/**
	 * Shows the switch in the given state, then reports the user's flips to the listener.
	 */
	public void setSwitchListener(CompoundButton.OnCheckedChangeListener listener, boolean checked) {
		// The listener is removed before setChecked, so setting the initial state does not fire
		// either the old listener or the new one.
		mSwitch.setOnCheckedChangeListener(null);
		mSwitch.setChecked(checked);
		mSwitch.setVisibility(View.VISIBLE);
		mSwitch.setOnCheckedChangeListener(listener);
	}
}
