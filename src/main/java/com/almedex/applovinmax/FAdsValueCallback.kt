/*
 * A generic callback for one value; because it is a fun interface, a lambda can implement it.
 */
package com.almedex.applovinmax

fun interface FAdsValueCallback<T> {
    fun onValue(value: T)
}
