/*
 * Generic callback that receives a single argument of type T.
 */
package com.almedex.applovinmax

internal interface SingleArgCallback<T> {
    fun invoke(p: T)
}
