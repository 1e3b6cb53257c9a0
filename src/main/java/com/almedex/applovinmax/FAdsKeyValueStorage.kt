/*
 * Declares typed string, long and boolean reads and writes on a store that is addressed by string
 * keys.
 */
package com.almedex.applovinmax

interface FAdsKeyValueStorage {
    fun getString(regularKey: String): String
    fun putLong(regularKey: String, value: Long)
    fun putString(regularKey: String, value: String)
    fun putBoolean(regularKey: String, value: Boolean)
    fun getBoolean(regularKey: String):Boolean
    fun getLong(regularKey: String):Long
}
