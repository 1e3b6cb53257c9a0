/*
 * Top-level helpers for the package: logging and time conversions that forward to FAdsUtils and
 * FAdsTimeUtils, string-to-number parsing that treats empty input as zero, and wrappers that run a
 * block and log what it throws instead of letting it escape. The wrappers discard the block's
 * result and return Unit.
 */
package com.lanbezo.admobmediation

import android.text.TextUtils
import com.lanbezo.admobmediation.reporting.FAdsUserReporting
import java.math.BigDecimal

/** Extension functions */

fun logIfDebug(message: String) = FAdsUtils.logIfDebug(message)

// Time extensions over FAdsTimeUtils
fun Double.millisFromSeconds(multiplier: Int = FAdsTimeUtils.MILLIS_PER_SECOND): Long = FAdsTimeUtils.millis(this, multiplier)

/**
 * Conversions and sign checks happen in FAdsTimeUtils; these only forward the receiver.
 */
fun Double.secondsToMillis(): Long = FAdsTimeUtils.secondsToMillis(this)

fun Double.isPositiveSeconds(): Boolean = FAdsTimeUtils.isPositiveSeconds(this)

fun Double.isNonNegativeSeconds(): Boolean = FAdsTimeUtils.isNonNegativeSeconds(this)

fun Long.isNonNegativeMillis(): Boolean = FAdsTimeUtils.isNonNegativeMillis(this)

// String extensions
fun String.toDoubleOrZero() = if (TextUtils.isEmpty(this))
    0.0
else
    this.toDouble()

fun String.toBigDecimalSafe(): BigDecimal {
    return if (TextUtils.isEmpty(this))
        BigDecimal.ZERO
    else
        BigDecimal(this)
}

// Map extensions
inline fun <K, V> Map<out K, V>.getOrDefaultValue(key: K, defaultValue: V?): V? =
    if (containsKey(key))
        get(key) ?: defaultValue
    else
        defaultValue

// try-catch helpers

inline fun <R> runSafely(block: () -> R) {
    // Catches Exception plus three linkage errors raised when a class or member is absent at run
    // time; any other Error still propagates.
    try {
        block()
    } catch (e: Exception) {
        logIfDebug("trySafety error: ${e.localizedMessage?.toString()}")
    } catch (e: NoSuchMethodError) {
        logIfDebug("trySafety error: ${e.localizedMessage?.toString()}")
    } catch (e: NoSuchFieldError) {
        logIfDebug("trySafety error: ${e.localizedMessage?.toString()}")
    } catch (e: NoClassDefFoundError) {
        logIfDebug("trySafety error: ${e.localizedMessage?.toString()}")
    }
}

/**
 * Unlike runSafely, the final Throwable catch swallows every error, logging it prefixed with
 * startMsgError.
 */
inline fun <R> runSafelyWithLabel(startMsgError: String, block: () -> R) {
    try {
        block()
    } catch (e: NoSuchMethodError) {
        logIfDebug("$startMsgError: ${e.localizedMessage?.toString()}")
    } catch (e: NoSuchFieldError) {
        logIfDebug("$startMsgError: ${e.localizedMessage?.toString()}")
    } catch (e: NoClassDefFoundError) {
        logIfDebug("$startMsgError: ${e.localizedMessage?.toString()}")
    } catch (th: Throwable) {
        logIfDebug("$startMsgError: ${th.localizedMessage?.toString()}")
    }
}

/**
 * Callable only on a FAdsUserReporting receiver; catches the same set as runSafely.
 */
inline fun <R, T : FAdsUserReporting> T.runThreadSafely(block: () -> R) {
    try {
        block()
    } catch (e: Exception) {
        logIfDebug("tryThreadSafety error: ${e.localizedMessage}")
    } catch (e: NoSuchMethodError) {
        logIfDebug("tryThreadSafety error: ${e.localizedMessage}")
    } catch (e: NoSuchFieldError) {
        logIfDebug("tryThreadSafety error: ${e.localizedMessage}")
    } catch (e: NoClassDefFoundError) {
        logIfDebug("tryThreadSafety error: ${e.localizedMessage}")
    }
}

// try-catch with fallback: errorBlock is executed if block fails

inline fun <R> runWithFallback(block: () -> R, errorBlock: () -> R) {
    try {
        block()
    } catch (e: Exception) {
        // errorBlock runs before the log line; if it throws, nothing is logged and its exception
        // propagates.
        errorBlock()
        logIfDebug("trySafety error: ${e.localizedMessage}")
    } catch (e: NoSuchMethodError) {
        errorBlock()
        logIfDebug("trySafety error: ${e.localizedMessage}")
    } catch (e: NoSuchFieldError) {
        errorBlock()
        logIfDebug("trySafety error: ${e.localizedMessage}")
    } catch (e: NoClassDefFoundError) {
        errorBlock()
        logIfDebug("trySafety error: ${e.localizedMessage}")
    }
}

@Synchronized
inline fun <T> T?.acceptIfNotNull(consumer: ValueConsumer<T>) {
    // A null receiver skips the consumer entirely.
    if (this != null) {
        consumer.accept(this)
    }
}

inline fun <T> List<T>.forEachIfNotEmpty(action: (T) -> Unit) {
    if (this.isNotEmpty()) {
        this.forEach(action)
    }
}
