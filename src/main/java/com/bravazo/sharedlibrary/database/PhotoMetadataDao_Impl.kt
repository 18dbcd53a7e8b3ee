/*
 * Stores and loads PhotoMetadata rows in the photo_metadata table through a RoomDatabase. It
 * offers an insert-or-update save, a lookup by imageId, a delete by imageId and a delete-all. The
 * constructor builds one upsert adapter whose insert and update halves bind the same 28 entity
 * fields to numbered SQL placeholders. Both halves convert tags and dateTaken with a shared
 * RoomTypeConverters instance and store the flash flag as 0 or 1. getMetadata runs the other way:
 * it finds each column by name, turns SQL NULL back into Kotlin null and applies the reverse
 * converters before building the entity. Every public method gets its connection through
 * performBlocking, with writes marked to run in a transaction and the read marked read-only, and
 * each statement a method prepares itself is closed in a finally block.
 */
package com.bravazo.sharedlibrary.database

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.EntityUpsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performBlocking
import androidx.sqlite.SQLiteStatement
import java.util.Date
import kotlin.reflect.KClass

/**
 * Implements PhotoMetadataDao on the RoomDatabase passed to the constructor. All properties are
 * vals set once at construction, so the same instance serves every call, and all database work is
 * handed to performBlocking with that database.
 */
@Suppress("UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "RemoveRedundantQualifierName")
public class PhotoMetadataDao_Impl(
  __db: RoomDatabase,
) : PhotoMetadataDao {
  /**
   * Kept so each public method can pass it to performBlocking, which supplies the connection the
   * statements run on; it is assigned in init from the constructor parameter of the same name.
   */
  private val __db: RoomDatabase

  /**
   * One converter instance is shared by the insert binder, the update binder and getMetadata. That
   * way tags and dateTaken are written and read back through matching pairs of conversions:
   * fromList with fromString, and dateToTimestamp with fromTimestamp.
   */
  private val __roomTypeConverters: RoomTypeConverters =RoomTypeConverters()

  /**
   * Built once in init and reused by every saveMetadata call. Its insert and update halves must
   * stay in step with getMetadata's column lookups, since all three name the same 28 columns of
   * photo_metadata.
   */
  private val __upsertAdapterOfPhotoMetadata: EntityUpsertAdapter<PhotoMetadata>
  /**
   * Kotlin runs property initializers and init blocks in declaration order, so
   * __roomTypeConverters above already exists when the binders below capture it; moving that field
   * below this block would leave the binders seeing an uninitialized converter.
   */
  init {
    // The constructor parameter shadows the property, so this this-qualified assignment is what
    // actually stores the database for later calls.
    this.__db = __db
    // Room's upsert adapter first runs the INSERT below. If that fails on a unique-key conflict,
    // it falls back to the UPDATE with the same entity, so saving an imageId that already exists
    // overwrites that row instead of throwing.
    this.__upsertAdapterOfPhotoMetadata = EntityUpsertAdapter<PhotoMetadata>(object : EntityInsertAdapter<PhotoMetadata>() {
      // Column order fixes placeholder numbering: the nth listed column receives whatever bind
      // puts at index n. Adding or reordering a column therefore means changing this list, the
      // placeholder count and every bind index together. For example, cameraMake is sixth here, so
      // bind writes it at index 6.
      protected override fun createQuery(): String = "INSERT INTO `photo_metadata` (`imageId`,`title`,`description`,`tags`,`dateTaken`,`cameraMake`,`cameraModel`,`lensModel`,`cameraLabel`,`copyright`,`userComment`,`fNumberLabel`,`shutterLabel`,`iso`,`focalLengthMm`,`focalLength35mmEq`,`exposureCompensationEv`,`flashFired`,`exposureProgram`,`meteringMode`,`whiteBalance`,`widthPx`,`heightPx`,`latitude`,`longitude`,`altitudeM`,`rating`,`label`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // Walks the entity in column order. Each nullable field is either bound with the setter for
      // its SQLite type or explicitly bound as NULL, so a null Kotlin value is stored as SQL NULL.
      protected override fun bind(statement: SQLiteStatement, entity: PhotoMetadata) {
        // imageId is non-null and is bound without a null branch; it is also the value the UPDATE
        // half later matches rows on.
        statement.bindText(1, entity.imageId)
        val _tmpTitle: String? = entity.title
        if (_tmpTitle == null) {
          statement.bindNull(2)
        } else {
          statement.bindText(2, _tmpTitle)
        }
        val _tmpDescription: String? = entity.description
        if (_tmpDescription == null) {
          statement.bindNull(3)
        } else {
          statement.bindText(3, _tmpDescription)
        }
        // tags has no null branch: the list always goes through fromList and is stored as text,
        // which getMetadata reverses with fromString.
        statement.bindText(4, __roomTypeConverters.fromList(entity.tags))
        val _tmpDateTaken: Date? = entity.dateTaken
        // The Date is converted to a Long before the null check, so the column is bound as NULL
        // whenever the converter returns null, not only when the Date itself is null.
        val _tmp: Long? = __roomTypeConverters.dateToTimestamp(_tmpDateTaken)
        if (_tmp == null) {
          statement.bindNull(5)
        } else {
          statement.bindLong(5, _tmp)
        }
        val _tmpCameraMake: String? = entity.cameraMake
        if (_tmpCameraMake == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, _tmpCameraMake)
        }
        val _tmpCameraModel: String? = entity.cameraModel
        if (_tmpCameraModel == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmpCameraModel)
        }
        val _tmpLensModel: String? = entity.lensModel
        if (_tmpLensModel == null) {
          statement.bindNull(8)
        } else {
          statement.bindText(8, _tmpLensModel)
        }
        val _tmpCameraLabel: String? = entity.cameraLabel
        if (_tmpCameraLabel == null) {
          statement.bindNull(9)
        } else {
          statement.bindText(9, _tmpCameraLabel)
        }
        val _tmpCopyright: String? = entity.copyright
        if (_tmpCopyright == null) {
          statement.bindNull(10)
        } else {
          statement.bindText(10, _tmpCopyright)
        }
        val _tmpUserComment: String? = entity.userComment
        if (_tmpUserComment == null) {
          statement.bindNull(11)
        } else {
          statement.bindText(11, _tmpUserComment)
        }
        val _tmpFNumberLabel: String? = entity.fNumberLabel
        if (_tmpFNumberLabel == null) {
          statement.bindNull(12)
        } else {
          statement.bindText(12, _tmpFNumberLabel)
        }
        val _tmpShutterLabel: String? = entity.shutterLabel
        if (_tmpShutterLabel == null) {
          statement.bindNull(13)
        } else {
          statement.bindText(13, _tmpShutterLabel)
        }
        // Int fields are bound through bindLong after toLong; getMetadata narrows them back with
        // toInt when reading.
        val _tmpIso: Int? = entity.iso
        if (_tmpIso == null) {
          statement.bindNull(14)
        } else {
          statement.bindLong(14, _tmpIso.toLong())
        }
        val _tmpFocalLengthMm: Double? = entity.focalLengthMm
        if (_tmpFocalLengthMm == null) {
          statement.bindNull(15)
        } else {
          statement.bindDouble(15, _tmpFocalLengthMm)
        }
        val _tmpFocalLength35mmEq: Int? = entity.focalLength35mmEq
        if (_tmpFocalLength35mmEq == null) {
          statement.bindNull(16)
        } else {
          statement.bindLong(16, _tmpFocalLength35mmEq.toLong())
        }
        val _tmpExposureCompensationEv: Double? = entity.exposureCompensationEv
        if (_tmpExposureCompensationEv == null) {
          statement.bindNull(17)
        } else {
          statement.bindDouble(17, _tmpExposureCompensationEv)
        }
        val _tmp_1: Int?
        val _tmpFlashFired: Boolean? = entity.flashFired
        // Booleans are stored as integers: true becomes 1 and false becomes 0. A null flag stays
        // null and is bound as NULL below.
        _tmp_1 = _tmpFlashFired?.let { if (it) 1 else 0 }
        if (_tmp_1 == null) {
          statement.bindNull(18)
        } else {
          statement.bindLong(18, _tmp_1.toLong())
        }
        val _tmpExposureProgram: String? = entity.exposureProgram
        if (_tmpExposureProgram == null) {
          statement.bindNull(19)
        } else {
          statement.bindText(19, _tmpExposureProgram)
        }
        val _tmpMeteringMode: String? = entity.meteringMode
        if (_tmpMeteringMode == null) {
          statement.bindNull(20)
        } else {
          statement.bindText(20, _tmpMeteringMode)
        }
        val _tmpWhiteBalance: String? = entity.whiteBalance
        if (_tmpWhiteBalance == null) {
          statement.bindNull(21)
        } else {
          statement.bindText(21, _tmpWhiteBalance)
        }
        val _tmpWidthPx: Int? = entity.widthPx
        if (_tmpWidthPx == null) {
          statement.bindNull(22)
        } else {
          statement.bindLong(22, _tmpWidthPx.toLong())
        }
        val _tmpHeightPx: Int? = entity.heightPx
        if (_tmpHeightPx == null) {
          statement.bindNull(23)
        } else {
          statement.bindLong(23, _tmpHeightPx.toLong())
        }
        val _tmpLatitude: Double? = entity.latitude
        if (_tmpLatitude == null) {
          statement.bindNull(24)
        } else {
          statement.bindDouble(24, _tmpLatitude)
        }
        val _tmpLongitude: Double? = entity.longitude
        if (_tmpLongitude == null) {
          statement.bindNull(25)
        } else {
          statement.bindDouble(25, _tmpLongitude)
        }
        val _tmpAltitudeM: Double? = entity.altitudeM
        if (_tmpAltitudeM == null) {
          statement.bindNull(26)
        } else {
          statement.bindDouble(26, _tmpAltitudeM)
        }
        val _tmpRating: Int? = entity.rating
        if (_tmpRating == null) {
          statement.bindNull(27)
          } else {
          statement.bindLong(27, _tmpRating.toLong())
        }
        val _tmpLabel: String? = entity.label
        if (_tmpLabel == null) {
          statement.bindNull(28)
          } else {
          statement.bindText(28, _tmpLabel)
        }
      }
    }, object : EntityDeleteOrUpdateAdapter<PhotoMetadata>() {
      // Uses the same 28 columns as the INSERT plus a 29th placeholder for the WHERE clause. The
      // SET list includes imageId itself, so that column is rewritten with the very value it is
      // matched on.
      protected override fun createQuery(): String = "UPDATE `photo_metadata` SET `imageId` = ?,`title` = ?,`description` = ?,`tags` = ?,`dateTaken` = ?,`cameraMake` = ?,`cameraModel` = ?,`lensModel` = ?,`cameraLabel` = ?,`copyright` = ?,`userComment` = ?,`fNumberLabel` = ?,`shutterLabel` = ?,`iso` = ?,`focalLengthMm` = ?,`focalLength35mmEq` = ?,`exposureCompensationEv` = ?,`flashFired` = ?,`exposureProgram` = ?,`meteringMode` = ?,`whiteBalance` = ?,`widthPx` = ?,`heightPx` = ?,`latitude` = ?,`longitude` = ?,`altitudeM` = ?,`rating` = ?,`label` = ? WHERE `imageId` = ?"

      // Binds indices 1 to 28 exactly as the insert binder does. Any change to one binder must be
      // mirrored in the other, or rows saved through the update path would differ from rows saved
      // through the insert path.
      protected override fun bind(statement: SQLiteStatement, entity: PhotoMetadata) {
        statement.bindText(1, entity.imageId)
        val _tmpTitle: String? = entity.title
        if (_tmpTitle == null) {
          statement.bindNull(2)
        } else {
          statement.bindText(2, _tmpTitle)
        }
        val _tmpDescription: String? = entity.description
        if (_tmpDescription == null) {
          statement.bindNull(3)
        } else {
          statement.bindText(3, _tmpDescription)
        }
        statement.bindText(4, __roomTypeConverters.fromList(entity.tags))
        val _tmpDateTaken: Date? = entity.dateTaken
        val _tmp: Long? = __roomTypeConverters.dateToTimestamp(_tmpDateTaken)
        if (_tmp == null) {
          statement.bindNull(5)
        } else {
          statement.bindLong(5, _tmp)
        }
        val _tmpCameraMake: String? = entity.cameraMake
        if (_tmpCameraMake == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, _tmpCameraMake)
        }
        val _tmpCameraModel: String? = entity.cameraModel
        if (_tmpCameraModel == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmpCameraModel)
        }
        val _tmpLensModel: String? = entity.lensModel
        if (_tmpLensModel == null) {
          statement.bindNull(8)
        } else {
          statement.bindText(8, _tmpLensModel)
        }
        val _tmpCameraLabel: String? = entity.cameraLabel
        if (_tmpCameraLabel == null) {
          statement.bindNull(9)
        } else {
          statement.bindText(9, _tmpCameraLabel)
        }
        val _tmpCopyright: String? = entity.copyright
        if (_tmpCopyright == null) {
          statement.bindNull(10)
        } else {
          statement.bindText(10, _tmpCopyright)
        }
        val _tmpUserComment: String? = entity.userComment
        if (_tmpUserComment == null) {
          statement.bindNull(11)
        } else {
          statement.bindText(11, _tmpUserComment)
        }
        val _tmpFNumberLabel: String? = entity.fNumberLabel
        if (_tmpFNumberLabel == null) {
          statement.bindNull(12)
        } else {
          statement.bindText(12, _tmpFNumberLabel)
        }
        val _tmpShutterLabel: String? = entity.shutterLabel
        if (_tmpShutterLabel == null) {
          statement.bindNull(13)
        } else {
          statement.bindText(13, _tmpShutterLabel)
        }
        val _tmpIso: Int? = entity.iso
        if (_tmpIso == null) {
          statement.bindNull(14)
        } else {
          statement.bindLong(14, _tmpIso.toLong())
        }
        val _tmpFocalLengthMm: Double? = entity.focalLengthMm
        if (_tmpFocalLengthMm == null) {
          statement.bindNull(15)
        } else {
          statement.bindDouble(15, _tmpFocalLengthMm)
        }
        val _tmpFocalLength35mmEq: Int? = entity.focalLength35mmEq
        if (_tmpFocalLength35mmEq == null) {
          statement.bindNull(16)
        } else {
          statement.bindLong(16, _tmpFocalLength35mmEq.toLong())
        }
        val _tmpExposureCompensationEv: Double? = entity.exposureCompensationEv
        if (_tmpExposureCompensationEv == null) {
          statement.bindNull(17)
        } else {
          statement.bindDouble(17, _tmpExposureCompensationEv)
        }
        val _tmp_1: Int?
        val _tmpFlashFired: Boolean? = entity.flashFired
        _tmp_1 = _tmpFlashFired?.let { if (it) 1 else 0 }
        if (_tmp_1 == null) {
          statement.bindNull(18)
        } else {
          statement.bindLong(18, _tmp_1.toLong())
        }
        val _tmpExposureProgram: String? = entity.exposureProgram
        if (_tmpExposureProgram == null) {
          statement.bindNull(19)
        } else {
          statement.bindText(19, _tmpExposureProgram)
        }
        val _tmpMeteringMode: String? = entity.meteringMode
        if (_tmpMeteringMode == null) {
          statement.bindNull(20)
        } else {
          statement.bindText(20, _tmpMeteringMode)
        }
        val _tmpWhiteBalance: String? = entity.whiteBalance
        if (_tmpWhiteBalance == null) {
          statement.bindNull(21)
        } else {
          statement.bindText(21, _tmpWhiteBalance)
        }
        val _tmpWidthPx: Int? = entity.widthPx
        if (_tmpWidthPx == null) {
          statement.bindNull(22)
        } else {
          statement.bindLong(22, _tmpWidthPx.toLong())
        }
        val _tmpHeightPx: Int? = entity.heightPx
        if (_tmpHeightPx == null) {
          statement.bindNull(23)
        } else {
          statement.bindLong(23, _tmpHeightPx.toLong())
        }
        val _tmpLatitude: Double? = entity.latitude
        if (_tmpLatitude == null) {
          statement.bindNull(24)
        } else {
          statement.bindDouble(24, _tmpLatitude)
        }
        val _tmpLongitude: Double? = entity.longitude
        if (_tmpLongitude == null) {
          statement.bindNull(25)
        } else {
          statement.bindDouble(25, _tmpLongitude)
        }
        val _tmpAltitudeM: Double? = entity.altitudeM
        if (_tmpAltitudeM == null) {
          statement.bindNull(26)
        } else {
          statement.bindDouble(26, _tmpAltitudeM)
        }
        val _tmpRating: Int? = entity.rating
        if (_tmpRating == null) {
          statement.bindNull(27)
          } else {
          statement.bindLong(27, _tmpRating.toLong())
        }
        val _tmpLabel: String? = entity.label
        if (_tmpLabel == null) {
          statement.bindNull(28)
          } else {
          statement.bindText(28, _tmpLabel)
        }
        // Index 29 feeds WHERE imageId = ? with the entity's own key. For example, saving an
        // entity with imageId "img1" that already exists runs SET imageId = "img1", ... WHERE
        // imageId = "img1", updating that one row in place.
        statement.bindText(29, entity.imageId)
      }
    })
  }

  /**
   * Passes isReadOnly false and inTransaction true, so the insert attempt and any fallback update
   * run inside one write transaction on a single connection. The call blocks the calling thread
   * until it finishes.
   */
  public override fun saveMetadata(metadata: PhotoMetadata): Unit = performBlocking(__db, false, true) { _connection ->
    __upsertAdapterOfPhotoMetadata.upsert(_connection, metadata)
  }

  /**
   * Returns the row whose imageId equals the argument, or null when no row matches.
   */
  public override fun getMetadata(imageId: String): PhotoMetadata? {
    val _sql: String = "SELECT * FROM photo_metadata WHERE imageId = ?"
    // Passes isReadOnly true and inTransaction false, since the single SELECT writes nothing; the
    // lambda's value becomes the method's return value.
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // try/finally makes sure the prepared statement is closed even if binding, a column lookup
      // or a conversion throws.
      try {
        var _argIndex: Int = 1
        // SQLite parameters are numbered from 1, so the query's only placeholder is index 1.
        _stmt.bindText(_argIndex, imageId)
        // Columns are found by name in the SELECT * result rather than by fixed position, so the
        // table's column order does not matter. A missing column makes getColumnIndexOrThrow throw
        // before any row is read.
        val _columnIndexOfImageId: Int = getColumnIndexOrThrow(_stmt, "imageId")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfDescription: Int = getColumnIndexOrThrow(_stmt, "description")
        val _columnIndexOfTags: Int = getColumnIndexOrThrow(_stmt, "tags")
        val _columnIndexOfDateTaken: Int = getColumnIndexOrThrow(_stmt, "dateTaken")
        val _columnIndexOfCameraMake: Int = getColumnIndexOrThrow(_stmt, "cameraMake")
        val _columnIndexOfCameraModel: Int = getColumnIndexOrThrow(_stmt, "cameraModel")
        val _columnIndexOfLensModel: Int = getColumnIndexOrThrow(_stmt, "lensModel")
        val _columnIndexOfCameraLabel: Int = getColumnIndexOrThrow(_stmt, "cameraLabel")
        val _columnIndexOfCopyright: Int = getColumnIndexOrThrow(_stmt, "copyright")
        val _columnIndexOfUserComment: Int = getColumnIndexOrThrow(_stmt, "userComment")
        val _columnIndexOfFNumberLabel: Int = getColumnIndexOrThrow(_stmt, "fNumberLabel")
        val _columnIndexOfShutterLabel: Int = getColumnIndexOrThrow(_stmt, "shutterLabel")
        val _columnIndexOfIso: Int = getColumnIndexOrThrow(_stmt, "iso")
        val _columnIndexOfFocalLengthMm: Int = getColumnIndexOrThrow(_stmt, "focalLengthMm")
        val _columnIndexOfFocalLength35mmEq: Int = getColumnIndexOrThrow(_stmt, "focalLength35mmEq")
        val _columnIndexOfExposureCompensationEv: Int = getColumnIndexOrThrow(_stmt, "exposureCompensationEv")
        val _columnIndexOfFlashFired: Int = getColumnIndexOrThrow(_stmt, "flashFired")
        val _columnIndexOfExposureProgram: Int = getColumnIndexOrThrow(_stmt, "exposureProgram")
        val _columnIndexOfMeteringMode: Int = getColumnIndexOrThrow(_stmt, "meteringMode")
        val _columnIndexOfWhiteBalance: Int = getColumnIndexOrThrow(_stmt, "whiteBalance")
        val _columnIndexOfWidthPx: Int = getColumnIndexOrThrow(_stmt, "widthPx")
        val _columnIndexOfHeightPx: Int = getColumnIndexOrThrow(_stmt, "heightPx")
        val _columnIndexOfLatitude: Int = getColumnIndexOrThrow(_stmt, "latitude")
        val _columnIndexOfLongitude: Int = getColumnIndexOrThrow(_stmt, "longitude")
        val _columnIndexOfAltitudeM: Int = getColumnIndexOrThrow(_stmt, "altitudeM")
        val _columnIndexOfRating: Int = getColumnIndexOrThrow(_stmt, "rating")
        val _columnIndexOfLabel: Int = getColumnIndexOrThrow(_stmt, "label")
        // Only the first row is read. step returning false means no match and yields null, and any
        // further rows are never stepped to.
        val _result: PhotoMetadata?
        if (_stmt.step()) {
          val _tmpImageId: String
          // imageId and tags are read without an isNull check, which matches the binders always
          // writing non-null values for them.
          _tmpImageId = _stmt.getText(_columnIndexOfImageId)
          val _tmpTitle: String?
          if (_stmt.isNull(_columnIndexOfTitle)) {
            _tmpTitle = null
          } else {
            _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          }
          val _tmpDescription: String?
          if (_stmt.isNull(_columnIndexOfDescription)) {
            _tmpDescription = null
          } else {
            _tmpDescription = _stmt.getText(_columnIndexOfDescription)
          }
          val _tmpTags: List<String>
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfTags)
          // fromString reverses the fromList conversion the binders used, turning the stored text
          // back into the tag list.
          _tmpTags = __roomTypeConverters.fromString(_tmp)
          val _tmpDateTaken: Date?
          val _tmp_1: Long?
          if (_stmt.isNull(_columnIndexOfDateTaken)) {
            _tmp_1 = null
          } else {
            _tmp_1 = _stmt.getLong(_columnIndexOfDateTaken)
          }
          // fromTimestamp receives null for a NULL column and the stored Long otherwise, mirroring
          // dateToTimestamp on the write side.
          _tmpDateTaken = __roomTypeConverters.fromTimestamp(_tmp_1)
          val _tmpCameraMake: String?
          if (_stmt.isNull(_columnIndexOfCameraMake)) {
            _tmpCameraMake = null
          } else {
            _tmpCameraMake = _stmt.getText(_columnIndexOfCameraMake)
          }
          val _tmpCameraModel: String?
          if (_stmt.isNull(_columnIndexOfCameraModel)) {
            _tmpCameraModel = null
          } else {
            _tmpCameraModel = _stmt.getText(_columnIndexOfCameraModel)
          }
          val _tmpLensModel: String?
          if (_stmt.isNull(_columnIndexOfLensModel)) {
            _tmpLensModel = null
          } else {
            _tmpLensModel = _stmt.getText(_columnIndexOfLensModel)
          }
          val _tmpCameraLabel: String?
          if (_stmt.isNull(_columnIndexOfCameraLabel)) {
            _tmpCameraLabel = null
          } else {
            _tmpCameraLabel = _stmt.getText(_columnIndexOfCameraLabel)
          }
          val _tmpCopyright: String?
          if (_stmt.isNull(_columnIndexOfCopyright)) {
            _tmpCopyright = null
          } else {
            _tmpCopyright = _stmt.getText(_columnIndexOfCopyright)
          }
          val _tmpUserComment: String?
          if (_stmt.isNull(_columnIndexOfUserComment)) {
            _tmpUserComment = null
          } else {
            _tmpUserComment = _stmt.getText(_columnIndexOfUserComment)
          }
          val _tmpFNumberLabel: String?
          if (_stmt.isNull(_columnIndexOfFNumberLabel)) {
            _tmpFNumberLabel = null
          } else {
            _tmpFNumberLabel = _stmt.getText(_columnIndexOfFNumberLabel)
          }
          val _tmpShutterLabel: String?
          if (_stmt.isNull(_columnIndexOfShutterLabel)) {
            _tmpShutterLabel = null
          } else {
            _tmpShutterLabel = _stmt.getText(_columnIndexOfShutterLabel)
          }
          val _tmpIso: Int?
          if (_stmt.isNull(_columnIndexOfIso)) {
            _tmpIso = null
          } else {
            // SQLite integers come back as Long and are narrowed with toInt to fit the entity's
            // Int? type. focalLength35mmEq, widthPx, heightPx and rating follow the same pattern.
            _tmpIso = _stmt.getLong(_columnIndexOfIso).toInt()
          }
          val _tmpFocalLengthMm: Double?
          if (_stmt.isNull(_columnIndexOfFocalLengthMm)) {
            _tmpFocalLengthMm = null
          } else {
            _tmpFocalLengthMm = _stmt.getDouble(_columnIndexOfFocalLengthMm)
          }
          val _tmpFocalLength35mmEq: Int?
          if (_stmt.isNull(_columnIndexOfFocalLength35mmEq)) {
            _tmpFocalLength35mmEq = null
          } else {
            _tmpFocalLength35mmEq = _stmt.getLong(_columnIndexOfFocalLength35mmEq).toInt()
          }
          val _tmpExposureCompensationEv: Double?
          if (_stmt.isNull(_columnIndexOfExposureCompensationEv)) {
            _tmpExposureCompensationEv = null
          } else {
            _tmpExposureCompensationEv = _stmt.getDouble(_columnIndexOfExposureCompensationEv)
          }
          val _tmpFlashFired: Boolean?
          val _tmp_2: Int?
          if (_stmt.isNull(_columnIndexOfFlashFired)) {
            _tmp_2 = null
          } else {
            _tmp_2 = _stmt.getLong(_columnIndexOfFlashFired).toInt()
          }
          // Reverses the 0/1 encoding: 0 gives false and any other integer gives true, so a stored
          // 2 also reads as true. NULL stays null.
          _tmpFlashFired = _tmp_2?.let { it != 0 }
          val _tmpExposureProgram: String?
          if (_stmt.isNull(_columnIndexOfExposureProgram)) {
            _tmpExposureProgram = null
          } else {
            _tmpExposureProgram = _stmt.getText(_columnIndexOfExposureProgram)
          }
          val _tmpMeteringMode: String?
          if (_stmt.isNull(_columnIndexOfMeteringMode)) {
            _tmpMeteringMode = null
          } else {
            _tmpMeteringMode = _stmt.getText(_columnIndexOfMeteringMode)
          }
          val _tmpWhiteBalance: String?
          if (_stmt.isNull(_columnIndexOfWhiteBalance)) {
            _tmpWhiteBalance = null
          } else {
            _tmpWhiteBalance = _stmt.getText(_columnIndexOfWhiteBalance)
          }
          val _tmpWidthPx: Int?
          if (_stmt.isNull(_columnIndexOfWidthPx)) {
            _tmpWidthPx = null
          } else {
            _tmpWidthPx = _stmt.getLong(_columnIndexOfWidthPx).toInt()
          }
          val _tmpHeightPx: Int?
          if (_stmt.isNull(_columnIndexOfHeightPx)) {
            _tmpHeightPx = null
          } else {
            _tmpHeightPx = _stmt.getLong(_columnIndexOfHeightPx).toInt()
          }
          val _tmpLatitude: Double?
          if (_stmt.isNull(_columnIndexOfLatitude)) {
            _tmpLatitude = null
          } else {
            _tmpLatitude = _stmt.getDouble(_columnIndexOfLatitude)
          }
          val _tmpLongitude: Double?
          if (_stmt.isNull(_columnIndexOfLongitude)) {
            _tmpLongitude = null
          } else {
            _tmpLongitude = _stmt.getDouble(_columnIndexOfLongitude)
          }
          val _tmpAltitudeM: Double?
          if (_stmt.isNull(_columnIndexOfAltitudeM)) {
            _tmpAltitudeM = null
          } else {
            _tmpAltitudeM = _stmt.getDouble(_columnIndexOfAltitudeM)
          }
          val _tmpRating: Int?
          if (_stmt.isNull(_columnIndexOfRating)) {
            _tmpRating = null
          } else {
            _tmpRating = _stmt.getLong(_columnIndexOfRating).toInt()
          }
          val _tmpLabel: String?
          if (_stmt.isNull(_columnIndexOfLabel)) {
            _tmpLabel = null
          } else {
            _tmpLabel = _stmt.getText(_columnIndexOfLabel)
          }
          // Named arguments pass each decoded value to its matching parameter, so the order of
          // this call does not need to follow the column order.
          _result = PhotoMetadata(imageId = _tmpImageId,title = _tmpTitle,description = _tmpDescription,tags = _tmpTags,dateTaken = _tmpDateTaken,cameraMake = _tmpCameraMake,cameraModel = _tmpCameraModel,lensModel = _tmpLensModel,cameraLabel = _tmpCameraLabel,copyright = _tmpCopyright,userComment = _tmpUserComment,fNumberLabel = _tmpFNumberLabel,shutterLabel = _tmpShutterLabel,iso = _tmpIso,focalLengthMm = _tmpFocalLengthMm,focalLength35mmEq = _tmpFocalLength35mmEq,exposureCompensationEv = _tmpExposureCompensationEv,flashFired = _tmpFlashFired,exposureProgram = _tmpExposureProgram,meteringMode = _tmpMeteringMode,whiteBalance = _tmpWhiteBalance,widthPx = _tmpWidthPx,heightPx = _tmpHeightPx,latitude = _tmpLatitude,longitude = _tmpLongitude,altitudeM = _tmpAltitudeM,rating = _tmpRating,label = _tmpLabel)
        } else {
          _result = null
        }
        // This is the value of the try block and therefore of the performBlocking lambda; the
        // finally block still runs before it is returned.
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes the row with the given imageId. If no row matches, the statement affects zero rows and
   * the method returns normally.
   */
  public override fun deleteMetadata(imageId: String) {
    val _sql: String = "DELETE FROM photo_metadata WHERE imageId = ?"
    // Runs as a write inside a transaction, with the same flags as saveMetadata.
    return performBlocking(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, imageId)
        // A DELETE yields no result rows, so a single step executes it; its Boolean result is not
        // used.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes every row of photo_metadata with one unconditional DELETE, also inside a write
   * transaction; on an empty table it changes nothing.
   */
  public override fun deleteAll() {
    val _sql: String = "DELETE FROM photo_metadata"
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
     * Returns an empty list, so this DAO names no converter classes to be supplied from outside;
     * RoomTypeConverters is instead constructed directly in its own field above.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
