/*
 * Null-aware helpers: a non-blank string test, and safeLet variants that run a block only when
 * every argument is non-null.
 */
package com.almedex.admobmediation

import androidx.annotation.VisibleForTesting

@VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
internal fun isNotBlankOrNotEmpty(value: String?): Boolean {
    // Null yields false; for example "  " is blank so it also yields false, while " a" yields
    // true.
    return value?.let { !it.isBlank() && it.isNotEmpty() } ?: false
}

internal fun <T1: Any, R: Any> safeLet(
    v1: T1?,
    block: (T1) -> R?
): R? {
    return if (v1 != null) {
        block(v1)
    } else {
        null
    }
}

internal fun <T1: Any, R: Any> safeLet(
    v1: T1?,
    v2: T1?,
    v3: T1?,
    v4: T1?,
    v5: T1?,
    v6: T1?,
    block: (T1, T1, T1, T1, T1, T1) -> R?
): R? {
    return if (v1 != null && v2 != null && v3 != null && v4 != null && v5 != null && v6 != null) {
        block(v1, v2, v3, v4, v5, v6)
    } else {
        null
    }
}
