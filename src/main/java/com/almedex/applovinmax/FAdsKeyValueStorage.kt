package com.almedex.applovinmax

/**
 * Getters are non-null, so implementations must return a default for a missing key.
 */
interface FAdsKeyValueStorage {
    fun getString(regularKey: String): String
    fun putLong(regularKey: String, value: Long)
    fun putString(firstIMPKey: String, firstIMPKey1: String)
    fun putBoolean(regularKey: String, firstIMPKeyBool: Boolean)
    fun getBoolean(regularKey: String):Boolean
    fun getLong(firstIMPKey1: String):Long
}
