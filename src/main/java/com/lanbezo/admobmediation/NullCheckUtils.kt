/*
 * Small null helpers whose blocks run only when every argument is non-null; otherwise the result
 * is null.
 */
package com.lanbezo.admobmediation

import androidx.annotation.VisibleForTesting

inline fun <T1 : Any, R : Any> letIfNotNull(p1: T1?, block: (T1) -> R): R? {
    return if (p1 != null) block(p1)
    else null
}

inline fun <T1 : Any, R : Any> letAllNotNull(
    p1: T1?,
    p2: T1?,
    p3: T1?,
    p4: T1?,
    p5: T1?,
    p6: T1?,
    block: (T1, T1, T1, T1, T1, T1) -> R
): R? {
    return if (p1 != null && p2 != null && p3 != null && p4 != null && p5 != null && p6 != null)
        block(
            p1, p2, p3, p4, p5, p6
        )
    else null
}

/**
 * True only for non-null text with at least one non-whitespace character; null, "" and "  " give
 * false.
 */
@VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
internal fun isNonBlankString(s: String?): Boolean = !s.isNullOrBlank() && s.isNotEmpty()
