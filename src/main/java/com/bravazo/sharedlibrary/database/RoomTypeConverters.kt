/*
 * Room calls these to turn a list of strings and a Date into column values and back; a null date
 * or timestamp maps to null.
 */
package com.bravazo.sharedlibrary.database

import androidx.room.TypeConverter
import org.json.JSONArray
import java.util.Date

/**
 * The column forms of PhotoMetadata's tags and date: the tags as a JSON array of strings (so a tag
 * may hold commas), the date as epoch milliseconds.
 */
class RoomTypeConverters {
    @TypeConverter
    fun fromList(list: List<String>): String = JSONArray(list).toString()

    /** Text that is no JSON array reads as no tags. */
    @TypeConverter
    fun fromString(value: String): List<String> {
        // Example: ["a,b","c"] gives two tags, while plain a,b is no array and gives none.
        val array = try { JSONArray(value) } catch (_: Exception) { return emptyList() }
        return (0 until array.length()).map { array.optString(it) }
    }

    @TypeConverter
    fun dateToTimestamp(date: Date?): Long? = date?.time

    @TypeConverter
    fun fromTimestamp(value: Long?): Date? = value?.let { Date(it) }
}
