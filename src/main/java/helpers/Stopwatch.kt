/*
 * Holds start, end, lap and pause timestamps supplied by the caller and derives elapsed time from
 * them, with zero meaning unset. elapsedTime prefers the pause time, then the end time, then the
 * lap time.
 */
package helpers

import java.util.concurrent.atomic.AtomicLong
import kotlin.math.absoluteValue

class Stopwatch {

    private val startTime = AtomicLong()
    private val endTime = AtomicLong()
    private val lapTime = AtomicLong()
    private val pauseTime = AtomicLong()

    private val isEndUnset
        get() = getEndTime() == 0L

    private val isPauseUnset
        get() = getPauseTime() == 0L

    fun getLapTime() = lapTime.get()

    fun setLapTime(t: Long) = lapTime.set(t)

    fun elapsedTime(): Long {

        val currentTime = if (isPauseUnset) {
            if (isEndUnset) getLapTime() else getEndTime()
        } else {
            getPauseTime()
        }

        // The absolute value keeps the result non-negative even if the chosen time is before the
        // start. Example: start 1000, no pause or end, lap 1500 gives 500.
        return (currentTime - getStartTime()).absoluteValue
    }

    fun setEndTime(t: Long) = endTime.set(t)
    fun getEndTime(): Long = endTime.get()

    fun setStartTime(t: Long) = startTime.set(t)
    fun getStartTime(): Long = startTime.get()

    fun setPauseTime(t: Long) = pauseTime.set(t)
    fun getPauseTime(): Long = pauseTime.get()
}
