/*
 * Null-check helpers: the require functions throw NullPointerException on null and otherwise
 * return the value as non-null, while acceptNotNull passes only non-null values to the consumer.
 */
package com.almedex.admobmediation

import java.util.Objects

fun <T> requireNonNull(o: T?): T {
    return requireNonNullWithMessage(o, null)
}

@Suppress("UNCHECKED_CAST")
fun <T> requireNonNullWithMessage(o: T?, message: String?): T {
    Objects.requireNonNull(o, message)
    return o as T
}

fun <T> acceptNotNull(o: T?, consumer: ValueConsumer<T>) {
    requireNonNull(consumer)
    if (o != null) {
        consumer.accept(o)
    }
}
