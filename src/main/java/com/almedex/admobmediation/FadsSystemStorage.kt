/*
 * Key-value persistence contract for booleans, ints, longs and strings, plus a full wipe.
 */
package com.almedex.admobmediation

interface FadsSystemStorage {
    fun saveBoolean(key: String, value: Boolean)
    fun saveInt(key: String, value: Int)
    fun saveLong(key: String, value: Long)
    fun getBoolean(key: String): Boolean
    fun getInt(key: String): Int
    fun getLong(key: String): Long

    fun putString(key: String, value: String)
    fun getString(key: String): String

    /**
     * Lets callers tell a stored value apart from a getter's default.
     */
    fun checkIsKeyExist(key: String): Boolean
    fun clear()
}
