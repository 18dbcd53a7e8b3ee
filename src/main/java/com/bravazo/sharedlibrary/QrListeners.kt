/*
 * Listeners for the QR library's callbacks that show the QR view once a bitmap is generated and
 * hide it on error. Initiated and generating leave visibility unchanged. The three subclasses add
 * nothing, only giving each dialog's listener its own type.
 */
package com.bravazo.sharedlibrary

import android.graphics.Bitmap
import android.view.View
import chtgupta.qrutils.qrview.QRView
import chtgupta.qrutils.qrview.QRViewListener

/** Shows the QR view of a dialog once its code is drawn, and hides it when no code could be made. */
abstract class ShowQrListener(private val view: QRView) : QRViewListener {
    override fun onQRInitiated() {}
    override fun onQRGenerating() {}
    override fun onQRGenerated(bitmap: Bitmap) { view.visibility = View.VISIBLE }
    override fun onError() { view.visibility = View.GONE }
}

/** The QR code of the lifetime licence link in the bad-app-store dialog. */
class BadAppStoreLifetimeQrListener(view: QRView) : ShowQrListener(view)

/** The QR code of the business licence link in the bad-app-store dialog. */
class BadAppStoreBusinessQrListener(view: QRView) : ShowQrListener(view)

/** The QR code of a web page the TV can't open itself. */
class OpenWebQrListener(view: QRView) : ShowQrListener(view)
