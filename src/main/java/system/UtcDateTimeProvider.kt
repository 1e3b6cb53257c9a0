/*
 * Supplies the current time, calendars and formatted dates fixed to UTC with the English locale.
 * calendarNow builds a fresh UTC calendar on every call and the other methods start from it, so
 * callers never share a Calendar except the one they pass to setTimestamp. Several methods
 * truncate a timestamp to midnight UTC before working with it. The formatting and
 * calendar-building methods catch exceptions and linkage errors, log them, and return an empty
 * string or null instead of throwing.
 */
package system

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.math.ceil
import logging.Logger

class UtcDateTimeProvider(val systemClock: Clock) : DateTimeProvider {

    val timeZone: TimeZone = TimeZone.getTimeZone("UTC")

    /**
     * The synchronized methods each lock this provider instance; diffMillis, formatTimestamp,
     * buildCalendar and setTimestamp do not.
     */
    @Synchronized
    override fun now(): Long {
        // Epoch milliseconds do not depend on the calendar's zone, so this equals the current
        // system time in millis.
        return calendarNow().getTimeInMillis()
    }

    @Synchronized
    override fun calendarNow(): Calendar {
        return Calendar.getInstance(timeZone, Locale.ENGLISH)
    }

    @Synchronized
    override fun formatTimestampWithPattern(timestamp: Long, pattern: String): String {
        return try {
            // A new SimpleDateFormat is built on each call because instances are not thread-safe.
            // Its time zone is set to the calendar's zone, UTC.
            val dateFormat = SimpleDateFormat(pattern, Locale.ENGLISH)
            dateFormat.timeZone = timeZone
            val calendar = calendarNow()
            calendar.setTimeInMillis(timestamp)
            dateFormat.format(calendar.time)
        } catch (e: Exception) {
            // A pattern that SimpleDateFormat rejects throws IllegalArgumentException and lands
            // here, giving an empty string.
            Logger.printLog("trySafetyOrReturnNull error: %s ", e.localizedMessage)
            ""
        } catch (e: NoSuchMethodError) {
            Logger.printLog("trySafetyOrReturnNull error: %s ", e.localizedMessage)
            ""
        } catch (e: NoSuchFieldError) {
            Logger.printLog("trySafetyOrReturnNull error: %s ", e.localizedMessage)
            ""
        } catch (e: NoClassDefFoundError) {
            Logger.printLog("trySafetyOrReturnNull error: %s ", e.localizedMessage)
            ""
        } catch (e: AssertionError) {
            Logger.printLog("trySafetyOrReturnNull error: %s", e.localizedMessage)
            ""
        }
    }

    @Synchronized
    override fun formatCalendar(date: Calendar, pattern: String): String {
        return try {
            // Uses the zone of the passed calendar rather than UTC, so the text shows that
            // calendar's local wall time; a bad pattern yields an empty string.
            SimpleDateFormat(pattern, Locale.ENGLISH).apply { timeZone = date.timeZone }.format(date.time)
        } catch (e: Exception) {
            Logger.printLog("trySafetyOrReturnNull error: %s ", e.localizedMessage)
            ""
        } catch (e: NoSuchMethodError) {
            Logger.printLog("trySafetyOrReturnNull error: %s ", e.localizedMessage)
            ""
        } catch (e: NoSuchFieldError) {
            Logger.printLog("trySafetyOrReturnNull error: %s ", e.localizedMessage)
            ""
        } catch (e: NoClassDefFoundError) {
            Logger.printLog("trySafetyOrReturnNull error: %s ", e.localizedMessage)
            ""
        } catch (e: AssertionError) {
            Logger.printLog("trySafetyOrReturnNull error: %s", e.localizedMessage)
            ""
        }
    }

    override fun diffMillis(current: Long, other: Long): Long {
        val currentCalendar = calendarNow()
        currentCalendar.setTimeInMillis(current)
        // Truncating both values to UTC midnight makes the result count calendar-day boundaries,
        // not elapsed time.
        currentCalendar.set(Calendar.HOUR_OF_DAY, 0)
        currentCalendar.set(Calendar.MINUTE, 0)
        currentCalendar.set(Calendar.SECOND, 0)
        currentCalendar.set(Calendar.MILLISECOND, 0)

        val otherCalendar = calendarNow()
        otherCalendar.setTimeInMillis(other)
        otherCalendar.set(Calendar.HOUR_OF_DAY, 0)
        otherCalendar.set(Calendar.MINUTE, 0)
        otherCalendar.set(Calendar.SECOND, 0)
        otherCalendar.set(Calendar.MILLISECOND, 0)

        // Whole days between the two dates (integer division before the conversion)
        val diffInDays: Float = ((currentCalendar.getTimeInMillis() - otherCalendar.getTimeInMillis()) / 86400000L).toFloat()
        // Example: current 129600000 (1.5 days) becomes 86400000 and other 77760000 (0.9 days)
        // becomes 0, giving 1. If other is the later date, the result is negative.
        return ceil(diffInDays).toLong()
    }

    override fun formatTimestamp(timestamp: Long): String? {
        var time = timestamp
        var nowTimestamp = calendarNow().timeInMillis
        // Values under one day in milliseconds are taken as an offset back from now: 60000 becomes
        // the instant one minute ago.
        if (time < 86400000) {
            time = nowTimestamp - time
        }

        return try {
            // Date.toString renders in the JVM default time zone, not in UTC.
            Date(time).toString()
        } catch (e: Exception) {
            Logger.printLog("trySafetyOrReturnNull error: %s ", e.localizedMessage)
            null
        } catch (e: NoSuchMethodError) {
            Logger.printLog("trySafetyOrReturnNull error: %s ", e.localizedMessage)
            null
        } catch (e: NoSuchFieldError) {
            Logger.printLog("trySafetyOrReturnNull error: %s ", e.localizedMessage)
            null
        } catch (e: NoClassDefFoundError) {
            Logger.printLog("trySafetyOrReturnNull error: %s ", e.localizedMessage)
            null
        } catch (e: AssertionError) {
            Logger.printLog("trySafetyOrReturnNull error: %s", e.localizedMessage)
            null
        }
    }

    override fun buildCalendar(timestamp: Long, daysToAdd: Long): Calendar? {
        return try {
            // Caps the offset at 10000 days, so 20000 becomes 10000. Negative offsets pass through
            // and move the date back.
            val days = if (daysToAdd < 10000L) daysToAdd else 10000L
            val calendar = calendarNow()
            calendar.setTimeInMillis(timestamp)
            // Zeroes the time fields so the result is UTC midnight of the timestamp's day before
            // the days are added.
            calendar.set(Calendar.HOUR_OF_DAY, 0)
            calendar.set(Calendar.MINUTE, 0)
            calendar.set(Calendar.SECOND, 0)
            calendar.set(Calendar.MILLISECOND, 0)
            calendar.setTimeZone(timeZone)
            calendar.add(Calendar.DATE, days.toInt())
            calendar
        } catch (e: Exception) {
            Logger.printLog("trySafetyOrReturnNull error: %s ", e.localizedMessage)
            null
        } catch (e: NoSuchMethodError) {
            Logger.printLog("trySafetyOrReturnNull error: %s ", e.localizedMessage)
            null
        } catch (e: NoSuchFieldError) {
            Logger.printLog("trySafetyOrReturnNull error: %s ", e.localizedMessage)
            null
        } catch (e: NoClassDefFoundError) {
            Logger.printLog("trySafetyOrReturnNull error: %s ", e.localizedMessage)
            null
        } catch (e: AssertionError) {
            Logger.printLog("trySafetyOrReturnNull error: %s", e.localizedMessage)
            null
        }
    }

    /**
     * Mutates the caller's calendar and truncates to midnight in that calendar's own zone, which
     * need not be UTC.
     */
    override fun setTimestamp(timestamp: Long, calendar: Calendar) {
        calendar.setTimeInMillis(timestamp)
        calendar.set(Calendar.HOUR_OF_DAY, 0)
        calendar.set(Calendar.MINUTE, 0)
        calendar.set(Calendar.SECOND, 0)
        calendar.set(Calendar.MILLISECOND, 0)
    }
}
