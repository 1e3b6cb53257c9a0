/*
 * Shared helpers for parsing numeric strings, null-guarded callbacks, map lookups with a fallback,
 * and running blocks that log failures instead of throwing. The try helpers catch the three
 * linkage errors separately because they are Errors, not Exceptions; every helper discards the
 * block's result.
 */
package com.almedex.admobmediation

import com.almedex.admobmediation.FAdsUtils.writeLogs
import android.text.TextUtils
import com.almedex.admobmediation.reporting.FadsUserReporting
import java.math.BigDecimal

internal fun String.bigDecimalOrDefault(): BigDecimal {
    // Empty gives zero, but blank or non-numeric text such as "1,5" makes the BigDecimal
    // constructor throw NumberFormatException.
    return if (TextUtils.isEmpty(this)) {
        BigDecimal.ZERO
    } else {
        BigDecimal(this)
    }
}

internal fun String.doubleOrDefault(): Double {
    return if (TextUtils.isEmpty(this)) {
        0.0
    } else {
        this.toDouble()
    }
}

/**
 * Locks on the file's facade class, so concurrent calls run one at a time.
 */
@Synchronized
internal fun <T> objectNotNull(obj: T?, consumer: FadsConsumer<T>) {
    obj?.let {
        consumer.accept(it)
    }
}

internal fun <K, V> Map<out K, V>.getOrDefaultValue(key: K, defaultValue: V?): V? {
    // A key mapped to null also yields the default.
    return if (this.containsKey(key)) {
        get(key) ?: defaultValue
    } else {
        defaultValue
    }
}

internal fun <R> trySafety(block: () -> R) {
    try {
        block.invoke()
    } catch (e: NoSuchFieldError) {
        writeLogs("trySafety error: ${e.localizedMessage}")
    } catch (e: NoSuchMethodError) {
        writeLogs("trySafety error: ${e.localizedMessage}")
    } catch (e: NoClassDefFoundError) {
        writeLogs("trySafety error: ${e.localizedMessage}")
    } catch (e: Exception) {
        writeLogs("trySafety error: ${e.localizedMessage}")
    }
}

/**
 * Same catching as trySafety, but only callable with a FadsUserReporting receiver and requiring a
 * non-null result type.
 */
internal fun <R : Any, T : FadsUserReporting> T.tryThreadSafety(block: () -> R) {
    try {
        block.invoke()
    } catch (e: NoSuchFieldError) {
        writeLogs("tryThreadSafety error: ${e.localizedMessage}")
    } catch (e: NoSuchMethodError) {
        writeLogs("tryThreadSafety error: ${e.localizedMessage}")
    } catch (e: NoClassDefFoundError) {
        writeLogs("tryThreadSafety error: ${e.localizedMessage}")
    } catch (e: Exception) {
        writeLogs("tryThreadSafety error: ${e.localizedMessage}")
    }
}

/**
 * Runs errorBlock before logging for any caught failure; if errorBlock itself throws, that escapes
 * and nothing is logged.
 */
internal fun <R> tryWithErrorCallback(
    block: () -> R,
    errorBlock: () -> R
) {
    try {
        block.invoke()
    } catch (e: NoSuchFieldError) {
        errorBlock.invoke()
        writeLogs("trySafety error: ${e.localizedMessage}")
    } catch (e: NoSuchMethodError) {
        errorBlock.invoke()
        writeLogs("trySafety error: ${e.localizedMessage}")
    } catch (e: NoClassDefFoundError) {
        errorBlock.invoke()
        writeLogs("trySafety error: ${e.localizedMessage}")
    } catch (e: Exception) {
        errorBlock.invoke()
        writeLogs("trySafety error: ${e.localizedMessage}")
    }
}

internal fun <R> trySafety(startMsgError: String, block: () -> R) {
    try {
        block.invoke()
    } catch (e: NoSuchFieldError) {
        writeLogs("$startMsgError: ${e.localizedMessage}")
    } catch (e: NoSuchMethodError) {
        writeLogs("$startMsgError: ${e.localizedMessage}")
    } catch (e: NoClassDefFoundError) {
        writeLogs("$startMsgError: ${e.localizedMessage}")
    } catch (e: Throwable) {
        writeLogs("$startMsgError: ${e.localizedMessage}")
    }
}

internal fun <T> List<T>.forEachIfIsNotEmpty(action: (T) -> Unit) {
    if (isNotEmpty()) {
        for (element in this) action(element)
    }
}
