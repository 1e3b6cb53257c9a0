package com.lanbezo.applovinmax

/**
 * The ANR watcher's saved time: the read gives Long.MIN_VALUE when there is no file or it can't
 * be read, so only a real time (above zero) tells of an ANR.
 */
object AnrTimestamps {
    fun isValid(timestamp: Long) = timestamp > 0
}
