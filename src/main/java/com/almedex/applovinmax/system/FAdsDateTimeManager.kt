/*
 * Declares date and time helpers: reading the current calendar and clock, resetting a time to the
 * start of a day, counting days between two timestamps, formatting with a pattern, and converting
 * days, minutes and seconds to milliseconds.
 */
package com.almedex.applovinmax.system

import java.util.Calendar

interface FAdsDateTimeManager {
    fun currentDate(): Calendar
    fun timeInMillis(): Long

    fun resetTimeToStartOfDay(millis: Long, calendar: Calendar)

    fun daysBetweenMillisecondsRoundedUp(currentTimeInMillis: Long, previousTimeInMillis: Long): Long

    fun formatDateViaDMMYYYY(time: Long, pattern: String): String
    fun formatDateViaDMMYYYY(calendar: Calendar, pattern: String): String

    fun toDate(milliseconds: Long): String?

    fun getTimeInMillisElapsedRealTime(): Long

    fun addDaysToDate(date: Long, interval: Long): Calendar?

    fun daysToMillis(days: Long): Long
    fun minutesToMilliSec(minutes: Long): Long
    fun secondsToMilliSec(seconds: Long): Long
}
