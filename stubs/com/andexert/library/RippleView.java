// Stand-in for RippleView of traex's ripple effect 1.3.1-OG (com.github.traex.rippleeffect:ripple),
// which no registry serves; lollipin's keyboard buttons are built on it. A layout that draws a
// growing circle from where it was tapped and, when the circle has grown for rv_rippleDuration
// ms, tells its RippleAnimationListener. Its rv_* attributes are declared in res/values/ripple_attrs.xml.
package com.andexert.library;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

public class RippleView extends RelativeLayout
{
	private static final int FRAME_MS = 10;

	private int duration = 400;
	private boolean centered;
	private int ripplePadding;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private RippleAnimationListener listener;
	private float x, y;
	private long start = -1;

	public RippleView(Context context)
	{
		this(context, null);
	}

	public RippleView(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public RippleView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		setWillNotDraw(false);
		paint.setColor(Color.WHITE);
		paint.setAlpha(90);
		if (attrs == null)
			return;
		TypedArray a = attributes(context, attrs, "rv_rippleDuration");
		if (a != null) { duration = a.getInt(0, duration); a.recycle(); }
		a = attributes(context, attrs, "rv_centered");
		if (a != null) { centered = a.getBoolean(0, false); a.recycle(); }
		a = attributes(context, attrs, "rv_ripplePadding");
		if (a != null) { ripplePadding = a.getDimensionPixelSize(0, 0); a.recycle(); }
		a = attributes(context, attrs, "rv_color");
		if (a != null) { paint.setColor(a.getColor(0, Color.WHITE)); paint.setAlpha(90); a.recycle(); }
	}

	/** The attribute of that name in the app's resources, or null when the app declares none. */
	private static TypedArray attributes(Context context, AttributeSet attrs, String name)
	{
		int id = context.getResources().getIdentifier(name, "attr", context.getPackageName());
		return id == 0 ? null : context.obtainStyledAttributes(attrs, new int[] { id });
	}

	public void setRippleAnimationListener(RippleAnimationListener listener)
	{
		this.listener = listener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		if (event.getActionMasked() == MotionEvent.ACTION_UP && isEnabled())
			animateRipple(event.getX(), event.getY());
		super.onTouchEvent(event);
		return true;
	}

	private void animateRipple(float x, float y)
	{
		this.x = centered ? getWidth() / 2f : x;
		this.y = centered ? getHeight() / 2f : y;
		start = SystemClock.uptimeMillis();
		invalidate();
		postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				start = -1;
				invalidate();
				if (listener != null)
					listener.onRippleAnimationEnd();
			}
		}, duration);
	}

	@Override
	public void draw(Canvas canvas)
	{
		super.draw(canvas);
		if (start < 0)
			return;
		float done = Math.min(1f, (SystemClock.uptimeMillis() - start) / (float) duration);
		float radius = (Math.max(getWidth(), getHeight()) / 2f - ripplePadding) * done;
		canvas.drawCircle(x, y, Math.max(0f, radius), paint);
		postInvalidateDelayed(FRAME_MS);
	}
}
