/*
 * Single-method callback taking a nullable value, so a lambda can implement it.
 */
package com.almedex.admobmediation

fun interface FAdsV4Consumer<T> {
    fun accept(bannerTouchesBlocked: T?)
}
