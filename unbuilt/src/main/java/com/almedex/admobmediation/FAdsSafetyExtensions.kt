/*
 * Runs blocks while catching exceptions and the class-linkage errors NoSuchMethodError,
 * NoSuchFieldError and NoClassDefFoundError, logging them through logDebug instead of rethrowing.
 * The same file also holds a null-tolerant map lookup, parsing that treats empty text as zero, and
 * null and empty guards. The try helpers discard the block's return value, so they only serve side
 * effects. They differ in which throwables they catch and in whether a fallback block runs.
 */
package com.almedex.admobmediation

import android.text.TextUtils
import com.almedex.admobmediation.reporting.FAdsReporter
import java.math.BigDecimal

internal inline fun <reified K, reified V> Map<out K, V>.getOrDefaultValue(
    key: K,
    default: V?
): V? {
    // Returns default both when the key is absent and when it maps to null, since the elvis
    // operator cannot tell the two cases apart.
    return this[key] ?: default
}

/**
 * Only empty strings become zero; blank or other non-numeric text still throws
 * NumberFormatException from the parse, in both this function and the BigDecimal one below.
 */
internal inline fun String.toDoubleSafe(): Double = if (TextUtils.isEmpty(this)) 0.0 else this.toDouble()
internal inline fun String.toBigDecimalSafe() = if (TextUtils.isEmpty(this)) BigDecimal.ZERO else BigDecimal(this)

internal inline fun <R> trySafely(block: () -> R) {
    try {
        // Errors other than the three linkage errors, such as OutOfMemoryError, are not caught and
        // propagate to the caller.
        block()
    } catch (t: Exception) {
        logDebug("trySafety error: ${t.localizedMessage}")
    } catch (error: NoSuchMethodError) {
        logDebug("trySafety error: ${error.localizedMessage}")
    } catch (error: java.lang.NoSuchFieldError) {
        logDebug("trySafety error: ${error.localizedMessage}")
    } catch (error: java.lang.NoClassDefFoundError) {
        logDebug("trySafety error: ${error.localizedMessage}")
    }
}

internal inline fun <R> tryWithMessage(startMsgError: String, block: () -> R) {
    try {
        // The final Throwable clause catches everything, so unlike trySafely no failure escapes,
        // and every clause logs the same text under the caller's prefix.
        block()
    } catch (error: NoSuchMethodError) {
        logDebug("$startMsgError: ${error.localizedMessage}")
    } catch (error: java.lang.NoSuchFieldError) {
        logDebug("$startMsgError: ${error.localizedMessage}")
    } catch (error: java.lang.NoClassDefFoundError) {
        logDebug("$startMsgError: ${error.localizedMessage}")
    } catch (throwable: Throwable) {
        logDebug("$startMsgError: ${throwable.localizedMessage}")
    }
}

internal infix fun <R, T : FAdsReporter> T.trySafelyOnThread(block: () -> R) {
    try {
        block()
    } catch (t: Exception) {
        logDebug("tryThreadSafety error: ${t.localizedMessage}")
    } catch (error: NoSuchMethodError) {
        logDebug("tryThreadSafety error: ${error.localizedMessage}")
    } catch (error: java.lang.NoSuchFieldError) {
        logDebug("tryThreadSafety error: ${error.localizedMessage}")
    } catch (error: java.lang.NoClassDefFoundError) {
        logDebug("tryThreadSafety error: ${error.localizedMessage}")
    }
}

internal inline fun <R> tryWithFallback(block: () -> R, errorBlock: () -> R) {
    try {
        block()
    } catch (t: Exception) {
        // errorBlock runs before logging, so if it throws, the log line is skipped and its
        // exception propagates out of the catch.
        errorBlock()
        logDebug("trySafety error: ${t.localizedMessage}")
    } catch (error: NoSuchMethodError) {
        errorBlock()
        logDebug("trySafety error: ${error.localizedMessage}")
    } catch (error: java.lang.NoSuchFieldError) {
        errorBlock()
        logDebug("trySafety error: ${error.localizedMessage}")
    } catch (error: java.lang.NoClassDefFoundError) {
        errorBlock()
        logDebug("trySafety error: ${error.localizedMessage}")
    }
}

/**
 * Calls [consumer] with the value if it is not null.
 *
 * @param T type of checked value
 */
@Synchronized
internal inline infix fun <T> T?.ifNotNull(consumer: FAdsConsumer<T>) {
    if (this != null) {
        consumer.accept(this)
    }
}

internal inline fun <T> List<T>.forEachItem(action: (T) -> Unit) {
    if (this.isEmpty()) return
    for (element in this) {
        action(element)
    }
}
