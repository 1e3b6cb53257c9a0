/*
 * Runs blocks so that exceptions and three linkage errors (missing method, field or class) become
 * log lines instead of crashes, and adds small number, string and map conversions. Errors outside
 * those three still propagate.
 */
package com.lanbezo.applovinmax

import android.text.TextUtils
import logging.Logger
import java.math.BigDecimal
import kotlin.math.abs

fun trySafety(block: () -> Unit) {
    try {
        block.invoke()
    } catch (ex: Exception) {
        Logger.printLog("trySafety error: %s ", ex.localizedMessage)
    } catch (ex: NoSuchMethodError) {
        Logger.printLog("trySafety error: %s ", ex.localizedMessage)
    } catch (ex: NoSuchFieldError) {
        Logger.printLog("trySafety error: %s ", ex.localizedMessage)
    } catch (ex: NoClassDefFoundError) {
        Logger.printLog("trySafety error: %s ", ex.localizedMessage)
    }
}

/**
 * Same catching as `trySafety`, but each log line starts with `startMessage` instead of a fixed
 * prefix.
 */
fun trySafetyWithMessage(block: () -> Unit, startMessage: String) {
    try {
        block.invoke()
    } catch (ex: Exception) {
        Logger.printLog("$startMessage %s ", ex.localizedMessage)
    } catch (ex: NoSuchMethodError) {
        Logger.printLog("$startMessage %s ", ex.localizedMessage)
    } catch (ex: NoSuchFieldError) {
        Logger.printLog("$startMessage %s ", ex.localizedMessage)
    } catch (ex: NoClassDefFoundError) {
        Logger.printLog("$startMessage %s ", ex.localizedMessage)
    }
}

/**
 * `errorBlock` runs before the log line. If it throws, the log is skipped and its exception
 * propagates.
 */
fun trySafetyWithFallback(block: () -> Unit, errorBlock: () -> Unit) {
    try {
        block.invoke()
    } catch (ex: Exception) {
        errorBlock()
        Logger.printLog("trySafety error: %s ", ex.localizedMessage)
    } catch (ex: NoSuchMethodError) {
        errorBlock()
        Logger.printLog("trySafety error: %s ", ex.localizedMessage)
    } catch (ex: NoSuchFieldError) {
        errorBlock()
        Logger.printLog("trySafety error: %s ", ex.localizedMessage)
    } catch (ex: NoClassDefFoundError) {
        errorBlock()
        Logger.printLog("trySafety error: %s ", ex.localizedMessage)
    }
}

/**
 * An empty string gives ZERO. Non-numeric text makes the BigDecimal constructor throw
 * NumberFormatException.
 */
fun String.toBigDecimal(): BigDecimal {
    return if (TextUtils.isEmpty(this)) BigDecimal.ZERO else BigDecimal(this)
}

fun Double.absDouble(): Double {
    return if (this < 0) abs(this) else this
}

/**
 * `valueOf` follows Double's own text form, so 0.1 gives "0.1" and null gives "0".
 */
fun Double?.toDecimalString(): String {
    return if (this != null) BigDecimal.valueOf(this).toString() else "0"
}

fun Long.absLong(): Long {
    return if (this < 0) abs(this) else this
}

/**
 * Turns {a=1, b=null} into "a: 1 b: null", in the map's iteration order. An empty map gives "".
 */
fun Map<*, *>.mapToString(): String {
    if (this.isEmpty()) return ""
    val s = StringBuilder()
    this.forEach { (key, value) ->
        if (s.isNotEmpty()) s.append(" ")
        s.append(key ?: "null")
        s.append(": ")
        s.append(value ?: "null")
    }
    return s.toString()
}
