package com.bravazo.sharedlibrary

import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import android.net.Uri
import android.preference.PreferenceManager
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import com.google.android.material.tabs.TabLayout

/**
 * The home screen's source tabs (the online service, this device, a network share, a DLNA
 * server) and the preferences kept per tab. The active tab is the "local_tab" preference; each tab
 * keeps its own sort orders, list or grid choice, starting location and cached album file.
 *
 * An instance shows the tabs (layout local_tabs, a TabLayout with id shared_local_tabs) over the
 * bottom of the activity and calls back when one is chosen.
 */
class LocalTabHelper(private val activity: Activity, private val callback: Callback) {

    interface Callback {
        fun showService()
        fun showLocal()
        fun showNetwork()
        fun showDLNA()
        fun refresh()
    }

    private val root: View = activity.layoutInflater.inflate(R.layout.local_tabs, null)
    private val tabs: TabLayout = root.findViewById(R.id.shared_local_tabs)

    init {
        val content = activity.findViewById<ViewGroup>(android.R.id.content)
        val lp = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT,
            if (isTopTabLayout(activity)) Gravity.TOP else Gravity.BOTTOM)
        content.addView(root, lp)
        addTab(TYPE_SERVICE, R.string.tab_flickr)
        addTab(TYPE_LOCAL, if (isTopTabLayout(activity)) R.string.tab_this_device_long else R.string.tab_this_device_short)
        enableNetworkTab()
        tabs.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) = show(tab.tag as Int)
            override fun onTabUnselected(tab: TabLayout.Tab) {}
            override fun onTabReselected(tab: TabLayout.Tab) {}
        })
        selectTab(activeTab(activity))
    }

    private fun addTab(type: Int, label: Int) {
        tabs.addTab(tabs.newTab().setText(label).setTag(type), false)
    }

    private fun indexOf(type: Int): Int = (0 until tabs.tabCount).firstOrNull { tabs.getTabAt(it)?.tag == type } ?: -1

    private fun show(type: Int) {
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putInt("local_tab", type).apply()
        when (type) {
            TYPE_LOCAL -> callback.showLocal()
            TYPE_NETWORK -> callback.showNetwork()
            TYPE_DLNA -> callback.showDLNA()
            else -> callback.showService()
        }
    }

    /** Selects the tab of that type and shows it, even when it is already the selected one. */
    fun selectTab(type: Int) {
        val index = indexOf(type)
        if (index < 0)
            return
        if (tabs.selectedTabPosition == index) show(type) else tabs.getTabAt(index)?.select()
    }

    /** Adds the network share tab once the "show_network_tab" setting is on. */
    fun enableNetworkTab() {
        if (indexOf(TYPE_NETWORK) < 0 && PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("show_network_tab", false))
            addTab(TYPE_NETWORK, R.string.tab_network)
    }

    fun refresh() {
        callback.refresh()
    }

    /** Pads the scrolling content so its last row can scroll clear of the floating tabs. */
    fun applyFloatingContentPadding(view: View?) {
        if (view == null || isTopTabLayout(activity))
            return
        root.post {
            if (view is ViewGroup)
                view.clipToPadding = false
            view.setPadding(view.paddingLeft, view.paddingTop, view.paddingRight, root.height)
        }
    }

    /** Slides the floating tabs out of the way while the content scrolls. */
    fun collapseForScroll() {
        if (!isTopTabLayout(activity))
            root.animate().translationY(root.height.toFloat()).withEndAction { root.animate().setStartDelay(1500).translationY(0f).start() }.start()
    }

    fun remove() {
        (root.parent as ViewGroup?)?.removeView(root)
    }

    companion object {
        const val TYPE_SERVICE = PhotoUtils.TYPE_SERVICE
        const val TYPE_LOCAL = PhotoUtils.TYPE_LOCAL
        const val TYPE_NETWORK = PhotoUtils.TYPE_NETWORK
        const val TYPE_DLNA = PhotoUtils.TYPE_DLNA
        const val TYPE_IMPORTED = PhotoUtils.TYPE_IMPORTED

        private fun prefs(context: Context) = PreferenceManager.getDefaultSharedPreferences(context)

        // The part of a per-tab preference name that names the tab: "sortAlbums" is the service's,
        // "sortLocalAlbums" this device's.
        private fun tabName(type: Int): String = when (type) {
            TYPE_LOCAL -> "Local"
            TYPE_NETWORK -> "Network"
            TYPE_DLNA -> "DLNA"
            TYPE_IMPORTED -> "Imported"
            else -> ""
        }

        @JvmStatic
        fun activeTab(context: Context): Int = prefs(context).getInt("local_tab", TYPE_SERVICE)

        @JvmStatic
        fun isServicePhotos(context: Context): Boolean = activeTab(context) == TYPE_SERVICE

        @JvmStatic
        fun isLocalPhotos(context: Context): Boolean = activeTab(context) == TYPE_LOCAL

        @JvmStatic
        fun isNetworkPhotos(context: Context): Boolean = activeTab(context) == TYPE_NETWORK

        @JvmStatic
        fun isDLNAPhotos(context: Context): Boolean = activeTab(context) == TYPE_DLNA

        /** Tabs sit at the top of the screen on TV, where there is no touch scrolling to clear. */
        @JvmStatic
        fun isTopTabLayout(context: Context): Boolean =
            context.resources.configuration.uiMode and Configuration.UI_MODE_TYPE_MASK == Configuration.UI_MODE_TYPE_TELEVISION

        @JvmStatic
        fun sortAlbumsVariable(context: Context, type: Int): String = "sort" + tabName(type) + "Albums"

        @JvmStatic
        fun reverseSortAlbumsVariable(context: Context, type: Int): String = "reverseSort" + tabName(type) + "Albums"

        @JvmStatic
        fun sortThumbnailsVariable(context: Context, type: Int): String = "sort" + tabName(type) + "Thumbnails"

        @JvmStatic
        fun reverseSortThumbnailsVariable(context: Context, type: Int): String = "reverseSort" + tabName(type) + "Thumbnails"

        /** Whether the slideshow plays the albums picked for it (1) or the starting location (0). */
        @JvmStatic
        fun selectAlbumVariable(context: Context, type: Int): String = "ssAlbums" + tabName(type)

        /** The key RefreshUtils keeps the tab's album list refresh times under. */
        @JvmStatic
        fun refreshVariable(context: Context, type: Int): String = "ROOT" + tabName(type)

        /**
         * The file the tab's album list is cached in. A network share's list is kept per share, so
         * the name follows the active share.
         */
        @JvmStatic
        fun albumFileVariable(context: Context, type: Int): String {
            if (type == TYPE_NETWORK)
                return "ALBUMS" + tabName(type) + "_" + Uri.encode(prefs(context).getString("active_network", "") ?: "")
            return "ALBUMS" + tabName(type)
        }

        private fun thumbnailsVariable(type: Int): String = when (type) {
            TYPE_LOCAL -> "localThumbnails"
            TYPE_NETWORK -> "networkThumbnails"
            TYPE_DLNA -> "dlnaThumbnails"
            else -> "albumThumbnails"
        }

        private fun listVariable(type: Int): String = when (type) {
            TYPE_LOCAL -> "localAlwaysList"
            TYPE_NETWORK -> "networkAlwaysList"
            TYPE_DLNA -> "dlnaAlwaysList"
            else -> "alwaysList"
        }

        /** Whether the active tab's albums show as thumbnails. */
        @JvmStatic
        fun isThumbnails(context: Context): Boolean = prefs(context).getBoolean(thumbnailsVariable(activeTab(context)), false)

        @JvmStatic
        fun setThumbnails(context: Context, thumbnails: Boolean) {
            prefs(context).edit().putBoolean(thumbnailsVariable(activeTab(context)), thumbnails).apply()
        }

        /** Whether the active tab shows its items as a list instead of a grid. */
        @JvmStatic
        fun isList(context: Context): Boolean = prefs(context).getBoolean(listVariable(activeTab(context)), false)

        @JvmStatic
        fun getLocalStartingLocation(context: Context, type: Int, defaultValue: String): String =
            prefs(context).getString("startingLocation" + tabName(type), null) ?: defaultValue

        @JvmStatic
        fun getLocalStartingLocation(context: Context, defaultValue: String): String =
            getLocalStartingLocation(context, activeTab(context), defaultValue)

        @JvmStatic
        fun getLocalStartingLocationTitle(context: Context, defaultValue: String): String =
            prefs(context).getString("startingLocationLabel" + tabName(activeTab(context)), null) ?: defaultValue

        /** Stores the active tab's starting folder: its id, its label and the path of its parent. */
        @JvmStatic
        fun setLocalStartingLocation(context: Context, id: String?, label: String?, parentPath: String?) {
            val name = tabName(activeTab(context))
            prefs(context).edit()
                .putString("startingLocation$name", id)
                .putString("startingLocationLabel$name", label)
                .putString("startingLocationPath$name", parentPath)
                .apply()
        }

        /** The parent path stored with the active tab's starting location, when id is that location. */
        @JvmStatic
        fun getParentPath(context: Context, id: String): String? {
            val name = tabName(activeTab(context))
            if (id != prefs(context).getString("startingLocation$name", null))
                return null
            return prefs(context).getString("startingLocationPath$name", null)
        }
    }
}
