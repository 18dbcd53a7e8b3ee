/*
 * Declares the cache's three operations; LocationCacheDao_Impl carries them out over Room.
 */
package com.bravazo.sharedlibrary.database

/**
 * Place names by rounded coordinates (key) and the locale they were looked up in. A write for a
 * key and locale already stored replaces that row.
 */
interface LocationCacheDao {
    fun read(key: String, locale: String): LocationCache?
    fun write(location: LocationCache)
    fun deleteAll()
}
