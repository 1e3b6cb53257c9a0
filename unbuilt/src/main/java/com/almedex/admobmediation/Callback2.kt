/*
 * Single-method callback that takes one value of type T.
 */
package com.almedex.admobmediation

internal interface Callback2<T> {
    fun invoke(value: T)
}
