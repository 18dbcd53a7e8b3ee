/*
 * Saved servers live as a JSON array under one preference key, and a second key holds the active
 * server's id. loadServers, findServer and activeServer read them; connect adds one. readServer
 * fetches a device description and resolves the control address of its first ContentDirectory
 * service. browse posts Browse requests built by soap, one page at a time, and parseDIDL turns
 * each page's DIDL-Lite into Entry objects. The network calls block, so they must run off the main
 * thread.
 */
package com.bravazo.sharedlibrary

import android.content.Context
import android.util.Xml

import java.io.IOException
import java.io.StringReader
import java.net.HttpURLConnection
import java.net.URL

import org.json.JSONArray
import org.json.JSONObject
import org.xmlpull.v1.XmlPullParser

/**
 * Media on DLNA (UPnP AV) servers: the saved servers and the active one, and the folders and
 * items of a server, read with the ContentDirectory service's Browse action over plain HTTP/SOAP.
 */
class DLNALoadMedia {

    /** A media server: its UDN, its name, its device description and its ContentDirectory control address. */
    data class Server(val id: String, val name: String, val location: String, val control: String, val serviceType: String) {
        /**
         * Writes the five keys that loadServers reads back with getString; a missing key there
         * throws JSONException.
         */
        fun toJSON(): JSONObject = JSONObject().put("id", id).put("name", name).put("location", location)
            .put("control", control).put("serviceType", serviceType)
    }

    /** A folder (container) or item of a server; an item's url is its first resource. */
    class Entry(val id: String, val title: String, val container: Boolean, val upnpClass: String, val url: String?, val mimeType: String?)

    companion object {
        /** The ObjectID of a server's top folder. */
        const val ROOT_FOLDER = "0"

        private const val PREF_CONNECTIONS = "dlna_connections"
        private const val PREF_ACTIVE = "active_dlna"
        private const val PAGE = 200
        private const val TIMEOUT_MS = 15000

        @JvmStatic
        fun loadServers(context: Context): List<Server> {
            // No saved value reads as an empty list; a malformed value throws JSONException.
            val saved = JSONArray(SystemUtils.preferences(context).getString(PREF_CONNECTIONS, null) ?: "[]")
            return (0 until saved.length()).map { saved.getJSONObject(it) }.map {
                Server(it.getString("id"), it.getString("name"), it.getString("location"), it.getString("control"), it.getString("serviceType"))
            }
        }

        @JvmStatic
        fun findServer(context: Context, id: String): Server? = loadServers(context).firstOrNull { it.id == id }

        @JvmStatic
        fun activeServer(context: Context): Server? {
            // An id that matches no saved server also gives null.
            val active = SystemUtils.preferences(context).getString(PREF_ACTIVE, null) ?: return null
            return findServer(context, active)
        }

        /**
         * Reads the server's device description at location (as an SSDP answer gives it), saves
         * the server, replacing one with the same UDN, and makes it the active one.
         */
        @JvmStatic
        fun connect(context: Context, location: String): Server {
            val server = readServer(location)
            val servers = JSONArray()
            // The old entry with this UDN is dropped and the new one is appended, so a reconnected
            // server moves to the end.
            loadServers(context).filter { it.id != server.id }.forEach { servers.put(it.toJSON()) }
            servers.put(server.toJSON())
            SystemUtils.preferences(context).edit().putString(PREF_CONNECTIONS, servers.toString()).putString(PREF_ACTIVE, server.id).apply()
            return server
        }

        private fun readServer(location: String): Server {
            val http = URL(location).openConnection() as HttpURLConnection
            http.connectTimeout = TIMEOUT_MS
            http.readTimeout = TIMEOUT_MS
            val xml = try {
                if (http.responseCode != HttpURLConnection.HTTP_OK)
                    throw IOException("HTTP " + http.responseCode + " for " + location)
                http.inputStream.use { String(it.readBytes(), Charsets.UTF_8) }
            } finally {
                http.disconnect()
            }
            val parser = parser(xml)
            var base: String? = null
            var udn = ""
            var name = ""
            var serviceType = ""
            var control: String? = null
            var found: Pair<String, String>? = null
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                // Service end tags are handled before the START_TAG check, which skips every other
                // event. Resetting serviceType and control here keeps one service's values from
                // carrying into the next.
                if (parser.eventType == XmlPullParser.END_TAG && localName(parser.name) == "service") {
                    // Only the first complete ContentDirectory service is kept; for example,
                    // "urn:schemas-upnp-org:service:ContentDirectory:1" matches.
                    if (found == null && serviceType.contains(":service:ContentDirectory:") && control != null)
                        found = serviceType to control
                    serviceType = ""
                    control = null
                }
                if (parser.eventType != XmlPullParser.START_TAG)
                    continue
                // UDN and friendlyName keep the first value in the document, and later ones, such
                // as an embedded device's, are ignored. URLBase is taken whenever it appears.
                when (localName(parser.name)) {
                    "URLBase" -> base = parser.nextText().trim()
                    "UDN" -> if (udn.isEmpty()) udn = parser.nextText().trim()
                    "friendlyName" -> if (name.isEmpty()) name = parser.nextText().trim()
                    "serviceType" -> serviceType = parser.nextText().trim()
                    "controlURL" -> control = parser.nextText().trim()
                }
            }
            val service = found ?: throw IOException("No ContentDirectory service at " + location)
            // A relative controlURL such as "/ctl/CD" resolves against URLBase when one is given.
            // Otherwise it takes the description's scheme, host and port and replaces its path.
            val controlUrl = URL(URL(if (base.isNullOrBlank()) location else base), service.second).toString()
            // Without a UDN, the description address serves as the id; without a name, its host
            // does.
            return Server(udn.ifEmpty { location }, name.ifEmpty { URL(location).host }, location, controlUrl, service.first)
        }

        /** The folders and items in a folder of the server, in the server's order, every page of them. */
        @JvmStatic
        fun browse(server: Server, objectId: String): List<Entry> {
            val entries = ArrayList<Entry>()
            var start = 0
            while (true) {
                // Each pass asks for up to PAGE (200) entries starting at start.
                val response = parser(soap(server, objectId, start))
                var result = ""
                var returned = 0
                var total = 0
                while (response.next() != XmlPullParser.END_DOCUMENT) {
                    if (response.eventType != XmlPullParser.START_TAG)
                        continue
                    when (localName(response.name)) {
                        "Result" -> result = response.nextText()
                        "NumberReturned" -> returned = response.nextText().trim().toIntOrNull() ?: 0
                        "TotalMatches" -> total = response.nextText().trim().toIntOrNull() ?: 0
                    }
                }
                // Result carries the DIDL-Lite document as escaped text, and nextText returns it
                // with entities decoded, ready for parseDIDL.
                entries.addAll(parseDIDL(result))
                // start advances by the count the server reports, not by the number of entries
                // parsed.
                start += returned
                // A server that does not know its total says 0: then a short page is the last one.
                if (returned == 0 || (total > 0 && start >= total) || (total == 0 && returned < PAGE))
                    return entries
            }
        }

        private fun soap(server: Server, objectId: String, start: Int): String {
            // BrowseDirectChildren lists a single folder level. StartingIndex and RequestedCount
            // drive browse's paging, and the empty SortCriteria leaves the order to the server.
            val body = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
                "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">" +
                "<s:Body><u:Browse xmlns:u=\"" + server.serviceType + "\">" +
                "<ObjectID>" + escape(objectId) + "</ObjectID><BrowseFlag>BrowseDirectChildren</BrowseFlag><Filter>*</Filter>" +
                "<StartingIndex>" + start + "</StartingIndex><RequestedCount>" + PAGE + "</RequestedCount><SortCriteria></SortCriteria>" +
                "</u:Browse></s:Body></s:Envelope>"
            val http = URL(server.control).openConnection() as HttpURLConnection
            http.connectTimeout = TIMEOUT_MS
            http.readTimeout = TIMEOUT_MS
            http.requestMethod = "POST"
            http.doOutput = true
            http.setRequestProperty("Content-Type", "text/xml; charset=\"utf-8\"")
            // The action header is the service type and the action name joined by "#", in double
            // quotes.
            http.setRequestProperty("SOAPACTION", "\"" + server.serviceType + "#Browse\"")
            try {
                http.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
                // Reading responseCode sends the body written above. UPnP control returns errors
                // as HTTP 500, so they end up as an IOException.
                if (http.responseCode != HttpURLConnection.HTTP_OK)
                    throw IOException("HTTP " + http.responseCode + " browsing " + objectId + " on " + server.name)
                return http.inputStream.use { String(it.readBytes(), Charsets.UTF_8) }
            } finally {
                http.disconnect()
            }
        }

        /** The containers and items of a DIDL-Lite document. */
        @JvmStatic
        fun parseDIDL(didl: String): List<Entry> {
            val entries = ArrayList<Entry>()
            // An empty Result, as for an empty folder, gives no entries without starting the
            // parser.
            if (didl.isBlank())
                return entries
            val parser = parser(didl)
            var id: String? = null
            var container = false
            var title = ""
            var upnpClass = ""
            var url: String? = null
            var mimeType: String? = null
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                // name is null for text events, so an empty tag is used instead.
                val tag = localName(parser.name ?: "")
                if (parser.eventType == XmlPullParser.START_TAG) {
                    when (tag) {
                        "container", "item" -> {
                            // A new container or item resets every field, so no value carries over
                            // from the previous entry.
                            id = parser.getAttributeValue(null, "id")
                            container = tag == "container"
                            title = ""
                            upnpClass = ""
                            url = null
                            mimeType = null
                        }
                        "title" -> title = parser.nextText().trim()
                        "class" -> upnpClass = parser.nextText().trim()
                        "res" -> if (url == null) {
                            // protocolInfo is "protocol:network:contentFormat:additionalInfo".
                            mimeType = parser.getAttributeValue(null, "protocolInfo")?.split(':')?.getOrNull(2)
                            // Attributes are read before nextText, which moves the parser past the
                            // start tag. Only the first res is used. For example,
                            // "http-get:*:image/jpeg:*" gives image/jpeg, and fewer than three
                            // fields give null.
                            url = parser.nextText().trim()
                        }
                    }
                } else if (parser.eventType == XmlPullParser.END_TAG && (tag == "container" || tag == "item") && id != null) {
                    // Entries without an id attribute are skipped. Clearing id afterwards keeps a
                    // stray end tag from adding a second copy.
                    entries.add(Entry(id, title, container, upnpClass, url, mimeType))
                    id = null
                }
            }
            return entries
        }

        private fun parser(xml: String): XmlPullParser {
            val parser = Xml.newPullParser()
            parser.setInput(StringReader(xml))
            return parser
        }

        /**
         * Drops one prefix, so "dc:title" becomes "title" and "upnp:class" becomes "class". A name
         * without a colon is returned whole.
         */
        private fun localName(name: String): String = name.substringAfter(':')

        /**
         * "&" is replaced first so the entities added after it aren't escaped twice.
         */
        private fun escape(text: String): String =
            text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
    }
}
