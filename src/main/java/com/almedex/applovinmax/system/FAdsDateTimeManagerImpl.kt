/*
 * Date and time helpers built on UTC Calendars in the English locale. currentDate makes a new
 * Calendar on each call, and the formatting, day-arithmetic and timestamp methods start from it,
 * so callers never share a mutable Calendar. Formatting and day addition run inside
 * trySafetyOrReturnNull, which logs a failure and yields null; the formatters turn that null into
 * an empty string. Elapsed time comes from the injected FAdsSystemClock, and unit conversions use
 * TimeUnit with a 0 fallback.
 */
package com.almedex.applovinmax.system

import androidx.annotation.VisibleForTesting

import com.almedex.applovinmax.logs.LogManager

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import kotlin.math.ceil

@VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
internal class FAdsDateTimeManagerImpl(private val systemClock: FAdsSystemClock) :
    FAdsDateTimeManager {

    /**
     * Used by currentDate and both formatters, so every Calendar and formatted string here is in
     * UTC.
     */
    private val defultTimeZone = TimeZone.getTimeZone("UTC")

    // Runs the block and logs any failure, returning null instead of throwing.
    private inline fun <T> trySafetyOrReturnNull(block: () -> T): T? =
        try {
            block()
        } catch (e: Exception) {
            LogManager.writeLogs("trySafetyOrReturnNull error: %s ", e.localizedMessage)
            null
        } catch (e: NoSuchMethodError) {
            LogManager.writeLogs("trySafetyOrReturnNull error: %s ", e.localizedMessage)
            null
        } catch (e: NoSuchFieldError) {
            LogManager.writeLogs("trySafetyOrReturnNull error: %s ", e.localizedMessage)
            null
        } catch (e: NoClassDefFoundError) {
            LogManager.writeLogs("trySafetyOrReturnNull error: %s ", e.localizedMessage)
            null
        } catch (e: AssertionError) {
            LogManager.writeLogs("trySafetyOrReturnNull error: %s", e.localizedMessage)
            null
        }

    @Synchronized
    override fun currentDate(): Calendar =
        Calendar.getInstance(defultTimeZone, Locale.ENGLISH)

    @Synchronized
    override fun formatDateViaDMMYYYY(date: Calendar, pattern: String): String =
        trySafetyOrReturnNull {
            // The formatter uses UTC, the calendars' zone. An invalid pattern throws, which ends
            // up as an empty string.
            SimpleDateFormat(pattern, Locale.ENGLISH).apply { timeZone = defultTimeZone }.format(date.time)
        } ?: ""

    @Synchronized
    override fun minutesToMilliSec(minutes: Long): Long =
        try {
            // TimeUnit saturates instead of overflowing, so huge inputs give Long.MAX_VALUE or
            // Long.MIN_VALUE; 5 minutes gives 300,000.
            TimeUnit.MINUTES.toMillis(minutes)
        } catch (e: Exception) {
            0L
        }

    @Synchronized
    override fun secondsToMilliSec(seconds: Long): Long =
        try {
            TimeUnit.SECONDS.toMillis(seconds)
        } catch (e: Exception) {
            0L
        }

    /**
     * Boot-relative milliseconds, which can't be compared with timeInMillis, since that is epoch
     * time.
     */
    @Synchronized
    override fun getTimeInMillisElapsedRealTime(): Long =
        systemClock.elapsedRealTime

    /**
     * Epoch milliseconds; the UTC zone changes how fields are read, not this value.
     */
    @Synchronized
    override fun timeInMillis(): Long =
        currentDate().timeInMillis

    /**
     * Same formatting rules as the Calendar overload: UTC, and an empty string on a bad pattern.
     */
    @Synchronized
    override fun formatDateViaDMMYYYY(millis: Long, pattern: String): String  {
       return trySafetyOrReturnNull {
            val simpleDateFormat = SimpleDateFormat(pattern, Locale.ENGLISH)
            simpleDateFormat.timeZone = defultTimeZone
            simpleDateFormat.format(currentDate().apply {
                timeInMillis = millis
            }.time)
        } ?: ""
    }
    /**
     * Plain multiplication, so 2 days gives 172,800,000.
     */
    @Synchronized
    override fun daysToMillis(days: Long): Long =
        days * ONE_DAY_IN_MILLIS_AFTER_EPOCH

    override fun addDaysToDate(dateMillis: Long, days: Long): Calendar? =
        trySafetyOrReturnNull {
            // Only large positive counts are capped at 10,000 days, so the positive side always
            // fits an Int; negative counts pass unchanged and move the date back.
            val adjustedDays = if (days < OVERFLOW_PROTECTION_DAYS) {
                days
            } else {
                OVERFLOW_PROTECTION_DAYS
            }

            // Example: dateMillis 129,600,000 (1.5 days after epoch) with days 2 is cut to
            // midnight 86,400,000, then becomes 259,200,000.
            currentDate().apply {
                timeInMillis = dateMillis
                set(Calendar.HOUR_OF_DAY, 0)
                set(Calendar.MINUTE, 0)
                set(Calendar.SECOND, 0)
                set(Calendar.MILLISECOND, 0)
                timeZone = defultTimeZone
                add(Calendar.DAY_OF_MONTH, adjustedDays.toInt())
            }
        }

    override fun daysBetweenMillisecondsRoundedUp(startMillis: Long, endMillis: Long): Long {
        // Both instants are cut to UTC midnight so that only the calendar dates count.
        val startCal = currentDate().apply {
            timeInMillis = startMillis
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }

        val endCal = currentDate().apply {
            timeInMillis = endMillis
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }

        val differenceMills = startCal.timeInMillis - endCal.timeInMillis
        val differenceDays = differenceMills / MILLIS_IN_A_DAY

        return ceil(differenceDays.toFloat()).toLong()
    }

    /**
     * Mutates the caller's calendar in place; midnight is taken in that calendar's own zone, which
     * need not be UTC.
     */
    override fun resetTimeToStartOfDay(millis: Long, calendar: Calendar) {
        calendar.timeInMillis = millis
        calendar.set(Calendar.HOUR_OF_DAY, 0)
        calendar.set(Calendar.MINUTE, 0)
        calendar.set(Calendar.SECOND, 0)
        calendar.set(Calendar.MILLISECOND, 0)
    }

    override fun toDate(millis: Long): String? {
        val now: Long = currentDate().timeInMillis
        // values below one day are treated as an offset back from now
        val time = if (millis < ONE_DAY_IN_MILLIS_AFTER_EPOCH) now - millis else millis

        // Date.toString renders in the JVM default zone, not UTC as the formatters do; millis
        // 60,000 gives the moment one minute before now.
        return trySafetyOrReturnNull { Date(time).toString() }
    }
}
