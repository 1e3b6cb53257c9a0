/*
 * A one-method callback that can be built from a lambda and called as callback(value).
 */
package com.almedex.admobmediation

fun interface GenericCallback<T> {
  operator fun invoke(value: T)
}
