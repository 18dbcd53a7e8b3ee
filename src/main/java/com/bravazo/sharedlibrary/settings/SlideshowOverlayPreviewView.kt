/*
 * Shows a live, scaled-down preview of the slideshow inside settings: a pager cycles through
 * bundled sample photos using the transition chosen in preferences, and the real overlay layout is
 * inflated on top and driven by OverlayHelper with made-up photo metadata. Attaching to a window
 * starts the page loop and the overlay, and detaching bumps loopGeneration and clears the handler
 * so pending callbacks drop out. Each tick of advanceRunnable on the main-thread handler animates
 * one page, then reschedules itself after the display time plus that transition's length. The
 * overlay is laid out at full-screen size and then scaled to fit the rounded pager holder, so its
 * text keeps the proportions of the real screen. currentPosition is shared by the page listener,
 * the loop and fakePhotoData, so the overlay text follows the visible sample.
 */
package com.bravazo.sharedlibrary.settings

import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Outline
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.preference.PreferenceManager
import android.util.AttributeSet
import android.util.DisplayMetrics
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.TextView
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.bravazo.sharedlibrary.AnimatedViewPager
import com.bravazo.sharedlibrary.OverlayHelper
import com.bravazo.sharedlibrary.PhotoUtils
import com.bravazo.sharedlibrary.R
import com.bravazo.sharedlibrary.SharedConstants
import com.bravazo.sharedlibrary.StringUtils
import com.bravazo.sharedlibrary.ZoomImageView
import java.text.DateFormat
import java.util.Date
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.roundToLong

/**
 * Acts as the OverlayHelper callback and always reports a running, never-paused slideshow. It must
 * be created with an Activity context: the cast below throws otherwise, and the overlay's text
 * views are looked up through that activity.
 */
class SlideshowOverlayPreviewView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs), OverlayHelper.Callback {

    /**
     * Throws ClassCastException when inflated with a context that is not an Activity.
     */
    private val activityHost = context as Activity
    private val prefs = PreferenceManager.getDefaultSharedPreferences(context)
    private val pager = AnimatedViewPager(context)
    private val frame = FrameLayout(context)
    private val pagerHolder = FrameLayout(context)
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Decoded sample bitmaps keyed by drawable id and shared by every page view, so each drawable
     * is decoded once per preview. Nothing in this class removes entries.
     */
    private val previewBitmaps = HashMap<Int, Bitmap>()
    private val overlayHelper = OverlayHelper(activityHost, this)
    private val isTv = SharedConstants.isTV(context)
    private val isPhone = SharedConstants.isPhone(context)
    /**
     * Width-to-height ratio used both to size the preview frame in onMeasure and to give the
     * overlay its virtual height.
     */
    private val targetAspectRatio = SettingsPreviewAspectRatio.landscapeScreen(context)
    private val overlay: View

    private var currentEffect = AnimatedViewPager.TransitionEffect.StandardFade
    private var currentPosition = START_POSITION
    /**
     * Token for the page loop: each restart or detach increments it, and posted callbacks compare
     * a captured copy against it to skip stale work.
     */
    private var loopGeneration = 0

    init {
        setClipChildren(false)
        setClipToPadding(false)

        // The 7dp black padding forms a bezel around the screen area; onMeasure adds 14dp of
        // height and onLayout offsets the frame 7dp from the top to match it.
        frame.setPadding(dp(7), dp(7), dp(7), dp(7))
        frame.background = rounded(Color.BLACK, dp(24).toFloat())
        frame.setClipChildren(false)
        frame.setClipToPadding(false)

        pagerHolder.setBackgroundColor(Color.BLACK)
        pagerHolder.outlineProvider = object : ViewOutlineProvider() {
            override fun getOutline(view: View, outline: Outline) {
                outline.setRoundRect(0, 0, view.width, view.height, dp(18).toFloat())
            }
        }
        // Clipping to the rounded outline keeps both the pager and the overlay inside the 18dp
        // corners.
        pagerHolder.clipToOutline = true
        pagerHolder.addView(
            pager,
            LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT
            )
        )

        // The parent is passed only so layout attributes resolve. Adding it by hand after the
        // pager puts the overlay above the images.
        overlay = LayoutInflater.from(context).inflate(R.layout.overlay, pagerHolder, false)
        overlay.layoutParams = LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.MATCH_PARENT
        )
        pagerHolder.addView(overlay)
        frame.addView(
            pagerHolder,
            LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT
            )
        )

        addView(
            frame,
            LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT
            )
        )

        pager.setAdapter(PreviewPagerAdapter())
        // Keeps two pages on each side instantiated, so a transition always has its incoming page
        // ready.
        pager.setOffscreenPageLimit(2)
        pager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                currentPosition = position
                refreshCurrentSampleOverlay()
            }
        })
        pager.setCurrentItem(currentPosition, false)
        // Sets the transition before attach; restartLoop calls this again on attach, so preference
        // changes made in between are picked up.
        applyCurrentAnimation()
    }

    /**
     * Public entry for re-reading settings. It stops the running overlay updaters first, so
     * repeated calls do not stack them, and hides the overlay when detached or when
     * "enableWidgets" is off (it defaults to on).
     */
    fun refreshOverlay() {
        overlayHelper.stopSlideshowOverlays(true)
        if (!isAttachedToWindow || !prefs.getBoolean("enableWidgets", true)) {
            overlay.visibility = View.GONE
            return
        }

        overlayHelper.showOverlay()
        // Overlays are started only once the overlay has been scaled, which needs a measured
        // holder; otherwise this method runs again after the next layout pass.
        if (!applyPreviewOverlayScale()) {
            // The holder has no size yet; try again after layout.
            pagerHolder.post {
                if (isAttachedToWindow) {
                    refreshOverlay()
                }
            }
            return
        }

        // Once scaled, starts the helper's overlays and fills the caption and map for the sample
        // currently shown.
        overlayHelper.startSlideshowOverlays(false, false)
        refreshCurrentSampleOverlay()
    }

    /**
     * Also runs on every page selection, so the caption, filename and map switch with the visible
     * sample. It does nothing while the overlay is not VISIBLE or widgets are disabled.
     */
    private fun refreshCurrentSampleOverlay() {
        if (!isAttachedToWindow || overlay.visibility != View.VISIBLE || !prefs.getBoolean("enableWidgets", true)) {
            return
        }

        loadSlideshowCaption(false)
        overlayHelper.showMap(fakePhotoData())
    }

    override fun isSlideshow(): Boolean {
        return true
    }

    override fun isSlideshowPaused(): Boolean {
        return false
    }

    /**
     * Fills the overlay text views from fakePhotoData, using the same preference keys as the
     * slideshow and a branch per app variant from SharedConstants. The views are found through the
     * host activity, and the method returns without changes if any required view is missing.
     */
    override fun loadSlideshowCaption(browsing: Boolean) {
        val data = fakePhotoData()
        val showEXIF = overlayHelper.fillMetadata(data)

        val clockTextView = activityHost.findViewById<TextView>(R.id.infoClock)
        val descTextView = activityHost.findViewById<TextView>(R.id.slideshowCaption)
        val titleTextView = activityHost.findViewById<TextView>(R.id.slideshowFilename)
        val dateTakenTextView = activityHost.findViewById<TextView>(R.id.slideshowDateTaken)
        val albumTitleTextView = activityHost.findViewById<TextView>(R.id.slideshowAlbumTitle)
        val informationLayout = activityHost.findViewById<View>(R.id.informationLayout)
        // The clock and custom-text views are optional and are read only for their visibility; the
        // other five are required.
        if (descTextView == null || titleTextView == null || dateTakenTextView == null || albumTitleTextView == null || informationLayout == null) {
            return
        }

        // Each branch picks which sample field feeds the caption and title views and which
        // preference enables it. For example, the second branch puts the filename in the caption
        // slot and always hides the title view.
        if (SharedConstants.isGFolio()) {
            bindText(
                descTextView,
                prefs.getBoolean("slideshowCaptions2", false),
                data["caption"] as String
            )
            bindText(titleTextView, prefs.getBoolean("slideshowCaptions", false), displayName(data))
        } else if (SharedConstants.isNFolio() || SharedConstants.isDFolio()) {
            bindText(descTextView, prefs.getBoolean("slideshowCaptions", false), displayName(data))
            bindText(titleTextView, false, "")
        } else if (SharedConstants.isFlickFolio()) {
            bindText(
                descTextView,
                prefs.getBoolean("slideshowCaptions", false),
                data[PhotoUtils.PROP_TITLE] as String
            )
            bindText(
                titleTextView,
                prefs.getBoolean("slideshowDescription", false),
                data[PhotoUtils.PROP_EXIF_DESC] as String
            )
        } else {
            bindText(
                descTextView,
                prefs.getBoolean("slideshowCaptions", false),
                data["caption"] as String
            )
            bindText(
                titleTextView,
                prefs.getBoolean("slideshowFilename", false),
                displayName(data)
            )
        }

        bindText(
            albumTitleTextView,
            prefs.getBoolean("slideshowAlbumTitle", false),
            data["album"] as String
        )
        // Shown when either date preference is on; both show the same fixed sample timestamp.
        bindText(
            dateTakenTextView,
            prefs.getBoolean("slideshowDateTaken", false) || prefs.getBoolean("slideshowDateUpdated", false),
            formattedDate()
        )

        // Keeps the information panel visible when EXIF or any of its text views is showing;
        // otherwise it is GONE so an empty panel takes no space.
        informationLayout.visibility =
            if (showEXIF ||
                clockTextView?.visibility == View.VISIBLE ||
                descTextView.visibility == View.VISIBLE ||
                titleTextView.visibility == View.VISIBLE ||
                dateTakenTextView.visibility == View.VISIBLE ||
                albumTitleTextView.visibility == View.VISIBLE ||
                activityHost.findViewById<TextView>(R.id.slideshowCustomText)?.visibility == View.VISIBLE
            ) {
                View.VISIBLE
            } else {
                View.GONE
            }
    }

    override fun reuseCurrent(): Boolean {
        return false
    }

    override fun reuseForecast(): Boolean {
        return false
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // The loop is restarted before the overlay refresh, so the first caption is built for
        // START_POSITION.
        restartLoop(true)
        refreshOverlay()
    }

    override fun onDetachedFromWindow() {
        // The increment makes any pager.post already queued by restartLoop see a stale generation;
        // those posts are not on the handler, so clearing the handler alone would not stop them.
        loopGeneration++
        handler.removeCallbacksAndMessages(null)
        stopPagerScroll()
        stopPreviewImageAnimations()
        overlayHelper.stopSlideshowOverlays(true)
        super.onDetachedFromWindow()
    }

    /**
     * Fits a frame of targetAspectRatio into the parent width minus side padding, capped by a
     * per-device maximum height. Example at density 2, phone, parent 800px, aspect 16/9: width
     * 800-42=758, height 758/1.778≈426, under the 600px cap, so the measured height is 426+28=454.
     * A landscape tablet with parent 2000px gets width 1964 and height 1104, which is capped to
     * 840, so the width becomes 840*1.778≈1493.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val parentWidth = MeasureSpec.getSize(widthMeasureSpec)
        val maxPreviewHeight = if (isPhone) {
            dp(300)
        } else if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            dp(420)
        } else {
            dp(320)
        }
        val padding = dp(if (isPhone) 21 else 18)
        // The 180dp floor keeps a usable frame on narrow parents, even if it then exceeds the
        // parent width.
        var frameWidth = (parentWidth - padding).coerceAtLeast(dp(180))

        val aspect = targetAspectRatio
        var frameHeight = (frameWidth / aspect).toInt()

        if (frameHeight > maxPreviewHeight) {
            frameHeight = maxPreviewHeight
            frameWidth = (maxPreviewHeight * aspect).toInt()
        }

        // Takes the full parent width but only the frame's height plus the 7dp bezel margin above
        // and below. The frame is measured exactly, which cascades to the holder, pager and
        // overlay.
        setMeasuredDimension(parentWidth, frameHeight + dp(14))
        frame.measure(
            MeasureSpec.makeMeasureSpec(frameWidth, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(frameHeight, MeasureSpec.EXACTLY)
        )
    }

    /**
     * Centres the frame horizontally and places it 7dp from the top. When bounds change, the
     * overlay is rescaled because the holder size has changed.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val frameWidth = frame.measuredWidth
        val frameHeight = frame.measuredHeight
        val frameLeft = (width - frameWidth) / 2
        val frameTop = dp(7)
        frame.layout(frameLeft, frameTop, frameLeft + frameWidth, frameTop + frameHeight)

        if (changed && overlay.visibility == View.VISIBLE) {
            applyPreviewOverlayScale()
        }
    }

    /**
     * Lays the overlay out at the size of a full landscape screen, scales it uniformly about its
     * top-left corner to fit the holder, and centres it by translation. Example: holder 1000x562,
     * virtual width 2400, aspect 16/9 gives overlay height 1350 and scale min(0.4167,
     * 0.4163)=0.4163, so it draws at about 999x562 with translationX≈0.45 and translationY 0.
     * Returns false while the holder is unmeasured.
     */
    private fun applyPreviewOverlayScale(): Boolean {
        val targetWidth = pagerHolder.width
        val targetHeight = pagerHolder.height
        if (targetWidth <= 0 || targetHeight <= 0) {
            return false
        }

        val overlayWidth = virtualOverlayWidth()
        val overlayHeight = (overlayWidth / targetAspectRatio).roundToInt().coerceAtLeast(1)
        val scale = min(targetWidth.toFloat() / overlayWidth, targetHeight.toFloat() / overlayHeight)
        val scaledWidth = overlayWidth * scale
        val scaledHeight = overlayHeight * scale

        val params = overlay.layoutParams as LayoutParams
        params.width = overlayWidth
        params.height = overlayHeight
        params.gravity = Gravity.TOP or Gravity.START
        // Margins are cleared because the centring is done entirely by translation; the screen
        // margin goes into padding below, so it scales with everything else.
        params.setMargins(0, 0, 0, 0)
        overlay.layoutParams = params

        overlay.pivotX = 0f
        overlay.pivotY = 0f
        overlay.rotation = 0f
        overlay.scaleX = scale
        overlay.scaleY = scale
        overlay.translationX = (targetWidth - scaledWidth) / 2f
        overlay.translationY = (targetHeight - scaledHeight) / 2f

        val margin = overlayMarginPixels()
        overlay.setPadding(margin, margin, margin, margin)
        overlay.requestLayout()
        return true
    }

    /**
     * Uses the longer side of the real display, so the result is a landscape width whatever the
     * current rotation. It is never below the holder width, which keeps the horizontal scale at or
     * under 1, and never below 1, which keeps it from dividing by zero.
     */
    private fun virtualOverlayWidth(): Int {
        val metrics = DisplayMetrics()
        val appContext = context.applicationContext
        val wm = appContext.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        wm.defaultDisplay.getRealMetrics(metrics)
        return max(metrics.widthPixels, metrics.heightPixels)
            .coerceAtLeast(pagerHolder.width)
            .coerceAtLeast(1)
    }

    private fun overlayMarginPixels(): Int {
        return OverlayHelper.overlayMarginPixels(context)
    }

    /**
     * Blank text hides the view even when enabled, and hidden views are also emptied so no stale
     * text remains.
     */
    private fun bindText(view: TextView, enabled: Boolean, text: String) {
        if (enabled && text.isNotBlank()) {
            view.text = text
            view.visibility = View.VISIBLE
        } else {
            view.text = ""
            view.visibility = View.GONE
        }
    }

    /**
     * Falls back to the full filename when extension removal returns null.
     */
    private fun displayName(data: HashMap<String, Any>): String {
        val fileName = data[PhotoUtils.PROP_FILENAME] as String
        return if (prefs.getBoolean("slideshowHideExtension", false)) {
            StringUtils.removeFileExtension(fileName) ?: fileName
        } else {
            fileName
        }
    }

    /**
     * Formats the fixed sample timestamp in the device locale's medium date style.
     */
    private fun formattedDate(): String {
        val formatter = DateFormat.getDateInstance(DateFormat.MEDIUM)
        return formatter.format(Date(SAMPLE_DATE_MS))
    }

    /**
     * Builds a new map on each call from the sample at currentPosition, plus fixed camera
     * metadata. loadSlideshowCaption casts several of these values to String, so they must stay
     * Strings; the dates are stored as Long milliseconds.
     */
    private fun fakePhotoData(): HashMap<String, Any> {
        val sample = currentSample()
        val data = HashMap<String, Any>()
        data[PhotoUtils.PROP_TITLE] = sample.title
        data["caption"] = sample.caption
        data[PhotoUtils.PROP_FILENAME] = sample.fileName
        data["album"] = sample.album
        data[PhotoUtils.PROP_EXIF_TITLE] = sample.title
        data[PhotoUtils.PROP_EXIF_DESC] = sample.description
        data[PhotoUtils.PROP_GEOLOCATION] = sample.location
        data[PhotoUtils.PROP_GEOLOCATION_LABEL] = sample.locationLabel
        data[PhotoUtils.PROP_TAGS] = listOf("Japan", "travel", "architecture")
        data[PhotoUtils.PROP_CAMERA] = "Nikon Z6"
        data[PhotoUtils.PROP_LENS] = "24mm f/1.8"
        data[PhotoUtils.PROP_APERTURE] = "f/1.8"
        data[PhotoUtils.PROP_EXPOSURE] = "1/40s"
        data[PhotoUtils.PROP_ISO] = "400"
        data[PhotoUtils.PROP_FOCALLENGTH] = "24"
        data[PhotoUtils.PROP_DATE_TAKEN] = SAMPLE_DATE_MS
        data[PhotoUtils.PROP_DATE_TAKEN_EXIF] = SAMPLE_DATE_MS
        data[PhotoUtils.PROP_COPYRIGHT] = "Copyright 2026"
        return data
    }

    /**
     * The double modulo keeps the index in 0 until size even for negative positions: -1 with two
     * samples gives ((-1%2)+2)%2 = 1.
     */
    private fun currentSample(): SamplePhoto {
        val size = SAMPLES.size
        val index = ((currentPosition % size) + size) % size
        return SAMPLES[index]
    }

    /**
     * "0" selects the default swipe transition for the device type. The image-motion values use a
     * normal fade between pages while PreviewImageView runs the motion itself, and any other value
     * maps straight to an effect. mRandom lets animateNext pick a new effect each step.
     */
    private fun applyCurrentAnimation() {
        val effect = prefs.getString("slideshowAnimation", "0") ?: "0"
        currentEffect = if ("0" == effect) {
            AnimatedViewPager.getSwipeTransition(context, isTv)
        } else if (usesImageMotion(effect)) {
            AnimatedViewPager.getTransitionEffectFromPreferenceValue("normalfade")
        } else {
            AnimatedViewPager.getTransitionEffectFromPreferenceValue(effect)
        }
        pager.mRandom = AnimatedViewPager.TransitionEffect.Random == currentEffect
        pager.setTransitionEffect(currentEffect)
        updatePreviewImagesForAnimation()
    }

    /**
     * Bumps the generation and clears the handler even when detached, so stale callbacks stop
     * either way. When attached, it jumps to START_POSITION without animation. With
     * startImmediately, the first transition waits for the pager's next message-queue turn, then
     * the regular schedule follows.
     */
    private fun restartLoop(startImmediately: Boolean) {
        loopGeneration++
        val generation = loopGeneration
        handler.removeCallbacksAndMessages(null)
        if (!isAttachedToWindow) {
            return
        }

        applyCurrentAnimation()
        stopPagerScroll()
        currentPosition = START_POSITION
        pager.setCurrentItem(currentPosition, false)
        if (startImmediately) {
            pager.post {
                // Skip if the loop was restarted or stopped in the meantime.
                if (generation == loopGeneration && isAttachedToWindow) {
                    animateNext()
                    scheduleNext()
                }
            }
        } else {
            scheduleNext()
        }
    }

    /**
     * Removing first ensures only one advance is ever pending.
     */
    private fun scheduleNext() {
        handler.removeCallbacks(advanceRunnable)
        handler.postDelayed(advanceRunnable, transitionDelayMs())
    }

    /**
     * Advances one page with animation. For random transitions it first picks a new effect and
     * stores it, so transitionDelayMs uses that effect's duration.
     */
    private fun animateNext() {
        if (pager.mRandom) {
            pager.randomizeTransition()
            currentEffect = pager.transitionEffect
        }
        // Wrap back to the start before running out of virtual pages.
        if (currentPosition >= VIRTUAL_PAGE_COUNT - SAMPLES.size) {
            currentPosition = START_POSITION
            pager.setCurrentItem(currentPosition, false)
        }
        // Stops motion on every page before moving, so only the newly current page animates.
        stopPreviewImageAnimations()
        currentPosition++
        pager.setCurrentItem(currentPosition, true)
        startCurrentPreviewImageAnimation()
    }

    /**
     * Used only after construction, by scheduleNext and the handler, since it is initialised after
     * the init block.
     */
    private val advanceRunnable = object : Runnable {
        override fun run() {
            animateNext()
            scheduleNext()
        }
    }

    /**
     * For example, 10000ms on screen plus a 250ms short transition gives a 10250ms tick.
     */
    private fun transitionDelayMs(): Long {
        return DISPLAY_TIME_MS + transitionDurationMs(currentEffect)
    }

    /**
     * Effects with a duration multiplier under 1.1 use a fixed 250ms. Others use multiplier ×
     * 300ms scaled by the speed percent: 2.0 at "150" gives 2.0*300*150/100 = 900ms. A non-numeric
     * speed falls back to 100.
     */
    private fun transitionDurationMs(transitionEffect: AnimatedViewPager.TransitionEffect): Long {
        val multiplier = AnimatedViewPager.getDuration(transitionEffect)
        if (multiplier < 1.1) {
            return DEFAULT_VIEWPAGER_TRANSITION_MS
        }
        val speedPercent = prefs.getString("slideshowAnimationSpeed", "100")?.toIntOrNull()
            ?: DEFAULT_SPEED_PERCENT
        return (multiplier * 300.0 * speedPercent / 100.0).roundToLong()
    }

    private fun usesImageMotion(value: String): Boolean {
        return "kenburns" == value || "zoomin" == value || "zoomout" == value
    }

    /**
     * Ends any running page scroll at once, so position jumps do not start mid-transition.
     */
    private fun stopPagerScroll() {
        pager.mScroller?.forceFinished(true)
    }

    /**
     * Re-applies the animation preference to every live page view, which reloads each image and
     * restarts motion on the current one.
     */
    private fun updatePreviewImagesForAnimation() {
        for (index in 0 until pager.childCount) {
            val child = pager.getChildAt(index)
            if (child is PreviewImageView) {
                child.applyAnimationSetting()
            }
        }
        startCurrentPreviewImageAnimation()
    }

    private fun stopPreviewImageAnimations() {
        for (index in 0 until pager.childCount) {
            val child = pager.getChildAt(index)
            if (child is PreviewImageView) {
                child.stopAnimating()
            }
        }
    }

    /**
     * The preference is checked before posting and again inside the post, since it can change
     * before the post runs. Only the view at the pager's current item is started.
     */
    private fun startCurrentPreviewImageAnimation() {
        val effect = prefs.getString("slideshowAnimation", "0") ?: "0"
        if (!usesImageMotion(effect)) {
            return
        }

        pager.post {
            if (!isAttachedToWindow) {
                return@post
            }
            val currentEffect = prefs.getString("slideshowAnimation", "0") ?: "0"
            if (!usesImageMotion(currentEffect)) {
                return@post
            }
            val currentView = pager.findViewFromPosition(pager.currentItem)
            if (currentView is PreviewImageView) {
                currentView.startPreviewAnimationIfCurrent()
            }
        }
    }

    /**
     * A failed decode returns null and is not cached, so a later call tries again.
     */
    private fun bitmapForResource(resourceId: Int): Bitmap? {
        val existing = previewBitmaps[resourceId]
        if (existing != null) {
            return existing
        }
        val bitmap = BitmapFactory.decodeResource(resources, resourceId) ?: return null
        previewBitmaps[resourceId] = bitmap
        return bitmap
    }

    private fun rounded(color: Int, radius: Float): GradientDrawable {
        return GradientDrawable().apply {
            setColor(color)
            cornerRadius = radius
        }
    }

    /**
     * Adds 0.5 before truncating to round to the nearest pixel: 7dp at density 2.625 is 18.375+0.5
     * → 18.
     */
    private fun dp(value: Int): Int {
        return (value * resources.displayMetrics.density + 0.5f).toInt()
    }

    /**
     * One bundled preview image and the text fields fakePhotoData copies into metadata keys.
     */
    private data class SamplePhoto(
        val resourceId: Int,
        val title: String,
        val caption: String,
        val description: String,
        val fileName: String,
        val album: String,
        val location: String,
        val locationLabel: String
    )

    /**
     * Inner class, so it reads the outer prefs, pager and shared bitmap cache directly.
     */
    private inner class PreviewImageView(context: Context) : ZoomImageView(
        context,
        true,
        isTv
    ) {
        /**
         * The virtual pager position this view was bound to, compared with pager.currentItem to
         * decide whether it may animate.
         */
        private var pagePosition = 0
        private var resourceId = 0
        /**
         * Resource and size of the last successful load, which let a non-forced load be skipped.
         */
        private var loadedResourceId = 0
        private var loadedWidth = 0
        private var loadedHeight = 0

        init {
            setBackgroundColor(Color.BLACK)
        }

        fun bind(position: Int, drawableResourceId: Int) {
            pagePosition = position
            resourceId = drawableResourceId
            applyAnimationSetting()
        }

        /**
         * Motion is stopped before the reload so it restarts from the new image.
         */
        fun applyAnimationSetting() {
            stopAnimating()
            loadImage(true)
            startPreviewAnimationIfCurrent()
        }

        fun startPreviewAnimationIfCurrent() {
            val effect = prefs.getString("slideshowAnimation", "0") ?: "0"
            if (pager.currentItem == pagePosition && usesImageMotion(effect)) {
                startAnimation()
            }
        }

        /**
         * The image is sized to the view, so it is reloaded and motion restarted whenever the
         * view's size changes.
         */
        override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
            super.onSizeChanged(w, h, oldw, oldh)
            loadImage(true)
            startPreviewAnimationIfCurrent()
        }

        /**
         * Does nothing until a resource is bound and the view has a real size. A non-forced call
         * also returns early when the same resource is already loaded at the same size.
         */
        private fun loadImage(force: Boolean) {
            if (resourceId == 0 || width <= 0 || height <= 0) {
                return
            }
            if (!force &&
                loadedResourceId == resourceId &&
                loadedWidth == width &&
                loadedHeight == height
            ) {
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
     * Reports VIRTUAL_PAGE_COUNT pages so the loop can keep moving forward. Each position gets a
     * new view bound to sample position % count and registered with the pager, so
     * findViewFromPosition can find it; destroyItem unregisters it.
     */
    private inner class PreviewPagerAdapter : PagerAdapter() {
        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val view = PreviewImageView(container.context)
            view.id = View.generateViewId()
            // Adapter positions are never negative, so a plain modulo is enough here.
            val sample = SAMPLES[position % SAMPLES.size]
            view.bind(position, sample.resourceId)
            container.addView(
                view,
                ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
            )
            pager.setViewForPosition(view, position)
            return view
        }

        override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
            pager.setViewForPosition(null, position)
            container.removeView(`object` as View)
        }

        override fun isViewFromObject(view: View, `object`: Any): Boolean {
            return view == `object`
        }

        override fun getCount(): Int {
            return VIRTUAL_PAGE_COUNT
        }
    }

    companion object {
        private const val DISPLAY_TIME_MS = 10000L
        private const val DEFAULT_VIEWPAGER_TRANSITION_MS = 250L
        private const val DEFAULT_SPEED_PERCENT = 100
        private const val SAMPLE_DATE_MS = 1736899200000L
        /**
         * Large enough that the loop runs many cycles before animateNext wraps back to the start.
         */
        private const val VIRTUAL_PAGE_COUNT = 1000
        private const val START_POSITION = 0

        /**
         * The order sets the alternation. The count must divide VIRTUAL_PAGE_COUNT (and
         * START_POSITION) for the wrap in animateNext to land on the same image.
         */
        private val SAMPLES = arrayOf(
            SamplePhoto(
                R.drawable.gates,
                "Torii at Hie Shrine",
                "Hie Shrine, Tokyo",
                "Red torii gates on the hillside approach in Nagatacho.",
                "gates.jpg",
                "Tokyo Temples",
                "35.674722,139.739583",
                "Hie Shrine, Tokyo"
            ),
            SamplePhoto(
                R.drawable.umbrellas,
                "Kyoto Higashiyama Umbrellas",
                "East Kyoto, Japan",
                "Colorful umbrellas on the east side of Kyoto city.",
                "umbrellas.jpg",
                "Kyoto Walks",
                "35.000700,135.779200",
                "Higashiyama, Kyoto"
            )
        )
    }
}
