/*
 * Full-screen gallery pager that routes touches between the current page's zoom view, a gesture
 * detector and the pager itself. It forwards taps, long presses, TV key presses and swipe gestures
 * to the owning GalleryActivity. The current page view is looked up with
 * findViewById(getCurrentItem()), using the item index as a view id. The selection helpers wrap
 * the ViewPager API, and the adapter is cast to GalleryPagerAdapter.
 */
package com.bravazo.flickfolio;

import android.content.Context;
import android.view.GestureDetector;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.bravazo.flickfolio.adapters.GalleryPagerAdapter;
import com.bravazo.flickfolio.operations.Bravazo;
import com.bravazo.sharedlibrary.AnimatedViewPager;
import com.bravazo.sharedlibrary.RemoteConfig;
import com.bravazo.sharedlibrary.SwipeDismissTouchListener;
import com.bravazo.sharedlibrary.ZoomImageView;

import kotlin.jvm.functions.Function0;

public class GalleryWidget extends AnimatedViewPager {
    /**
     * While a view with this id is present, onInterceptTouchEvent returns false so touches reach
     * that child instead of paging.
     */
    public final static int ID_WEBVIEW = 999990;

    private GalleryActivity mActivity;

    /**
     * Fed from onTouchEvent only when the selected view's tag is a ZoomImageView.
     */
    private GestureDetector mGestureDetector = null;

    public GalleryWidget(final GalleryActivity activity) {
        super(activity);
        mActivity = activity;

        mGestureDetector = new GestureDetector(mActivity, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e){
                ZoomImageView view = (ZoomImageView)findViewById(getCurrentItem());
                // While the image is zooming or waiting and not animating, the tap is consumed
                // here and never reaches the activity.
                if (view != null && !view.isAnimating() && (view.isZooming() || view.isWaiting()))
                    return true;

                mActivity.onSingleTapUp();
                return super.onSingleTapUp(e);
            }

            @Override
            public void onLongPress(MotionEvent e) {
                ZoomImageView view = (ZoomImageView)findViewById(getCurrentItem());
                if (view != null && !view.isAnimating() && (view.isZooming() || view.isWaiting()))
                    return;

                // The activity returns true when it handled the long press itself; otherwise the
                // view's context menu is opened.
                if (mActivity.onGalleryLongPress()) {
                    performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                }
                else {
                    performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                    showContextMenu();
                }
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // Double-tap zoom is off on Amazon TV builds; returning false leaves the event
                // unhandled.
                if (Constants.AMAZON_TV)
                    return false;

                ZoomImageView view = (ZoomImageView) findViewById(getCurrentItem());
                if (view != null) {
                    if (view.isAnimating())
                        return true;

                    // Toggles zoom: a zoomed image resets, otherwise it zooms 2x around the tap
                    // point; during an animation the tap is consumed and ignored.
                    if (view.isZooming())
                        view.resetZoom();
                    else
                        view.zoom(2f, e.getX(), e.getY());
                    return true;
                }
                return false;
            }
        });

        // Swipe handling exists only off TV. The first callback pair backs out of the activity,
        // gated by canSwipeCurrentImage and the remote "swipe_dismiss" flag. The second pair shows
        // the selected image info, gated by canSwipeCurrentImage alone.
        if (!SDKHelper.isTV(mActivity)) {
            setOnTouchListener(new SwipeDismissTouchListener(mActivity, this,
                    new Function0<Void>() {
                        @Override
                        public Void invoke() {
                            mActivity.onBackPressed();
                            return null;
                        }
                    }, new Function0<Boolean>() {
                @Override
                public Boolean invoke() {
                    return canSwipeCurrentImage() && RemoteConfig.bool("swipe_dismiss");
                }
            },
                    mActivity.findViewById(R.id.framelayout),
                    new Function0<Void>() {
                        @Override
                        public Void invoke() {
                            mActivity.showSelectedImageInfo();
                            return null;
                        }
                    },
                    new Function0<Boolean>() {
                        @Override
                        public Boolean invoke() {
                            return canSwipeCurrentImage();
                        }
                    }
            ));
        }
    }

    private boolean canSwipeCurrentImage() {
        ZoomImageView view = (ZoomImageView) findViewById(getCurrentItem());
        // True when there is no page view or it is not zoomed, so a zoomed image blocks both swipe
        // actions.
        return (view == null || !view.isZooming());
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        View webView = findViewById(ID_WEBVIEW);
        if (webView != null)
            return false;
        return super.onInterceptTouchEvent(e);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        switch(e.getActionMasked()) {
            // The release is reported to the activity on UP and CANCEL before dispatch, whoever
            // ends up consuming the event.
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mActivity.onGalleryTouchReleased();
                break;
        }
        // The zoom view gets the event first, then the gesture detector, then the pager.
        if (getSelectedView() != null && getSelectedView().getTag() instanceof ZoomImageView) {
            ZoomImageView zipv = (ZoomImageView)getSelectedView().getTag();
            if (zipv != null && zipv.onTouchEvent(e))
                return true;
            else if (mGestureDetector.onTouchEvent(e))
                return true;
        }
        try {
            // Exceptions from the pager's own handling are swallowed and the event is reported as
            // consumed.
            return super.onTouchEvent(e);
        }
        catch (Throwable t) {
            return true;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (Constants.AMAZON_TV || SDKHelper.isTV(mActivity)) {
            // On TV, d-pad and play keys go to the activity first and fall back to the pager when
            // it returns false.
            if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY ||
                    keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE || keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_DOWN ||
                    keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                if (mActivity.onKeyDown(keyCode, event))
                    return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    public View getSelectedView() {
        View ret = null;
        if (getGalleryPagerAdapter() != null)
            ret = getGalleryPagerAdapter().getCurrentView();
        return ret;
    }

    /**
     * Returns null without an adapter, or when the lookup throws, for instance on an out-of-range
     * index.
     */
    public Object getSelectedItem() {
        if (getGalleryPagerAdapter() == null)
            return null;
        try {
            return getGalleryPagerAdapter().getListAdapter().getItem(getCurrentItem());
        }
        catch (Throwable t) {
            Bravazo.log("", t);
        }
        return null;
    }

    public int getSelectedItemPosition() {
        return getCurrentItem();
    }

    public void setSelection(int num) {
        setCurrentItem(num, true);
    }
    public void setSelection(int num, boolean animate) {
        setCurrentItem(num, animate);
    }

    public int getCount() {
        if (getAdapter() == null)
            return 0;
        else
            return getAdapter().getCount();
    }

    public GalleryPagerAdapter getGalleryPagerAdapter() {
        // The adapter set on this pager must be a GalleryPagerAdapter or null, or this cast
        // throws.
        return (GalleryPagerAdapter)getAdapter();
    }

    @Override
    public void setScrollDurationFactor(Context context, double factor) {
        // Slideshow mode uses the requested factor; otherwise, when a scroller exists, a fixed 360
        // and factor 1.0 replace the argument.
        if (mActivity.isSlideshow() || mScroller == null) {
            super.setScrollDurationFactor(context, factor);
        } else {
            mScroller.setScrollDurationFactor(360, 1.0);
        }
    }
}
