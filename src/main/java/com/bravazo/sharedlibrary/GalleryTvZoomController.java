/*
 * Holds the zoom state of one pager: mZoomed is the page view zoomed by OK, cleared on page
 * change, on exit and on destroy. handleKeyDown decides per key. OK enters zoom at twice the size
 * about the pager's centre, or leaves zoom; arrows while zoomed become synthetic touch drags on
 * the view. The hint is a TextView added to the container on first need and hidden by a delayed
 * runnable on the main handler; destroy cancels the one and removes the other.
 */
package com.bravazo.sharedlibrary;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Zooming the viewer's photo with a TV remote: OK zooms into the centre of the photo, the arrows
 * then move over it, and OK or Back return to the whole photo. On TVs a hint (hintRes) tells of
 * OK for a few seconds when a page is selected, until zoom has been used once.
 */
public class GalleryTvZoomController {
    /**
     * The scale OK zooms to.
     */
    private static final float ZOOM = 2f;
    /**
     * How long the hint stays, in milliseconds.
     */
    private static final long HINT_MS = 3000;

    private final Activity mActivity;
    private final FrameLayout mContainer;
    private final int mHintRes;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Hides the hint rather than removing it, so the same TextView is shown again on the next
     * page.
     */
    private final Runnable mHideHint = new Runnable() {
        @Override
        public void run() {
            if (mHint != null) {
                mHint.setVisibility(View.GONE);
            }
        }
    };
    private TextView mHint;
    private ZoomImageView mZoomed;
    /**
     * Set by the first zoom through OK and never reset, so the hint stops for the rest of this
     * controller's life.
     */
    private boolean mUsed = false;

    public GalleryTvZoomController(Activity activity, FrameLayout container, int hintRes) {
        mActivity = activity;
        mContainer = container;
        mHintRes = hintRes;
    }

    /** A new page leaves zoom mode (its zoom goes with the old page). */
    public void onPageSelected() {
        mZoomed = null;
        // Cancels a pending hide so the new page gets its full three seconds.
        mHandler.removeCallbacks(mHideHint);
        // No hint once zoom was used, without a container, or off a TV; a hint still showing is
        // hidden at once.
        if (mUsed || mContainer == null || !SharedConstants.isTV(mActivity)) {
            mHideHint.run();
            return;
        }
        if (mHint == null) {
            mHint = new TextView(mActivity);
            mHint.setText(mHintRes);
            mHint.setTextColor(Color.WHITE);
            // Black at alpha 160 of 255, about 63% opaque.
            mHint.setBackgroundColor(Color.argb(160, 0, 0, 0));
            int padding = SystemUtils.scaleToDPI(mActivity, 12);
            mHint.setPadding(padding, padding / 2, padding, padding / 2);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
            params.bottomMargin = SystemUtils.scaleToDPI(mActivity, 32);
            mContainer.addView(mHint, params);
        }
        mHint.setVisibility(View.VISIBLE);
        mHandler.postDelayed(mHideHint, HINT_MS);
    }

    public boolean isInZoomMode(ZoomImageView view) {
        // Needs this exact view, the one zoomed by OK, to still be zooming. A view zoomed by
        // touch, or one that went back to the whole photo some other way, doesn't count.
        return view != null && view == mZoomed && view.isZooming();
    }

    /**
     * width and height are the pager's. Returns whether the key was used: OK always, the arrows
     * only in zoom mode.
     */
    public boolean handleKeyDown(int keyCode, ZoomImageView view, int width, int height) {
        boolean ok = keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER;
        if (!isInZoomMode(view)) {
            // Outside zoom mode only OK acts, and not while the view animates or can't zoom;
            // unused keys go back to the caller.
            if (!ok || view.noZoom() || view.isAnimating()) {
                return false;
            }
            // Zooms about the pager's centre, for example (960, 540) on a 1920×1080 pager.
            view.zoom(ZOOM, width / 2f, height / 2f);
            mZoomed = view;
            mUsed = true;
            mHandler.removeCallbacks(mHideHint);
            // The hint goes as soon as zoom is used.
            mHideHint.run();
            return true;
        }
        if (ok) {
            exitZoomIfNeeded(view);
            return true;
        }
        // A quarter of the shorter side per press: 270 px on a 1920×1080 pager.
        float step = Math.min(width, height) / 4f;
        switch (keyCode) {
            // Left drags the photo right (positive dx), as a finger would, so the view shows more
            // of the photo's left part.
            case KeyEvent.KEYCODE_DPAD_LEFT:
                pan(view, step, 0, width, height);
                return true;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                pan(view, -step, 0, width, height);
                return true;
            case KeyEvent.KEYCODE_DPAD_UP:
                pan(view, 0, step, width, height);
                return true;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                pan(view, 0, -step, width, height);
                return true;
            default:
                return false;
        }
    }

    /** Leaves zoom mode; false when the view was not in it. */
    public boolean exitZoomIfNeeded(ZoomImageView view) {
        if (!isInZoomMode(view)) {
            return false;
        }
        // resetZoom returns the view to the whole photo, and clearing mZoomed makes isInZoomMode
        // false from here on.
        view.resetZoom();
        mZoomed = null;
        return true;
    }

    public void destroy() {
        mHandler.removeCallbacks(mHideHint);
        if (mHint != null && mContainer != null) {
            mContainer.removeView(mHint);
        }
        mHint = null;
        mZoomed = null;
    }

    /** Moves the photo by (dx, dy) the way a finger drag does. */
    private void pan(ZoomImageView view, float dx, float dy, int width, int height) {
        // All three events share one timestamp, so the drag takes no time; it starts at the centre
        // and ends one step away.
        long now = SystemClock.uptimeMillis();
        float x = width / 2f;
        float y = height / 2f;
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0);
        MotionEvent move = MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, x + dx, y + dy, 0);
        MotionEvent up = MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x + dx, y + dy, 0);
        view.onTouchEvent(down);
        view.onTouchEvent(move);
        view.onTouchEvent(up);
        // Obtained events come from a pool, so they go back once the view has seen them.
        down.recycle();
        move.recycle();
        up.recycle();
    }
}
