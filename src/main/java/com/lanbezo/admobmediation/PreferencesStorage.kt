/*
 * Implements FAdsSystemStorage on a private SharedPreferences file; writes use apply, so they show
 * in memory at once and reach disk in the background.
 */
package com.lanbezo.admobmediation

import android.content.Context
import android.content.SharedPreferences

class PreferencesStorage(appContext: Context) : FAdsSystemStorage {
    private val prefs: SharedPreferences = appContext.getSharedPreferences("fads_v4", Context.MODE_PRIVATE)

    /**
     * Missing keys read as "", -1 or false, the same as stored defaults; containsKey tells the two
     * apart.
     */
    override fun getString(key: String) = prefs.getString(key, "") ?: ""

    /**
     * Erases every key in this file, not only keys this class wrote.
     */
    override fun clear() = prefs.edit().clear().apply()

    override fun getInt(key: String) = prefs.getInt(key, -1)

    override fun putString(key: String, value: String) = prefs.edit().putString(key, value).apply()

    override fun containsKey(key: String) = prefs.contains(key)

    @Synchronized
    override fun getLong(key: String): Long = prefs.getLong(key, -1L)

    override fun putBoolean(key: String, value: Boolean) = prefs.edit().putBoolean(key, value).apply()

    override fun putInt(key: String, value: Int) = prefs.edit().putInt(key, value).apply()

    override fun putLong(key: String, value: Long) = prefs.edit().putLong(key, value).apply()

    override fun getBoolean(key: String) = prefs.getBoolean(key, false)
}
