/*
 * Tests a new or edited SMB connection off the UI thread and then reports the result on the UI
 * thread. doInBackground evicts cached connections, resolves the host name for non-test
 * connections, and loads albums as the real check. Only if that succeeds does it register the
 * connection and make it active. Any throwable is kept in exception instead of the returned
 * string. onPostExecute reads that field and either closes the dialog and calls success, or turns
 * the failure into an error dialog.
 */
package com.bravazo.sharedlibrary.tasks

import android.preference.PreferenceManager
import com.afollestad.materialdialogs.MaterialDialog
import com.bravazo.sharedlibrary.Analytics
import com.bravazo.sharedlibrary.LoadSMBPhotos
import com.bravazo.sharedlibrary.LocalTabHelper
import com.bravazo.sharedlibrary.Logger
import com.bravazo.sharedlibrary.NetworkUtils
import com.bravazo.sharedlibrary.PhotoUtils
import com.bravazo.sharedlibrary.R
import com.bravazo.sharedlibrary.SMBConnection
import com.bravazo.sharedlibrary.SharedConstants
import com.bravazo.sharedlibrary.SystemUtils
import java.net.NoRouteToHostException
import java.net.UnknownHostException
import java.nio.channels.UnresolvedAddressException
import java.util.concurrent.TimeoutException
import kotlinx.coroutines.runBlocking

class TestSMBConnectionTask(val parent: MaterialDialog, val tabHelper: LocalTabHelper?, val connection: SMBConnection, val progress: MaterialDialog, val existing: SMBConnection?) : GeneralBaseAsyncTask<Any, Void?, String>() {
    /**
     * Written on the background thread and read in onPostExecute. A null value there means
     * success.
     */
    var exception: Throwable? = null
    /**
     * Called only on success, after the tab has been switched. Assign it before the task finishes.
     */
    var success : () -> Unit = { }
    override fun doInBackground(): String {
        try {
            if (existing != null)
                // Drops the old connection from the cache so an edited connection is opened again
                // rather than reused.
                LoadSMBPhotos.connectionCache.remove(existing)
            // Test connections skip host resolution and only set the "showedKenBurns" flag.
            if (connection.isTest()) {
                val prefs = PreferenceManager.getDefaultSharedPreferences(parent.context)
                val editor = prefs.edit()
                editor.putBoolean("showedKenBurns", true)
                editor.apply()
            }
            else {
                // Resolve the host name before connecting; a failed lookup is only logged
                runBlocking {
                    try {
                        val original = connection.server
                        val resolution = NetworkUtils.resolveSmbHostAsync(parent.context, original)
                        Logger.log("SMB resolved $original to ${resolution.server} fallback ${resolution.resolvedAddress} via ${resolution.method}")
                        if (resolution.displayName != null)
                            connection.serverDisplayName = resolution.displayName
                        if (resolution.server != original) {
                            connection.server = resolution.server
                        }
                        if (!resolution.resolvedAddress.isNullOrBlank() && resolution.resolvedAddress != connection.server)
                            connection.resolvedAddress = resolution.resolvedAddress
                    } catch (t: Throwable) {
                        Logger.log(t)
                    }
                }
            }
            // A failure here jumps to the catch block, so the connection is never added or
            // activated.
            LoadSMBPhotos.loadAlbums(parent.context, connection)
            if (existing != null) {
                LoadSMBPhotos.disconnectActiveConnection(parent.context)
            }
            LoadSMBPhotos.addConnection(parent.context, connection)
            LoadSMBPhotos.makeActiveConnection(parent.context, connection)
        }
        catch (exp: Throwable) {
            // Removes the new connection from the cache so a failed attempt is not reused.
            LoadSMBPhotos.connectionCache.remove(connection)
            Logger.log("Test Connection $exp", exp)
            exception = exp
        }
        return ""
    }

    override fun onPostExecute(result: String) {
        progress.dismiss()
        if (exception == null) {
            parent.dismiss()
            Analytics.logEvent("add_network")
            tabHelper?.selectTab(LocalTabHelper.TYPE_NETWORK)
            if (existing != null)
                tabHelper?.refresh()
            success()
        } else {
            // Unwrap up to two levels of wrapped causes
            var exp: Throwable? = exception
            // For example, an exception wrapping one that wraps an UnknownHostException is
            // classified as host not found.
            if (exp!!.cause != null)
                exp = exp.cause
            if (exp!!.cause != null)
                exp = exp.cause
            val message = exp!!.message
            var actualMessage: String? = null
            // The checks run in order: host not found first, then timeout, then the SMB1 message
            // patterns.
            if (exp is UnresolvedAddressException || exp is UnknownHostException || exp is NoRouteToHostException ||  SystemUtils.exceptionContains(exp, "No route to host"))
                actualMessage = parent.context.resources.getString(R.string.smb_server_not_found)
            else if (exp is TimeoutException)
                actualMessage = parent.context.resources.getString(R.string.smb_server_did_not_response)
            else if (SystemUtils.exceptionContains(exp, "SMBv1 is not supported") || SystemUtils.exceptionContains(exp, "Connection reset") || SystemUtils.exceptionContains(exp, "EOF while reading packet")) {
                actualMessage = parent.context.resources.getString(R.string.smb1_not_supported)
                SharedConstants.okDialog(parent.context, parent.context.resources.getString(R.string.error_title), actualMessage)
                // Returns early so the SMB1 message is never replaced by inspectFailedConnect.
                return
            }
            else
                actualMessage = PhotoUtils.exceptionMessage(parent.context, exp, null)
            try {
                // A non-null inspection result replaces the message chosen above. If the
                // inspection throws, the error is logged and the earlier message is kept.
                val inspection = NetworkUtils.inspectFailedConnect(parent.context, exp)
                if (inspection != null)
                    actualMessage = inspection
            }
            catch (t: Throwable) {
                Logger.log(t)
            }
            if (actualMessage != null)
                // The generic network error, filled with an empty argument, appears only when no
                // message was found.
                SharedConstants.okDialog(parent.context, parent.context.resources.getString(R.string.error_title), actualMessage)
            else
                SharedConstants.okDialog(parent.context, parent.context.resources.getString(R.string.error_title), parent.context.resources.getString(R.string.network_connection_error, ""))
        }
    }

}
