/*
 * Keeps a day count in memory and logs each new value as it is stored.
 */
package com.almedex.admobmediation.usecases

import com.almedex.admobmediation.logDebug

internal class DefaultDayCounter : DayCounter {
    /**
     * Stays -1 until setDays is first called.
     */
    private var days: Int = -1

    override fun getDays(): Int = days

    override fun setDays(days: Int) {
        logDebug("[Time-dependent feature] Set number of days: $days")
        this.days = days
    }
}
