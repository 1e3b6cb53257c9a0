/*
 * Declares a toggle as an integer key plus a default on/off state.
 */
package com.almedex.admobmediation.featureprovider

interface Feature {
    val key: Int
    val defaultValue: Boolean
}
