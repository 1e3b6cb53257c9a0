/*
 * Internal helpers for null-aware map lookup, empty-as-zero number parsing, synchronized
 * null-checked callbacks, block runners that swallow failures, and a list loop that skips empty
 * lists.
 */
package com.almedex.admobmediation

import android.text.TextUtils
import java.math.BigDecimal

internal inline fun<K,V> Map<out K, V>.getOrDefaultIfPresent(key: K, defaultValue: V?): V? {
    // Gives defaultValue both when the key is absent and when it maps to null.
    return if (this.containsKey(key)) get(key) ?: defaultValue else defaultValue
}

internal inline fun String.toDoubleOrZero(): Double {
    return if (TextUtils.isEmpty(this)) 0.0 else toDouble()
}

internal inline fun String.toBigDecimalOrZero(): BigDecimal {
    return if (TextUtils.isEmpty(this)) BigDecimal.ZERO else BigDecimal(this)
}

/**
 * One lock is shared by all calls, so concurrent notifications run one at a time.
 */
@Synchronized
internal fun<T> notifyIfNotNull(value: T?, consumer: FAdsConsumer<T>) {
    if (value != null) consumer.accept(value)
}

/**
 * Logs and drops Exceptions and three linkage errors; other Errors propagate, and the block's
 * result is discarded.
 */
internal inline fun<R> runSafely(block: () -> R) {
    try {
        block()
    } catch (exception: Exception) {
        FAdsLogger.logDebug("trySafety error: " + exception.localizedMessage)
    } catch (error: NoSuchMethodError) {
        FAdsLogger.logDebug("trySafety error: " + error.localizedMessage)
    } catch (error: NoSuchFieldError) {
        FAdsLogger.logDebug("trySafety error: " + error.localizedMessage)
    } catch (error: NoClassDefFoundError) {
        FAdsLogger.logDebug("trySafety error: " + error.localizedMessage)
    }
}

/**
 * Also catches every other Throwable, so no failure escapes.
 */
internal inline fun<R> runSafelyWithLogging( startMsgError: String, block: () -> R) {
    try {
        block()
    } catch (error: NoSuchMethodError) {
        FAdsLogger.logDebug("$startMsgError: " + error.localizedMessage)
    } catch (error: NoSuchFieldError) {
        FAdsLogger.logDebug("$startMsgError: " + error.localizedMessage)
    } catch (error: NoClassDefFoundError) {
        FAdsLogger.logDebug("$startMsgError: " + error.localizedMessage)
    } catch (error: Throwable) {
        FAdsLogger.logDebug("$startMsgError: " + error.localizedMessage)
    }
}

internal inline fun<T> List<T>.forEachItem(action: (T) -> Unit) {
    if (!this.isNullOrEmpty()) {
        for (element in this) action(element)
    }
}
