@file:JvmName("NullableManagerKt")

package com.almedex.admobmediation

import java.util.Objects

/**
 * Returns obj, throwing a NullPointerException if it is null
 */
fun <T> requireNonNull(obj: T?): T = requireNonNull(obj, null)

/**
 * Returns obj, throwing a NullPointerException with the given message if it is null
 */
fun <T> requireNonNull(obj: T?, message: String?): T = Objects.requireNonNull(obj, message)

/**
 * Passes obj to consumer only if obj is not null
 */
fun <T> safeExecute(obj: T?, consumer: FadsConsumer<T>) {
  // A null consumer throws NullPointerException even when obj is null. A null obj is skipped
  // silently.
  requireNonNull(consumer)
  obj?.let(consumer::accept)
}
