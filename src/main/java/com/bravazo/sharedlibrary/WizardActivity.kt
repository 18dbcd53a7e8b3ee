/*
 * Builds an ordered list of page names from the starting intent, then shows one page at a time.
 * show(i) clears the frame, inflates page i's binding and fills it from preferences or sHandler,
 * and next() saves that binding's answers to preferences before moving on. The jobs page rewrites
 * the list so that its follow-up page comes right after it. Paging, back and the folder result
 * share index, page and the album polls pending on the main-thread handler, which show and
 * onDestroy cancel. Without sHandler, a Handler whose methods do nothing is used.
 */
package com.bravazo.sharedlibrary

import android.content.Intent
import android.os.Bundle
import android.os.Handler as OsHandler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import androidx.appcompat.app.AppCompatActivity
import androidx.viewbinding.ViewBinding
import com.bravazo.sharedlibrary.databinding.WizardBinding
import com.bravazo.sharedlibrary.databinding.WizardCastBinding
import com.bravazo.sharedlibrary.databinding.WizardJobsBinding
import com.bravazo.sharedlibrary.databinding.WizardLimitBinding
import com.bravazo.sharedlibrary.databinding.WizardMessageBinding
import com.bravazo.sharedlibrary.databinding.WizardOfflineBinding
import com.bravazo.sharedlibrary.databinding.WizardUploadBinding

/**
 * First-run setup, one page at a time in R.layout.wizard's frame. Started with [CONNECT] it shows
 * the connect page only: Next hands the chosen login method to the app and closes. Started with
 * [JOBS] it asks what the app is for, the chosen job's own question (upload, offline, cast), what
 * the album list starts with and, with the "paywall" extra, ends on the trial page, whose Next
 * closes with RESULT_OK so that the caller shows the paywall. The app answers through [sHandler].
 */
class WizardActivity : AppCompatActivity() {

    /**
     * Chosen on the connect page in next(): COMPUTER when connectComputer is checked, otherwise
     * BROWSER. doConnect hands it to connect().
     */
    enum class METHOD { BROWSER, COMPUTER }

    /** The app's side: how it connects, what it starts with, and the texts and pictures of its pages. */
    open class Handler {
        open fun onBack() {}
        open fun connect(method: METHOD) {}
        /**
         * Returning 0 leaves the background empty, because background() ignores 0. The same holds
         * for trialBackground and limitBackground.
         */
        open fun connectBackground(): Int = 0
        open fun connectDescription(): String? = null
        /** True when the app shows a tip first; the tip then calls [doConnect]. */
        open fun showTip(wizard: WizardActivity): Boolean = false
        open fun trialBackground(): Int = 0
        open fun trialDescription(): String? = null
        /** -1: nothing to limit, 1: albums loaded, 0: still loading. */
        open fun limitIsLoaded(): Int = -1
        /**
         * Receives the limit page's root once limitIsLoaded has returned 1. It is called once each
         * time that page is shown.
         */
        open fun limitChoices(layout: View) {}
        open fun limitBackground(): Int = 0
        open fun pickEverything() {}
        open fun pickPhotostream() {}
        /**
         * The wizard moves on only when a result with PICK_FOLDER and RESULT_OK reaches
         * onActivityResult; any other result leaves the limit page on screen.
         */
        open fun pickFolder(parent: WizardActivity) {}
        open fun pickCompleted() {}
        /**
         * Called with the page name every time a page is shown, before its view exists, including
         * when back returns to it.
         */
        open fun showPage(page: String) {}
    }

    companion object {
        /**
         * Read as a boolean extra in onCreate. A start without it set to true gets the jobs flow.
         */
        const val CONNECT = "connect"
        const val JOBS = "jobs"
        const val PAYWALL_FINISH = 301
        const val START_REQUEST = 302
        const val PICK_FOLDER = 33

        /**
         * Read through handler at each use, so whatever object is stored here at that moment is
         * the one called.
         */
        @JvmField
        var sHandler: Handler? = null
    }

    private lateinit var binding: WizardBinding
    /**
     * On the jobs page, next() changes only entries after index, so index keeps pointing at the
     * jobs page.
     */
    private val pages = ArrayList<String>()
    private var index = 0
    /**
     * next() picks what to save by this binding's type.
     */
    private var page: ViewBinding? = null
    private var method = METHOD.BROWSER
    /**
     * Carries only the album polls of waitForAlbums, so clearing all of its callbacks cancels
     * exactly those.
     */
    private val ui = OsHandler(Looper.getMainLooper())

    private val handler: Handler get() = sHandler ?: Handler()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = WizardBinding.inflate(layoutInflater)
        setContentView(binding.root)
        SystemUtils.enableEdgeToEdge(this)
        // Example: CONNECT true gives [connect]; otherwise the list is [jobs, limit], plus trial
        // when the paywall extra is true.
        if (intent.getBooleanExtra(CONNECT, false)) {
            pages.add("connect")
        } else {
            pages.add("jobs")
            pages.add("limit")
            if (intent.getBooleanExtra("paywall", false))
                pages.add("trial")
        }
        binding.wizardNext.setOnClickListener { next() }
        binding.wizardSkip.setText(R.string.welcome_skip)
        // Skip moves on without next(), so nothing on the page is saved and no pick callback runs.
        // It is visible only on upload, offline and limit.
        binding.wizardSkip.setOnClickListener { show(index + 1) }
        show(0)
    }

    private fun show(at: Int) {
        // Example: with pages [jobs, upload, limit], Next on limit calls show(3), which finishes.
        if (at >= pages.size) {
            // Only the paywall's wizard has a result: the caller shows the paywall on RESULT_OK.
            if (intent.getBooleanExtra("paywall", false))
                setResult(RESULT_OK)
            finish()
            return
        }
        index = at
        val name = pages[at]
        // Cancels a pending album poll so that a limit page already left does not run
        // waitForAlbums again against its old binding.
        ui.removeCallbacksAndMessages(null)
        binding.wizardFrame.removeAllViews()
        binding.wizardBackground.setImageDrawable(null)
        binding.wizardFooterMessage.text = ""
        binding.wizardNext.isEnabled = true
        // Judged on the list as it stands now. On jobs in [jobs, limit] the button gets
        // welcome_next, and once upload is inserted, limit is the last page.
        binding.wizardNext.setText(if (at == pages.size - 1) R.string.wizard_finish else R.string.welcome_next)
        binding.wizardSkip.visibility = if (name == "upload" || name == "offline" || name == "limit") View.VISIBLE else View.GONE
        handler.showPage(name)
        val frame: ViewGroup = binding.wizardFrame
        // Each showing inflates a fresh binding, so a page revisited through back shows defaults
        // or stored preferences, not its last state; jobs always reopens on browse.
        page = when (name) {
            "connect" -> WizardMessageBinding.inflate(layoutInflater, frame, true).also {
                background(handler.connectBackground())
                it.messageSubtitle.text = handler.connectDescription()
                listOf(it.connectGoogle, it.connectLocal, it.connectSmb, it.connectDlna).forEach { b -> b.visibility = View.GONE }
                it.connectPhotoServiceDescription.visibility = View.GONE
                // On a TV the code shown there, entered on another device, is the easier way.
                (if (SharedConstants.isTV(this)) it.connectComputer else it.connectBrowser).isChecked = true
            }
            "jobs" -> WizardJobsBinding.inflate(layoutInflater, frame, true).also { it.jobBrowse.isChecked = true }
            "upload" -> WizardUploadBinding.inflate(layoutInflater, frame, true).also {
                // Preselects the stored answer; with no stored value, No is checked.
                check(SystemUtils.preferences(this).getBoolean("autoupload", false), it.uploadYes, it.uploadNo)
            }
            "offline" -> WizardOfflineBinding.inflate(layoutInflater, frame, true).also {
                val prefs = SystemUtils.preferences(this)
                check(prefs.getBoolean("synchronize", false), it.offlineYes, it.offlineNo)
                check(prefs.getBoolean("synchronizeVideos", false), it.videosYes, it.videosNo)
                it.cropMethod.setOnCheckedChangeListener { _, id ->
                    it.offlineVideos.visibility = if (id == it.offlineYes.id) View.VISIBLE else View.GONE
                }
                // The check() calls above ran before the listener was set, so the video question's
                // first visibility is set here.
                it.offlineVideos.visibility = if (it.offlineYes.isChecked) View.VISIBLE else View.GONE
            }
            "cast" -> WizardCastBinding.inflate(layoutInflater, frame, true)
            "limit" -> WizardLimitBinding.inflate(layoutInflater, frame, true).also {
                background(handler.limitBackground())
                // These four options start hidden, and everything is preselected.
                listOf(it.limitAlbums, it.limitPhotos, it.limitPictures, it.limitRecent).forEach { b -> b.visibility = View.GONE }
                it.limitEverything.isChecked = true
                waitForAlbums(it)
            }
            else -> WizardMessageBinding.inflate(layoutInflater, frame, true).also {
                // the trial page
                background(handler.trialBackground())
                it.messageTitle.setText(R.string.iap_onboarding_subtitle2)
                it.messageSubtitle.text = handler.trialDescription()
                listOf(it.connectMethod, it.connectPhotoService, it.connectPhotoServiceDescription).forEach { v -> v.visibility = View.GONE }
            }
        }
    }

    /** The album list may still be loading: the page waits for it, and is passed over when there is nothing to limit. */
    private fun waitForAlbums(limit: WizardLimitBinding) {
        when (handler.limitIsLoaded()) {
            -1 -> show(index + 1)
            0 -> {
                limit.limitMethod.visibility = View.GONE
                binding.wizardNext.isEnabled = false
                binding.wizardFooterMessage.setText(R.string.welcome_loading)
                // Polls every 500 ms with Next disabled. If the albums load 1.2 s after the page
                // opens, checks run at 0, 0.5, 1.0 and 1.5 s, and the choices appear at 1.5 s.
                ui.postDelayed({ waitForAlbums(limit) }, 500)
            }
            else -> {
                limit.limitMethod.visibility = View.VISIBLE
                binding.wizardNext.isEnabled = true
                binding.wizardFooterMessage.text = ""
                handler.limitChoices(limit.root)
            }
        }
    }

    private fun background(resource: Int) {
        if (resource != 0)
            binding.wizardBackground.setImageResource(resource)
    }

    private fun check(yes: Boolean, yesButton: RadioButton, noButton: RadioButton) {
        (if (yes) yesButton else noButton).isChecked = true
    }

    /** Keeps the answers of the page shown, then goes on. */
    private fun next() {
        // One editor serves the whole call. The connect and pick-folder branches return before
        // apply(), but they write nothing.
        val prefs = SystemUtils.preferences(this).edit()
        when (val p = page) {
            is WizardMessageBinding -> if (pages[index] == "connect") {
                method = if (p.connectComputer.isChecked) METHOD.COMPUTER else METHOD.BROWSER
                // When showTip returns true, the tip takes over and must call doConnect for the
                // wizard to close.
                if (!handler.showTip(this))
                    doConnect()
                return
            }
            is WizardJobsBinding -> {
                // Kept for the paywall's texts (UserJobs).
                prefs.putString(UserJobs.PREFERENCE, when {
                    p.jobSlideshow.isChecked -> UserJobs.SLIDESHOW
                    p.jobCast.isChecked -> UserJobs.CAST
                    p.jobOffline.isChecked -> UserJobs.OFFLINE
                    p.jobUpload.isChecked -> UserJobs.UPLOAD
                    else -> UserJobs.BROWSE
                })
                // The chosen job's own question comes next, once.
                pages.removeAll(listOf("upload", "offline", "cast"))
                // Removing first means a changed answer replaces the follow-up instead of adding
                // one: upload, back, then offline gives [jobs, offline, limit]. Slideshow and
                // browse add no page.
                when {
                    p.jobUpload.isChecked -> pages.add(index + 1, "upload")
                    p.jobOffline.isChecked -> pages.add(index + 1, "offline")
                    p.jobCast.isChecked -> pages.add(index + 1, "cast")
                }
            }
            is WizardUploadBinding -> prefs.putBoolean("autoupload", p.uploadYes.isChecked)
            is WizardOfflineBinding -> {
                prefs.putBoolean("synchronize", p.offlineYes.isChecked)
                // Videos count as synchronized only when offline sync itself is on, whatever the
                // videos radio shows.
                prefs.putBoolean("synchronizeVideos", p.offlineYes.isChecked && p.videosYes.isChecked)
            }
            is WizardLimitBinding -> when {
                p.limitPhotostream.isChecked -> handler.pickPhotostream()
                p.limitPick.isChecked -> {
                    // The folder chooser answers in onActivityResult, which goes on.
                    handler.pickFolder(this)
                    // Neither apply() nor show runs here; the limit page stays until the chooser's
                    // result arrives.
                    return
                }
                else -> handler.pickEverything()
            }
        }
        prefs.apply()
        show(index + 1)
    }

    /**
     * Public so that the tip can call it. Closes without setting a result.
     */
    fun doConnect() {
        Analytics.logEvent("wizard_connect")
        handler.connect(method)
        finish()
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled chooser leaves the limit page on screen and pickCompleted uncalled.
        if (requestCode == PICK_FOLDER && resultCode == RESULT_OK) {
            handler.pickCompleted()
            show(index + 1)
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // Back steps to the earlier page. On the first page, the app gets onBack before the
        // activity closes.
        if (index > 0) {
            show(index - 1)
            return
        }
        handler.onBack()
        @Suppress("DEPRECATION")
        super.onBackPressed()
    }

    override fun onDestroy() {
        // Stops album polls that would otherwise still touch this activity's views after it is
        // destroyed.
        ui.removeCallbacksAndMessages(null)
        super.onDestroy()
    }
}
