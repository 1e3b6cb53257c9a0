/*
 * Converts a millisecond count to seconds truncated to a requested number of decimal places; on an
 * exception it sends an analytics event, writes a log entry and returns 0.0.
 */
package com.almedex.fadskit.sdk.common

import com.almedex.fadskit.sdk.analytics.AnalyticsFactoryEvents
import com.almedex.fadskit.sdk.analytics.FadsKitEventsManager
import com.almedex.fadskit.sdk.logs.LogManager
import com.almedex.fadskit.sdk.logs.LogMessages
import java.math.BigDecimal
import java.math.RoundingMode

/**
 * Class used to convert a millisecond into seconds
 * A negative value is bitwise inverted before the conversion.
 * */

object DateTimeUtils {

    @JvmStatic
    @Synchronized
    fun  millisecondsToSeconds(milliseconds: Long, scaleMode: Int): Double {
        return try {
            var timeInMilliseconds = milliseconds.toDouble()
            // A negative input is replaced by its bitwise complement, so -1500 becomes 1499, not
            // 1500.
            if(timeInMilliseconds < 0) {
                timeInMilliseconds = milliseconds.inv().toDouble()
            }
            // Truncates toward zero at scaleMode decimal places, so 1499 ms with scale 2 gives
            // 1.499 and then 1.49.
            BigDecimal.valueOf(timeInMilliseconds/1000).setScale(scaleMode, RoundingMode.DOWN).toDouble()
        } catch (e: Exception) {
            FadsKitEventsManager.sendFadsEvent(
                    "ad_assert", AnalyticsFactoryEvents.fadsEventApAssertError(
                    this@DateTimeUtils.javaClass.name,
                    null,
                    e.message.toStringWithColon() + milliseconds
            ), 2
            )
            LogManager.log(LogMessages.PARSING_DATE_ERROR.text, e.localizedMessage.orEmpty())
            0.0
        }
    }
}
