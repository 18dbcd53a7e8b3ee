/*
 * Implements LocationCacheDao over Room's SQLite statement API. Each method runs its SQL inside
 * performBlocking on a connection from __db: writes in a transaction, reads without one.
 * Statements are prepared per call and closed before returning. The single insert adapter built in
 * init is reused for every write.
 */
package com.bravazo.sharedlibrary.database

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performBlocking
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

/**
 * Room-backed DAO for the location_cache table, in the form of PhotoMetadataDao_Impl. Every column
 * is NOT NULL, so nothing is bound or read as NULL.
 */
@Suppress("UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "RemoveRedundantQualifierName")
public class LocationCacheDao_Impl(
  __db: RoomDatabase,
) : LocationCacheDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfLocationCache: EntityInsertAdapter<LocationCache>
  init {
    this.__db = __db
    // OR REPLACE: a second write for the same (key, locale) replaces the row.
    this.__insertAdapterOfLocationCache = object : EntityInsertAdapter<LocationCache>() {
      // Placeholder order 1 to 7 must match the bind indexes below.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `location_cache` (`key`,`locale`,`lat`,`lon`,`shortLabel`,`longLabel`,`updatedAt`) VALUES (?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: LocationCache) {
        statement.bindText(1, entity.key)
        statement.bindText(2, entity.locale)
        statement.bindDouble(3, entity.lat)
        statement.bindDouble(4, entity.lon)
        statement.bindText(5, entity.shortLabel)
        statement.bindText(6, entity.longLabel)
        statement.bindLong(7, entity.updatedAt)
      }
    }
  }

  /**
   * Runs on a writable connection inside a transaction and blocks the calling thread until it is
   * done.
   */
  public override fun write(location: LocationCache): Unit = performBlocking(__db, false, true) { _connection ->
    __insertAdapterOfLocationCache.insert(_connection, location)
  }

  public override fun read(key: String, locale: String): LocationCache? {
    val _sql: String = "SELECT * FROM location_cache WHERE `key` = ? AND locale = ?"
    // Read-only connection, no transaction.
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindText(1, key)
        _stmt.bindText(2, locale)
        // Columns are found by name, so the column order of SELECT * does not matter; a missing
        // column throws.
        val _columnIndexOfKey: Int = getColumnIndexOrThrow(_stmt, "key")
        val _columnIndexOfLocale: Int = getColumnIndexOrThrow(_stmt, "locale")
        val _columnIndexOfLat: Int = getColumnIndexOrThrow(_stmt, "lat")
        val _columnIndexOfLon: Int = getColumnIndexOrThrow(_stmt, "lon")
        val _columnIndexOfShortLabel: Int = getColumnIndexOrThrow(_stmt, "shortLabel")
        val _columnIndexOfLongLabel: Int = getColumnIndexOrThrow(_stmt, "longLabel")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _result: LocationCache?
        if (_stmt.step()) {
          _result = LocationCache(key = _stmt.getText(_columnIndexOfKey),locale = _stmt.getText(_columnIndexOfLocale),lat = _stmt.getDouble(_columnIndexOfLat),lon = _stmt.getDouble(_columnIndexOfLon),shortLabel = _stmt.getText(_columnIndexOfShortLabel),longLabel = _stmt.getText(_columnIndexOfLongLabel),updatedAt = _stmt.getLong(_columnIndexOfUpdatedAt))
        } else {
          _result = null
        }
        _result
      } finally {
        // Closed in finally, even when binding or a getter throws.
        _stmt.close()
      }
    }
  }

  public override fun deleteAll() {
    val _sql: String = "DELETE FROM location_cache"
    // Runs on a writable connection in a transaction; an empty table is no error.
    return performBlocking(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * Every column is text, real or integer, so no type converter is needed.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
