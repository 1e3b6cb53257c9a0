/*
 * Shared helpers: conversions that fall back to zero, a map-to-text joiner for logs, and three
 * wrappers that run a block and turn thrown exceptions or class-linking errors into a LogManager
 * line. The wrappers differ in what happens after a failure. One returns null, one ignores the
 * failure, and one also runs an error callback.
 */
package com.almedex.applovinmax

import android.text.TextUtils
import com.almedex.applovinmax.feature.reporting.FadsUserReporting
import com.almedex.applovinmax.logs.LogManager
import java.math.BigDecimal
import kotlin.math.abs

/**
 * An empty string gives BigDecimal.ZERO. Any other text goes to the BigDecimal constructor, so
 * "12.50" keeps scale 2 and non-numeric text throws NumberFormatException.
 */
internal fun String.bigDecimalOrDefault() = if (TextUtils.isEmpty(this)) BigDecimal.ZERO else BigDecimal(this)

infix inline fun <T> List<T>.forEachIfIsNotEmpty(action: (T) -> Unit): Unit =
    if (isNotEmpty()) {
        for (element in this) action(element)
    } else {
    }

/**
 * Entries are joined as "key: value" with one space between entries, and null keys or values are
 * written as "null". So {"a" to 1, "b" to null} gives "a: 1 b: null", and an empty map gives an
 * empty string.
 */
inline fun <K, V> Map<K, V>.mergeItemsInString(): String {
    if (isEmpty()) {
        return ""
    }
    val sb = StringBuilder()
    forEach { (k, v) ->
        if (sb.isNotEmpty()) {
            sb.append(" ")
        }
        sb.append(k ?: "null")
        sb.append(": ")
        sb.append(v ?: "null")
    }
    return sb.toString()
}

/**
 * Goes through the shortest decimal text of the double, so 0.1 gives "0.1" rather than its exact
 * binary expansion. Null gives "0".
 */
inline fun Double?.toBigDecimalString(): String = this?.toBigDecimal()?.toString() ?: "0"

inline fun Double.toPositiveDouble(): Double = if (this < 0) abs(this) else this

inline fun Long.toPositiveLong(): Long = if (this < 0) abs(this) else this

/**
 * Only Exception and the listed errors are caught. Any other Error, such as OutOfMemoryError,
 * still propagates.
 */
fun <T> trySafetyOrReturnNull(block: () -> T): T? {
    return try {
        block()
    } catch (e: Exception) {
        LogManager.writeLogs("trySafetyOrReturnNull error: %s ", e.localizedMessage)
        null
    } catch (e: NoSuchMethodError) {
        LogManager.writeLogs("trySafetyOrReturnNull error: %s ", e.localizedMessage)
        null
    } catch (e: NoSuchFieldError) {
        LogManager.writeLogs("trySafetyOrReturnNull error: %s ", e.localizedMessage)
        null
    } catch (e: NoClassDefFoundError) {
        LogManager.writeLogs("trySafetyOrReturnNull error: %s ", e.localizedMessage)
        null
    } catch (e: AssertionError) {
        LogManager.writeLogs("trySafetyOrReturnNull error: %s", e.localizedMessage)
        null
    }
}

/**
 * Unlike trySafetyOrReturnNull, AssertionError is not caught here.
 */
inline fun <R, T : FadsUserReporting> T.tryThreadSafety(block: () -> R) {
    try {
        block()
    } catch (e: Exception) {
        LogManager.writeLogs("tryThreadSafety error: %s ", e.localizedMessage)
    } catch (e: NoSuchMethodError) {
        LogManager.writeLogs("tryThreadSafety error: %s ", e.localizedMessage)
    } catch (e: NoSuchFieldError) {
        LogManager.writeLogs("tryThreadSafety error: %s ", e.localizedMessage)
    } catch (e: NoClassDefFoundError) {
        LogManager.writeLogs("tryThreadSafety error: %s ", e.localizedMessage)
    }
}

/**
 * errorBlock runs before the log line, and the results of both blocks are discarded.
 */
inline fun <R> tryWithErrorCallback(block: () -> R, errorBlock: () -> R) {
    try {
        block()
    } catch (e: Exception) {
        errorBlock.invoke()
        LogManager.writeLogs("trySafety error: %s ", e.localizedMessage)
    } catch (e: NoSuchMethodError) {
        errorBlock.invoke()
        LogManager.writeLogs("trySafety error: %s ", e.localizedMessage)
    } catch (e: NoSuchFieldError) {
        errorBlock.invoke()
        LogManager.writeLogs("trySafety error: %s ", e.localizedMessage)
    } catch (e: NoClassDefFoundError) {
        errorBlock.invoke()
        LogManager.writeLogs("trySafety error: %s ", e.localizedMessage)
    }
}
