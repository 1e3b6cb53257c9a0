/*
 * Null-guard helpers run a block only when its arguments are non-null and otherwise return null.
 */
package com.almedex.admobmediation

internal inline fun <T, R> letIfNotNull(value: T?, block: (T) -> R): R? =
    if (value != null) block(value) else null

internal inline fun <T : Any, R> letIfAllNotNull(
    v1: T?, v2: T?, v3: T?, v4: T?, v5: T?, v6: T?,
    block: (T, T, T, T, T, T) -> R
): R? {
    // A single null among the six skips the block.
    return if (v1 != null && v2 != null && v3 != null && v4 != null && v5 != null && v6 != null) {
        block(v1, v2, v3, v4, v5, v6)
    } else {
        null
    }
}
