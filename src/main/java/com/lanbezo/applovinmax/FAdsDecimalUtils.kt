/*
 * Turns a whole Long into a BigDecimal with a fixed number of decimal places. For example, 5 with
 * the default scale of 2 becomes 5.00, and a failure yields zero at that same scale.
 */
package com.lanbezo.applovinmax

import java.math.BigDecimal
import java.math.RoundingMode

abstract class FAdsDecimalUtils {

    companion object {
        @JvmStatic
        fun scaleToDecimal(
            value: Long,
            scale: Int = 2,
            roundingMode: RoundingMode = RoundingMode.HALF_EVEN
        ): BigDecimal {
            return try {
                BigDecimal(value).setScale(scale, roundingMode)
            } catch (exception: NumberFormatException) {
                BigDecimal.ZERO.setScale(scale, roundingMode)
            }
        }
    }
}
