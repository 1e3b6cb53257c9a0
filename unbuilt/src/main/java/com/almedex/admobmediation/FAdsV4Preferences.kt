/*
 * Contract for a key-value store: writes use the 2-suffixed methods, reads return non-nullable
 * values, and hasKey reports whether a key is stored.
 */
package com.almedex.admobmediation

interface FAdsV4Preferences {
    fun putString2(key: String, value: String)
    fun clear2()
    fun putLong2(key: String, value: Long)
    fun putBoolean2(key: String, value: Boolean)
    fun getString(key: String): String
    fun getLong(key: String): Long
    fun hasKey(key: String): Boolean
    fun putInt2(key: String, value: Int)
    fun getInt(key: String): Int
    fun getBoolean(key: String): Boolean
}
