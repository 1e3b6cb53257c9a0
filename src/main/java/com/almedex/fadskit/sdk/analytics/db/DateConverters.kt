/*
 * Room type converters that store java.util.Date as yyyy-MM-dd text and read it back.
 */
package com.almedex.fadskit.sdk.analytics.db

import androidx.room.TypeConverter
import com.almedex.fadskit.sdk.common.convertDateToString
import com.almedex.fadskit.sdk.common.parseDate
import java.util.Date

/**
 * Класс, конвертирует дату для БД
 */
internal object DateConverters {
    /**
     * Time of day is dropped, so every timestamp on one calendar day becomes the same string and
     * compares equal in queries.
     */
    private const val format = "yyyy-MM-dd"

    @JvmStatic
    @TypeConverter
    fun transformDateToString(date: Date): String = format.convertDateToString(date)

    @JvmStatic
    @TypeConverter
    fun convertStringToDate(date: String?): Date {
        return if (date != null) {
            // A null or unparseable value falls back to the current moment rather than failing the
            // read.
            val parsedDate = format.parseDate(date) ?: Date()
            parsedDate
        } else {
            Date()
        }
    }
}
