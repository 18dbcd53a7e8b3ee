/*
 * Shows a bitmap through a transformation matrix that fits, crops or rotates it to a given display
 * size, then lets the user pan and pinch-zoom it or plays a slow zoom animation on it. setImage
 * computes the fitted transform and records it in m_originalMatrix, m_originalScale and the
 * m_original* offsets, which resetZoom and isZooming treat as the zoomed-out state. It also stores
 * the fitted transform in mKenBurnsBaseMatrix, with its on-screen bounds, and the animation scales
 * that base around a focus point. Touch gestures copy matrix into savedMatrix when they start and
 * rebuild matrix from that copy on each move. The animation advances in onDraw, which reposts
 * itself each frame while unpaused, and it needs setImage to have run first, because only setImage
 * sets m_context and the base bounds.
 */
package com.bravazo.sharedlibrary;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.AnimatedImageDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.google.mlkit.vision.face.Face;

import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class ZoomImageView extends ImageView
{
    Context context;

    /**
     * Live transform handed to setImageMatrix; savedMatrix is the copy taken when a gesture
     * starts, so each move is applied to a fixed starting point.
     */
    Matrix matrix = new Matrix();
    Matrix savedMatrix = new Matrix();
    /**
     * Holds only the rotation step of the fitted transform (or identity), recorded before scaling;
     * resetZoom adds m_originalScale and m_originalX/Y back on top of it.
     */
    Matrix m_originalMatrix = new Matrix();
    /**
     * Fitted transform and the bitmap's on-screen rectangle under it; every animation frame starts
     * again from these.
     */
    private final Matrix mKenBurnsBaseMatrix = new Matrix();
    private final RectF mKenBurnsBaseBounds = new RectF();
    private final Random mKenBurnsRandom = new Random();
    /**
     * Final zoom factor of one animation pass relative to the fitted image, chosen anew by each
     * start.
     */
    private float mKenBurnsZoomRatio = 1.2f;
    float m_originalX = 0.0f;
    float m_originalY = 0.0f;
    float m_originalMidX = 0.0f;
    float m_originalMidY = 0.0f;
    float m_originalScale = 0.0f;

    float m_oldX = 0.0f;
    float m_lastScale = 0.0f;

    static final int NONE = 0;
    static final int DRAG = 1;
    static final int ZOOM = 2;
    int mode = NONE;
    PointF start = new PointF();
    PointF mid = new PointF();
    float oldDist = 1f;
    /**
     * Display size given to the last setImage call, compared against the view size to decide
     * whether a refit is needed.
     */
    int m_displayWidth = 0;
    int m_displayHeight = 0;
    /**
     * Bitmap size as laid out, with width and height swapped for quarter-turn rotations; zero
     * until an image is set, which onSizeChanged uses to skip refits.
     */
    public int m_width = 0;
    public int m_height = 0;
    boolean mSlideshow = false;
    boolean mTV = false;
    private boolean mForceAspectFit = false;
    /**
     * Short delay so that a burst of size changes leads to one refit, because onSizeChanged
     * cancels any pending refit before posting a new one.
     */
    private static final long RESIZE_REFIT_DELAY_MS = 48L;
    /**
     * Refits the current bitmap to the new view size with the same rotation, but only when it is
     * still a usable BitmapDrawable and the size really differs from the last fit.
     */
    private final Runnable mResizeRefitRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            Drawable drawable = getDrawable();
            int viewWidth = getWidth();
            int viewHeight = getHeight();
            if (drawable instanceof BitmapDrawable && viewWidth > 0 && viewHeight > 0 && (viewWidth != m_displayWidth || viewHeight != m_displayHeight))
            {
                Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
                if (bitmap != null && !bitmap.isRecycled())
                {
                    setImage(getContext(), bitmap, viewWidth, viewHeight, m_rotate);
                }
            }
        }
    };

    public boolean mAllowZoom = true;

    /**
     * When set, the crop offset in setImage and the animation focus follow the centre of this
     * face's bounding box, in bitmap coordinates.
     */
    public Face mFace = null;

    /**
     * Set true by resetZoom and zoom and cleared by a timer 80 ms later; read through isWaiting.
     */
    boolean m_waiting = false;

    int m_rotate = 0;
    boolean m_rotateVertical = false;
    Context m_context = null;

    public float mKenBurnsScale = 1.2f;
    public long mKenBurnsDuration = 7500l;
    /**
     * Zero-size rectangle whose centre is the pivot the animation scales around, in screen
     * coordinates.
     */
    public RectF mKenBurnsDestination = null;
    /**
     * The animation zoom ratio is the minimum plus up to this range, so with the default it falls
     * between 1.2 and 1.44.
     */
    private static final float KEN_BURNS_DEFAULT_MIN_ZOOM = 1.2f;
    private static final float KEN_BURNS_ZOOM_RANGE = 0.24f;
    private static final float KEN_BURNS_RANDOM_OFFSET_PX = 100f;
    /**
     * Slideshow intervals longer than this many seconds get the longer travel duration.
     */
    private static final int KEN_BURNS_LONG_DISPLAY_THRESHOLD_SECONDS = 14;
    private static final long KEN_BURNS_SHORT_TRAVEL_DURATION_MS = 14000l;
    private static final long KEN_BURNS_LONG_TRAVEL_DURATION_MS = 20000l;
    /**
     * Hold time added after each zoom pass, during which the frame stays at full progress.
     */
    private static final long KEN_BURNS_SETTLE_DURATION_MS = 2000l;
    /**
     * About 16.7 ms per frame; the cast in onDraw reposts every 16 ms.
     */
    private static final float FRAME_DELAY = 1000.0f / 60.0f;
    public boolean mKenBurnsReverse = false;
    public boolean mKenBurnsStartedReversed = false;
    /**
     * Starts paused; mElapsedTime counts animation time from the last start and is advanced only
     * in onDraw.
     */
    private boolean mKenBurnsPaused;
    private long mElapsedTime;
    private long mLastFrameTime;

    public ZoomImageView(Context context, boolean slideshow, boolean tv)
    {
        super(context);
        this.context = context;
        this.mSlideshow = slideshow;
        this.mTV = tv;
        mKenBurnsPaused = true;

        // Uses the same preference rules as setImage, so matrix scaling is on whenever setImage
        // may crop or overscan.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        boolean overscan = prefs.getBoolean("overscan", false);
        String zoomAndPan = prefs.getString("cropToFill", "never");
        if (overscan || !zoomAndPan.equals("never"))
        {
            setScaleType(ScaleType.MATRIX);
        }
        else if (mSlideshow && prefs.getBoolean("slideshowOverscan", false) != false)
        {
            setScaleType(ScaleType.MATRIX);
        }

    }

    /**
     * Changing the flag refits at once when a laid-out bitmap is shown, because setImage ignores
     * the crop preferences while the flag is on; other drawables get plain FIT_CENTER.
     */
    public void setForceAspectFit(boolean forceAspectFit)
    {
        if (mForceAspectFit == forceAspectFit)
        {
            return;
        }
        mForceAspectFit = forceAspectFit;
        Drawable drawable = getDrawable();
        if (drawable instanceof BitmapDrawable && getWidth() > 0 && getHeight() > 0)
        {
            Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
            if (bitmap != null && !bitmap.isRecycled())
            {
                super.setScaleType(ScaleType.MATRIX);
                setImage(getContext(), bitmap, getWidth(), getHeight(), m_rotate);
                return;
            }
        }
        else if (drawable != null)
        {
            super.setScaleType(ScaleType.FIT_CENTER);
        }
    }

    /**
     * Any pending refit is cancelled first, and none is scheduled until both the view and an image
     * have a nonzero size.
     */
    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight)
    {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        removeCallbacks(mResizeRefitRunnable);
        if (width <= 0 || height <= 0 || m_width <= 0 || m_height <= 0)
        {
            return;
        }
        if (width != m_displayWidth || height != m_displayHeight)
        {
            postDelayed(mResizeRefitRunnable, RESIZE_REFIT_DELAY_MS);
        }
    }

    /**
     * Zoom is off when mAllowZoom is false, or on API 28 and later when the drawable is an
     * AnimatedImageDrawable, which that API level introduced.
     */
    public boolean noZoom()
    {
        if (!mAllowZoom)
            return true;
        if (Build.VERSION.SDK_INT < 28)
            return false;
        Drawable d = getDrawable();
        return d instanceof AnimatedImageDrawable;
    }

    /**
     * Counts as zoomed only above the fitted scale and not while the animation runs, since the
     * animation also enlarges the matrix.
     */
    public boolean isZooming()
    {
        return m_width > 0 && getScale() > m_originalScale && !isAnimating();
    }

    /**
     * Maps a radius of 1 and of 0 and subtracts; for a uniform scale s under any rotation this
     * gives s, e.g. scale 2 rotated 90 degrees gives 2.
     */
    public float getScale()
    {
        return matrix.mapRadius(1.0f) - matrix.mapRadius(0.0f);
    }

    public float getZoomX()
    {
        // Reads the matrix's horizontal translation, in screen pixels.
        float[] val = new float[9];
        matrix.getValues(val);
        return val[Matrix.MTRANS_X];
    }
    @Override
    public boolean onTouchEvent(MotionEvent ev)
    {
        if (noZoom())
        {
            return super.onTouchEvent(ev);
        }
        WrapMotionEvent event = WrapMotionEvent.wrap(ev);

        // handle touch events here
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            // A single finger starts a drag only when already zoomed in; otherwise false tells the
            // framework this view does not consume the touch.
            case MotionEvent.ACTION_DOWN:
                m_oldX = 0.0f;
                if (isZooming()) {
                    savedMatrix.set(matrix);
                    mode = DRAG;
                    start.set(event.getX(), event.getY());
                    setImageMatrix(matrix);
                }
                if (!isZooming())
                    return false;
                break;
            // A second finger starts a pinch only when the fingers are over 10 px apart, pivoting
            // on their midpoint; a smaller spacing also covers the single-pointer wrapper, whose
            // spacing is 0.
            case MotionEvent.ACTION_POINTER_DOWN:
                m_oldX = 0.0f;
                oldDist = spacing(event);
                if (oldDist > 10f) {
                    savedMatrix.set(matrix);
                    midPoint(mid, event);
                    mode = ZOOM;
                    Log.d("Touch", "mode=ZOOM");
                }
                setImageMatrix(matrix);
                return true;
            // A release within 8 px of the drag start on both axes counts as a tap, then falls
            // through to the pointer-up case, which ends the gesture.
            case MotionEvent.ACTION_UP:
                m_oldX = 0.0f;
                int xDifference = (int) Math.abs(event.getX() - start.x);
                int yDifference = (int) Math.abs(event.getY() - start.y);
                if (xDifference < 8 && yDifference < 8) {
                    performClick();
                }
            case MotionEvent.ACTION_POINTER_UP:
                m_oldX = 0.0f;
                mode = NONE;
                setImageMatrix(matrix);
                if (!isZooming())
                    return false;
                break;
            case MotionEvent.ACTION_MOVE:
                // Each move restarts from the snapshot and adds the total offset since the finger
                // went down, so offsets do not pile up; a 30 px move always means 30 px from the
                // start.
                if (mode == DRAG) {
                    matrix.set(savedMatrix);
                    float dx = event.getX() - start.x; // create the transformation in the matrix of points
                    float dy = event.getY() - start.y; // create the transformation in the matrix of points
                    float scale = getScale();
                    matrix.postTranslate(dx, dy);
                    if (m_oldX == 0.0f)
                        m_oldX = dx;
                    m_oldX = dx;
                    setImageMatrix(matrix); // display the transformation on screen
                    return isZooming();
                } else if (mode == ZOOM) {
                    setScaleType(ScaleType.MATRIX);
                    m_oldX = 0.0f;
                    float newDist = spacing(event);
                    if (newDist > 10f) {
                        matrix.set(savedMatrix);
                        float scale = newDist / oldDist;
                        matrix.postScale(scale, scale, mid.x, mid.y); // scaling stuff happens here
                        setImageMatrix(matrix);
                        m_lastScale = scale;
                        if (getScale() < m_originalScale) {
                            resetZoom();
                            return true;
                        }
                    }
                    return isZooming();
                }
                m_oldX = 0.0f;
                return false;
        }
        return super.onTouchEvent(ev);
    }

    /**
     * Rebuilds the fitted transform in the same order setImage used: rotation, then scale about
     * the origin, then the centring offset.
     */
    public void resetZoom() {
        if (noZoom())
        {
            return;
        }
        matrix.set(m_originalMatrix);
        matrix.postScale(m_originalScale, m_originalScale, m_originalMidX, m_originalMidY);
        matrix.postTranslate(m_originalX, m_originalY);
        m_lastScale = m_originalScale;
        mode = NONE;
        setImageMatrix(matrix); // display the transformation on screen
        m_waiting = true;
        Timer myTimer = new Timer();
        TimerTask myTask = new TimerTask() {
            @Override
            public void run() {
                m_waiting = false;
            }
        };
        myTimer.schedule(myTask, 80);
    }

    /**
     * Scales the current matrix rather than the fitted one, so the effect adds up: two calls with
     * 2 give four times the current scale.
     */
    public void zoom(final float zoom, float pivotx, float pivoty) {
        if (noZoom())
        {
            return;
        }
        setScaleType(ScaleType.MATRIX);
        matrix.postScale(zoom, zoom, pivotx, pivoty); // scaling stuff happens here
        m_lastScale = zoom;
        mode = ZOOM;
        setImageMatrix(matrix); // display the transformation on screen
        m_waiting = true;
        Timer myTimer = new Timer();
        TimerTask myTask = new TimerTask() {
            @Override
            public void run() {
                m_waiting = false;
            }
        };
        myTimer.schedule(myTask, 80);
    }

    public boolean isWaiting() {
        return m_waiting;
    }

    public void setImage(Context context, Bitmap bm, int display_width, int display_height) {
        setImage(context, bm, display_width, display_height, 0);
    }
    /**
     * Pauses the animation and rebuilds the fit from identity matrices, so earlier zoom or
     * animation state does not carry over.
     */
    public void setImage(Context context, Bitmap bm, int display_width, int display_height, int rotate) {
        mKenBurnsPaused = true;
        resetMatrix();
        if (mForceAspectFit)
        {
            super.setScaleType(ScaleType.MATRIX);
        }

        if (bm != null)
            bm.setDensity(0);
        m_context = context;

        m_oldX = 0.0f;
        m_displayWidth = display_width;
        m_displayHeight = display_height;

        m_width = bm.getWidth();
        m_height = bm.getHeight();
        m_rotateVertical = false;
        m_rotate = rotate;
        // A positive quarter-turn rotation swaps the width and height used for layout.
        if (rotate > 0 && rotate % 180 != 0) {
            m_width = bm.getHeight();
            m_height = bm.getWidth();
            if (display_width < display_height)
                m_rotateVertical = true;
        }
        boolean cropOrRotate = false;
        // Aspect fit uses the smaller of the two display-to-bitmap ratios; a 4000x3000 bitmap on
        // 1920x1080 gives min(0.36, 0.48) = 0.36, leaving 480 px spare width and 0 spare height.
        float scale = display_height / (float) m_height;
        float scale1 = display_width / (float) m_width;
        if (scale1 < scale)
            scale = scale1;
        float spare_height = display_height - m_height * scale;
        float spare_width = display_width - m_width * scale;

        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        boolean overscan = sharedPrefs.getBoolean("overscan", false);
        String zoomAndPan = sharedPrefs.getString("cropToFill", "never");
        // Forced aspect fit overrides every crop and overscan preference.
        if (mForceAspectFit)
        {
            overscan = false;
            zoomAndPan = "never";
        }
        if (!mForceAspectFit && !overscan && mSlideshow && sharedPrefs.getBoolean("slideshowOverscan", false) != false)
        {
            overscan = true;
        }

        boolean doZoom = false;
        // In orientation mode the image fills the screen only when bitmap and display are both
        // landscape or both portrait (squares count as both).
        if (zoomAndPan.equals("orientation"))
        {
            doZoom = (display_width >= display_height && m_width >= m_height) ||
                    (display_height >= display_width && m_height >= m_width);
        }
        else if (zoomAndPan.equals("always"))
            doZoom = true;

        // The axis with the larger empty share is filled and the other is cropped; in size mode
        // only if that share is under a third. In the example, 480/1920 = 0.25 gives scale 0.48,
        // and spare height becomes 1080 - 1440 = -360.
        if (overscan || !zoomAndPan.equals("never"))
        {
            float h_ratio = spare_height / (float) display_height;
            float w_ratio = spare_width / (float) display_width;


            if (w_ratio > h_ratio)
            {
                if (doZoom || (zoomAndPan.equals("size") && w_ratio < .33f))
                {
                    scale = display_width / (float) m_width;
                    cropOrRotate = true;
                }
            }
            else if (h_ratio > w_ratio)
            {
                if (doZoom || (zoomAndPan.equals("size") && h_ratio < .33f))
                {
                    scale = display_height / (float) m_height;
                    cropOrRotate = true;
                }
            }
            spare_height = display_height - m_height * scale;
            spare_width = display_width - m_width * scale;
        }

        if (rotate > 0) {
            // Moves the bitmap center to the origin, rotates, then moves it back using the laid-out
            // half sizes. This puts the rotated image's corner at the origin.
            matrix.postTranslate(-(bm.getWidth() / 2), -(bm.getHeight() / 2));
            matrix.postRotate(rotate);
            matrix.postTranslate(m_width / 2, m_height / 2);
            setImageMatrix(matrix);
        }
        // Half the spare space centres the image; a negative spare, such as -360 giving -180,
        // centres the crop instead.
        float tx = spare_width / 2;
        float ty = spare_height / 2;

        // With a face, the crop slides along the cropped axis to put the face at the middle of the
        // display, clamped so no empty band shows. For a 1440 px tall image on 1080 px, a face at
        // 1000 gives 460, clamped to 360, so ty is -360.
        if ((cropOrRotate || doZoom) && mFace != null) {
            // Set before getFaceOnScreen because that method scales the face centre by
            // m_originalScale.
            m_originalScale = scale;
            RectF faceOnScreen = getFaceOnScreen();
            if (display_width > display_height) {
                float height = m_height * scale;
                int offset = display_height / 2;
                float face_top = faceOnScreen.top - offset;
                if (face_top < 0)
                    face_top = 0;
                if (face_top + display_height > height)
                    face_top = height - display_height;
                ty = 0 - face_top;
            } else {
                float width = m_width * scale;
                int offset = display_width / 2;
                float face_left = faceOnScreen.left - offset;
                if (face_left < 0)
                    face_left = 0;
                if (face_left + display_width > width)
                    face_left = width - display_width;
                tx = 0 - face_left;
            }
        }
        // Records the rotation-only matrix before scaling, as resetZoom expects.
        m_originalMatrix.set(matrix);
        savedMatrix.set(m_originalMatrix);
        matrix.set(savedMatrix);
        // Scaling about the origin comes before translating, so tx and ty stay in screen pixels
        // and are not scaled.
        matrix.postScale(scale, scale, 0.0f, 0.0f); // scaling stuff happens here
        setImageMatrix(matrix); // display the transformation on screen
        m_originalX = tx;
        m_originalY = ty;
        m_originalMidX = 0.0f;
        m_originalMidY = 0.0f;
        savedMatrix.set(matrix);
        matrix.set(savedMatrix);
        matrix.postTranslate(tx, ty); // create the transformation in the matrix of points
        setImageMatrix(matrix); // display the transformation on screen
        // Read back from the finished matrix, so isZooming and pinch snapping compare against what
        // is actually shown.
        m_originalScale = getScale(); // The real scale after all transforms have been performed

        // The full bitmap rectangle is mapped through the fitted matrix, giving the image's
        // on-screen bounds for the animation.
        mKenBurnsBaseMatrix.set(matrix);
        mKenBurnsBaseBounds.set(0.0f, 0.0f, bm.getWidth(), bm.getHeight());
        mKenBurnsBaseMatrix.mapRect(mKenBurnsBaseBounds);

        super.setImageBitmap(bm);
    }

    public void resetMatrix()
    {
        matrix.reset();
        m_originalMatrix.reset();
        savedMatrix.reset();
    }

    /**
     * Distance between the first two pointers, or 0 when a second pointer cannot be read, which
     * makes callers' over-10 checks fail.
     */
    private float spacing(WrapMotionEvent event) {
        try {
            float x = event.getX(0) - event.getX(1);
            float y = event.getY(0) - event.getY(1);
            return (float) Math.sqrt(x * x + y * y);
        } catch (Throwable e) {
            return 0f;
        }
    }

    /**
     * Leaves the point unchanged if the second pointer cannot be read.
     */
    private void midPoint(PointF point, WrapMotionEvent event) {
        try {
            float x = event.getX(0) + event.getX(1);
            float y = event.getY(0) + event.getY(1);
            point.set(x / 2, y / 2);
        } catch (Throwable e) {
            // do nothing
        }
    }

    /**
     * Gives touch handling one pointer interface; this base version reports a single pointer and
     * throws for any index above 0.
     */
    public static class WrapMotionEvent {
        protected MotionEvent event;

        protected WrapMotionEvent(MotionEvent event) {
            this.event = event;
        }

        /**
         * Uses the multi-pointer wrapper, and falls back to the single-pointer base when loading
         * that class fails verification.
         */
        public static WrapMotionEvent wrap(MotionEvent event) {
            try {
                return new EclairMotionEvent(event); // multi-touch capable wrapper
            } catch (VerifyError e) {
                return new WrapMotionEvent(event); // single-pointer fallback
            }
        }

        public int getAction() {
            return event.getAction();
        }

        public float getX(int pointerIndex) {

            verifyPointerIndex(pointerIndex);
            return getX();
        }

        public float getX() {
            return event.getX();
        }

        public float getY(int pointerIndex) {
            verifyPointerIndex(pointerIndex);
            return getY();
        }

        public float getY() {
            return event.getY();
        }

        public int getPointerCount() {
            return 1;
        }

        public int getPointerId(int pointerIndex) {
            verifyPointerIndex(pointerIndex);
            return 0;
        }

        private void verifyPointerIndex(int pointerIndex) {
            if (pointerIndex > 0) {
                throw new IllegalArgumentException("Invalid pointer index");
            }
        }
    }

    /**
     * Forwards pointer queries straight to the MotionEvent's multi-pointer methods.
     */
    public static class EclairMotionEvent extends WrapMotionEvent {
        protected EclairMotionEvent(MotionEvent event) {
            super(event);
        }

        public float getX(int pointerIndex) {
            return event.getX(pointerIndex);
        }

        public float getY(int pointerIndex) {
            return event.getY(pointerIndex);
        }

        public int getPointerCount() {
            return event.getPointerCount();
        }

        public int getPointerId(int pointerIndex) {
            return event.getPointerId(pointerIndex);
        }
    }

    public void startAnimation()
    {
        startAnimationInternal(null);
    }

    public void startAnimation(boolean reverse)
    {
        startAnimationInternal(Boolean.valueOf(reverse));
    }

    /**
     * Runs only while paused and after setImage has set m_context; it also quits when zoom is off
     * or the animation preference is none of the three zoom styles.
     */
    private void startAnimationInternal(Boolean forcedReverse)
    {
        if (!mKenBurnsPaused || m_context == null)
        {
            return;
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(m_context);
        String animation = prefs.getString("slideshowAnimation", "0");
        if (noZoom() || (!animation.equals("kenburns") && !animation.equals("zoomin") && !animation.equals("zoomout")))
        {
            return;
        }
        setScaleType(ScaleType.MATRIX);
        // zoomout always starts reversed and zoomin never does; for kenburns a given direction
        // wins, or else one start in four is reversed at random.
        if (animation.equals("zoomout"))
        {
            mKenBurnsStartedReversed = true;
        }
        else if (animation.equals("zoomin"))
        {
            mKenBurnsStartedReversed = false;
        }
        else if (forcedReverse != null)
        {
            mKenBurnsStartedReversed = forcedReverse.booleanValue();
        }
        else
        {
            mKenBurnsStartedReversed = mKenBurnsRandom.nextInt(4) == 0;
        }
        mKenBurnsReverse = mKenBurnsStartedReversed;
        // With no fitted bounds the direction is still recorded, but the animation stays paused.
        if (mKenBurnsBaseBounds.isEmpty())
        {
            return;
        }

        prepareKenBurnsFocusPoint();

        int interval = parseIntPreference(prefs, "slideshowInterval", 3);
        int animationSpeed = parseIntPreference(prefs, "slideshowAnimationSpeed", 100);
        // The base duration is 14000 ms, or 20000 ms for intervals over 14 seconds, scaled by the
        // speed percentage with a floor of 1000 ms; interval 5 with speed 50 gives 7000 ms.
        long duration = interval > KEN_BURNS_LONG_DISPLAY_THRESHOLD_SECONDS ? KEN_BURNS_LONG_TRAVEL_DURATION_MS : KEN_BURNS_SHORT_TRAVEL_DURATION_MS;
        mKenBurnsDuration = Math.max(1000l, duration * animationSpeed / 100l);

        // The remote value is read in tenths; anything giving 1.0 or less falls back to the 1.2
        // default.
        float minZoom = RemoteConfig.number("kenburns_zoom") / 10.0f;
        if (minZoom <= 1.0f)
        {
            minZoom = KEN_BURNS_DEFAULT_MIN_ZOOM;
        }
        float zoomAmount = minZoom + mKenBurnsRandom.nextFloat() * KEN_BURNS_ZOOM_RANGE;
        mKenBurnsZoomRatio = zoomAmount;
        mKenBurnsScale = m_originalScale * zoomAmount;

        // Resets the clock and applies the first frame at once, so the matrix is not left at the
        // plain fit until the next draw.
        mElapsedTime = 0;
        mLastFrameTime = SystemClock.uptimeMillis();
        mKenBurnsPaused = false;
        applyKenBurnsFrame(mElapsedTime);
        invalidate();
    }

    /**
     * These preferences are stored as strings; an unparsable or null value gives the default.
     */
    private static int parseIntPreference(SharedPreferences prefs, String key, int defaultValue)
    {
        try
        {
            return Integer.parseInt(prefs.getString(key, String.valueOf(defaultValue)));
        }
        catch (NumberFormatException e)
        {
            return defaultValue;
        }
    }

    /**
     * Picks the pivot in screen coordinates: the face centre mapped through the fitted matrix, or
     * else the bounds centre moved up to 100 px either way along the longer side.
     */
    private void prepareKenBurnsFocusPoint()
    {
        float focusX = mKenBurnsBaseBounds.centerX();
        float focusY = mKenBurnsBaseBounds.centerY();
        if (mFace != null)
        {
            PointF faceCenter = getFaceCenter();
            float[] mappedPoint = new float[] { faceCenter.x, faceCenter.y };
            mKenBurnsBaseMatrix.mapPoints(mappedPoint);
            focusX = mappedPoint[0];
            focusY = mappedPoint[1];
        }
        else
        {
            float offset = (mKenBurnsRandom.nextFloat() * 2.0f - 1.0f) * KEN_BURNS_RANDOM_OFFSET_PX;
            if (mKenBurnsBaseBounds.width() > mKenBurnsBaseBounds.height())
            {
                focusX += offset;
            }
            else
            {
                focusY += offset;
            }
        }

        // The inset is 1 px, or half the size for bounds narrower than 2 px, keeping the clamp
        // range from inverting.
        float insetX = Math.min(1.0f, mKenBurnsBaseBounds.width() / 2.0f);
        float insetY = Math.min(1.0f, mKenBurnsBaseBounds.height() / 2.0f);
        focusX = clamp(focusX, mKenBurnsBaseBounds.left + insetX, mKenBurnsBaseBounds.right - insetX);
        focusY = clamp(focusY, mKenBurnsBaseBounds.top + insetY, mKenBurnsBaseBounds.bottom - insetY);
        mKenBurnsDestination = new RectF(focusX, focusY, focusX, focusY);
    }

    private PointF getFaceCenter()
    {
        return new PointF(mFace.getBoundingBox().exactCenterX(), mFace.getBoundingBox().exactCenterY());
    }

    /**
     * If minValue exceeds maxValue the result is minValue.
     */
    private static float clamp(float value, float minValue, float maxValue)
    {
        return Math.max(minValue, Math.min(value, maxValue));
    }

    /**
     * Simplifies to the face centre times m_originalScale, with the result in the rectangle's left
     * and top.
     */
    public RectF getFaceOnScreen()
    {
        PointF faceCenter = getFaceCenter();
        return mapBitmapPointOntoScreen(m_width * m_originalScale * (faceCenter.x / m_width), m_height * m_originalScale * (faceCenter.y / m_height));
    }

    /**
     * Only left and top carry the point; right and bottom are zero.
     */
    public RectF mapBitmapPointOntoScreen(float x, float y)
    {
        return new RectF(x, y, 0, 0);
    }


    /**
     * Hiding the view pauses the animation, so onDraw stops reposting frames.
     */
    @Override
    public void setVisibility(int visibility)
    {
        super.setVisibility(visibility);
        if (visibility != VISIBLE)
        {
            stopAnimating();
        }
    }

    /**
     * Elapsed time grows by the real time between draws, so the zoom speed does not depend on the
     * frame rate; errors from drawing the image are logged rather than thrown.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        if (!mKenBurnsPaused && getDrawable() != null)
        {
            long now = SystemClock.uptimeMillis();
            mElapsedTime += now - mLastFrameTime;
            mLastFrameTime = now;
            applyKenBurnsFrame(mElapsedTime);
            postInvalidateDelayed((long)FRAME_DELAY);
        }
        try
        {
            super.onDraw(canvas);
        } catch (Throwable e) {
            Logger.log(e);
        }
    }

    /**
     * Only sets the flag; the next draw stops reposting and the matrix keeps its last frame.
     */
    public void stopAnimating()
    {
        mKenBurnsPaused = true;
    }

    public boolean isAnimating()
    {
        return !mKenBurnsPaused;
    }

    /**
     * One period is two phases of duration plus 2000 ms each: zoom one way, hold, then the other
     * way, hold. Progress is eased with 3p² - 2p³, so with 14000 ms and ratio 1.3, 7000 ms gives
     * scale 1.15 and 20000 ms (4000 ms into the return) gives about 1.24.
     */
    private void applyKenBurnsFrame(long elapsed)
    {
        long cycleDuration = mKenBurnsDuration + KEN_BURNS_SETTLE_DURATION_MS;
        long cycleElapsed = elapsed % (cycleDuration * 2);
        boolean returning = cycleElapsed >= cycleDuration;
        long phaseElapsed = returning ? cycleElapsed - cycleDuration : cycleElapsed;
        float progress = Math.min(1.0f, phaseElapsed / (float)mKenBurnsDuration);
        float eased = progress * progress * (3.0f - 2.0f * progress);
        mKenBurnsReverse = returning ? !mKenBurnsStartedReversed : mKenBurnsStartedReversed;
        // Scale runs from 1, the fitted view, to the zoom ratio, or the reverse, about the pivot
        // set by prepareKenBurnsFocusPoint.
        float scale = 1.0f + (mKenBurnsReverse ? (1.0f - eased) : eased) * (mKenBurnsZoomRatio - 1.0f);
        matrix.set(mKenBurnsBaseMatrix);
        matrix.postScale(scale, scale, mKenBurnsDestination.centerX(), mKenBurnsDestination.centerY());
        setImageMatrix(matrix);
    }
}
