/*
 * Shows a review prompt that keeps the screen on and branches on SharedConstants.AMAZON_STORE: the
 * Amazon path shows a marketplace QR image and a "maybe later" button, and the Google Play path
 * adds a button that opens the store listing. A short review link is shown or hidden from intent
 * extras and defaults. Both "maybe later" handlers back-date lastReviewTime in the default
 * SharedPreferences and finish. The Google Play button records didReview there before launching
 * the store.
 */
package com.bravazo.sharedlibrary

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.preference.PreferenceManager
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

class TVReviewActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.tvreview)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        SystemUtils.enableEdgeToEdge(this)

        // The "amazon_marketplace" extra takes priority, and ReviewUtils supplies the marketplace
        // when it is absent.
        val amazonMarketplace = intent.getStringExtra("amazon_marketplace") ?: ReviewUtils.amazonReviewMarketplace(this)

        val link = findViewById<TextView>(R.id.review_link)

        // The short link appears for Google Play builds, or for Amazon builds only when the
        // marketplace passes the US check. Any other marketplace hides it.
        if (!SharedConstants.AMAZON_STORE || ReviewUtils.isAmazonReviewUSMarketplace(amazonMarketplace)) {
            // A "url_short" extra overrides the store-specific default, and a blank result hides
            // the link below.
            val short = if (SharedConstants.AMAZON_STORE) intent.getStringExtra("url_short") ?: SharedConstants.AMAZON_REVIEW_SHORT else intent.getStringExtra("url_short") ?: SharedConstants.GOOGLE_PLAY_REVIEW_SHORT

            if (short.isNotBlank()) {
                link.text = resources.getString(R.string.review_bitly, short)
                link.visibility = View.VISIBLE
            } else {
                link.visibility = View.GONE
            }
        } else {
            link.visibility = View.GONE
        }

        val qr = findViewById<LinearLayout>(R.id.qrlayout)
        val qrImage = findViewById<ImageView>(R.id.qrView)

        if (SharedConstants.AMAZON_STORE) {
            // Amazon
            findViewById<LinearLayout>(R.id.google_play).visibility = View.GONE

            val resId = ReviewUtils.amazonReviewQrResource(this, amazonMarketplace)

            // A zero resource id means no QR image is set, so the ImageView keeps whatever the
            // layout gave it.
            if (resId != 0)
                qrImage.setImageResource(resId)

            val maybeLater = findViewById<Button>(R.id.amazon_maybe_later)
            maybeLater.setOnClickListener {
                // set to only ask again later on
                val remindTime = RemoteConfig.number("review_interval") * 86400000L * 30L
                val prefs = PreferenceManager.getDefaultSharedPreferences(this)
                val editor = prefs.edit()
                // Storing a time 20% of the interval in the past shortens the wait. With the
                // 30-day example, 518,400,000 ms (6 days) is subtracted. The multiplication runs
                // in Float before it is converted back to Long.
                editor.putLong("lastReviewTime", System.currentTimeMillis() - (remindTime * 0.2f).toLong())
                editor.apply()
                finish()
            }
            maybeLater.visibility = View.VISIBLE
        } else {
            val google = findViewById<LinearLayout>(R.id.google_play)
            google.visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.qr).visibility = View.GONE

            val openGooglePlay = findViewById<Button>(R.id.open_google_play)
            openGooglePlay.setOnClickListener {
                try {
                    val appPackageName = applicationContext.packageName
                    val marketLink = "market://details?id=$appPackageName"
                    val googlePlayIntent = Intent(Intent.ACTION_VIEW)
                    googlePlayIntent.data = Uri.parse(marketLink)
                    val prefs = PreferenceManager.getDefaultSharedPreferences(this)
                    val editor = prefs.edit()
                    // didReview is saved before startActivity, so it stays true even if the launch
                    // then throws.
                    editor.putBoolean("didReview", true)
                    editor.apply()
                    startActivity(googlePlayIntent)
                    finish()
                } catch (e: Throwable) {
                    google.visibility = View.GONE
                }
            }
            val maybeLater = findViewById<Button>(R.id.maybe_later)
            maybeLater.setOnClickListener {
                // set to only ask again later on
                val remindTime = RemoteConfig.number("review_interval") * 86400000L * 30L
                val prefs = PreferenceManager.getDefaultSharedPreferences(this)
                val editor = prefs.edit()
                editor.putLong("lastReviewTime", System.currentTimeMillis() - (remindTime * 0.2f).toLong())
                editor.apply()
                finish()
            }
            maybeLater.visibility = View.VISIBLE

            findViewById<TextView>(R.id.thanks).visibility = View.GONE;

            val resId: Int
            // Substrings are checked in order and the first match wins. Both "picfolio" and
            // "photos2" map to the same image, and an unmatched package yields 0, so no image is
            // set.
            when {
                SharedConstants.PACKAGE.contains("dropfolio") -> resId = R.drawable.qr_android_dropbox
                SharedConstants.PACKAGE.contains("flickfolio") -> resId = R.drawable.qr_android_flickr
                SharedConstants.PACKAGE.contains("nfolio") -> resId = R.drawable.qr_android_nfolio
                SharedConstants.PACKAGE.contains("gfolio") -> resId = R.drawable.qr_android_gdrive
                SharedConstants.PACKAGE.contains("skyfolio") -> resId = R.drawable.qr_android_onedrive
                SharedConstants.PACKAGE.contains("picfolio") -> resId = R.drawable.qr_android_pixfolio
                SharedConstants.PACKAGE.contains("photos2") -> resId = R.drawable.qr_android_pixfolio
                else -> resId = 0
            }
            if (resId != 0)
                qrImage.setImageResource(resId)
        }
    }

    companion object
}
