package com.bravazo.sharedlibrary.settings

import android.view.View

import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

import com.bravazo.sharedlibrary.SharedConstants

/**
 * Tablets lay the settings screens out under the status bar: their toolbar is moved below it.
 */
object SettingsWindowInsets {
    /** On tablets, the root's top padding becomes its own plus the status bar's height. */
    @JvmStatic
    fun applyTabletStatusBarPadding(root: View) {
        if (!SharedConstants.isTablet(root.context)) {
            return
        }
        val baseTop = root.paddingTop
        ViewCompat.setOnApplyWindowInsetsListener(root) { view, insets ->
            val statusBar = insets.getInsets(WindowInsetsCompat.Type.statusBars())
            view.setPadding(view.paddingLeft, baseTop + statusBar.top, view.paddingRight, view.paddingBottom)
            insets
        }
        ViewCompat.requestApplyInsets(root)
    }
}
