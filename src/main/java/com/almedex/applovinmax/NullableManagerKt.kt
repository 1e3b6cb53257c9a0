/*
 * Null helpers: safeExecute hands a non-null receiver to the consumer and skips a null one.
 * requireNonNull delegates to Objects.requireNonNull.
 */
@file:JvmName("NullableManagerKt")

package com.almedex.applovinmax

import java.util.Objects

fun <T : Any> T?.safeExecute(consumer: FadsConsumer<T>) {
    requireNonNull(consumer).also { original ->
        if (this != null) original.accept(this)
    }
}

fun <T> requireNonNull(obj: T): T = requireNonNull(obj, null)

fun <T> requireNonNull(obj: T, message: String?): T = Objects.requireNonNull(obj, message)
