/*
 * Converts ad revenue doubles into rounded BigDecimal values and plain strings for reporting. Each
 * conversion runs inside a try block. On any exception it logs FORMAT_REVENUE_ERROR, sends an
 * "ad_assert" event built by AnalyticsFactoryEvents, and returns a zero fallback instead of
 * throwing. The two Double converters are synchronized on the MoneyManager object.
 */
package com.almedex.fadskit.sdk.common

import com.almedex.fadskit.sdk.analytics.AnalyticsFactoryEvents
import com.almedex.fadskit.sdk.analytics.FadsKitEventsManager
import com.almedex.fadskit.sdk.logs.LogManager
import com.almedex.fadskit.sdk.logs.LogMessages
import java.math.BigDecimal
import java.math.MathContext
import java.math.RoundingMode
import kotlin.math.abs

private const val ECPM_VALUE = 1000

object MoneyManager {

    @Synchronized
    @JvmStatic
    fun formatRevenueFromEcmpForUnit(
        revenue: Double
    ): BigDecimal {
        return try {
            val revenueString = revenue.toString()
            // Counts the digits after the decimal separator in the Double's text form; for
            // example, 2.5 gives 1, so the rounding precision becomes 4 significant digits.
            val decimalPartLength = revenueString.substring(
                revenueString.indexOf(if (revenueString.contains(".")) '.' else ',') + 1
            ).length
            // Dividing by ECPM_VALUE turns a per-thousand figure into a per-unit one, so 2.5
            // becomes 0.0025. That value fits in 4 significant digits, so HALF_EVEN rounding
            // leaves it unchanged before trailing zeros are stripped.
            BigDecimal.valueOf(
                revenue / ECPM_VALUE
            ).round(
                MathContext(
                    decimalPartLength + 3,
                    RoundingMode.HALF_EVEN
                )
            ).stripTrailingZeros()
        } catch (e: Exception) {
            LogManager.log(LogMessages.FORMAT_REVENUE_ERROR.text, e.localizedMessage)
            FadsKitEventsManager.sendFadsEvent(
                "ad_assert",
                AnalyticsFactoryEvents.fadsEventApAssertError(
                    this.javaClass.name,
                    null,
                    "${e.message.toStringWithColon()}${revenue}"
                ),
                2
            )
            // Fallback for failures such as NaN or infinite input, which BigDecimal.valueOf
            // rejects.
            BigDecimal(0.0)
        }
    }

    @Synchronized
    @JvmStatic
    fun revenueToString(revenue: Double): String {
        return try {
            // Drops the sign and rounds up to five decimals, so -0.123451 becomes 0.12346, and 2.0
            // becomes "2" after trailing zeros are stripped.
            val tempRevenue = BigDecimal.valueOf(abs(revenue))
                .setScale(5, RoundingMode.CEILING)
            tempRevenue.stripTrailingZeros().toPlainString()
        } catch (e: Exception) {
            LogManager.log(LogMessages.FORMAT_REVENUE_ERROR.text, e.localizedMessage)
            FadsKitEventsManager.sendFadsEvent(
                "ad_assert",
                AnalyticsFactoryEvents.fadsEventApAssertError(
                    this.javaClass.name,
                    null,
                    "${e.message.toStringWithColon()}sdkRevenueToString"
                ),
                2
            )
            "0.0"
        }
    }

    fun BigDecimal.tryToPlainString(): String {
        return try {
            this.toPlainString()
        } catch (e: Exception) {
            LogManager.log(LogMessages.FORMAT_REVENUE_ERROR.text, e.localizedMessage)
            // Here `this` is the BigDecimal receiver, so the reported class name is BigDecimal's,
            // not MoneyManager's.
            FadsKitEventsManager.sendFadsEvent(
                "ad_assert",
                AnalyticsFactoryEvents.fadsEventApAssertError(
                    this.javaClass.name,
                    null,
                    "${e.message.toStringWithColon()}${"0.0"}"
                ),
                2
            )

            "0.0"
        }
    }
}
