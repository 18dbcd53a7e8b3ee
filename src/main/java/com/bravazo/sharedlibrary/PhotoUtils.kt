package com.bravazo.sharedlibrary

import android.content.Context
import android.os.Environment
import android.provider.MediaStore

import org.json.JSONArray
import org.json.JSONObject

import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.nio.channels.UnresolvedAddressException

/**
 * Property names of a photo's or album's map, and the checks on where it comes from: the online
 * service, this device, a network share or a DLNA server. The source is the map's local_type; a
 * map without one comes from the service.
 */
class PhotoUtils {
    companion object {
        // The tab types of LocalTabHelper: a map's local_type holds the tab it was loaded under.
        const val TYPE_SERVICE = 0
        const val TYPE_LOCAL = 1
        const val TYPE_NETWORK = 2
        const val TYPE_DLNA = 3
        const val TYPE_IMPORTED = 4

        @JvmStatic val PROP_ID = "id"
        @JvmStatic val PROP_TITLE = "title"
        @JvmStatic val PROP_NAME = "name"
        @JvmStatic val PROP_FILENAME = "filename"
        // "photo", "video" or "folder", as the service's media field.
        @JvmStatic val PROP_FORMAT = "type"
        @JvmStatic val PROP_LOCAL_TYPE = "local_type"
        @JvmStatic val PROP_BUCKET = "bucket"
        @JvmStatic val PROP_PARENTPATH = "parentpath"
        @JvmStatic val PROP_IS_ALBUM = "is_album"
        @JvmStatic val PROP_SIZE = "size"
        @JvmStatic val PROP_THUMBNAIL_URL = "thumbnail_url"
        @JvmStatic val PROP_WIDTH = "width"
        @JvmStatic val PROP_HEIGHT = "height"
        @JvmStatic val PROP_TAGS = "tags"
        @JvmStatic val PROP_DATE_TAKEN = "date_taken"
        @JvmStatic val PROP_DATE_TAKEN_EXIF = "date_taken_exif"
        @JvmStatic val PROP_EXIF_TITLE = "exif_title"
        @JvmStatic val PROP_EXIF_DESC = "exif_description"
        @JvmStatic val PROP_GEOLOCATION = "geolocation"
        @JvmStatic val PROP_GEOLOCATION_LABEL = "geolocation_label"
        @JvmStatic val PROP_CAMERA = "camera"
        @JvmStatic val PROP_LENS = "lens"
        @JvmStatic val PROP_APERTURE = "aperture"
        @JvmStatic val PROP_EXPOSURE = "exposure"
        @JvmStatic val PROP_EXPOSURE_COMPENSATION = "exposure_compensation"
        @JvmStatic val PROP_ISO = "iso"
        @JvmStatic val PROP_FOCALLENGTH = "focal_length"
        @JvmStatic val PROP_COPYRIGHT = "copyright"
        @JvmStatic val PROP_METERING = "metering"
        @JvmStatic val PROP_WHITEBALANCE = "white_balance"
        // A network or DLNA item's own address.
        private const val PROP_URL = "url"

        @JvmStatic val IMAGE_URI: String = MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString()
        @JvmStatic val VIDEO_URI: String = MediaStore.Video.Media.EXTERNAL_CONTENT_URI.toString()

        @JvmStatic
        fun getType(map: Map<String, Any?>?): Int {
            return when (val type = map?.get(PROP_LOCAL_TYPE)) {
                is Number -> type.toInt()
                is String -> type.toIntOrNull() ?: TYPE_SERVICE
                else -> TYPE_SERVICE
            }
        }

        /** Anything not from the online service: this device, a share, a DLNA server or imported. */
        @JvmStatic
        fun isLocal(map: Map<String, Any?>?): Boolean = getType(map) != TYPE_SERVICE

        /** From this device's media store. */
        @JvmStatic
        fun isLocalType(map: Map<String, Any?>?): Boolean = getType(map) == TYPE_LOCAL

        @JvmStatic
        fun isService(map: Map<String, Any?>?): Boolean = getType(map) == TYPE_SERVICE

        @JvmStatic
        fun isNetwork(map: Map<String, Any?>?): Boolean = getType(map) == TYPE_NETWORK

        @JvmStatic
        fun isDLNA(map: Map<String, Any?>?): Boolean = getType(map) == TYPE_DLNA

        @JvmStatic
        fun isVideo(map: Map<String, Any?>?): Boolean = "video" == map?.get(PROP_FORMAT)

        @JvmStatic
        fun isNetworkVideo(map: Map<String, Any?>?): Boolean = isNetwork(map) && isVideo(map)

        @JvmStatic
        fun isLocalActive(context: Context): Boolean = LocalTabHelper.activeTab(context) == TYPE_LOCAL

        /** True while the home screen shows a tab other than the online service's. */
        @JvmStatic
        fun isNetworkOrLocalActive(context: Context): Boolean = LocalTabHelper.activeTab(context) != TYPE_SERVICE

        /**
         * Where the item's bytes are read from: the media store's content URI for a photo or video
         * on this device (the number after the id's last dot), the stored address otherwise.
         */
        @JvmStatic
        fun uri(map: Map<String, Any?>): String {
            val id = map[PROP_ID]?.toString() ?: ""
            if (isLocalType(map)) {
                val mediaId = id.substringAfterLast('.')
                return (if (isVideo(map)) VIDEO_URI else IMAGE_URI) + "/" + mediaId
            }
            return map[PROP_URL] as String? ?: id
        }

        /** The key of the item's row in the metadata database: its source and its id. */
        @JvmStatic
        fun conformPhotoDatabaseId(context: Context, map: Map<String, Any?>): String {
            val id = map[PROP_ID]?.toString() ?: ""
            return when (getType(map)) {
                TYPE_NETWORK, TYPE_DLNA -> getType(map).toString() + ":" + (map[PROP_URL] as String? ?: id)
                else -> getType(map).toString() + ":" + id
            }
        }

        /** A map of the JSON object's values; arrays become lists and JSON nulls null. */
        @JvmStatic
        fun fromJSON(json: JSONObject): HashMap<String, Any?> {
            val map = HashMap<String, Any?>()
            for (key in json.keys()) {
                map[key] = plain(json.opt(key))
            }
            return map
        }

        private fun plain(value: Any?): Any? = when (value) {
            JSONObject.NULL -> null
            is JSONArray -> (0 until value.length()).map { plain(value.opt(it)) }
            is JSONObject -> fromJSON(value)
            else -> value
        }

        /** The message for a storage state other than mounted. */
        @JvmStatic
        fun getStorageStateMessage(state: String?): Int {
            return when (state) {
                Environment.MEDIA_REMOVED, Environment.MEDIA_BAD_REMOVAL, Environment.MEDIA_NOFS,
                Environment.MEDIA_UNMOUNTABLE -> R.string.error_nosdcard
                else -> R.string.error_nostorage
            }
        }

        /**
         * A message for a failure whose cause the user can act on (no network, server not found,
         * refused login or share, full storage), or defaultMessage when none is recognised.
         */
        @JvmStatic
        fun exceptionMessage(context: Context, t: Throwable?, defaultMessage: String?): String? {
            var cause = t
            var depth = 0
            while (cause != null && depth++ < 20) {
                val resId = messageFor(cause)
                if (resId != 0)
                    return context.getString(resId, "")
                cause = cause.cause
            }
            return defaultMessage
        }

        private fun messageFor(t: Throwable): Int {
            val text = (t.message ?: "").lowercase()
            return when {
                t is UnknownHostException || t is UnresolvedAddressException -> R.string.error_server_not_found
                t is NoRouteToHostException || text.contains("no route to host") -> R.string.error_no_route_to_host
                t is SocketTimeoutException -> R.string.error_server_did_not_response
                t is ConnectException -> R.string.network_connection_error
                text.contains("status_logon_failure") -> R.string.error_logon_failure
                text.contains("status_password_expired") -> R.string.error_password_expired
                text.contains("status_bad_network_name") -> R.string.error_bad_network_name
                text.contains("status_access_denied") -> R.string.error_access_denied_help
                text.contains("enospc") || text.contains("no space left") -> R.string.error_insufficient_storage
                else -> 0
            }
        }
    }
}
