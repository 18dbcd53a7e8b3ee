/*
 * Gives callers one shared object that forwards every metadata and location-cache operation to the
 * Room DAOs of the AppDatabase singleton. No method adds logic beyond the DAO call, except
 * readLocation, which fills in the current default locale.
 */
package com.bravazo.sharedlibrary.database

import android.content.Context
import java.util.Locale

class DatabaseManager(context: Context)
{
    /**
     * Both DAOs come from the same AppDatabase instance.
     */
    private val photoMetadataDao = AppDatabase.getDatabase(context).photoMetadataDao()
    private val locationCacheDao = AppDatabase.getDatabase(context).locationCacheDao()

    companion object
    {
        @Volatile
        private var INSTANCE: DatabaseManager? = null

        @JvmStatic
        fun getInstance(context: Context): DatabaseManager
        {
            // Only the first caller's context is used; later contexts are ignored once the
            // instance exists.
            return INSTANCE ?: synchronized(this)
            {
                val instance = DatabaseManager(context)
                INSTANCE = instance
                instance
            }
        }
    }


    fun writeMetadata(metadata: PhotoMetadata)
    {
        photoMetadataDao.saveMetadata(metadata)
    }

    fun readMetadata(imageId: String) : PhotoMetadata?
    {
        return photoMetadataDao.getMetadata(imageId)
    }

    fun dropMetadata(imageId: String)
    {
        photoMetadataDao.deleteMetadata(imageId)
    }

    fun deleteAllMetadata()
    {
        photoMetadataDao.deleteAll()
    }

    fun deleteAllLocations()
    {
        locationCacheDao.deleteAll()
    }

    fun writeLocation(location: LocationCache)
    {
        locationCacheDao.write(location)
    }

    fun readLocation(key: String) : LocationCache?
    {
        val loc = Locale.getDefault()
        // Builds a key such as "en_US". A locale without a country gives "en_", and writeLocation
        // adds no locale of its own, so cached rows are found only if their stored locale uses
        // this exact form.
        val locale = "${loc.language}_${loc.country}"
        return locationCacheDao.read(key, locale)
    }

}
