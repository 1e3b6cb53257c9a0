package com.almedex.admobmediation

/**
 * The operator lets an instance be called directly, as callback(value).
 */
interface GenericCallback<T> {
  operator fun invoke(value: T)
}
