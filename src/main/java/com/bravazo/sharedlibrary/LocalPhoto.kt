/*
 * Holds one media store photo or video row and copies it into a JSON item map on a JSONObject the
 * caller passes in. The id is the media id behind a photo or video prefix, and the other fields go
 * under PhotoUtils keys or literal ones; duration is written only for videos.
 */
package com.bravazo.sharedlibrary

import org.json.JSONObject

/**
 * A photo or video row of the device's media store: its media id, bucket, modification and taken
 * times in milliseconds, name, size in bytes, a video's duration in milliseconds and its file path.
 */
class LocalPhoto(
    val id: Long,
    val bucket: String?,
    val modifiedDate: Long,
    val dateTaken: Long,
    val displayName: String?,
    val size: Long,
    val isVideo: Boolean,
    val duration: Long,
    val data: String?
) {
    companion object {
        /** The id ends in the media id after its last ".", which PhotoUtils.uri reads back. */
        @JvmStatic
        fun toJSON(photo: LocalPhoto, json: JSONObject) {
            // Photo 42 becomes "local2.photo.42" and video 42 becomes "local2.video.42", so a
            // photo and a video with the same media id still get different ids.
            json.put(PhotoUtils.PROP_ID, (if (photo.isVideo) "local2.video." else "local2.photo.") + photo.id)
            json.put(PhotoUtils.PROP_LOCAL_TYPE, PhotoUtils.TYPE_LOCAL)
            json.put(PhotoUtils.PROP_FORMAT, if (photo.isVideo) "video" else "photo")
            // bucket, displayName and data may be null, and JSONObject.put with a null value
            // removes the key, so those keys are then absent.
            json.put(PhotoUtils.PROP_BUCKET, photo.bucket)
            json.put(PhotoUtils.PROP_TITLE, photo.displayName)
            json.put(PhotoUtils.PROP_NAME, photo.displayName)
            json.put(PhotoUtils.PROP_FILENAME, photo.displayName)
            json.put(PhotoUtils.PROP_SIZE, photo.size)
            json.put("date_long", photo.modifiedDate)
            json.put("date_taken_long", photo.dateTaken)
            if (photo.isVideo)
                json.put("duration", photo.duration)
            // The file path goes under a literal "path" key.
            json.put("path", photo.data)
        }
    }
}
