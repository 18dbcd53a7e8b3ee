/*
 * Implements AppDatabase, the Room database declared above. It supplies the open delegate that
 * creates, drops and validates the two tables, an invalidation tracker over them, and the DAO
 * instances. When the database opens, onValidateSchema rebuilds the expected layout of each table
 * column by column and compares it with the layout read from SQLite; the first mismatch fails with
 * both layouts in the message. The identity hash given to the delegate is the same one written
 * into room_master_table when the tables are created. Any change to the CREATE statements must be
 * mirrored in the validation maps, or opening will fail.
 */
package com.bravazo.sharedlibrary.database

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.dropFtsSyncTriggers
import androidx.room.util.TableInfo
import androidx.sqlite.execSQL
import androidx.sqlite.SQLiteConnection
import kotlin.reflect.KClass

@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class AppDatabase_Impl : AppDatabase() {
  /**
   * lazy defers building the DAO to first access and, by default, synchronizes, so each database
   * object hands out a single DAO instance.
   */
  private val _photoMetadataDao: Lazy<PhotoMetadataDao> = lazy {
    PhotoMetadataDao_Impl(this)
  }

  private val _locationCacheDao: Lazy<LocationCacheDao> = lazy {
    LocationCacheDao_Impl(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // Version 1 matches the version in @Database. The first string is the identity hash that
    // createAllTables also stores in room_master_table.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(1,
        "cb1cbf8b48e4749e3eba734c3f6af790", "511edd0b49fb88cf0f99650a6cb94cf7") {
      public override fun createAllTables(connection: SQLiteConnection) {
        // Only imageId and tags are NOT NULL, and imageId alone is the primary key, so one row
        // exists per image.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `photo_metadata` (`imageId` TEXT NOT NULL, `title` TEXT, `description` TEXT, `tags` TEXT NOT NULL, `dateTaken` INTEGER, `cameraMake` TEXT, `cameraModel` TEXT, `lensModel` TEXT, `cameraLabel` TEXT, `copyright` TEXT, `userComment` TEXT, `fNumberLabel` TEXT, `shutterLabel` TEXT, `iso` INTEGER, `focalLengthMm` REAL, `focalLength35mmEq` INTEGER, `exposureCompensationEv` REAL, `flashFired` INTEGER, `exposureProgram` TEXT, `meteringMode` TEXT, `whiteBalance` TEXT, `widthPx` INTEGER, `heightPx` INTEGER, `latitude` REAL, `longitude` REAL, `altitudeM` REAL, `rating` INTEGER, `label` TEXT, PRIMARY KEY(`imageId`))")
        // The composite primary key (key, locale) lets the same key be cached once per locale, and
        // every column is required.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `location_cache` (`key` TEXT NOT NULL, `locale` TEXT NOT NULL, `lat` REAL NOT NULL, `lon` REAL NOT NULL, `shortLabel` TEXT NOT NULL, `longLabel` TEXT NOT NULL, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`key`, `locale`))")
        // room_master_table keeps the schema identity hash in row 42, and INSERT OR REPLACE keeps
        // a single such row.
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'cb1cbf8b48e4749e3eba734c3f6af790')")
      }

      public override fun dropAllTables(connection: SQLiteConnection) {
        // Only the two entity tables are dropped; room_master_table is left in place.
        connection.execSQL("DROP TABLE IF EXISTS `photo_metadata`")
        connection.execSQL("DROP TABLE IF EXISTS `location_cache`")
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onOpen(connection: SQLiteConnection) {
        // Runs on every open, so change notifications for both tables are wired to the live
        // connection.
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection) {
        // Runs before any migration step touches the tables.
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      public override fun onValidateSchema(connection: SQLiteConnection):
          RoomOpenDelegate.ValidationResult {
        // Each Column is (name, type, notNull, primaryKeyPosition, default, origin). A position of
        // 0 means not part of the key, and 1 and up give the column's place in the key.
        val _columnsPhotoMetadata: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsPhotoMetadata.put("imageId", TableInfo.Column("imageId", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPhotoMetadata.put("title", TableInfo.Column("title", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPhotoMetadata.put("description", TableInfo.Column("description", "TEXT", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        // notNull is true here because tags is declared TEXT NOT NULL in createAllTables.
        _columnsPhotoMetadata.put("tags", TableInfo.Column("tags", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPhotoMetadata.put("dateTaken", TableInfo.Column("dateTaken", "INTEGER", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPhotoMetadata.put("cameraMake", TableInfo.Column("cameraMake", "TEXT", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPhotoMetadata.put("cameraModel", TableInfo.Column("cameraModel", "TEXT", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPhotoMetadata.put("lensModel", TableInfo.Column("lensModel", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPhotoMetadata.put("cameraLabel", TableInfo.Column("cameraLabel", "TEXT", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPhotoMetadata.put("copyright", TableInfo.Column("copyright", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPhotoMetadata.put("userComment", TableInfo.Column("userComment", "TEXT", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPhotoMetadata.put("fNumberLabel", TableInfo.Column("fNumberLabel", "TEXT", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPhotoMetadata.put("shutterLabel", TableInfo.Column("shutterLabel", "TEXT", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPhotoMetadata.put("iso", TableInfo.Column("iso", "INTEGER", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPhotoMetadata.put("focalLengthMm", TableInfo.Column("focalLengthMm", "REAL", false,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPhotoMetadata.put("focalLength35mmEq", TableInfo.Column("focalLength35mmEq",
            "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPhotoMetadata.put("exposureCompensationEv",
            TableInfo.Column("exposureCompensationEv", "REAL", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPhotoMetadata.put("flashFired", TableInfo.Column("flashFired", "INTEGER", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPhotoMetadata.put("exposureProgram", TableInfo.Column("exposureProgram", "TEXT",
            false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPhotoMetadata.put("meteringMode", TableInfo.Column("meteringMode", "TEXT", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPhotoMetadata.put("whiteBalance", TableInfo.Column("whiteBalance", "TEXT", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPhotoMetadata.put("widthPx", TableInfo.Column("widthPx", "INTEGER", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPhotoMetadata.put("heightPx", TableInfo.Column("heightPx", "INTEGER", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPhotoMetadata.put("latitude", TableInfo.Column("latitude", "REAL", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPhotoMetadata.put("longitude", TableInfo.Column("longitude", "REAL", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPhotoMetadata.put("altitudeM", TableInfo.Column("altitudeM", "REAL", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPhotoMetadata.put("rating", TableInfo.Column("rating", "INTEGER", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPhotoMetadata.put("label", TableInfo.Column("label", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysPhotoMetadata: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesPhotoMetadata: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoPhotoMetadata: TableInfo = TableInfo("photo_metadata", _columnsPhotoMetadata,
            _foreignKeysPhotoMetadata, _indicesPhotoMetadata)
        // Reads the table's real columns, foreign keys and indices from the connection, and
        // equals() compares them with the expected layout, which has no foreign keys or indices.
        val _existingPhotoMetadata: TableInfo = TableInfo.read(connection, "photo_metadata")
        // A mismatch returns an invalid result whose message shows the expected and found layouts,
        // and location_cache is not checked.
        if (!_infoPhotoMetadata.equals(_existingPhotoMetadata)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |photo_metadata(com.bravazo.sharedlibrary.database.PhotoMetadata).
              | Expected:
              |""".trimMargin() + _infoPhotoMetadata + """
              |
              | Found:
              |""".trimMargin() + _existingPhotoMetadata)
        }
        val _columnsLocationCache: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // Positions 1 and 2 follow the order in PRIMARY KEY(`key`, `locale`), and validation fails
        // if that order differs.
        _columnsLocationCache.put("key", TableInfo.Column("key", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsLocationCache.put("locale", TableInfo.Column("locale", "TEXT", true, 2, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsLocationCache.put("lat", TableInfo.Column("lat", "REAL", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsLocationCache.put("lon", TableInfo.Column("lon", "REAL", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsLocationCache.put("shortLabel", TableInfo.Column("shortLabel", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLocationCache.put("longLabel", TableInfo.Column("longLabel", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsLocationCache.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysLocationCache: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesLocationCache: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoLocationCache: TableInfo = TableInfo("location_cache", _columnsLocationCache,
            _foreignKeysLocationCache, _indicesLocationCache)
        val _existingLocationCache: TableInfo = TableInfo.read(connection, "location_cache")
        if (!_infoLocationCache.equals(_existingLocationCache)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |location_cache(com.bravazo.sharedlibrary.database.LocationCache).
              | Expected:
              |""".trimMargin() + _infoLocationCache + """
              |
              | Found:
              |""".trimMargin() + _existingLocationCache)
        }
        // Reached only when both tables match exactly.
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  /**
   * Both tables are tracked directly, with no shadow tables and no views.
   */
  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "photo_metadata",
        "location_cache")
  }

  /**
   * The false argument tells the clear that there are no foreign keys, consistent with the empty
   * foreign-key sets in validation.
   */
  public override fun clearAllTables() {
    super.performClear(false, "photo_metadata", "location_cache")
  }

  /**
   * Lists, for each DAO, the converter classes it requires, so they can be checked against the
   * converters registered for this database.
   */
  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(PhotoMetadataDao::class, PhotoMetadataDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(LocationCacheDao::class, LocationCacheDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  /**
   * No auto-migration specs exist, so this set and the list below stay empty.
   */
  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>,
      AutoMigrationSpec>): List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * Both accessors return the single lazily built instance for this database object.
   */
  public override fun photoMetadataDao(): PhotoMetadataDao = _photoMetadataDao.value

  public override fun locationCacheDao(): LocationCacheDao = _locationCacheDao.value
}
