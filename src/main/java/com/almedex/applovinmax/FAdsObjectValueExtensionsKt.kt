/*
 * Converts strings and longs to BigDecimal, falling back to zero when parsing fails, and
 * multiplies a BigDecimal by 100 to turn a fraction into a percent.
 */
package com.almedex.applovinmax

import java.math.BigDecimal
import java.math.RoundingMode

/**
 * A malformed string such as "abc" gives zero instead of throwing.
 */
fun String.toBigDecimalOrDefault(): BigDecimal = try {
    BigDecimal(this)
} catch (e: NumberFormatException) {
    BigDecimal.ZERO
}

fun BigDecimal.convertToPercent(): BigDecimal = try {
    this.multiply(BigDecimal(100))
} catch (e: NumberFormatException) {
    BigDecimal.ZERO
}

fun Long.toBigDecimalRoundModeOrDefault(
    newScale: Int = 2,
    roundingMode: RoundingMode = RoundingMode.HALF_EVEN
): BigDecimal = try {
    BigDecimal(this).setScale(newScale, roundingMode)
} catch (e: NumberFormatException) {
    BigDecimal.ZERO.setScale(newScale, roundingMode)
}
