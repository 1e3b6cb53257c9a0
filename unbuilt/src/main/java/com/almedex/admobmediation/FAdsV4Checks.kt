/*
 * Tests whether Double and Long values are zero or above; NaN fails.
 */
package com.almedex.admobmediation

internal class FAdsV4Checks {
    companion object {
        fun isNonNegative(value: Double): Boolean {
            return value >= 0.0
        }

        fun isNonNegative(value: Long): Boolean {
            return value >= 0L
        }
    }
}
