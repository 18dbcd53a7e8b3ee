/*
 * Holds one media store folder and writes it into the JSON map form that album lists use. toJSON
 * fills a JSONObject the caller passes in rather than building a new one, and marks the entry as a
 * local-tab folder that opens like an album.
 */
package com.bravazo.sharedlibrary

import org.json.JSONObject

/**
 * A folder of the device's media store: a bucket holding photos or videos, or (bucket starting
 * "tree.") a folder on the way down to one. date is the newest modification time of its files in
 * milliseconds; parentPath the path of the folder holding it.
 */
class LocalAlbum(var bucket: String, var name: String, var date: Long, var parentPath: String?) {
    companion object {
        /**
         * The album as the home screen and LoadLocalPhotos read it: the id "local2.album." plus the
         * bucket, the local tab's type, a folder that opens like an album.
         */
        @JvmStatic
        fun toJSON(album: LocalAlbum, json: JSONObject) {
            // Album ids differ only by bucket, so two albums with the same bucket get the same id.
            json.put(PhotoUtils.PROP_ID, "local2.album." + album.bucket)
            json.put(PhotoUtils.PROP_LOCAL_TYPE, PhotoUtils.TYPE_LOCAL)
            json.put(PhotoUtils.PROP_FORMAT, "folder")
            json.put(PhotoUtils.PROP_IS_ALBUM, true)
            json.put(PhotoUtils.PROP_BUCKET, album.bucket)
            json.put(PhotoUtils.PROP_TITLE, album.name)
            json.put(PhotoUtils.PROP_NAME, album.name)
            json.put(PhotoUtils.PROP_FILENAME, album.name)
            // The date goes under a literal "date_long" key, in milliseconds as given.
            json.put("date_long", album.date)
            // With no parentPath, the key is left absent rather than stored.
            if (album.parentPath != null)
                json.put(PhotoUtils.PROP_PARENTPATH, album.parentPath)
        }
    }
}
