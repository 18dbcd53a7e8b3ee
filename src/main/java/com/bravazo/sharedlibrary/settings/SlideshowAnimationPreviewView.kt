/*
 * Shows a looping, self-advancing slideshow of two bundled pictures inside a rounded black frame,
 * so a settings screen can preview the chosen slide transition. A pager of 1000 virtual pages
 * alternates the two images. Each page is a zoomable image view that loads a shared cached bitmap.
 * For the kenburns, zoomin and zoomout choices the current page animates itself while the pager
 * only fades. The three setters store a value, stop everything and restart the loop after a short
 * delay. A generation counter makes any callback posted before the latest reset or detach do
 * nothing.
 */
package com.bravazo.sharedlibrary.settings

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Outline
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.preference.PreferenceManager
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.widget.FrameLayout

import androidx.viewpager.widget.PagerAdapter

import com.bravazo.sharedlibrary.AnimatedViewPager
import com.bravazo.sharedlibrary.AnimatedViewPager.TransitionEffect
import com.bravazo.sharedlibrary.R
import com.bravazo.sharedlibrary.SharedConstants
import com.bravazo.sharedlibrary.ZoomImageView

import java.util.HashMap

import kotlin.math.roundToLong

class SlideshowAnimationPreviewView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {
    companion object {
        /**
         * Page n shows IMAGES[n % IMAGES.size], so with two images even pages show the first and
         * odd pages the second.
         */
        private val IMAGES = intArrayOf(R.drawable.gates, R.drawable.umbrellas)
        private const val START_POSITION = 0
        private const val DEFAULT_SPEED_PERCENT = 100
        private const val DEFAULT_VIEWPAGER_TRANSITION_MS = 250L
        private const val DISPLAY_TIME_MS = 2000L
        /**
         * animateNext rewinds once the position reaches 998, so a forward step always has a page
         * to move to.
         */
        private const val VIRTUAL_PAGE_COUNT = 1000
        private const val SELECTION_PREVIEW_START_DELAY_MS = 160L
    }

    /**
     * One pager page; as an inner class it reads the outer pager, animationValue and isTv, so
     * whether it animates depends on the outer view's current state.
     */
    private inner class PreviewImageView(context: Context) : ZoomImageView(context, true, isTv) {
        private var resourceId = 0
        private var pagePosition = 0
        private var loadedResourceId = 0
        private var loadedWidth = 0
        private var loadedHeight = 0

        init {
            setBackgroundColor(Color.BLACK)
        }

        fun bind(position: Int, resId: Int) {
            pagePosition = position
            resourceId = resId
            applyAnimationSetting()
        }

        /**
         * Reloads the bitmap at the current size and starts motion again only if this page is the
         * pager's current item; bind and updatePreviewImagesForAnimation call it.
         */
        fun applyAnimationSetting() {
            stopAnimating()
            loadImage(true)
            startPreviewAnimationIfCurrent()
        }

        fun startPreviewAnimationIfCurrent() {
            if (pager.currentItem == pagePosition && usesImageMotion(animationValue)) {
                startAnimation()
            }
        }

        /**
         * A page bound before layout has zero size and loads nothing, so its bitmap is first
         * loaded here once it has a real size.
         */
        override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
            super.onSizeChanged(w, h, oldw, oldh)
            loadImage(true)
            startPreviewAnimationIfCurrent()
        }

        /**
         * Returns early while no resource is set (0) or the view has no size. With force false it
         * also skips the reload when resource and size match the last load. If decoding fails, the
         * previous image and the loaded markers stay as they were.
         */
        private fun loadImage(force: Boolean) {
            if (resourceId == 0 || width <= 0 || height <= 0) {
                return
            }
            if (!force && loadedResourceId == resourceId && loadedWidth == width && loadedHeight == height) {
                return
            }
            val bitmap = bitmapForResource(resourceId) ?: return
            stopAnimating()
            setImage(context, bitmap, width, height, 0)
            loadedResourceId = resourceId
            loadedWidth = width
            loadedHeight = height
        }
    }

    /**
     * Each page registers itself with the pager through setViewForPosition, so
     * findViewFromPosition can return it later, and unregisters in destroyItem before it is
     * removed.
     */
    private inner class PreviewPagerAdapter : PagerAdapter() {
        override fun getCount(): Int = VIRTUAL_PAGE_COUNT

        override fun isViewFromObject(view: View, `object`: Any): Boolean = view === `object`

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val view = PreviewImageView(container.context)
            view.id = View.generateViewId()
            // For example, position 7 gives 7 % 2 = 1, which binds IMAGES[1].
            view.bind(position, IMAGES[position % IMAGES.size])
            container.addView(
                view,
                ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            )
            pager.setViewForPosition(view, position)
            return view
        }

        override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
            pager.setViewForPosition(null, position)
            container.removeView(`object` as View)
        }
    }

    private val pager = AnimatedViewPager(context)
    private val frame = FrameLayout(context)
    private val handler = Handler(Looper.getMainLooper())
    private val previewBitmaps = HashMap<Int, Bitmap>()
    private val isTv = SharedConstants.isTV(context)
    private val isPhone = SharedConstants.isPhone(context)
    private val targetAspectRatio = SettingsPreviewAspectRatio.landscapeScreen(context)
    /**
     * "0" is the value that applyAnimationValue maps to the platform's swipe transition.
     */
    private var animationValue: String = "0"
    private var speedValue: String
    /**
     * Stays null until setSlideAdvanceIntervalMs is called; once set, it replaces the
     * transition-plus-display delay computed from the effect.
     */
    private var slideAdvanceIntervalMs: Long? = null
    private var currentPosition = START_POSITION
    private var currentEffect: TransitionEffect = TransitionEffect.Standard

    // Bumped whenever the loop is reset so that stale posted callbacks do nothing.
    private var loopGeneration = 0

    /**
     * Advances one page and then re-posts itself. It does not check loopGeneration, so each reset
     * stops it by clearing handler.
     */
    private val advanceRunnable = object : Runnable {
        override fun run() {
            animateNext()
            scheduleNext()
        }
    }

    init {
        // If the preference store returns null, the speed falls back to 100 percent.
        speedValue = PreferenceManager.getDefaultSharedPreferences(context)
            .getString("slideshowAnimationSpeed", DEFAULT_SPEED_PERCENT.toString())
            ?: DEFAULT_SPEED_PERCENT.toString()

        clipChildren = false
        clipToPadding = false

        frame.setPadding(dp(7), dp(7), dp(7), dp(7))
        frame.background = rounded(Color.BLACK, dp(24).toFloat())
        frame.clipChildren = false
        frame.clipToPadding = false
        
        val innerFrame = FrameLayout(context)
        innerFrame.setBackgroundColor(Color.BLACK)
        innerFrame.outlineProvider = object : ViewOutlineProvider() {
            override fun getOutline(view: View, outline: Outline) {
                outline.setRoundRect(0, 0, view.width, view.height, dp(18).toFloat())
            }
        }
        innerFrame.clipToOutline = true
        innerFrame.addView(pager, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        frame.addView(innerFrame, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(frame, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))

        pager.setAdapter(PreviewPagerAdapter())
        pager.setOffscreenPageLimit(2)
        pager.setCurrentItem(currentPosition, false)

        // Applies the swipe default until setSettingValue supplies the real choice; no loop runs
        // until the view is attached.
        applyAnimationValue(animationValue)
    }

    /**
     * Cancels pending work at once but applies the effect only after
     * SELECTION_PREVIEW_START_DELAY_MS, so rapid selections restart the preview only for the last
     * one. While detached, the effect is applied immediately and onAttachedToWindow starts the
     * loop.
     */
    fun setSettingValue(value: String) {
        animationValue = value
        val generation = ++loopGeneration
        stopPagerScroll()
        stopPreviewImageAnimations()
        handler.removeCallbacksAndMessages(null)
        if (!isAttachedToWindow) {
            applyAnimationValue(value)
            return
        }
        handler.postDelayed({
            // The captured generation still matches only if no later setter, restart or detach ran
            // during the delay.
            if (generation == loopGeneration && isAttachedToWindow) {
                applyAnimationValue(animationValue)
                restartLoop(true)
            }
        }, SELECTION_PREVIEW_START_DELAY_MS)
    }

    /**
     * The speed is read only when a delay is computed, so while detached the new value just waits
     * for the next restart.
     */
    fun setTransitionSpeedValue(value: String) {
        speedValue = value
        val generation = ++loopGeneration
        stopPagerScroll()
        stopPreviewImageAnimations()
        handler.removeCallbacksAndMessages(null)
        if (!isAttachedToWindow) {
            return
        }
        handler.postDelayed({
            if (generation == loopGeneration && isAttachedToWindow) {
                restartLoop(true)
            }
        }, SELECTION_PREVIEW_START_DELAY_MS)
    }

    fun setSlideAdvanceIntervalMs(value: Long) {
        // Values below 1 are raised to 1 ms; for example, 0 or -5 becomes 1.
        slideAdvanceIntervalMs = value.coerceAtLeast(1L)
        val generation = ++loopGeneration
        stopPagerScroll()
        stopPreviewImageAnimations()
        handler.removeCallbacksAndMessages(null)
        if (!isAttachedToWindow) {
            return
        }
        handler.postDelayed({
            if (generation == loopGeneration && isAttachedToWindow) {
                restartLoop(true)
            }
        }, SELECTION_PREVIEW_START_DELAY_MS)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        restartLoop(true)
    }

    override fun onDetachedFromWindow() {
        // Invalidates blocks already queued through pager.post, which removing callbacks from
        // handler cannot cancel.
        loopGeneration++
        handler.removeCallbacksAndMessages(null)
        stopPagerScroll()
        stopPreviewImageAnimations()
        super.onDetachedFromWindow()
    }

    /**
     * Example: at width 1080 px with density 3, dp(18) = 54, so frameWidth is 1026. At a 16:9
     * ratio frameHeight is 577, which is under the 960 px cap. The measured height is 577 + 42.
     * The frame width never drops below dp(180).
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val maxHeight = dp(if (isPhone) 300 else 320)
        var frameWidth = (width - dp(if (isPhone) 21 else 18)).coerceAtLeast(dp(180))
        var frameHeight = (frameWidth / targetAspectRatio).toInt()
        if (frameHeight > maxHeight) {
            frameHeight = maxHeight
            frameWidth = (frameHeight * targetAspectRatio).toInt()
        }
        setMeasuredDimension(width, frameHeight + dp(14))
        frame.measure(
            MeasureSpec.makeMeasureSpec(frameWidth, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(frameHeight, MeasureSpec.EXACTLY)
        )
    }

    /**
     * Centres the frame horizontally and leaves dp(7) above it, which is half of the dp(14) extra
     * height added in onMeasure.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val frameWidth = frame.measuredWidth
        val frameHeight = frame.measuredHeight
        val frameLeft = (width - frameWidth) / 2
        val frameTop = dp(7)
        frame.layout(frameLeft, frameTop, frameLeft + frameWidth, frameTop + frameHeight)
    }

    private fun applyAnimationValue(value: String) {
        // The !! throws if the pager returns no effect for the given value.
        currentEffect = (if (value == "0") {
            AnimatedViewPager.getSwipeTransition(context, isTv)
        } else if (usesImageMotion(value)) {
            // Image motion effects animate the picture itself, so pages just fade.
            AnimatedViewPager.getTransitionEffectFromPreferenceValue("normalfade")
        } else {
            AnimatedViewPager.getTransitionEffectFromPreferenceValue(value)
        })!!
        // mRandom makes animateNext pick a new effect before every advance.
        pager.mRandom = currentEffect == TransitionEffect.Random
        pager.setTransitionEffect(currentEffect)
        updatePreviewImagesForAnimation()
    }

    /**
     * Bumps the generation itself, so a restart also cancels blocks queued by an earlier restart,
     * then rewinds to START_POSITION without animation. With showImmediately, the first advance
     * runs on the pager's next posted pass instead of after a full delay.
     */
    private fun restartLoop(showImmediately: Boolean) {
        val generation = ++loopGeneration
        handler.removeCallbacksAndMessages(null)
        if (!isAttachedToWindow) {
            return
        }
        stopPagerScroll()
        currentPosition = START_POSITION
        pager.setCurrentItem(START_POSITION, false)
        if (showImmediately) {
            pager.post {
                if (generation != loopGeneration || !isAttachedToWindow) {
                    return@post
                }
                animateNext()
                scheduleNext()
            }
            return
        }
        scheduleNext()
    }

    private fun scheduleNext() {
        handler.removeCallbacks(advanceRunnable)
        handler.postDelayed(advanceRunnable, transitionDelayMs())
    }

    private fun animateNext() {
        if (pager.mRandom) {
            pager.randomizeTransition()
            currentEffect = pager.transitionEffect
        }
        // Jump back to the start before running off the end of the virtual pages.
        if (currentPosition >= VIRTUAL_PAGE_COUNT - 2) {
            currentPosition = START_POSITION
            pager.setCurrentItem(currentPosition, false)
        }
        stopPreviewImageAnimations()
        // Stopping every page first means only the newly current page can start its image motion.
        pager.setCurrentItem(++currentPosition, true)
        startCurrentPreviewImageAnimation()
    }

    /**
     * Example: an effect whose duration works out to 600 ms gives 600 + 2000 = 2600 ms between
     * advances, unless a slide interval was set.
     */
    private fun transitionDelayMs(): Long {
        val slideInterval = slideAdvanceIntervalMs
        if (slideInterval != null) {
            return slideInterval
        }
        val duration = transitionDurationMs(currentEffect)
        return duration + DISPLAY_TIME_MS
    }

    /**
     * Durations below 1.1 use a fixed 250 ms. Otherwise the result is duration × 300 × speed% /
     * 100; for example, 2.0 at 50 gives 300 ms. A non-numeric speed counts as 100.
     */
    private fun transitionDurationMs(effect: TransitionEffect): Long {
        val duration = AnimatedViewPager.getDuration(effect)
        if (duration < 1.1) {
            return DEFAULT_VIEWPAGER_TRANSITION_MS
        }
        val speedPercent = speedValue.toIntOrNull() ?: DEFAULT_SPEED_PERCENT
        return (duration * 300.0 *
            speedPercent / 100.0).roundToLong()
    }

    private fun stopPagerScroll() {
        // mScroller may be null, in which case nothing is stopped.
        pager.mScroller?.forceFinished(true)
    }

    private fun usesImageMotion(value: String): Boolean =
        "kenburns" == value ||
            "zoomin" == value ||
            "zoomout" == value

    private fun updatePreviewImagesForAnimation() {
        for (i in 0 until pager.childCount) {
            val child = pager.getChildAt(i)
            if (child is PreviewImageView) {
                child.applyAnimationSetting()
            }
        }
        startCurrentPreviewImageAnimation()
    }

    private fun stopPreviewImageAnimations() {
        for (i in 0 until pager.childCount) {
            val child = pager.getChildAt(i)
            if (child is PreviewImageView) {
                child.stopAnimating()
            }
        }
    }

    /**
     * Posting defers the lookup until the call chain that changed the page has returned. The block
     * rechecks the setting, since it may have changed while queued.
     */
    private fun startCurrentPreviewImageAnimation() {
        if (!usesImageMotion(animationValue)) {
            return
        }
        pager.post {
            if (!isAttachedToWindow || !usesImageMotion(animationValue)) {
                return@post
            }
            val current = pager.findViewFromPosition(pager.currentItem)
            if (current is PreviewImageView) {
                current.startPreviewAnimationIfCurrent()
            }
        }
    }

    /**
     * Decoded bitmaps are kept per resource ID for the view's lifetime and shared by every page. A
     * failed decode is not cached, so it is retried on the next request.
     */
    private fun bitmapForResource(resourceId: Int): Bitmap? {
        previewBitmaps[resourceId]?.let { return it }
        val decoded = BitmapFactory.decodeResource(resources, resourceId) ?: return null
        previewBitmaps[resourceId] = decoded
        return decoded
    }

    private fun rounded(color: Int, radius: Float): GradientDrawable =
        GradientDrawable().apply {
            setColor(color)
            cornerRadius = radius
        }

    /**
     * Rounds to the nearest pixel; for example, dp(7) at density 2.625 gives 18.375 + 0.5 =
     * 18.875, which truncates to 18.
     */
    private fun dp(value: Int): Int =
        (value * resources.displayMetrics.density + 0.5f).toInt()
}
