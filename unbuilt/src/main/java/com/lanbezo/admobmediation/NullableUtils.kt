/*
 * Null helpers: requireNonNullWithMessage throws NullPointerException carrying msg for a null
 * receiver, and acceptIfNotNull calls the consumer only for non-null receivers.
 */
package com.lanbezo.admobmediation

fun <T> T?.acceptIfNotNull(consumer: FAdsConsumer<T?>) {
    consumer.requireNonNull()
    if (this != null) {
        consumer.accept(this)
    }
}

fun <T> T?.requireNonNull(): T {
    return this.requireNonNullWithMessage(msg = null)
}

fun <T> T?.requireNonNullWithMessage(msg: String?): T {
    if (this == null) {
        throw NullPointerException(msg)
    }
    return this
}
