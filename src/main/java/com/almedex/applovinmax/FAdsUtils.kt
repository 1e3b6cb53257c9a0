/*
 * Null-guard helpers that run a block or callback only for non-null values, plus checks for
 * strings with real content.
 */
package com.almedex.applovinmax

import androidx.annotation.VisibleForTesting


    inline fun <T1 : Any, R> letIfNotNull(p1: T1?, block: (T1) -> R): R? {
        return if (p1 != null)
            block(p1)
        else null
    }

    @Synchronized
    fun <T> notifyIfNotNull(value: T?, consumer: FAdsValueCallback<T>) {
        if (value != null) {
            consumer.onValue(value)
        }
    }

    @VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
    fun isNonBlankString(string: String?): Boolean {
        // True only for a non-null string with at least one non-whitespace character; for example
        // " " gives false.
        return string != null && string.isNotBlank() && string.isNotEmpty()
    }

    @VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
    fun isNonEmptyString(string: String?): Boolean = string?.isNotBlank() == true && string.isNotEmpty()

