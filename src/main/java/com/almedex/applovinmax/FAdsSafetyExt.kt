/*
 * Guards that run a block and swallow failures, plus numeric conversions with fixed fallbacks for
 * empty, null or negative input. The guards catch Exception and three linkage errors, log the
 * message through LogManager and return nothing, so the block's result is discarded; any other
 * Error still propagates.
 */
package com.almedex.applovinmax

import android.text.TextUtils
import com.almedex.applovinmax.logs.LogManager
import java.math.BigDecimal
import kotlin.math.absoluteValue

public inline fun <R> trySafety(block: () -> R) {
    try {
        block()
    } catch (e: Exception) {
        LogManager.writeLogs("trySafety error: %s ", e.localizedMessage)
    } catch (e: NoSuchMethodError) {
        LogManager.writeLogs("trySafety error: %s ", e.localizedMessage)
    } catch (e: NoSuchFieldError) {
        LogManager.writeLogs("trySafety error: %s ", e.localizedMessage)
    } catch (e: NoClassDefFoundError) {
        LogManager.writeLogs("trySafety error: %s ", e.localizedMessage)
    }
}

/**
 * errorBlock runs before the log write, so if errorBlock throws, the log is skipped and its
 * exception escapes the guard.
 */
public inline fun <R> trySafetyWithFallback(block: () -> R, errorBlock: () -> R) {
    try {
        block()
    } catch (e: Exception) {
        errorBlock()
        LogManager.writeLogs("trySafety error: %s ", e.localizedMessage)
    } catch (e: NoSuchMethodError) {
        errorBlock()
        LogManager.writeLogs("trySafety error: %s ", e.localizedMessage)
    } catch (e: NoSuchFieldError) {
        errorBlock()
        LogManager.writeLogs("trySafety error: %s ", e.localizedMessage)
    } catch (e: NoClassDefFoundError) {
        errorBlock()
        LogManager.writeLogs("trySafety error: %s ", e.localizedMessage)
    }
}

/**
 * An empty string gives zero; any other text goes straight to BigDecimal, so blank or non-numeric
 * text throws NumberFormatException.
 */
fun String.toBigDecimalIfNotEmpty(): BigDecimal {
    return if (!TextUtils.isEmpty(this)) {
        BigDecimal(this)
    } else BigDecimal.ZERO
}

public fun Double.absDouble(): Double {
    return if (this < 0) this.absoluteValue else this
}

/**
 * A null receiver gives "0"; otherwise the decimal text of the value, e.g. 0.1 gives "0.1".
 */
public fun Double?.toSafeString(): String {
    return this?.toBigDecimal()?.toString() ?: "0"
}

public fun Long.absLong(): Long {
    return if (this < 0) this.absoluteValue else this
}
