package com.almedex.fadskit.sdk.common

import android.text.TextUtils
import com.almedex.fadskit.sdk.logs.LogManager
import com.almedex.fadskit.sdk.logs.LogMessages
import java.math.BigDecimal
import java.math.RoundingMode
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Check for null/empty String
 */
fun CharSequence?.isNotNullOrEmpty(): Boolean = isNullOrEmpty().takeIf { it }?.let { false } ?: true

/**
 * Return length of the received Long value
 */
fun Long.length(): Long = when (this) {
    // Zero yields 0, not 1, though it is written with one digit.
    0L -> 0L
    else -> {
        var len = 1L
        var number = this
        // Divides until one digit remains, e.g. 1234 gives 4. Division truncates toward zero, so
        // -45 gives 2.
        while (number / 10 != 0L) {
            len++; number /= 10
        }
        len
    }
}

/**
 * Convert received Date data type to String using pattern
 */
@Synchronized
fun String.convertDateToString(date: Date): String =
    try {
        // A new formatter per call, since SimpleDateFormat is not thread-safe. Locale.ENGLISH
        // keeps month and day names the same on every device. A bad pattern returns "".
        SimpleDateFormat(this, Locale.ENGLISH).format(date.time)
    } catch (exception: Exception) {
        LogManager.log(
            LogMessages.PARSING_DATE_ERROR.text,
            exception.localizedMessage ?: ""
        )
        ""
    }

/*  Convert String data type to Date using pattern
 */
@Synchronized
fun String.parseDate(dateText: String): Date? =
    try {
        // parse(String) reads from the start of the text and may ignore trailing characters.
        // Unparseable text returns null.
        SimpleDateFormat(this, Locale.ENGLISH).parse(dateText)
    } catch (exception: Exception) {
        LogManager.log(
            LogMessages.PARSING_DATE_ERROR.text,
            exception.localizedMessage ?: ""
        )
        null
    }

/**
 * Format value after min precision
 */
@Synchronized
fun Double.formatValueAfterDotDouble(characters: Int): Double =
    try {
        // HALF_EVEN rounds ties to the even digit, e.g. 2.345 at 2 places gives 2.34 and 2.355
        // gives 2.36. NaN or infinity fails in valueOf and gives 0.0.
        BigDecimal.valueOf(this).setScale(characters, RoundingMode.HALF_EVEN).toDouble()
    } catch (exception: Exception) {
        LogManager.log(
            LogMessages.FORMAT_VALUE_AFTER_DOT_DOUBLE_ERROR.text,
            exception.localizedMessage ?: ""
        )
        0.0
    }

/**
 * Remove all chars after received key
 */
fun String.removeAllCharsAfterKey(key: String): String =
    try {
        // Cuts at the first occurrence, key excluded, e.g. "a?b" with "?" gives "a". A missing key
        // makes indexOf -1, so substring throws and "" is returned.
        this.substring(0, this.indexOf(key))
    } catch (exception: Exception) {
        LogManager.log(LogMessages.EXTENSION_ERROR.text, exception.localizedMessage)
        ""
    }

/**
 * Returns safe Int value
 * It is using for getting Int from JSON object
 */
fun JSONObject.getSafeInt(key: String): Int? =
    if (this.has(key)) this.getInt(key) else null

/**
 * Returns safe Double value
 * It is using for getting Double from String
 */
fun String.toSafeDouble(): Double =
    try {
        // Invalid or blank text gives 0.0, the same result as a literal "0".
        this.toDouble()
    } catch (e: Exception) {
        LogManager.log(LogMessages.EXTENSION_ERROR.text, e.localizedMessage)
        0.0
    }

/**
 * Check json object for valid JSON format
 */
fun String.isJSONValid(): Boolean =
    try {
        // Object form is tried first, then array.
        JSONObject(this)
        true
    } catch (dataFormatException: Exception) {
        try {
            JSONArray(this)
            true
        } catch (dataFormatException: Exception) {
            false
        }
    }

/**
 * Convert String data type to formatted String with indent spaces
 */
fun String.toJSONObject(): String {
    return if (TextUtils.isEmpty(this)) {

        println("Empty/Null json content")

        this
    } else {
        // Non-empty input must be a JSON object, or the JSONException reaches the caller.
        // toString(4) indents by four spaces.
        JSONObject(this).toString(4)
    }
}

/**
 * Checks for valid JSON object format
 */
fun String.isJSONObject(): Boolean =
    try {
        JSONObject(this)
        true
    } catch (dataFormatException: Exception) {
        false
    }

/**
 * Checks for valid JSON array format
 */
fun String.isJSONArray(): Boolean =
    try {
        JSONArray(this)
        true
    } catch (dataFormatException: Exception) {
        false
    }

/*
* Try to get JSONObject from string
*/
fun String.jsonObjectOrNull(): JSONObject? =
    try {
        JSONObject(this)
    } catch (dataFormatException: Exception) {
        // The rejected text itself is logged too.
        LogManager.log(LogMessages.VALIDATION_ERROR.text, this, dataFormatException.localizedMessage)
        null
    }

/*
* Try to get JSONArray from string
*/
fun String.toJSONArray(): JSONArray? =
    try {
        JSONArray(this)
    } catch (dataFormatException: Exception) {
        LogManager.log(LogMessages.VALIDATION_ERROR.text, this, dataFormatException.localizedMessage)
        null
    }

/**
 * Checks for valid JSON array and json object format
 */
fun String.toJsonString(): String {
    return if (TextUtils.isEmpty(this)) {

        println("Empty/Null json content")

        this
    } else {

        var resultString = this

        try {

            val trimString = this.trim()

            resultString = when {
                // The first non-blank character picks the parser. If parsing fails, the untrimmed
                // input is returned.
                trimString.startsWith("{") -> JSONObject(trimString).toString(4)
                trimString.startsWith("[") -> JSONArray(trimString).toString(4)
                else -> {

                    println("Invalid Json")

                    trimString
                }
            }

        } catch (e: JSONException) {

            println("Invalid Json")

        }

        resultString

    }
}

/**
 * Make safe tries
 */
fun <R> trySafety(block: () -> R) {
    try {
        block()
    } catch (e: Exception) {
        LogManager.log(LogMessages.EXTENSION_ERROR.text, e.localizedMessage)
    } catch (e: NoSuchMethodError) {
        LogManager.log(LogMessages.EXTENSION_ERROR.text, e.localizedMessage)
    } catch (e: NoClassDefFoundError) {
        LogManager.log(LogMessages.EXTENSION_ERROR.text, e.localizedMessage)
    }
}

/**
 * Check two values not null
 */
inline fun <T1 : Any, T2 : Any, R : Any> safeLet(p1: T1?, p2: T2?, block: (T1, T2) -> R?): R? {
    // A null from block looks the same as a null argument.
    return if (p1 != null && p2 != null) block(p1, p2) else null
}

fun String?.toStringWithColon(): String {
    // A null receiver gives "nullvalue: ".
    return this + "value: "
}

/**
 * Prefixes the text with "_" and cuts it to maxLength characters
 */
@Synchronized
fun String.getErrorForAnalyticsEvent(maxLength: Int = 100): String {
    val defaultValueReturn = "_Exception_in_getErrorForAnalyticsEvent"
    try {
        // The "_" prefix makes the result up to maxLength + 1 characters. A negative maxLength
        // makes substring throw, so the default is returned.
        return if (this.length > maxLength) {
            "_${this.substring(0, maxLength)}"
        } else {
            "_$this"
        }
    } catch (e: Exception) {
        return defaultValueReturn
    }
}
