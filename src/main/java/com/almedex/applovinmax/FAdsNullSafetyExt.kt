/*
 * Null-handling extension helpers: map or consume a value only when it is non-null, turn a null
 * string into an empty one, and check strings for content while treating null as blank.
 */
package com.almedex.applovinmax

import androidx.annotation.VisibleForTesting

public inline fun <T1: Any, R: Any> T1?.mapIfNotNull(block: (T1) -> R): R? {
    return if(this != null) {
        block(this)
    } else null
}

@VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
fun String?.isNotBlankString(): Boolean {
    return this?.isNotBlank() == true
}

@VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
fun String?.isNonEmpty(): Boolean {
    return this != null && this.isNotBlank() && this.isNotEmpty()
}

public fun String?.orEmpty(): String {
    return this ?: ""
}

@Synchronized
public fun <T: Any> T?.consumeIfNotNull(consumer: FadsConsumer<T>) {
    if (this != null) {
        consumer.accept(this)
    }
}
