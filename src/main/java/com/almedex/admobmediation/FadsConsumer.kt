/*
 * Single-method callback for one item; as a fun interface it accepts lambdas.
 */
package com.almedex.admobmediation

fun interface FadsConsumer<T> {
    fun accept(item: T)
}
