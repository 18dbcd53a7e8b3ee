/*
 * Shows a one-time, localized "what's new" dialog, built from a raw HTML resource, with a button
 * that leads to an app review or store page. The only entry point is show(). It first checks
 * entitlement through IAP, then compares the stored "whatsnew" preference with the requested
 * version. It records the new value before building anything, then picks the resource by language,
 * builds and styles a MaterialDialog, and shows it. Only users who are entitled and not on trial
 * ever see it, and the call returns true only when a dialog was actually shown.
 */
package com.bravazo.sharedlibrary

import android.app.Activity
import android.os.Handler
import android.preference.PreferenceManager
import android.text.Html
import android.view.WindowManager
import com.afollestad.materialdialogs.MaterialDialog
import java.util.Locale
import kotlin.math.max

class WhatsNew
{
    companion object
    {
        // Must run on a thread with a Looper, usually the main thread, because it creates a
        // Handler and shows a dialog. Returns false when the user is ineligible, the version was
        // already seen, the language has no resource, or anything throws.
        @JvmStatic
        fun show(activity: Activity, currentVersion: Int, whatsNewVersion: Int) : Boolean
        {
            // Returns before the preference is touched, so a user who becomes entitled later can
            // still see the notes for this version.
            if (!IAP.isEntitled(activity) || IAP.isTrial(activity))
                return false
            val prefs = PreferenceManager.getDefaultSharedPreferences(activity)
            // The value defaults to 0 when it was never stored, so any whatsNewVersion of 1 or
            // more shows the dialog on first eligible run.
            val whatsNew = prefs.getInt("whatsnew", 0)
            if (whatsNew < whatsNewVersion)
            {
                val editor = prefs.edit()
                // Stores the larger of the two versions, so the dialog stays suppressed until
                // whatsNewVersion rises above it. For example, with currentVersion 57 and
                // whatsNewVersion 50, 57 is stored; 50 < 57 on later runs, so nothing shows until
                // whatsNewVersion reaches 58. The value is saved before the dialog is built, so a
                // missing resource or an exception still marks this version as seen.
                editor.putInt("whatsnew", max(currentVersion, whatsNewVersion))
                editor.apply()
                try
                {
                    // The language code is lowercased with Locale.ROOT so the comparison does not
                    // depend on the device's own case rules. Languages not listed fall to -1.
                    val resource = when (Locale.getDefault().language.lowercase(Locale.ROOT))
                    {
                        "cs" -> R.raw.whatsnew_cs
                        "da" -> R.raw.whatsnew_da
                        "de" -> R.raw.whatsnew_de
                        "el" -> R.raw.whatsnew_el
                        "en" -> R.raw.whatsnew
                        "es" -> R.raw.whatsnew_es
                        "fr" -> R.raw.whatsnew_fr
                        "hi" -> R.raw.whatsnew_hi
                        "hu" -> R.raw.whatsnew_hu
                        "in" -> R.raw.whatsnew_in
                        "it" -> R.raw.whatsnew_it
                        "ja" -> R.raw.whatsnew_ja
                        "ko" -> R.raw.whatsnew_ko
                        "nl" -> R.raw.whatsnew_nl
                        "pl" -> R.raw.whatsnew_pl
                        "pt" -> R.raw.whatsnew_pt
                        "ro" -> R.raw.whatsnew_ro
                        "ru" -> R.raw.whatsnew_ru
                        "sk" -> R.raw.whatsnew_sk
                        "sv" -> R.raw.whatsnew_sv
                        "th" -> R.raw.whatsnew_th
                        "tr" -> R.raw.whatsnew_tr
                        "uk" -> R.raw.whatsnew_uk
                        "zh" -> R.raw.whatsnew_zh
                        else -> -1
                    }
                    // An unsupported language exits without a dialog, yet the version has already
                    // been recorded above, so it will not be retried for this version.
                    if (resource == -1)
                        return false
                    val istr = activity.resources.openRawResource(resource)
                    // use() closes the reader, and with it the raw stream, even if reading fails.
                    val content = istr.bufferedReader().use { it.readText() }
                    // The Handler binds to the calling thread's Looper, and the delayed review
                    // actions below run on that thread.
                    val handler = Handler()
                    val builder = MaterialDialog.Builder(activity).title(R.string.whats_new_title)
                        .content(Html.fromHtml(content, Html.FROM_HTML_MODE_COMPACT))
                        .positiveText(R.string.ok).positiveFocus(true)
                        .autoDismiss(true)
                    // On TV, the neutral button always goes to the TV review flow. Elsewhere it
                    // tries an in-app prompt and falls back to a store page.
                    if (SharedConstants.isTV(activity))
                    {
                        builder.neutralText(R.string.rate_app).onNeutral { dialog, _ ->
                            dialog.dismiss()
                            // The review request waits 250 ms so that it starts after the dialog
                            // has been dismissed.
                            handler.postDelayed({
                                ReviewUtils.askTVReview(activity)
                            }, 250)
                        }
                    }
                    else
                    {
                        builder.neutralText(R.string.rate_app).onNeutral { dialog, _ ->
                            dialog.dismiss()
                            handler.postDelayed({
                                // Ask review if we can, otherwise open store page
                                if (ReviewUtils.hasGooglePlayPrompt(activity, SharedConstants.isTV(activity)))
                                    ReviewUtils.askGooglePlay(activity)
                                else
                                    ReviewUtils.openAppStore(activity, SharedConstants.AMAZON_STORE)
                            }, 250)
                        }
                    }
                    val dialog: MaterialDialog = builder.build()
                    // Title styling and alpha need the dialog's views, so they are applied after
                    // build() and before show().
                    dialog.titleView.setTextAppearance(R.style.WhatsNewTitleTextAppearance)
                    val cv = dialog.contentView
                    // contentView is nullable, so the alpha is set only when it exists.
                    cv?.alpha = 0.8f
                    SharedConstants.roundCorners(dialog)
                    if (SharedConstants.isTV(activity))
                    {
                        // The dialog width is 70% of the screen width, truncated; for example,
                        // 1920 px gives 1344 px, with the height wrapping the content.
                        val width = (activity.resources.displayMetrics.widthPixels * 0.7).toInt()
                        dialog.window?.setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT)
                    }
                    dialog.show()
                    return true
                }
                catch (t: Throwable)
                {
                    // Any failure is logged and falls through to return false, with the version
                    // already stored.
                    Logger.log("", t)
                }
            }
            return false
        }
    }
}
