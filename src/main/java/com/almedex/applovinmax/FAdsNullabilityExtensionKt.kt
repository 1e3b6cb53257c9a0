/*
 * Null-safe helpers on strings and other values: predicates that treat null, empty and blank text
 * differently, a consumer call that runs only on non-null values, and safeLet, which runs a block
 * only when every argument is non-null.
 */
@file:JvmName("FAdsNullabilityExtensionKt")

package com.almedex.applovinmax

import androidx.annotation.VisibleForTesting

@VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
internal fun String?.isNotNull(): Boolean = this != null

@VisibleForTesting
internal fun String?.isBlankOrEmptyOrNull(): Boolean = this?.isBlank() == true || this?.isEmpty() == true || this == null

@VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
internal fun String?.isNotBlankOrNotEmpty(): Boolean = this?.isBlank() == false && this.isEmpty() == false

internal fun String?.toEmptyStringIfNull(): String = this ?: ""

@Synchronized
internal inline fun <T> T.objectNotNull(consumer: FadsConsumer<T>) {
    if (this != null)
        // Does nothing for null; otherwise passes the value, smart-cast to non-null, to the
        // consumer.
        consumer.accept(this)
}

@VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
internal fun String?.isNotNullNotBlankNotEmpty(): Boolean = this != null && this.isNotBlank() && this.isNotEmpty()

internal inline fun <T1 : Any, R : Any> safeLet(p1: T1?, block: (T1) -> R?): R? {
    return when {
        // The result is null either when p1 is null or when the block itself returns null.
        p1 != null -> block(p1)
        else -> null
    }
}

internal inline fun <T1 : Any, R : Any> safeLet(p1: T1?, p2: T1?, block: (T1, T1) -> R?): R? {
    return when {
        // Both values must share type T1, and the block runs only when neither is null.
        p1 != null && p2 != null -> block(p1, p2)
        else -> null
    }
}
