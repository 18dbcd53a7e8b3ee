package com.bravazo.sharedlibrary;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;

import kotlin.jvm.functions.Function0;

/**
 * Swipe gestures of the full-screen screens. Dragging down moves the content (animatedView) with
 * the finger and, once far or fast enough, slides it away and calls onDismiss; a shorter drag
 * springs back. Optionally, a swipe up calls onSwipeUp (the viewer shows the photo's info), and
 * horizontal swipes call next / previous callbacks (the video screen pages through the gallery).
 * Each gesture is offered only while its check answers true. Coordinates are the screen's, so
 * moving the content does not disturb the gesture.
 */
public class SwipeDismissTouchListener implements View.OnTouchListener {
    private static final int NONE = 0;
    private static final int DOWN = 1;
    private static final int UP = 2;
    private static final int HORIZONTAL = 3;
    private static final long ANIMATION_MS = 200;

    private final View mView;
    private final View mAnimatedView;
    private final Function0<Void> mOnDismiss;
    private final Function0<Boolean> mCanDismiss;
    private final Function0<Void> mOnSwipeUp;
    private final Function0<Boolean> mCanSwipeUp;
    private Function0<Boolean> mOnNext;
    private Function0<Boolean> mOnPrevious;
    private Function0<Boolean> mCanNext;
    private Function0<Boolean> mCanPrevious;
    private boolean mConsumeDragEvents = false;

    private final int mSlop;
    private final int mMinFlingVelocity;
    private VelocityTracker mVelocityTracker;
    private float mDownX;
    private float mDownY;
    private int mMode = NONE;
    private boolean mTracking = false;

    public SwipeDismissTouchListener(Activity activity, View view, Function0<Void> onDismiss, Function0<Boolean> canDismiss, View animatedView) {
        this(activity, view, onDismiss, canDismiss, animatedView, null, null);
    }

    public SwipeDismissTouchListener(Activity activity, View view, Function0<Void> onDismiss, Function0<Boolean> canDismiss, View animatedView,
                                     Function0<Void> onSwipeUp, Function0<Boolean> canSwipeUp) {
        mView = view;
        mAnimatedView = animatedView;
        mOnDismiss = onDismiss;
        mCanDismiss = canDismiss;
        mOnSwipeUp = onSwipeUp;
        mCanSwipeUp = canSwipeUp;
        ViewConfiguration configuration = ViewConfiguration.get(activity);
        mSlop = configuration.getScaledTouchSlop();
        mMinFlingVelocity = configuration.getScaledMinimumFlingVelocity() * 8;
    }

    /** When set, onTouch reports the events of a recognised drag as consumed. */
    public void setConsumeDragEvents(boolean consume) {
        mConsumeDragEvents = consume;
    }

    /**
     * A swipe to the left calls onNext, to the right onPrevious, each only while its check answers
     * true.
     */
    public void setHorizontalSwipeCallbacks(Function0<Boolean> onNext, Function0<Boolean> onPrevious, Function0<Boolean> canNext, Function0<Boolean> canPrevious) {
        mOnNext = onNext;
        mOnPrevious = onPrevious;
        mCanNext = canNext;
        mCanPrevious = canPrevious;
    }

    /** For screens that offer every touch from dispatchTouchEvent: follows it, consumes nothing. */
    public void onGestureEvent(MotionEvent event) {
        handle(event);
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        return handle(event) && mConsumeDragEvents;
    }

    /** True while the event belongs to a recognised drag. */
    private boolean handle(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = event.getRawX();
                mDownY = event.getRawY();
                mMode = NONE;
                mTracking = true;
                if (mVelocityTracker != null) {
                    mVelocityTracker.recycle();
                }
                mVelocityTracker = VelocityTracker.obtain();
                mVelocityTracker.addMovement(event);
                return false;
            case MotionEvent.ACTION_POINTER_DOWN:
                // A second finger is a pinch, not a swipe.
                cancel();
                return false;
            case MotionEvent.ACTION_MOVE:
                if (!mTracking) {
                    return false;
                }
                mVelocityTracker.addMovement(event);
                float dx = event.getRawX() - mDownX;
                float dy = event.getRawY() - mDownY;
                if (mMode == NONE) {
                    mMode = recognise(dx, dy);
                }
                if (mMode == DOWN) {
                    float distance = Math.max(0f, dy);
                    mAnimatedView.setTranslationY(distance);
                    mAnimatedView.setAlpha(1f - 0.5f * Math.min(1f, distance / Math.max(1, mView.getHeight())));
                } else if (mMode == UP) {
                    mAnimatedView.setTranslationY(Math.min(0f, dy) / 3f);
                }
                return mMode != NONE;
            case MotionEvent.ACTION_UP:
                if (!mTracking) {
                    return false;
                }
                mVelocityTracker.addMovement(event);
                mVelocityTracker.computeCurrentVelocity(1000);
                boolean handled = finish(event.getRawX() - mDownX, event.getRawY() - mDownY,
                        mVelocityTracker.getXVelocity(), mVelocityTracker.getYVelocity());
                reset();
                return handled;
            case MotionEvent.ACTION_CANCEL:
                cancel();
                return false;
            default:
                return mMode != NONE;
        }
    }

    private int recognise(float dx, float dy) {
        if (Math.abs(dy) > mSlop && Math.abs(dy) > Math.abs(dx) * 1.5f) {
            if (dy > 0 && mCanDismiss.invoke()) {
                return DOWN;
            }
            if (dy < 0 && mOnSwipeUp != null && mCanSwipeUp.invoke()) {
                return UP;
            }
        } else if (mOnNext != null && Math.abs(dx) > mSlop && Math.abs(dx) > Math.abs(dy) * 1.5f) {
            if ((dx < 0 && mCanNext.invoke()) || (dx > 0 && mCanPrevious.invoke())) {
                return HORIZONTAL;
            }
        }
        return NONE;
    }

    /**
     * A drag counts once it passes a quarter of the view (a sixth upwards), or on a fling in its
     * direction.
     */
    private boolean finish(float dx, float dy, float vx, float vy) {
        int height = Math.max(1, mView.getHeight());
        int width = Math.max(1, mView.getWidth());
        switch (mMode) {
            case DOWN:
                if (dy > height / 4f || (dy > mSlop && vy > mMinFlingVelocity)) {
                    mAnimatedView.animate().translationY(height).alpha(0f).setDuration(ANIMATION_MS)
                            .withEndAction(new Runnable() {
                                @Override
                                public void run() {
                                    mOnDismiss.invoke();
                                }
                            }).start();
                } else {
                    springBack();
                }
                return true;
            case UP:
                springBack();
                if (-dy > height / 6f || (dy < -mSlop && -vy > mMinFlingVelocity)) {
                    mOnSwipeUp.invoke();
                }
                return true;
            case HORIZONTAL:
                if (Math.abs(dx) > width / 4f || Math.abs(vx) > mMinFlingVelocity) {
                    if (dx < 0) {
                        mOnNext.invoke();
                    } else {
                        mOnPrevious.invoke();
                    }
                }
                return true;
            default:
                return false;
        }
    }

    private void cancel() {
        if (mMode == DOWN || mMode == UP) {
            springBack();
        }
        reset();
    }

    private void springBack() {
        mAnimatedView.animate().translationY(0f).alpha(1f).setDuration(ANIMATION_MS).start();
    }

    private void reset() {
        mMode = NONE;
        mTracking = false;
        if (mVelocityTracker != null) {
            mVelocityTracker.recycle();
            mVelocityTracker = null;
        }
    }
}
