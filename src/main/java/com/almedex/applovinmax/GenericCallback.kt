/*
 * Single-method callback that receives one value of type T.
 */
package com.almedex.applovinmax

interface GenericCallback<T> {
    fun invoke(value: T)
}
