/*
 * Declares the Room database that holds the photo_metadata and location_cache tables at schema
 * version 1, with RoomTypeConverters. Callers obtain one shared instance through getDatabase(),
 * which builds it on first use.
 */
package com.bravazo.sharedlibrary.database

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters

@Database(entities = [PhotoMetadata::class, LocationCache::class], version = 1, exportSchema = false)
@TypeConverters(RoomTypeConverters::class)
abstract class AppDatabase : RoomDatabase() {
    abstract fun photoMetadataDao(): PhotoMetadataDao
    abstract fun locationCacheDao(): LocationCacheDao

    companion object {
        @Volatile
        private var INSTANCE: AppDatabase? = null

        /**
         * The database is built from the application context, so the cached instance does not keep
         * an Activity alive. The volatile INSTANCE read lets later calls skip the lock.
         */
        fun getDatabase(context: Context): AppDatabase {
            return INSTANCE ?: synchronized(this) {
                val instance = Room.databaseBuilder(
                    context.applicationContext,
                    AppDatabase::class.java,
                    "photo_metadata_database"
                )
                    .build()
                INSTANCE = instance
                instance
            }
        }
    }
}
