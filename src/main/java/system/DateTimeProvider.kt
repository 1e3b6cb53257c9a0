package system

import java.util.Calendar

/**
 * Dates and times for the banner's CTR protection; UtcDateTimeProvider gives them in UTC.
 */
interface DateTimeProvider : TimeProvider {
    fun now(): Long
    override fun currentTimeMillis(): Long = now()

    fun calendarNow(): Calendar

    fun formatTimestampWithPattern(timestamp: Long, pattern: String): String

    fun formatCalendar(date: Calendar, pattern: String): String

    fun diffMillis(current: Long, other: Long): Long

    fun formatTimestamp(timestamp: Long): String?

    fun buildCalendar(timestamp: Long, daysToAdd: Long): Calendar?

    fun setTimestamp(timestamp: Long, calendar: Calendar)
}
