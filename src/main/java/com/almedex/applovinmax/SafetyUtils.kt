/*
 * Helpers that run a block so that failures are logged instead of thrown, plus number and string
 * conversions through BigDecimal. runSafely catches Exception and three linkage errors, and lets
 * every other Error through.
 */
package com.almedex.applovinmax

import android.text.TextUtils
import java.math.BigDecimal
import logging.DebugLog



/**
 * A null value gives "0". BigDecimal.valueOf goes through Double.toString, so 1.0E-5 prints as
 * 0.00001 with no exponent.
 */
internal fun Double?.toPlainString() = this?.let { BigDecimal.valueOf(it).toPlainString() } ?: "0"

/**
 * An empty string gives ZERO. Other text that is not a number makes the BigDecimal constructor
 * throw NumberFormatException.
 */
internal fun String.toBigDecimal(): BigDecimal =
    if (TextUtils.isEmpty(this)) BigDecimal.ZERO else BigDecimal(this)

@Synchronized
internal fun <R> runSafely(run: () -> R) {
    try {
        run.invoke()
    } catch (e: Exception) {
        DebugLog.writeLog(
            "trySafety error: %s ", e.localizedMessage
        )
    } catch (e: NoSuchMethodError) {
        DebugLog.writeLog(
            "trySafety error: %s ", e.localizedMessage
        )
    } catch (e: NoSuchFieldError) {
        DebugLog.writeLog(
            "trySafety error: %s ", e.localizedMessage
        )
    } catch (noDefError: NoClassDefFoundError) {
        DebugLog.writeLog(
            "trySafety error: %s ", noDefError.localizedMessage
        )
    }
}

/**
 * The fallback runs before the log is written. An exception thrown by the fallback itself is not
 * caught here.
 */
internal fun <R> runSafelyWithFallback(card: () -> R, fallback: () -> R) {
    try {
        card.invoke()
    } catch (e: Exception) {
        fallback.invoke()
        DebugLog.writeLog(
            "trySafety error: %s ", e.localizedMessage
        )
    } catch (e: NoSuchMethodError) {
        fallback.invoke()
        DebugLog.writeLog(
            "trySafety error: %s ", e.localizedMessage
        )
    } catch (e: NoSuchFieldError) {
        fallback.invoke()
        DebugLog.writeLog(
            "trySafety error: %s ", e.localizedMessage
        )
    } catch (noDef: NoClassDefFoundError) {
        fallback.invoke()
        DebugLog.writeLog(
            "trySafety error: %s ", noDef.localizedMessage
        )
    }
}
