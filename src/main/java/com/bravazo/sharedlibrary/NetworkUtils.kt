/*
 * Three helpers for servers on the local network, each asking ConnectivityManager afresh.
 * getDeviceIPAddress finds the device's IPv4 address. resolveSmbHostAsync resolves a share's
 * server name on the IO dispatcher, since lookups block. inspectFailedConnect uses
 * getDeviceIPAddress and isPrivate to explain a failed connection. IPV4 both recognises a literal
 * address and pulls one out of an exception message.
 */
package com.bravazo.sharedlibrary

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import java.net.ConnectException
import java.net.Inet4Address
import java.net.InetAddress
import java.net.NetworkInterface
import java.net.NoRouteToHostException
import java.net.SocketTimeoutException

/**
 * The device's address on the local network, and name lookups and failure checks for servers on
 * it (network shares).
 */
class NetworkUtils {
    companion object {
        /** How a server name was resolved: the server to connect to and the address found for it. */
        class Resolution(val server: String, val resolvedAddress: String?, val method: String, val displayName: String?)

        /**
         * matches needs the whole string to fit; find takes the first such run inside a message.
         */
        private val IPV4 = Regex("\\d{1,3}(\\.\\d{1,3}){3}")

        /** The device's IPv4 address on its active network, or the loopback address without one. */
        @JvmStatic
        fun getDeviceIPAddress(context: Context): String {
            try {
                val cm = context.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
                val link = cm?.getLinkProperties(cm.activeNetwork)
                // The active network's first non-loopback IPv4 link address wins at once.
                link?.linkAddresses?.map { it.address }?.firstOrNull { it is Inet4Address && !it.isLoopbackAddress }?.let { return it.hostAddress!! }
                // Failing that, the first interface that is up and not loopback and has an IPv4
                // address wins, in the order the system lists them.
                for (nif in NetworkInterface.getNetworkInterfaces()) {
                    if (!nif.isUp || nif.isLoopback)
                        continue
                    nif.inetAddresses.toList().firstOrNull { it is Inet4Address }?.let { return it.hostAddress!! }
                }
            } catch (t: Throwable) {
                Logger.log("getDeviceIPAddress", t)
            }
            /**
             * Reached on no match or on any error, so a string always comes back.
             */
            return InetAddress.getLoopbackAddress().hostAddress!!
        }

        /**
         * Resolves a share's server name: an address is kept as it is; a name is looked up as it
         * is, then as name.local (multicast DNS). The server stays the name; the address found is
         * the fallback to connect to.
         */
        @JvmStatic
        suspend fun resolveSmbHostAsync(context: Context, server: String): Resolution = withContext(Dispatchers.IO) {
            val host = server.trim()
            // A dotted quad, or anything containing a colon as IPv6 does, is kept with no lookup.
            if (IPV4.matches(host) || host.contains(':'))
                return@withContext Resolution(host, null, "address", null)
            // A failing lookup is ignored and the next one tried: "nas" unknown to DNS but
            // answering as "nas.local" gives method "mdns"; both failing gives "none".
            for ((name, method) in listOf(host to "dns", "$host.local" to "mdns")) {
                try {
                    val address = InetAddress.getByName(name).hostAddress
                    return@withContext Resolution(host, address, method, null)
                } catch (_: Throwable) {
                }
            }
            Resolution(host, null, "none", null)
        }

        /**
         * A message for a failed connection that the device's own network explains: not on Wi-Fi
         * or Ethernet, or the server in another private network than the device. Null otherwise.
         */
        @JvmStatic
        fun inspectFailedConnect(context: Context, t: Throwable?): String? {
            var cause = t
            // Only a connect, no-route or timeout error somewhere in the cause chain gets a
            // message.
            while (cause != null && cause !is ConnectException && cause !is NoRouteToHostException && cause !is SocketTimeoutException)
                cause = cause.cause
            if (cause == null)
                return null
            val cm = context.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
            val caps = cm?.getNetworkCapabilities(cm.activeNetwork)
            // No active network, or one such as mobile data with neither Wi-Fi nor Ethernet,
            // counts as the wrong network.
            if (caps == null || !(caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) || caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)))
                return context.getString(R.string.error_wrong_network)
            val server = IPV4.find(cause.message ?: "")?.value ?: return null
            val device = getDeviceIPAddress(context)
            if (isPrivate(server) && isPrivate(device) && server.substringBeforeLast('.') != device.substringBeforeLast('.'))
                return context.getString(R.string.error_different_network)
            return null
        }

        /**
         * Private IPv4 ranges 10.x, 172.16 to 172.31 and 192.168.x; anything that doesn't split
         * into four numbers is not private.
         */
        private fun isPrivate(address: String): Boolean {
            val parts = address.split('.').mapNotNull { it.toIntOrNull() }
            if (parts.size != 4)
                return false
            return parts[0] == 10 || (parts[0] == 172 && parts[1] in 16..31) || (parts[0] == 192 && parts[1] == 168)
        }
    }
}
