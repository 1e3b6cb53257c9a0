/*
 * Ranks events by importance, from DEBUG at 1 to IMPORTANT at 3.
 */
package com.almedex.admobmediation

enum class EventLevel (private val level: Int) {
    DEBUG(1),
    DEFAULT(2),
    IMPORTANT(3);

    fun level() = level
}
