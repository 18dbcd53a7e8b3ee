/*
 * Lets the user pick a music location, either several local audio folders or one SMB or DLNA
 * network folder, and returns it as the activity result. Each folder load runs on a worker thread
 * through startBrowse, which bumps browseGeneration and records the request in activeBrowse. The
 * worker posts its result back to the UI thread, where finishBrowse drops it unless that request
 * is still current. Network loads also get a scheduled timeout that cancels the worker and shows a
 * timeout message. Opening a network subfolder pushes the previous BrowserState onto history so
 * Back can reopen it, while local mode shows a multi-choice list.
 */
package com.bravazo.sharedlibrary

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import java.io.Serializable
import java.util.ArrayDeque
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit

class MusicFolderBrowserActivity : AppCompatActivity() {
    companion object {
        const val EXTRA_THEME = "musicTheme"
        const val EXTRA_SOURCE = "musicSource"
        const val RESULT_LOCATION = "musicLocationResult"
        const val RESULT_ID = "id"
        const val RESULT_TITLE = "title"
        const val RESULT_REMOTE_ID = "remoteId"
        const val RESULT_CONNECTION_ID = "connectionId"
        const val RESULT_PATH = "path"
        private const val REQUEST_AUDIO_PERMISSION = 8452
        /**
         * Passed to startBrowse only for network folders; local folder scans get no timeout.
         */
        private const val NETWORK_BROWSE_TIMEOUT_SECONDS = 180L
    }

    /**
     * One network folder position; SMB listing uses path, DLNA listing uses id, and a null
     * connectionId blocks finishWithSelection in network mode.
     */
    private data class BrowserState(
        val connectionId: String?,
        val id: String,
        val title: String,
        val path: String,
    )

    /**
     * timeout is assigned only after the future is scheduled, so readers use a null-safe call on
     * it.
     */
    private class BrowseRequest(
        val generation: Long,
        val work: Future<*>,
    ) {
        @Volatile
        var timeout: Future<*>? = null
    }

    private lateinit var titleView: TextView
    private lateinit var messageView: TextView
    private lateinit var progress: ProgressBar
    private lateinit var listView: ListView
    private lateinit var chooseButton: Button
    /**
     * Volatile because onBrowseTimeout reads it on the timeout thread while the UI thread replaces
     * it.
     */
    @Volatile
    private var activeBrowse: BrowseRequest? = null
    /**
     * Raised by every startBrowse and by onDestroy; any result tagged with an older value is
     * ignored.
     */
    private var browseGeneration = 0L
    private val executor = Executors.newCachedThreadPool()
    private val timeoutExecutor = Executors.newSingleThreadScheduledExecutor()
    /**
     * Stack of folders left by opening a subfolder; only network mode pushes or pops it.
     */
    private val history = ArrayDeque<BrowserState>()
    private var source = "none"
    /**
     * Must stay in the same order as the network adapter, since clicks index it by position.
     */
    private var entries = emptyList<MusicBrowserEntry>()
    private var current = BrowserState(null, "", "", "")
    /**
     * Indices line up with local list rows, which checkedLocalFolderIds depends on.
     */
    private var localFolders = emptyList<MusicFolder>()

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is applied before super.onCreate so it is in effect before any view is
        // inflated.
        val themeResId = intent.getIntExtra(EXTRA_THEME, 0)
        if (themeResId != 0) {
            setTheme(themeResId)
        }
        super.onCreate(savedInstanceState)
        source = intent.getStringExtra(EXTRA_SOURCE) ?: "none"
        buildContentView()
        // A missing or unknown source closes the activity without setting a result.
        when (source) {
            "local" -> openLocalFolders()
            "smb", "dlna" -> {
                val root = activeServerRoot()
                if (root == null) finish() else openNetworkFolder(root, false)
            }
            else -> finish()
        }
    }

    override fun onDestroy() {
        // Raising the generation makes UI callbacks that are already queued reject their results
        // during teardown.
        browseGeneration++
        cancelActiveBrowse()
        executor.shutdownNow()
        timeoutExecutor.shutdownNow()
        super.onDestroy()
    }

    @Suppress("DEPRECATION")
    override fun onBackPressed() {
        // Reopening with addHistory false pops without pushing, so repeated Back walks up to the
        // root and then closes the activity.
        if (source != "local" && history.isNotEmpty()) {
            openNetworkFolder(history.removeLast(), false)
        } else {
            super.onBackPressed()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == REQUEST_AUDIO_PERMISSION) {
            // An empty grantResults array, for example from a cancelled request, gives null here
            // and shows the message.
            if (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) loadLocalFolders()
            else messageView.setText(R.string.music_audio_permission_required)
        }
    }

    private fun buildContentView() {
        setContentView(R.layout.music_folder_browser)
        SystemUtils.enableEdgeToEdge(this)
        val density = resources.displayMetrics.density
        val calibration = SystemUtils.preferences(this).getInt("calibrate", 0)
        // Example: density 2.0 and calibration 3 give side padding 11, and top padding 19 on TV or
        // 3 elsewhere.
        val padding = (4 * density).toInt() + calibration
        val topPadding = calibration + if (SharedConstants.isTV(this)) (8 * density).toInt() else 0
        findViewById<View>(R.id.music_browser_root).setPadding(padding, topPadding, padding, padding)
        titleView = findViewById(R.id.music_browser_title)
        messageView = findViewById(R.id.music_browser_message)
        progress = findViewById(R.id.music_browser_progress)
        listView = findViewById(R.id.music_browser_list)
        listView.dividerHeight = 0
        if (SharedConstants.isTV(this)) listView.setSelector(R.drawable.focused)
        chooseButton = findViewById(R.id.music_browser_choose)
        chooseButton.setOnClickListener { finishWithSelection() }
        findViewById<Button>(R.id.music_browser_cancel).setOnClickListener { finish() }
    }

    private fun openLocalFolders() {
        titleView.setText(R.string.music_choose_local_folders)
        messageView.setText(R.string.music_choose_local_folders_summary)
        chooseButton.isEnabled = false
        val permission =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) Manifest.permission.READ_MEDIA_AUDIO
            else Manifest.permission.READ_EXTERNAL_STORAGE
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, arrayOf(permission), REQUEST_AUDIO_PERMISSION)
        } else {
            loadLocalFolders()
        }
    }

    private fun loadLocalFolders() {
        showLoading(true)
        // A null timeout means the local scan is never cut off by onBrowseTimeout.
        startBrowse(null) { generation ->
            try {
                val folders = MusicUtils.getLocalFolders(this)
                runOnUiThread {
                    // A stale or cancelled result returns without touching any view.
                    if (!finishBrowse(generation)) return@runOnUiThread
                    localFolders = folders
                    showLoading(false)
                    if (folders.isEmpty()) {
                        messageView.setText(R.string.music_no_audio_found)
                        listView.adapter = null
                    } else {
                        // Saved ids pre-check their rows, and Choose starts enabled only if at
                        // least one was saved.
                        val selected = MusicUtils.getSelectedLocalFolderIds(this)
                        listView.choiceMode = ListView.CHOICE_MODE_MULTIPLE
                        listView.adapter = ArrayAdapter(
                            this,
                            R.layout.music_folder_browser_choice_row,
                            android.R.id.text1,
                            folders.map {
                                // The plural form is chosen by trackCount, and title and
                                // trackCount fill the format arguments.
                                resources.getQuantityString(
                                    R.plurals.music_folder_track_count,
                                    it.trackCount,
                                    it.title,
                                    it.trackCount,
                                )
                            },
                        )
                        folders.forEachIndexed { index, folder ->
                            listView.setItemChecked(index, selected.contains(folder.id))
                        }
                        chooseButton.isEnabled = selected.isNotEmpty()
                        // The list toggles the check state itself in multiple mode, so this only
                        // recomputes whether any row is checked.
                        listView.setOnItemClickListener { _, _, _, _ ->
                            chooseButton.isEnabled = checkedLocalFolderIds().isNotEmpty()
                        }
                        listView.requestFocus()
                    }
                }
            } catch (error: Throwable) {
                Logger.log("Unable to load local music folders", error)
                runOnUiThread {
                    if (!finishBrowse(generation)) return@runOnUiThread
                    showLoading(false)
                    messageView.text = error.message ?: getString(R.string.error_title)
                }
            }
        }
    }

    private fun checkedLocalFolderIds(): Set<String> {
        // Positions never toggled read as false from this sparse array.
        val checked = listView.checkedItemPositions
        return localFolders.indices
            .filter { checked.get(it) }
            .map { localFolders[it].id }
            .toSet()
    }

    private fun openNetworkFolder(state: BrowserState, addHistory: Boolean) {
        // Root loads and Back pass false, so history grows only on forward navigation.
        if (addHistory) history.addLast(current)
        current = state
        titleView.text = state.title
        messageView.setText(R.string.music_choose_network_folder_summary)
        // Choose is enabled before listing finishes, so the folder being loaded can be picked even
        // if its listing fails.
        chooseButton.isEnabled = true
        showLoading(true)
        startBrowse(NETWORK_BROWSE_TIMEOUT_SECONDS) { generation ->
            try {
                val listed = if (source == "smb") {
                    MusicNetworkUtils.listSmbFolder(this, state.connectionId ?: "", state.path)
                } else {
                    // A blank id, as from a root without one, falls back to
                    // DLNALoadMedia.ROOT_FOLDER.
                    MusicNetworkUtils.listDlnaFolder(this,
                        state.connectionId ?: "",
                        if (state.id.isBlank()) DLNALoadMedia.ROOT_FOLDER else state.id,
                        state.title)
                }
                runOnUiThread {
                    if (!finishBrowse(generation)) return@runOnUiThread
                    showLoading(false)
                    displayEntries(listed)
                }
            } catch (error: Throwable) {
                // showFailure does its own hop to the UI thread and its own generation check.
                showFailure(error, generation)
            }
        }
    }

    private fun displayEntries(loaded: List<MusicBrowserEntry>) {
        entries = loaded
        // Clears the multi-choice mode a local load may have set; folder rows are shown with a
        // trailing slash.
        listView.choiceMode = ListView.CHOICE_MODE_NONE
        listView.adapter = ArrayAdapter(
            this,
            R.layout.music_folder_browser_row,
            android.R.id.text1,
            loaded.map { if (it.folder) "${it.title}/" else it.title },
        )
        listView.setOnItemClickListener { _, _, position, _ ->
            val entry = entries[position]
            // Taps on non-folder entries do nothing.
            if (entry.folder) openNetworkFolder(
                BrowserState(entry.connectionId, entry.id, entry.title, entry.path ?: ""),
                true,
            )
        }
        if (loaded.isNotEmpty()) listView.requestFocus()
    }

    private fun activeServerRoot(): BrowserState? {
        val root = MusicNetworkUtils.activeServerRoot(this, source) ?: return null
        // A null root path becomes an empty string, matching how BrowserState stores paths.
        return BrowserState(root.connectionId, root.id, root.title, root.path ?: "")
    }

    private fun finishWithSelection() {
        // Local ids are joined with newlines, and titles are sorted case-insensitively and joined
        // with ", ", so titles "b" and "A" give "A, b".
        val location = if (source == "local") {
            val selected = checkedLocalFolderIds()
            if (selected.isEmpty()) return
            MusicLocation(
                source,
                selected.joinToString("\n"),
                localFolders.filter { it.id in selected }.map { it.title }
                    .sortedWith(String.CASE_INSENSITIVE_ORDER).joinToString(),
            )
        } else {
            // Without a connection id the tap is ignored and the activity stays open.
            if (current.connectionId == null) return
            MusicLocation(
                source,
                current.id,
                current.title,
                connectionId = current.connectionId,
                path = current.path,
            )
        }
        // Sends the whole location as a Serializable and also sends each field as its own extra.
        setResult(RESULT_OK, Intent()
            .putExtra(EXTRA_SOURCE, source)
            .putExtra(RESULT_LOCATION, location as Serializable)
            .putExtra(RESULT_ID, location.id)
            .putExtra(RESULT_TITLE, location.title)
            .putExtra(RESULT_REMOTE_ID, location.remoteId)
            .putExtra(RESULT_CONNECTION_ID, location.connectionId)
            .putExtra(RESULT_PATH, location.path))
        finish()
    }

    private fun showLoading(loading: Boolean) {
        progress.visibility = if (loading) View.VISIBLE else View.GONE
        // INVISIBLE rather than GONE keeps the list's layout space while the spinner shows.
        listView.visibility = if (loading) View.INVISIBLE else View.VISIBLE
    }

    private fun showFailure(error: Throwable, generation: Long) {
        Logger.log("Unable to browse music folder", error)
        runOnUiThread {
            if (!finishBrowse(generation)) return@runOnUiThread
            showLoading(false)
            messageView.text = error.message ?: getString(R.string.error_title)
        }
    }

    private fun startBrowse(timeoutSeconds: Long?, work: (Long) -> Unit) {
        cancelActiveBrowse()
        // Pre-increment, so the first browse gets generation 1 and the initial 0 never matches a
        // request.
        val generation = ++browseGeneration
        var request: BrowseRequest
        // startBrowse always runs on the UI thread, so the worker's posted callback cannot run
        // before activeBrowse is set below.
        val future = executor.submit { work(generation) }
        request = BrowseRequest(generation, future)
        activeBrowse = request
        timeoutSeconds?.let {
            request.timeout = timeoutExecutor.schedule({
                onBrowseTimeout(request)
            }, it, TimeUnit.SECONDS)
        }
    }

    // Accepts a result only from the current, still-running browse request.
    private fun finishBrowse(generation: Long): Boolean {
        // Null means no browse is running, or it was cancelled, finished or timed out already.
        val request = activeBrowse ?: return false
        if (request.generation != generation || generation != browseGeneration ||
            request.work.isCancelled || isFinishing
        ) return false
        // Cancelling without interrupt stops a pending timeout from reporting a browse that has
        // already succeeded.
        request.timeout?.cancel(false)
        activeBrowse = null
        return true
    }

    private fun cancelActiveBrowse() {
        activeBrowse?.let {
            // The worker is interrupted, and any result it still posts fails finishBrowse because
            // activeBrowse is cleared and the future is cancelled.
            it.timeout?.cancel(false)
            it.work.cancel(true)
        }
        activeBrowse = null
    }

    private fun onBrowseTimeout(request: BrowseRequest) {
        // Checked on the timeout thread so a finished or replaced request is left alone.
        if (activeBrowse !== request || request.generation != browseGeneration ||
            request.work.isDone
        ) return
        // If the worker's callback is already queued, finishBrowse now sees isCancelled and drops
        // it.
        request.work.cancel(true)
        runOnUiThread {
            // Checked again on the UI thread because finishBrowse or a new browse may have run
            // since the first check.
            if (activeBrowse !== request || request.generation != browseGeneration || isFinishing) return@runOnUiThread
            activeBrowse = null
            showLoading(false)
            messageView.setText(R.string.connection_timeout)
        }
    }
}
