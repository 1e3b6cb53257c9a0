/*
 * Contract for reading and storing a whole number of days.
 */
package com.almedex.admobmediation.usecases

interface DayCounter {
    fun getDays(): Int
    fun setDays(days: Int)
}
