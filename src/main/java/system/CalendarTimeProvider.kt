/*
 * Reports current epoch milliseconds from a new English-locale Calendar created on each
 * synchronized call.
 */
package system

import java.util.Calendar
import java.util.Locale

class CalendarTimeProvider constructor(systemClock: Clock) : TimeProvider {

    @Synchronized
    override fun currentTimeMillis(): Long {
        return getCalendar().timeInMillis
    }

    @Synchronized
    fun getCalendar(): Calendar {
        return Calendar.getInstance(Locale.ENGLISH)
    }
}
