/*
 * Key-value contract for the SDK's persisted settings: existence check, typed reads, typed writes
 * and clear. Each implementation chooses the defaults returned for missing keys.
 */
package com.almedex.applovinmax

/**
 * Almedex Ads SDK System Storage support methods
 */
interface FadsSystemStorage {
    fun checkIsKeyExist(key: String): Boolean
    fun getBoolean(key: String): Boolean
    fun getInt(key: String): Int
    fun getLong(key: String): Long
    fun getString(key: String): String
    fun putString(key: String, value: String)
    fun saveBoolean(key: String, value: Boolean)
    fun saveInt(key: String, value: Int)
    fun saveLong(key: String, value: Long)
    fun clear()
}
