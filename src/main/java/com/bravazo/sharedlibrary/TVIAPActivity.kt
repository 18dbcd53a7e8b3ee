package com.bravazo.sharedlibrary

import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import chtgupta.qrutils.qrview.QRParams
import chtgupta.qrutils.qrview.QRView
import com.bravazo.sharedlibrary.databinding.TvcodesBinding

/**
 * A purchase made on another device: shows the code the checkout gave (extra "code") under what
 * is bought (extra "title"), with the address to enter it at as text and as a QR code, and asks
 * the store every few seconds until the purchase is there (RESULT_OK) or the code expires.
 */
class TVIAPActivity : AppCompatActivity() {
    companion object {
        const val REQUEST_CODE = 4711
        private const val POLL_MILLIS = 5000L
    }

    private lateinit var binding: TvcodesBinding
    private val handler = Handler(Looper.getMainLooper())
    private var expires = 0L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = TvcodesBinding.inflate(layoutInflater)
        setContentView(binding.root)
        SystemUtils.enableEdgeToEdge(this)
        // The screen stays on while the user pays on the other device.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        val code = intent.getStringExtra("code") ?: ""
        val address = RemoteConfig.string("tv_login_domain") + "/buy"
        binding.title.text = intent.getStringExtra("title")
        binding.code.text = code
        binding.codeLabel.text = getString(R.string.tvbuy, address)
        binding.qrlabel.setText(R.string.buy_qr_code)
        val qr = QRView(this)
        binding.qrlayout.addView(qr)
        qr.setSize(240, QRParams.DP)
        qr.setQRForegroundColor(Color.BLACK)
        qr.setQRBackgroundColor(Color.WHITE)
        qr.setData("$address?code=$code")
        qr.build()

        expires = System.currentTimeMillis() + RemoteConfig.number("tv_login_expire") * 1000L
        handler.postDelayed(::poll, POLL_MILLIS)
    }

    private fun poll() {
        if (isFinishing) return
        if (System.currentTimeMillis() > expires) {
            binding.codeLabel.setText(R.string.buy_timeout)
            return
        }
        IAP.forceRefreshPurchases(this) { _, _ ->
            runOnUiThread {
                if (IAP.isEntitled(this) && !IAP.isTrial(this)) {
                    setResult(RESULT_OK)
                    finish()
                } else {
                    handler.postDelayed(::poll, POLL_MILLIS)
                }
            }
        }
    }

    override fun onDestroy() {
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }
}
