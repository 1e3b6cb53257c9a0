/*
 * Sign checks for Long and Double treating zero as valid; NaN gives false.
 */
package com.almedex.admobmediation

internal fun Long.isPositiveValueOrZero(): Boolean {
    return this >= 0L
}

internal fun Double.isPositiveValueOrZero(): Boolean {
    return this >= 0.0
}
