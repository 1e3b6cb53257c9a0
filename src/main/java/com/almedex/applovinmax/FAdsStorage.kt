/*
 * Key-value storage contract for string, long and boolean values; its getters declare non-null
 * results.
 */
package com.almedex.applovinmax

interface FAdsStorage {
    fun getString(key: String): String
    fun putLong(key: String, value: Long)
    fun putString(key: String, value: String)
    fun getBoolean(key: String): Boolean
    fun putBoolean(key: String, value: Boolean)
    fun getLong(key: String): Long
}
