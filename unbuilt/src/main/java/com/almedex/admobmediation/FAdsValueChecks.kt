/*
 * Provides null checks: let and letAll run a block only when every given value is non-null and
 * otherwise return null, and isNotBlankString tests whether a string has content.
 */
package com.almedex.admobmediation

import androidx.annotation.VisibleForTesting

internal inline fun <T1, R> let(p1: T1?, block: (T1) -> R): R? {
    return if (p1 != null) block(p1) else null
}

internal inline fun <T1, R> letAll(
    p1: T1?,
    p2: T1?,
    p3: T1?,
    p4: T1?,
    p5: T1?,
    p6: T1?,
    block: (T1, T1, T1, T1, T1, T1) -> R
): R? {
    return if (p1 != null && p2 != null && p3 != null && p4 != null && p5 != null && p6 != null)
        block(p1, p2, p3, p4, p5, p6)
    else
        null
}

@VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
fun isNotBlankString(string: String?): Boolean {
    // isNotBlank already implies isNotEmpty, so a string of only spaces returns false, and so does
    // null.
    return string != null && string.isNotBlank() && string.isNotEmpty()
}
