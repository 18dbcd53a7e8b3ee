/*
 * Every decision goes through getType, which reads local_type from a photo or album map. The
 * is-checks, uri, conformPhotoDatabaseId, conformFilename, getChildren, downloadBitmap and delete
 * branch on it to reach a source's loader (LoadLocalPhotos, LoadLocalBitmap, LoadSMBPhotos) or to
 * do nothing. showInfo reads a device item's metadata on a worker thread, then fills the info
 * screen on the UI thread. fromJSON turns JSON into the same maps, and exceptionMessage and
 * getStorageStateMessage turn failures into string resources.
 */
package com.bravazo.sharedlibrary

import android.app.Activity
import android.content.Context
import android.os.Environment
import android.provider.MediaStore
import android.text.format.Formatter
import android.view.View
import android.widget.TextView

import org.json.JSONArray
import org.json.JSONObject

import java.io.File
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.nio.channels.UnresolvedAddressException
import java.text.DateFormat
import java.util.Date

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
        /**
         * An imported item counts as local to isLocal but matches none of the narrower checks.
         */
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

        /**
         * A device item's content URI is built from one of these by appending its media id.
         */
        @JvmStatic val IMAGE_URI: String = MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString()
        @JvmStatic val VIDEO_URI: String = MediaStore.Video.Media.EXTERNAL_CONTENT_URI.toString()

        @JvmStatic
        fun getType(map: Map<String, Any?>?): Int {
            // A number or a numeric string is used as it is, e.g. "2" gives TYPE_NETWORK; a
            // missing key, a null map or text such as "x" gives TYPE_SERVICE.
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

        /**
         * Exact, case-sensitive match on "video".
         */
        @JvmStatic
        fun isVideo(map: Map<String, Any?>?): Boolean = "video" == map?.get(PROP_FORMAT)

        @JvmStatic
        fun isNetworkVideo(map: Map<String, Any?>?): Boolean = isNetwork(map) && isVideo(map)

        @JvmStatic
        fun isLocalActive(context: Context): Boolean = LocalTabHelper.activeTab(context) == TYPE_LOCAL

        /** True while the home screen shows a tab other than the online service's. */
        @JvmStatic
        fun isNetworkOrLocalActive(context: Context): Boolean = LocalTabHelper.activeTab(context) != TYPE_SERVICE

        /** The network share the network tab shows, or null when none is active. */
        @JvmStatic
        fun activeNetwork(context: Context): SMBConnection? = LoadSMBPhotos.activeConnection(context)

        /**
         * Where the item's bytes are read from: the media store's content URI for a photo or video
         * on this device (the number after the id's last dot), the stored address otherwise.
         */
        @JvmStatic
        fun uri(map: Map<String, Any?>): String {
            val id = map[PROP_ID]?.toString() ?: ""
            if (isLocalType(map)) {
                // E.g. an id ending ".42" gives IMAGE_URI + "/42", or VIDEO_URI for a video; an id
                // with no dot is used whole.
                val mediaId = id.substringAfterLast('.')
                return (if (isVideo(map)) VIDEO_URI else IMAGE_URI) + "/" + mediaId
            }
            // Other items use their url; without one they fall back to the id, or "" when that is
            // missing too.
            return map[PROP_URL] as String? ?: id
        }

        /** The key of the item's row in the metadata database: its source and its id. */
        @JvmStatic
        fun conformPhotoDatabaseId(context: Context, map: Map<String, Any?>): String {
            val id = map[PROP_ID]?.toString() ?: ""
            return when (getType(map)) {
                // Shares and DLNA servers key on the url, so a share item with url U becomes
                // "2:U". Others key on the id, such as "0:" + id for the service, which keeps the
                // same id from two sources apart.
                TYPE_NETWORK, TYPE_DLNA -> getType(map).toString() + ":" + (map[PROP_URL] as String? ?: id)
                else -> getType(map).toString() + ":" + id
            }
        }

        /** The photos, videos and folders in a device album, as JSON. */
        @JvmStatic
        fun getChildren(context: Context, album: HashMap<String, Any?>): JSONArray {
            // Only device and share albums list their children here; every other source gets an
            // empty array.
            return when (getType(album)) {
                TYPE_LOCAL -> LoadLocalPhotos.loadPhotos(context, album)
                TYPE_NETWORK -> LoadSMBPhotos.getChildren(context, album)
                else -> JSONArray()
            }
        }

        /** Writes the item's image (a thumbnail or the screen-sized picture) into file. */
        @JvmStatic
        fun downloadBitmap(context: Context, map: HashMap<String, Any?>, file: File, thumbnail: Boolean) {
            if (isLocalType(map)) {
                // The part after the last dot must be a number, else toLong throws. Share items go
                // to LoadSMBPhotos, and other sources write nothing.
                val mediaId = map[PROP_ID].toString().substringAfterLast('.').toLong()
                LoadLocalBitmap.downloadBitmap(context, mediaId, file, thumbnail, isVideo(map), isGif(map))
            } else if (isNetwork(map))
                LoadSMBPhotos.downloadBitmap(context, map, file, thumbnail)
        }

        private fun isGif(map: Map<String, Any?>): Boolean =
            (map[PROP_NAME] as String?)?.lowercase()?.endsWith(".gif") == true

        /**
         * Deletes a device photo; false when it waits for the user to confirm (the system asks on
         * Android 10 and later) or nothing was done.
         */
        @JvmStatic
        fun delete(context: Context, map: HashMap<String, Any?>): Boolean {
            // Only device items can be deleted; every other source returns false.
            if (isLocalType(map))
                return LoadLocalPhotos.delete(context, map)
            return false
        }

        /**
         * The name the item's downloaded image is stored under in its photo folder: a device
         * photo's thumbnail has the name LoadLocalBitmap gives it, its full picture the id; other
         * items keep the last part of their address.
         */
        @JvmStatic
        fun conformFilename(encodedURL: String, map: Map<String, Any?>, thumbnail: Boolean): String {
            if (isLocalType(map)) {
                val id = map[PROP_ID].toString()
                return if (thumbnail) LoadLocalBitmap.getThumbnailFilename(id) else id + if (isGif(map)) ".gif" else ".jpg"
            }
            // Other items keep encodedURL unchanged.
            return encodedURL
        }

        /**
         * Fills the local_info screen with a device item's details: its file, size, dates and
         * what its EXIF and XMP metadata say (read from the file once, then from the database). A
         * row whose value the item lacks is hidden.
         */
        @JvmStatic
        fun showInfo(activity: Activity, map: HashMap<String, Any?>) {
            // Reading metadata may touch the file and the database, so it runs off the UI thread;
            // the views are touched only back on it.
            Thread {
                try {
                    if (isLocalType(map))
                        LoadLocalPhotos.readMetadata(activity, map)
                } catch (t: Throwable) {
                    Logger.log(t)
                }
                activity.runOnUiThread { fillInfo(activity, map) }
            }.start()
        }

        private fun fillInfo(activity: Activity, map: HashMap<String, Any?>) {
            // Medium date and short time, in the device's locale.
            val dates = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT)
            // Dates are millisecond numbers; zero, negative or non-numeric values give null and
            // hide the row.
            fun date(key: String): String? = (map[key] as? Number)?.toLong()?.takeIf { it > 0 }?.let { dates.format(Date(it)) }
            // Blank or missing values give null, so their row is hidden.
            fun text(key: String): String? = map[key]?.toString()?.takeIf { it.isNotBlank() }
            val width = map[PROP_WIDTH]
            val height = map[PROP_HEIGHT]
            // Milliseconds, while formatElapsedTime takes seconds, so 75000 shows as 1:15.
            val duration = (map["duration"] as? Number)?.toLong() ?: 0L
            setRow(activity, R.id.titleNameRow, R.id.fileName, text(PROP_NAME))
            setRow(activity, R.id.titleRow, R.id.title, text(PROP_EXIF_TITLE))
            setRow(activity, R.id.descriptionRow, R.id.description, text(PROP_EXIF_DESC))
            setRow(activity, R.id.pathRow, R.id.path, text("path"))
            setRow(activity, R.id.sizeRow, R.id.size, (map[PROP_SIZE] as? Number)?.let { Formatter.formatFileSize(activity, it.toLong()) })
            // Both sizes must be present, e.g. 4000 and 3000 give "4000 x 3000".
            setRow(activity, R.id.dimensionsRow, R.id.dimensions, if (width != null && height != null) "$width x $height" else null)
            setRow(activity, R.id.lengthRow, R.id.length, if (duration > 0) android.text.format.DateUtils.formatElapsedTime(duration / 1000) else null)
            setRow(activity, R.id.dateTakenRow, R.id.dateTaken, date(PROP_DATE_TAKEN_EXIF))
            setRow(activity, R.id.dateCreatedRow, R.id.dateCreated, date("date_taken_long"))
            setRow(activity, R.id.dateModifiedRow, R.id.dateModified, date("date_long"))
            setRow(activity, R.id.cameraRow, R.id.camera, text(PROP_CAMERA))
            setRow(activity, R.id.lensRow, R.id.lens, text(PROP_LENS))
            setRow(activity, R.id.apertureRow, R.id.aperture, text(PROP_APERTURE))
            setRow(activity, R.id.exposureTimeRow, R.id.exposureTime, text(PROP_EXPOSURE))
            setRow(activity, R.id.exposureValueRow, R.id.exposureValue, text(PROP_EXPOSURE_COMPENSATION))
            setRow(activity, R.id.isoRow, R.id.iso, text(PROP_ISO))
            setRow(activity, R.id.focalLengthRow, R.id.focalLength, text(PROP_FOCALLENGTH)?.let { "$it mm" })
            setRow(activity, R.id.meteringRow, R.id.metering, text(PROP_METERING))
            setRow(activity, R.id.whiteBalanceRow, R.id.whitebalance, text(PROP_WHITEBALANCE))
            setRow(activity, R.id.copyrightRow, R.id.copyright, text(PROP_COPYRIGHT))
            setRow(activity, R.id.geoRow, R.id.geolocation, text(PROP_GEOLOCATION))
            setRow(activity, R.id.geoLabelRow, R.id.geolocation_label, text(PROP_GEOLOCATION_LABEL))
        }

        private fun setRow(activity: Activity, row: Int, field: Int, value: String?) {
            // findViewById returns null on a layout without that view, and the safe calls then do
            // nothing.
            activity.findViewById<TextView>(field)?.text = value
            activity.findViewById<View>(row)?.visibility = if (value == null) View.GONE else View.VISIBLE
        }

        /** A map of the JSON object's values; arrays become lists and JSON nulls null. */
        @JvmStatic
        fun fromJSON(json: JSONObject): HashMap<String, Any?> {
            val map = HashMap<String, Any?>()
            for (key in json.keys()) {
                // Each value is converted by plain, so nested JSON comes out as maps and lists
                // too.
                map[key] = plain(json.opt(key))
            }
            return map
        }

        /**
         * Recurses, so an object inside an array becomes a HashMap inside a List, and a JSON null
         * at any depth becomes null.
         */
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
                // States where the card is gone or unreadable give the no-SD-card message; any
                // other, null included, gives the general one.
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
            // At most 20 links of the cause chain are checked, so a long or looping chain still
            // ends; the outermost recognised failure wins.
            while (cause != null && depth++ < 20) {
                val resId = messageFor(cause)
                if (resId != 0)
                    return context.getString(resId, "")
                cause = cause.cause
            }
            return defaultMessage
        }

        /**
         * The string resource for this one throwable, or 0 when nothing matches, which lets
         * exceptionMessage move on to its cause.
         */
        private fun messageFor(t: Throwable): Int {
            // Lowercased so share status codes match in any case; a null message checks as empty.
            val text = (t.message ?: "").lowercase()
            return when {
                // The first matching case wins, so a ConnectException whose message says "no route
                // to host" gets the no-route message, not the general connection one.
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
