package com.lanbezo.admobmediation

/** The engine's key-value storage; PreferencesStorage keeps it in the app's preferences. */
interface FAdsSystemStorage {
    fun getString(key: String): String
    fun clear()
    fun getInt(key: String): Int
    fun putString(key: String, value: String)
    fun containsKey(key: String): Boolean
    fun getLong(key: String): Long
    fun putBoolean(key: String, value: Boolean)
    fun putInt(key: String, value: Int)
    fun putLong(key: String, value: Long)
    fun getBoolean(key: String): Boolean
}
