/*
 * Holds process-wide flags, device checks computed from Build when the companion loads, and static
 * helpers for dialogs and web links. LOG_TAG says which app variant is running; appLetter turns it
 * into a one-letter suffix that is added, with the registered user, to purchase and support links.
 * badAppStore and openOrDisplayWebpage show clickable text or launch a browser on non-TV devices,
 * and show a QR code on TV; openOrDisplayWebpage also shows the QR code when hasBrowser is false.
 * openUrlWithPreferredBrowser sets the no_browser preference once every launch attempt fails, and
 * hasBrowser reads it back, so later calls take the QR path. Every dialog built here goes through
 * roundCorners before show.
 */
package com.bravazo.sharedlibrary

import android.annotation.SuppressLint
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.preference.PreferenceManager
import android.text.SpannableString
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.TextView
import chtgupta.qrutils.qrview.ErrorCorrection
import chtgupta.qrutils.qrview.QRParams
import chtgupta.qrutils.qrview.QRView
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.MaterialDialog.ListCallbackSingleChoice
import com.bravazo.sharedlibrary.databinding.DialogOpenwebBinding
import com.bravazo.sharedlibrary.databinding.DialogOpenwebTvBinding
import java.util.Locale

class SharedConstants {
    companion object {
        @JvmField
        var ROOTED: Boolean = false
        @JvmField
        var DEFAULT_SORT_BY_NAME: Boolean = true
        @JvmField
        var STORAGE_PATH: String = ""
        /**
         * Default application id string; USERAGENT below repeats the same id with a version
         * suffix.
         */
        @JvmField
        var PACKAGE: String = "com.bravazo.skyfolio"
        @JvmField
        var DEMO: Boolean = false
        @JvmField
        var DEBUG: Boolean = false
        @JvmField
        var DEBUG_EMAIL: Boolean = false
        @JvmField
        var DEBUG_BUILD: Boolean = false
        @JvmField
        var DEBUG_HTTP: Boolean = false
        @JvmField
        var DEBUG_NEWACCOUNT: Boolean = false
        /**
         * Besides tagging logs, this value decides the app variant: isDFolio, isPixfolio,
         * isGFolio, isSkyfolio, isFlickFolio and isNFolio compare against it, and appLetter maps
         * it to a suffix. With the default it resolves to "s".
         */
        @JvmField
        var LOG_TAG: String = "skyfolio"
        @JvmField
        var USERAGENT: String = "com.bravazo.skyfolio/1.0"
        @JvmField
        var RUNNING_SLIDESHOW: Boolean = false
        @JvmField
        var SIDELOAD: Boolean = false
        @JvmField
        var NO_BUSINESS: Boolean = false
        /**
         * The three manufacturer flags are computed once from Build.MANUFACTURER when the
         * companion initializes. They start equal and can be changed separately afterwards.
         */
        @JvmField
        var AMAZON: Boolean = Build.MANUFACTURER == "Amazon"
        @JvmField
        var AMAZON_DEVICE: Boolean = Build.MANUFACTURER == "Amazon"
        @JvmField
        var AMAZON_DEVICE_FIREOS5: Boolean = Build.MANUFACTURER == "Amazon"
        /**
         * Derived flags read AMAZON_DEVICE at initialization, so later changes to AMAZON_DEVICE do
         * not update them.
         */
        @JvmField
        var AMAZON_FIRE_PHONE: Boolean = AMAZON_DEVICE && Build.MODEL == "SD4930UR"
        /**
         * Any model starting with "AFTC" also starts with "AFT", so whenever AMAZON_CLOUD is true
         * at initialization, AMAZON_TV is true as well.
         */
        @JvmField
        var AMAZON_CLOUD: Boolean = AMAZON_DEVICE && Build.MODEL != null && Build.MODEL.startsWith("AFTC")
        @JvmField
        var AMAZON_TV: Boolean = AMAZON_DEVICE && Build.MODEL != null && Build.MODEL.startsWith("AFT")
        @JvmField
        var AMAZON_NO_GIF: Boolean = AMAZON_DEVICE && Build.MODEL == "KFARWI"
        @JvmField
        var AMAZON_STORE: Boolean = AMAZON
        /**
         * True for either of two exact model strings; isChromebook treats it like a Chromebook, so
         * such devices count as TV in isTV.
         */
        val WINDOWS: Boolean = Build.MODEL == "Subsystem for Android(TM)" || Build.MODEL == "Subsystem for Android"
        val EMULATOR: Boolean = Build.MODEL.startsWith("sdk_")

        /**
         * Review text fields start empty and are only ever assigned by outside code.
         */
        @JvmField
        var GOOGLE_PLAY_REVIEW_SHORT = ""
        @JvmField
        var GOOGLE_PLAY_REVIEW_LONG = ""
        @JvmField
        var AMAZON_REVIEW_SHORT = ""
        @JvmField
        var AMAZON_REVIEW_LONG = ""
        /**
         * Defaults describe a 1920x1080 landscape screen until reassigned.
         */
        @JvmField
        var SCREEN_WIDTH: Int = 1920
        @JvmField
        var SCREEN_HEIGHT: Int = 1080

        // amazon param: marketplace - values are US, CA, BR, UK, DE, ES, FR, AU, IN, IT, JP
        @JvmField
        val AMAZON_MARKETPLACE_US = "US"
        @JvmField
        val AMAZON_MARKETPLACE_CA = "CA"
        @JvmField
        val AMAZON_MARKETPLACE_BR = "BR"
        @JvmField
        val AMAZON_MARKETPLACE_UK = "UK"
        @JvmField
        val AMAZON_MARKETPLACE_DE = "DE"
        @JvmField
        val AMAZON_MARKETPLACE_ES = "ES"
        @JvmField
        val AMAZON_MARKETPLACE_FR = "FR"
        @JvmField
        val AMAZON_MARKETPLACE_AU = "AU"
        @JvmField
        val AMAZON_MARKETPLACE_IN = "IN"
        @JvmField
        val AMAZON_MARKETPLACE_IT = "IT"
        @JvmField
        val AMAZON_MARKETPLACE_JP = "JP"

        /**
         * Reading this before it is assigned throws UninitializedPropertyAccessException. Holding
         * a Context in a static field is what the lint suppression covers.
         */
        @SuppressLint("StaticFieldLeak")
        lateinit var APPLICATION_CONTEXT: Context

        /**
         * Preference keys for the stored country code and marketplace; the marketplace value is
         * expected to be one of the AMAZON_MARKETPLACE_ codes above.
         */
        const val PREF_AMAZON_COUNTRY_CODE = "amazon_country_code"
        const val PREF_AMAZON_MARKETPLACE = "amazon_marketplace"

        @JvmField
        var FAQ_PACKAGE_NAME : String = ""
        @JvmField
        var FAQ_CLASS_NAME : String = ""

        @JvmField
        var PL_TYPE : String = "android"

        /**
         * Computed once at companion initialization by passing the prefixed encoded literal to
         * SystemUtils.de. Any exception thrown there surfaces as a class initialization failure.
         */
        @JvmField
        val IN_KEY = SystemUtils.de("b64:DyUvTwtYJSg2KCc0RikEGzcBERtHIlQmFB8MAW86LQ==")

        /**
         * Returns the NO_BUSINESS flag; the context argument is not read.
         */
        @JvmStatic
        fun isNotBusiness(context: Context): Boolean {
            return NO_BUSINESS
        }

        /**
         * A device counts as TV when any of three checks passes: the manufacturer TV model flag,
         * the dimen_tv resource, or the Chromebook/desktop check.
         */
        @JvmStatic
        fun isTV(context: Context): Boolean {
            return AMAZON_TV || isAndroidTV(context) || isChromebook(context)
        }

        /**
         * Reads dimen_tv through the resource system, so the result depends on which resource
         * qualifier matches the device; any nonzero value means TV.
         */
        @JvmStatic
        fun isAndroidTV(context: Context): Boolean {
            return context.resources.getDimension(R.dimen.dimen_tv) != 0f
        }

        /**
         * The feature lookup sits inside a catch-all, so a failing package manager simply leaves
         * the flag false.
         */
        @JvmStatic
        fun isChromebook(context: Context): Boolean {
            var android_chromebook = false
            try {
                android_chromebook = context.packageManager.hasSystemFeature("org.chromium.arc.device_management")
            }
            catch (t: Throwable) {
            }
            // WINDOWS is ORed in after the try, so that model counts as a Chromebook even if the
            // feature query throws.
            return android_chromebook || WINDOWS
        }

        /**
         * Masks screenLayout down to its size bucket and compares it with LARGE, so large and
         * xlarge screens pass and small or normal ones do not.
         */
        @JvmStatic
        fun isTablet(context: Context): Boolean {
            return context.resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK >=
                    Configuration.SCREENLAYOUT_SIZE_LARGE
        }

        /**
         * Phone is defined by exclusion; isTV already includes isChromebook, so the last check
         * adds nothing new to the result.
         */
        @JvmStatic
        fun isPhone(context: Context): Boolean {
            return !isTV(context) && !isTablet(context) && !isChromebook(context)
        }

        /**
         * Convenience overload that shows the same dialog with no click listener.
         */
        @JvmStatic
        fun okDialog(context: Context, title: String, message: String) {
            okDialog(context, title, message, null)
        }

        /**
         * Builds a single-button dialog. The OK callback forwards the dialog and the constant 1 to
         * the optional listener, ignoring the real button id. Any exception while building or
         * showing, such as a dead window token, is swallowed.
         */
        @JvmStatic
        fun okDialog(context: Context, title: String, message: String, listener: DialogInterface.OnClickListener?) {
            try {
                val dialog = MaterialDialog.Builder(context)
                        .title(title)
                        .content(message)
                        .positiveText(R.string.ok)
                        .onPositive(MaterialDialog.SingleButtonCallback { dialog, which ->
                            listener?.onClick(dialog, 1)
                        })
                        .positiveFocus(true)
                        .autoDismiss(true)
                        .build()
                SharedConstants.roundCorners(dialog)
                dialog.show()
            }
            catch (t: Throwable) {
            }
        }

        /**
         * Nothing happens unless the dialog already has a window. On TV the width is set to two
         * thirds of the display. Every dialog gets the round_corners background.
         */
        @JvmStatic
        fun roundCorners(dialog: MaterialDialog) {
            val window = dialog.window
            if (window != null) {
                val context = dialog.context
                if (isTV(context)) {
                    // Worked example: a 1920 px wide display gives 1267.2, which becomes a 1267 px
                    // layout width; the height stays WRAP_CONTENT.
                    val w = dialog.context.resources.displayMetrics.widthPixels * 0.66
                    // Skips resizing when two thirds of the display is 100 px or less, so a bogus
                    // display width cannot shrink the dialog to nothing.
                    if (w > 100) {
                        dialog.window?.setLayout(w.toInt(), WindowManager.LayoutParams.WRAP_CONTENT)
                    }
                }

                window.setBackgroundDrawableResource(R.drawable.round_corners)
            }
        }

        /**
         * Uses the remote config value api_server unless it is blank, including whitespace-only,
         * in which case the FallbackHost value is returned.
         */
        @JvmStatic
        fun computeApiServer(): String {
            var apiServer = RemoteConfig.string("api_server")
            if (apiServer.isBlank()) {
                apiServer = SystemUtils.Companion.FallbackHost.value()
            }
            return apiServer
        }

        /**
         * Explains that purchases can't be completed here and offers two external purchase links,
         * lifetime and business, with the business link left out for the nfolio variant. TV shows
         * QR codes; other devices show tappable text. Pressing OK forces a purchase refresh. Any
         * failure is logged and no dialog appears.
         */
        @JvmStatic
        fun badAppStore(context: Context, message: String) {
            try {
                val prefs = PreferenceManager.getDefaultSharedPreferences(context)
                val user = IAP.registered(context)
                var lifetimereflink = "https://www.vendor.example/pp-l"
                var businessreflink = "https://www.vendor.example/pp-p"
                // With a registered user the links carry a client reference made of the user id
                // followed by appLetter; for user "abc" on skyfolio the query becomes
                // client_reference_id=abcs. An empty user leaves the links bare.
                if (user != "") {
                    val appabbr = appLetter()
                    lifetimereflink += "?client_reference_id=" + user + appabbr
                    businessreflink += "?client_reference_id=" + user + appabbr
                }

                val lifetime = context.resources.getString(R.string.iap_lifetime)
                val business = context.resources.getString(R.string.iap_business)

                // TV branch: the message text is shown above QR codes because a TV has no
                // practical way to tap a link.
                if (isTV(context)) {
                    var messageText = message + "\n\n" + context.resources.getString(R.string.unable_to_purchase_prices_tv)
                    val binding = DialogOpenwebTvBinding.inflate(LayoutInflater.from(context))
                    binding.message.setText(messageText)
                    binding.qrLayout.visibility = View.VISIBLE

                    var textView = TextView(context)
                    textView.setText(lifetime)
                    var layoutParams = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                    )
                    layoutParams.gravity = Gravity.CENTER
                    binding.qr1.addView(textView, layoutParams)

                    // The QR view is added to qr1 first and then configured; build() is called
                    // last, after size, error correction, colours, data and listener are all set.
                    val scan1: QRView = QRView(context)
                    binding.qr1.addView(scan1, LinearLayout.LayoutParams.WRAP_CONTENT)
                    scan1.setSize(200, QRParams.DP)
                    scan1.setErrorCorrectionLevel(ErrorCorrection.M)
                    scan1.setQRForegroundColor(Color.BLACK)
                    scan1.setQRBackgroundColor(Color.WHITE)
                    scan1.setData(lifetimereflink)
                    scan1.addListener(BadAppStoreLifetimeQrListener(scan1))
                    scan1.build()

                    // The business label and its QR code are built only when the variant is not
                    // nfolio, so qr2 stays empty for that variant.
                    if (!isNFolio()) {
                        textView = TextView(context)
                        textView.setText(business)
                        layoutParams = LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT
                        )
                        layoutParams.gravity = Gravity.CENTER
                        binding.qr2.addView(textView, layoutParams)

                        var scan2: QRView = QRView(context)
                        binding.qr2.addView(scan2, LinearLayout.LayoutParams.WRAP_CONTENT)
                        scan2.setSize(200, QRParams.DP)
                        scan2.setErrorCorrectionLevel(ErrorCorrection.M)
                        scan2.setQRForegroundColor(Color.BLACK)
                        scan2.setQRBackgroundColor(Color.WHITE)
                        scan2.setData(businessreflink)
                        scan2.addListener(BadAppStoreBusinessQrListener(scan2))
                        scan2.build()
                    }

                    // The OK button calls IAP.forceRefreshPurchases, so a purchase made on another
                    // device through the QR code can be picked up when the dialog is dismissed.
                    val dialog = MaterialDialog.Builder(context)
                            .customView(binding.root, false)
                            .positiveText(R.string.ok)
                            .positiveFocus(true)
                            .autoDismiss(true)
                            .onPositive(MaterialDialog.SingleButtonCallback { dialog, which ->
                                IAP.forceRefreshPurchases(context)
                            })
                            .build()
                    SharedConstants.roundCorners(dialog)
                    dialog.show()
                }
                else {
                    // Phone and tablet branch: both product labels are appended to the message so
                    // that their text positions can later be turned into clickable spans.
                    var messageText = message + "\n\n" + context.resources.getString(R.string.unable_to_purchase_prices_phone)
                                        messageText += "\n\n" + lifetime
                    if (!isNFolio()) {
                        messageText += "\n\n" + business
                    }

                    val binding = DialogOpenwebBinding.inflate(LayoutInflater.from(context))
                    val ss = SpannableString(messageText)
                    val clickableSpanLifetime: ClickableSpan = object : ClickableSpan() {
                        override fun onClick(textView: View) {
                            try {
                                openUrlWithPreferredBrowser(context, lifetimereflink)
                                Logger.log("Sam openUrlWithPreferredBrowser", lifetimereflink)
                            }
                            catch (t: Throwable) {
                                Logger.log(t)
                            }
                        }
                    }
                    // indexOf returns -1 when the label text is missing, and the check then leaves
                    // that label unlinked; the first match is used if the label also appears
                    // earlier in the message.
                    var start = messageText.indexOf(lifetime)
                    if (start > 0) {
                        ss.setSpan(clickableSpanLifetime, start, start + lifetime.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                    }
                    // Same pattern for the business label: the span opens the business link in the
                    // preferred browser and logs it.
                    if (!isNFolio()) {
                        val clickableSpanBusiness: ClickableSpan = object : ClickableSpan() {
                            override fun onClick(textView: View) {
                                try {
                                    openUrlWithPreferredBrowser(context, businessreflink)
                                    Logger.log("Sam openUrlWithPreferredBrowser", businessreflink)
                                }
                                catch (t: Throwable) {
                                    Logger.log(t)
                                }
                            }
                        }
                        start = messageText.indexOf(business)
                        if (start > 0) {
                            ss.setSpan(clickableSpanBusiness, start, start + business.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                        }
                    }
                    // LinkMovementMethod is needed for the ClickableSpans to receive taps; without
                    // it the text renders but does nothing when touched.
                    binding.message.setText(ss)
                    binding.message.setMovementMethod(LinkMovementMethod.getInstance())

                    val dialog = MaterialDialog.Builder(context)
                            .customView(binding.root, false)
                            .positiveText(R.string.ok)
                            .positiveFocus(true)
                            .autoDismiss(true)
                            .onPositive(MaterialDialog.SingleButtonCallback { dialog, which ->
                                IAP.forceRefreshPurchases(context)
                            })
                            .build()
                    SharedConstants.roundCorners(dialog)
                    dialog.show()
                }
            }
            catch (t: Throwable) {
                Logger.log(t)
            }
        }

        /**
         * Tries to show or open a web page and falls back from one mode to the next. On non-TV
         * devices with a browser it either opens the URL directly or, with alwaysDialog, shows the
         * message with the URL made tappable. Otherwise it shows a QR code. Any exception is
         * logged and the plain title and message are shown with okDialog.
         */
        @JvmStatic
        fun openOrDisplayWebpage(context: Context, title: String, message: String, passedUrl: String, alwaysDialog: Boolean = false) {
            try {
                val prefs = PreferenceManager.getDefaultSharedPreferences(context)
                var url = passedUrl
                val user = IAP.registered(context)
                Logger.log("Sam - user: " + user + " passedUrl: " + passedUrl)
                // The client reference is added only when passedUrl exactly equals the trouble_url
                // resource and a user is registered; other URLs are left unchanged.
                if (user != "" && passedUrl == context.resources.getString(R.string.trouble_url)) {
                    val appabbr = appLetter()
                    url += "?client_reference_id=" + user + appabbr
                    Logger.log("Sam - changing url to " + url)
                }

                if (!url.startsWith("https://")) {
                    url = "https://" + url
                }

                // hasBrowser turns false after openUrlWithPreferredBrowser has failed every
                // launch, which routes later calls to the QR dialog.
                if (!isTV(context) && hasBrowser(context)) {
                    if (alwaysDialog) {
                        val binding = DialogOpenwebBinding.inflate(LayoutInflater.from(context))
                        val clickableSpan: ClickableSpan = object : ClickableSpan() {
                            override fun onClick(textView: View) {
                                try {
                                    openUrlWithPreferredBrowser(context, url)
                                }
                                catch (t: Throwable) {
                                    Logger.log(t)
                                }
                            }
                        }
                        val ss = SpannableString(message)
                        // The span is placed by finding passedUrl, not the adjusted url, in the
                        // message; tapping it still opens the adjusted url with its https prefix
                        // and reference.
                        val start = message.indexOf(passedUrl)
                        if (start > 0) {
                            ss.setSpan(clickableSpan, start, start + passedUrl.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                        }
                        binding.message.setText(ss)
                        binding.message.setMovementMethod(LinkMovementMethod.getInstance())
                        val dialog = MaterialDialog.Builder(context)
                                .customView(binding.root, false)
                                .positiveText(R.string.ok)
                                .positiveFocus(true)
                                .onPositive(MaterialDialog.SingleButtonCallback { dialog, which ->
                                    IAP.forceRefreshPurchases(context)
                                })
                                .autoDismiss(true)
                                .build()
                        SharedConstants.roundCorners(dialog)
                        dialog.show()
                    }
                    else {
                        openUrlWithPreferredBrowser(context, url)
                    }
                }
                else {
                    // display message and qr code
                    val binding = DialogOpenwebTvBinding.inflate(LayoutInflater.from(context))
                    binding.message.setText(message)

                    // In the QR branch the code goes straight into the binding root rather than a
                    // dedicated container, and encodes the adjusted url.
                    val scan: QRView = QRView(context)
                    binding.root.addView(scan, LinearLayout.LayoutParams.WRAP_CONTENT)
                    scan.setSize(200, QRParams.DP)
                    scan.setErrorCorrectionLevel(ErrorCorrection.M)
                    scan.setQRForegroundColor(Color.BLACK)
                    scan.setQRBackgroundColor(Color.WHITE)
                    scan.setData(url)
                    scan.addListener(OpenWebQrListener(scan))
                    scan.build()

                    val dialog = MaterialDialog.Builder(context)
                            .customView(binding.root, false)
                            .positiveText(R.string.ok)
                            .positiveFocus(true)
                            .autoDismiss(true)
                            .onPositive(MaterialDialog.SingleButtonCallback { dialog, which ->
                                IAP.forceRefreshPurchases(context)
                            })
                            .build()
                    SharedConstants.roundCorners(dialog)
                    dialog.show()
                }
            }
            catch (t: Throwable) {
                // If building the rich dialog or starting the browser throws, the user still sees
                // the message through a plain OK dialog.
                Logger.log(t)
                okDialog(context, title, message)
            }
        }

        /**
         * Shows a single-choice list with the entry equal to value preselected; indexOf gives -1
         * when value is not among value_names. The caller's callback handles the choice.
         */
        @JvmStatic
        fun intPickerDialog(
            context: Context,
            title: String,
            value_names: List<String>,
            value: String,
            callback: ListCallbackSingleChoice
        ) {
            val dialog = MaterialDialog.Builder(context)
                .title(title)
                .items(value_names)
                .itemsCallbackSingleChoice(value_names.indexOf(value)
                    , callback)
                .build()

            SharedConstants.roundCorners(dialog)
            dialog.show()
        }

        /**
         * Stores the chosen entry's integer under preference in the default shared preferences.
         * The stored int itself is passed as the preselected index, so preselection lines up with
         * the stored value when values[i] equals i.
         */
        @JvmStatic
        fun intPrefDialog(
            context: Context,
            preference: String,
            title: String,
            value_names: Array<String>,
            values: Array<Int>
        ) {
            val prefs = PreferenceManager.getDefaultSharedPreferences(context)
            // A missing preference reads as 0, so the first row is preselected.
            val index = prefs.getInt(preference, 0)
            val dialog = MaterialDialog.Builder(context)
                .title(title)
                .items(listOf(*value_names))
                .itemsCallbackSingleChoice(index, ListCallbackSingleChoice { materialDialog: MaterialDialog?, view: View?, which: Int, text: CharSequence? ->
                    val editor = prefs.edit()
                    // which indexes value_names, and values must be at least as long, or this
                    // lookup throws out of bounds. The lambda returns true to accept the
                    // selection.
                    editor.putInt(preference, values[which])
                    editor.apply()
                    true
                }
                )
                .build()

            SharedConstants.roundCorners(dialog)
            dialog.show()
        }

        /**
         * Like intPrefDialog but for strings, with nothing preselected.
         */
        fun stringPrefDialog(
            context: Context,
            preference: String,
            title: String,
            value_names: Array<String>,
            values: Array<String>
        ) {
            val prefs = PreferenceManager.getDefaultSharedPreferences(context)
            val value = prefs.getString(preference, null)
            // alwaysCallSingleChoiceCallback makes the callback run on each tap, so the choice is
            // saved at once; index -1 starts with no row selected.
            val dialog = MaterialDialog.Builder(context)
                    .title(title)
                    .items(listOf(*value_names))
                    .alwaysCallSingleChoiceCallback()
                    .itemsCallbackSingleChoice(-1, ListCallbackSingleChoice { materialDialog: MaterialDialog?, view: View?, which: Int, text: CharSequence? ->
                        val editor = prefs.edit()
                        editor.putString(preference, values[which])
                        editor.apply()
                        true
                    })
                    .build()

            SharedConstants.roundCorners(dialog)
            dialog.show()
        }

        /**
         * Variant checks are exact, case-sensitive matches on LOG_TAG; isPixfolio accepts either
         * of two tags.
         */
        @JvmStatic
        fun isDFolio(): Boolean {
            return "dropfolio" == LOG_TAG
        }

        @JvmStatic
        fun isPixfolio(): Boolean {
            return "picfolio" == LOG_TAG || "photos2" == LOG_TAG
        }

        @JvmStatic
        fun isGFolio(): Boolean {
            return "gfolio" == LOG_TAG
        }

        @JvmStatic
        fun isSkyfolio(): Boolean {
            return "skyfolio" == LOG_TAG
        }

        @JvmStatic
        fun isFlickFolio(): Boolean {
            return "flickfolio" == LOG_TAG
        }

        @JvmStatic
        fun isNFolio(): Boolean {
            return "nfolio" == LOG_TAG
        }

        /**
         * Checks variants in a fixed order and returns "u" for any LOG_TAG that matches none.
         * Worked example: LOG_TAG "photos2" fails the first three checks and returns "p".
         */
        @JvmStatic
        fun appLetter(): String {
            return if (isDFolio()) {
                "d"
            }
            else if (isFlickFolio()) {
                "f"
            }
            else if (isGFolio()) {
                "g"
            }
            else if (isPixfolio()) {
                "p"
            }
            else if (isSkyfolio()) {
                "s"
            }
            else if (isNFolio()) {
                "n"
            }
            else {
                "u"
            }
        }

        /**
         * Only the language part is compared, so en-GB or en-US count as English and ja-JP as
         * Japanese.
         */
        @JvmStatic
        fun isEnglish(): Boolean {
            val localeEN = Locale("en")
            return localeEN.getLanguage().equals(Locale.getDefault().getLanguage())
        }

        @JvmStatic
        fun isJapanese(): Boolean {
            val localeEN = Locale("ja")
            return localeEN.getLanguage().equals(Locale.getDefault().getLanguage())
        }

        /**
         * Reads enable_local_photos from default preferences; a missing key means false.
         */
        @JvmStatic
        fun isLocalPhotos(context: Context): Boolean {
            val prefs = PreferenceManager.getDefaultSharedPreferences(context)
            return prefs.getBoolean("enable_local_photos", false)

        }

        /**
         * Compares the current time in milliseconds with the remote picker_cutoff, which is
         * treated as seconds and scaled by 1000L so the two are in the same unit.
         */
        fun isPastPickerCutoff(): Boolean {
            val now = System.currentTimeMillis()
            val cutoff = RemoteConfig.number("picker_cutoff") * 1000L
            return now > cutoff
        }

        /**
         * Both preferences must allow it: legacyDaydream defaults to on, and dreamscope must hold
         * a nonzero int, with a missing key read as 0.
         */
        @JvmStatic
        fun isLegacyDaydream(context: Context?): Boolean {
            val prefs = PreferenceManager.getDefaultSharedPreferences(context)
            val on = prefs.getBoolean("legacyDaydream", true)
            if (!on) {
                return false
            }

            val dreamscope = prefs.getInt("dreamscope", 0)
            return dreamscope != 0
        }

        /**
         * Returns true until openUrlWithPreferredBrowser records no_browser after a total launch
         * failure; nothing shown here sets it back.
         */
        @JvmStatic
        fun hasBrowser(context: Context) : Boolean {
            val prefs = PreferenceManager.getDefaultSharedPreferences(context)
            return !prefs.getBoolean("no_browser", false)
        }

        /**
         * Picks a browser in four steps, each returning after the first successful launch: the
         * system default if it is in the preferred list, then the first preferred package that has
         * a launch intent, then any browser that resolves the URL and is not on the avoid list,
         * then an unconstrained intent. Throwing in any step jumps to the catch.
         */
        @JvmStatic
        fun openUrlWithPreferredBrowser(context: Context, url: String) {
            val uri = Uri.parse(url)
            val genericIntent = Intent(Intent.ACTION_VIEW, uri)

            try {
                val pm = context.packageManager
                // Prefer these if installed, in this order
                val preferredPkgs = listOf(
                    "com.amazon.cloud9",   // Silk
                    "com.android.chrome",  // Chrome
                    "org.mozilla.firefox", // Mozilla
                    "com.opera.browser",  // Opera
                    "com.brave.browser", // Brave
                    "com.vivaldi.browser", // Vivaldi
                )

                val avoidPkgs = listOf(
                    "com.duckduckgo.mobile.android",  // DuckDuckGo
                    "com.microsoft.emmx",  // Edge
                )

                // 1) If system default is in our preferred list, use it
                val resolve = pm.resolveActivity(genericIntent, PackageManager.MATCH_DEFAULT_ONLY)
                // resolveActivity returns null when nothing can handle the URL; the default is
                // then skipped and the installed-package checks run.
                if (resolve != null) {
                    val defaultPkg = resolve.activityInfo.packageName
                    if (preferredPkgs.contains(defaultPkg)) {
                        Intent(Intent.ACTION_VIEW, uri).apply {
                            setPackage(defaultPkg)
                            context.startActivity(this)
                        }
                        return
                    }
                }

                // 2) Otherwise pick the first installed preferred browser
                val installedPreferred = preferredPkgs.firstOrNull {
                    // getLaunchIntentForPackage is non-null only for a package that is installed
                    // and has a launch entry, and the list order sets priority.
                    pm.getLaunchIntentForPackage(it) != null
                }
                if (installedPreferred != null) {
                    Intent(Intent.ACTION_VIEW, uri).apply {
                        setPackage(installedPreferred)
                        context.startActivity(this)
                    }
                    return
                }

                // 3) Fallback: choose ANY installed browser; skip "avoid" list
                val browsers = pm.queryIntentActivities(genericIntent, 0)

                // Takes the first resolving package not in avoidPkgs; if every result is avoided
                // or the query is empty, chosen is null and the generic intent is used.
                val chosen = browsers
                    .map { it.activityInfo.packageName }
                    .firstOrNull { it !in avoidPkgs }

                if (chosen != null) {
                    Intent(Intent.ACTION_VIEW, uri).apply {
                        setPackage(chosen)
                        context.startActivity(this)
                    }
                    return
                }

                // 4) Absolute fallback: no preferencing, just open URL
                context.startActivity(genericIntent)
            }
            catch (t: Throwable) {
                Logger.log(t)
                // Retries with a fresh, unconstrained intent in case the explicit package launch
                // was what failed.
                try {
                    // Last-last resort: open without constraints
                    context.startActivity(Intent(Intent.ACTION_VIEW, uri))
                }
                catch (t: Throwable) {
                    Logger.log(t)
                    // no browser found, don't try to use one anymore
                    val prefs = PreferenceManager.getDefaultSharedPreferences(context)
                    val editor = prefs.edit()
                    editor.putBoolean("no_browser", true)
                    editor.apply()
                }
            }
        }
    }
}
