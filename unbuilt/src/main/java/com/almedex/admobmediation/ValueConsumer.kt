package com.almedex.admobmediation

/**
 * Declared as a fun interface so Kotlin lambdas convert to it directly.
 */
internal fun interface ValueConsumer<T> {
    /**
     * Performs this operation on the given argument.
     *
     * @param t the input argument
     */
    fun accept(t: T)
}
