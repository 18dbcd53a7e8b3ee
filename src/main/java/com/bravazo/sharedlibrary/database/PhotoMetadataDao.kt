/*
 * Storage contract for PhotoMetadata records, looked up and deleted by imageId.
 */
package com.bravazo.sharedlibrary.database

interface PhotoMetadataDao {
    fun getMetadata(imageId: String): PhotoMetadata?
    fun saveMetadata(metadata: PhotoMetadata)
    fun deleteMetadata(imageId: String)
    fun deleteAll()
}
