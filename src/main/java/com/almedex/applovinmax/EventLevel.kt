/*
 * Event priority levels, each mapped to an integer value.
 */
package com.almedex.applovinmax

enum class EventLevel(private val level: Int) {
    DEBUG(1),
    DEFAULT(2),
    IMPORTANT(3);

    fun level(): Int {
        return level
    }
}
