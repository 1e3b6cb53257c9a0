/*
 * Wraps Calendar, SimpleDateFormat and TimeUnit behind DateTimeManager, turning every caught
 * exception into a log entry plus a fallback: the current time for dates and calendars, 0 for
 * durations and false for comparisons. All methods except formatDate synchronize on the instance.
 * The Date-taking helpers build their Calendars through currentDate(), so they use the default
 * time zone. Both getTimeWithDeltaDifference overloads change the Date passed in rather than
 * working on a copy.
 */
package com.almedex.fadskit.sdk.common.system

import com.almedex.fadskit.sdk.common.DateTimeUtils
import com.almedex.fadskit.sdk.logs.LogManager
import com.almedex.fadskit.sdk.logs.LogMessages
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

class DateTimeManagerImpl(private val locale: Locale, private val systemClock: ISystemClock) : DateTimeManager {
    @Synchronized
    override fun currentDate(): Calendar = Calendar.getInstance()

    /**
     * Round-trips the date through its string form, so fields absent from the pattern are dropped:
     * with "yyyy-MM-dd", 14:35 on some day comes back as midnight of that day in the default time
     * zone. Parsing goes through parseDate, so text the pattern cannot read back yields the
     * current time, as does any exception here.
     */
    override fun formatDate(pattern: String, date: Date): Date {
        return try {
            LogManager.log(LogMessages.PARSING_DATE_OK.text, pattern, date)
            val value = SimpleDateFormat(pattern, locale).format(date)
            parseDate(pattern, value)
        } catch (e: Exception) {
            LogManager.log(LogMessages.PARSING_DATE_ERROR.text, e.localizedMessage ?: "")
            Date()
        }
    }

    /**
     * Reads the injected clock rather than Calendar.
     */
    @Synchronized
    override fun getTimeInMillis() = systemClock.elapsedRealTime

    /**
     * Sets date1 to date2's instant and returns that same mutated object with the original gap.
     * For date1 = 10000 ms and date2 = 4000 ms, the interval is 6000 and date1 becomes 4000. The
     * fallback pair carries a zero gap.
     */
    @Synchronized
    override fun getTimeWithDeltaDifference(date1: Date, date2: Date): Pair<Date, Long> {
        return try {
            val interval = date1.time - date2.time
            date1.time -= interval
            LogManager.log(LogMessages.PARSING_TIME_WITH_DELTA_DATE1_MINUS_DATE2.text, interval)
            LogManager.log(LogMessages.PARSING_TIME_AFTER_PARSING.text, date1.toString(),
                    date2.toString())
            Pair(date1, interval)
        } catch (e: Exception) {
            LogManager.log(LogMessages.PARSING_DATE_ERROR.text, e.localizedMessage
                    ?: "")
            Pair(date1, 0L)
        }
    }

    /**
     * True only when day of month, month and year all match in default-zone calendars. Time of day
     * is ignored, and any exception gives false.
     */
    @Synchronized
    override fun isDateTheSameCurrentYYmmDD(date: Date, date1: Date): Boolean {
        try {
            val firstCalendar = currentDate()
            firstCalendar.time = date
            val secondCalendar = currentDate()
            secondCalendar.time = date1

            if (firstCalendar.get(Calendar.DAY_OF_MONTH) == secondCalendar.get(Calendar.DAY_OF_MONTH)
                    && firstCalendar.get(Calendar.YEAR) == secondCalendar.get(Calendar.YEAR)
                    && firstCalendar.get(Calendar.MONTH) == secondCalendar.get(Calendar.MONTH)
            ) {
                return true
            }
        } catch (e: Exception) {
            LogManager.log(LogMessages.PARSING_DATE_ERROR.text, e.localizedMessage
                    ?: "")
        }
        return false
    }

    /**
     * Compares instants, so equal calendars give false here and in isFirstDateBeforeSecond.
     */
    @Synchronized
    override fun isFirstDateAfterSecond(calendar1: Calendar, calendar2: Calendar): Boolean {
        return try {
            calendar1.after(calendar2)
        } catch (e: Exception) {
            LogManager.log(LogMessages.PARSING_CALENDAR_DATE_ERROR.text, e.localizedMessage)
            false
        }
    }

    @Synchronized
    override fun isFirstDateBeforeSecond(calendar1: Calendar, calendar2: Calendar): Boolean {
        return try {
            calendar1.before(calendar2)
        } catch (e: Exception) {
            LogManager.log(LogMessages.PARSING_CALENDAR_DATE_ERROR.text, e.localizedMessage)
            false
        }
    }

    @Synchronized
    override fun millisecondsToSeconds(milliseconds: Long, scaleMode: Int): Double {
        return DateTimeUtils.millisecondsToSeconds(milliseconds, scaleMode)
    }

    /**
     * TimeUnit saturates at Long.MAX_VALUE or Long.MIN_VALUE on overflow instead of throwing, so
     * the 0 fallback covers other failures only.
     */
    @Synchronized
    override fun minutesToMillisec(minutes: Long): Long {
        return try {
            TimeUnit.MINUTES.toMillis(minutes)
        } catch (error: Exception) {
            LogManager.log(LogMessages.PARSING_DATE_ERROR.text, error.localizedMessage
                    ?: "")
            0
        }
    }

    /**
     * Unparsable text throws into the catch. Both that and a null result fall back to the current
     * time, so callers cannot tell a failure from now.
     */
    @Synchronized
    override fun parseDate(pattern: String, date: String): Date {
        return try {
            SimpleDateFormat(pattern, locale).parse(date) ?: Date()
        } catch (e: Exception) {
            LogManager.log(LogMessages.PARSING_CONFIG_DATE_ERROR.text, e.localizedMessage)
            Date()
        }
    }

    /**
     * The Long is narrowed to Int before adding, so values beyond the Int range wrap. For example,
     * 3600 moves the calendar one hour ahead of now.
     */
    @Synchronized
    override fun secondsPlusDate(seconds: Long): Calendar {
        return try {
            val now = currentDate()
            now.add(Calendar.SECOND, seconds.toInt())
            now
        } catch (error: Exception) {
            LogManager.log(LogMessages.PARSING_DATE_ERROR.text, error.localizedMessage)
            currentDate()
        }
    }

    @Synchronized
    override fun secondsToMillisec(seconds: Long): Long {
        return try {
            TimeUnit.SECONDS.toMillis(seconds)
        } catch (error: Exception) {
            LogManager.log(LogMessages.PARSING_DATE_ERROR.text, error.localizedMessage
                    ?: "")
            0
        }
    }

    @Synchronized
    override fun currentDate(time: Long): Calendar {
        return try {
            currentDate().also { it.timeInMillis = time }
        } catch (e: Exception) {
            LogManager.log(LogMessages.PARSING_DATE_ERROR.text, e.localizedMessage ?: "")
            currentDate()
        }
    }

    @Synchronized
    override fun isFirstDateBeforeSecond(date1: Date, date2: Date): Boolean {
        return try {
            val first = currentDate()
            val second = currentDate()
            first.time = date1
            second.time = date2
            first.before(second)
        } catch (e: Exception) {
            LogManager.log(LogMessages.PARSING_CALENDAR_DATE_ERROR.text, e.localizedMessage)
            false
        }
    }

    /**
     * If setting the time fails, the calendar keeps the current time.
     */
    @Synchronized
    override fun parseDate(millisec: Long): Calendar {
        val now = currentDate()
        try {
            now.timeInMillis = millisec
        } catch (e: Exception) {
            LogManager.log(LogMessages.PARSING_DATE_ERROR.text, e.localizedMessage)
        }
        return now
    }

    /**
     * Shifts date1 back by delta in place and returns the same instance: 10000 ms with delta 6000
     * becomes 4000, and a negative delta moves it forward.
     */
    @Synchronized
    override fun getTimeWithDeltaDifference(date1: Date, delta: Long): Date {
        return try {
            val dateToWait = date1
            dateToWait.time -= delta
            dateToWait
        } catch (e: Exception) {
            LogManager.log(LogMessages.PARSING_DATE_ERROR.text, e.localizedMessage
                    ?: "")
            date1
        }
    }
}
