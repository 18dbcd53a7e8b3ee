package com.bravazo.sharedlibrary.settings

import android.app.Activity
import android.view.View

/**
 * Whether a settings screen with a preview puts its settings and preview side by side (wide) or
 * stacks the preview above the settings (narrow). The mode is chosen once per activity; when the
 * window changes enough to flip it, the activity is recreated.
 */
object SettingsLayoutMode {
    private const val WIDE_MIN_WIDTH_DP = 720

    /** Wide on windows at least 720dp wide that are wider than tall (tablets and TVs in landscape). */
    @JvmStatic
    fun shouldUseWideLayout(activity: Activity): Boolean {
        val configuration = activity.resources.configuration
        return configuration.screenWidthDp >= WIDE_MIN_WIDTH_DP && configuration.screenWidthDp > configuration.screenHeightDp
    }

    @JvmStatic
    fun recreateIfModeChanged(activity: Activity, wideLayout: Boolean) {
        if (!activity.isFinishing && shouldUseWideLayout(activity) != wideLayout) {
            activity.recreate()
        }
    }

    /**
     * For windows resized without a configuration change reaching the activity (multi-window):
     * each new size of root is checked against the mode currentMode reports.
     */
    @JvmStatic
    fun watchSizeChanges(activity: Activity, root: View, currentMode: () -> Boolean) {
        root.addOnLayoutChangeListener { _, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom ->
            if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) {
                root.post { recreateIfModeChanged(activity, currentMode()) }
            }
        }
    }
}
