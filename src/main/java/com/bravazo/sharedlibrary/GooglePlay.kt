package com.bravazo.sharedlibrary

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.install.model.UpdateAvailability

/**
 * What the app knows of Google Play: whether Play has a newer version (asked with Play's in-app
 * update library), whether the app came from Play at all, and how Play services stand, for the
 * purchase error messages and the crash reports.
 */
class GooglePlay {
    companion object {
        private const val PLAY_STORE = "com.android.vending"
        // Play's own installer on some older devices.
        private const val PLAY_FEEDBACK = "com.google.android.feedback"

        /** Set once Play answered that a newer version of the app is there. */
        @JvmField var UPDATE_AVAILABLE = false

        /** Asks Play, in the background, whether an update is available. */
        @JvmStatic
        fun checkUpdate(context: Context) {
            try {
                AppUpdateManagerFactory.create(context.applicationContext).appUpdateInfo
                    .addOnSuccessListener { info ->
                        UPDATE_AVAILABLE = info.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
                    }
                    .addOnFailureListener { e -> Logger.log("Play update check failed: $e") }
            } catch (t: Throwable) {
                Logger.log(t)
            }
        }

        /** The package that installed the app, or null when it was installed by hand. */
        private fun installer(context: Context): String? = try {
            val pm = context.packageManager
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                pm.getInstallSourceInfo(context.packageName).installingPackageName
            else
                @Suppress("DEPRECATION") pm.getInstallerPackageName(context.packageName)
        } catch (e: PackageManager.NameNotFoundException) {
            null
        } catch (e: IllegalArgumentException) {
            null
        }

        /** True when the app was not installed by Google Play. */
        @JvmStatic
        fun isSlideload(context: Context): Boolean {
            val installer = installer(context)
            return installer != PLAY_STORE && installer != PLAY_FEEDBACK
        }

        /** Play services' status and the installer, as one line for the log. */
        @JvmStatic
        fun storeStatus(context: Context): String {
            val status = try {
                val code = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context)
                "$code ${ConnectionResult(code).errorMessage}"
            } catch (t: Throwable) {
                t.toString()
            }
            return "services $status, installer ${installer(context)}"
        }
    }
}
