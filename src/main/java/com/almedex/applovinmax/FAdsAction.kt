/*
 * A callback with no arguments; because it is a fun interface, a lambda can implement it directly.
 */
package com.almedex.applovinmax

fun interface FAdsAction {
    fun invoke()
}
