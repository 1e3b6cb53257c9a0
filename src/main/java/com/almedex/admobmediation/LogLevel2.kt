/*
 * Three log levels ranked by value: DEBUG 1, DEFAULT 2, IMPORTANT 3.
 */
package com.almedex.admobmediation

internal enum class LogLevel2(val value: Int) {
    DEBUG(1),
    DEFAULT(2),
    IMPORTANT(3)
}
