package com.almedex.fadskit.sdk.common.system

import java.util.Calendar
import java.util.Date

/**
 * Date conversions and comparisons. In the implementation a failure is logged and mapped to a
 * fallback value (the current date, false or 0) instead of being thrown.
 */
interface DateTimeManager {
    /**
     * Convert milliseconds time to a Calendar for comparison logic
     * @param millisec - time in milliseconds
     * @return - Calendar set to the time from param [millisec]
     */
    fun parseDate(millisec: Long): Calendar

    /**
     * Convert fixed string date through pattern mask string into formatted date
     * @param pattern - pattern string
     * @param date - date string
     */
    fun parseDate(pattern: String, date: String): Date

    /**
     * Convert milliseconds to seconds in [Double] module 2
     * No need decimel zero in 3.00 Double
     * @param milliseconds
     * @param scaleMode [Int] -  decimal spaces in module
     * 2 - SCALE_2
     * @return Double scaled seconds  => 5000 millisecond = 5.00 seconds
     */
    fun millisecondsToSeconds(milliseconds: Long, scaleMode: Int = SCALE_2): Double

    /**
     * Convert seconds param to milliseconds long
     * @param seconds
     * @return - milliseond from seconds param
     */
    fun secondsToMillisec(seconds: Long): Long

    /**
     * Convert minutes parameter to millisecond Long
     * @param minutes time value in minutes
     * @return Long milliseconds from minutes param
     */
    fun minutesToMillisec(minutes: Long): Long

    /**
     * Shift [date1] back by its difference to [date2]
     * @return shifted [date1] and the difference in milliseconds
     */
    fun getTimeWithDeltaDifference(date1: Date, date2: Date): Pair<Date, Long>

    /**
     * Shift [date1] back by [delta] milliseconds
     */
    fun getTimeWithDeltaDifference(date1: Date, delta: Long): Date
    /**
     * Return Calendar model of parameter [time] from device
     * @param time time param in milliseconds long
     * @return Calendar
     */
    fun currentDate(time: Long): Calendar

    /**
     * Return current Calendar data
     */
    fun currentDate(): Calendar

    /**
     * Return elapsed real time from the system clock
     * @return Long time param
     */
    fun getTimeInMillis(): Long
    /**
     * format [date] date to [pattern] string pattern
     * @param pattern - pattern format date
     * @param date - target date
     * @return Date object within pattern format
     */
    fun formatDate(pattern: String, date: Date): Date

    /**
     * Set calendar datetime plus seconds value
     * @param seconds
     * @return calendar object with new datetime after adding seconds
     */
    fun secondsPlusDate(seconds: Long): Calendar

    /**
     * Compare two calendar object by time and day, month, year
     * @param calendar1 first instance
     * @param calendar2 second instance
     * @return true if [calendar1] is later than [calendar2] otherwise is false
     */
    fun isFirstDateAfterSecond(calendar1: Calendar, calendar2: Calendar): Boolean

    /**
     * Compare two calendar object by time and day, month, year
     * @param calendar1 first instance
     * @param calendar2 second instance
     * @return true if [calendar1] is earlier than [calendar2] otherwise is false
     */
    fun isFirstDateBeforeSecond(calendar1: Calendar, calendar2: Calendar): Boolean

    /**
     * Date overload of the Calendar comparison above. It is true only when date1 is strictly
     * earlier than date2, so equal dates give false.
     */
    fun isFirstDateBeforeSecond(date1: Date, date2: Date): Boolean

    /**
     * Compare to Date object and check if they have the same date parameter YYYY - MM - DD
     * @param date first Date instance
     * @param date1 second Date instance
     * @return true if dates are identically by YYYY MM DD provided
     */
    fun isDateTheSameCurrentYYmmDD(date: Date, date1: Date): Boolean
}
