/*
 * Keeps key-value settings in the private SharedPreferences file fads_v4. Reads fall back to -1,
 * false or an empty string when a key is missing, so hasKey is the way to tell a stored value from
 * an absent one. Each put or clear call opens its own editor and saves with apply, which updates
 * memory at once and writes to disk in the background.
 */
package com.almedex.admobmediation

import android.content.Context
import android.content.SharedPreferences

internal class FAdsPreferencesStorage(appContext: Context) : FAdsStorage {

    private val prefs: SharedPreferences = appContext.getSharedPreferences("fads_v4", Context.MODE_PRIVATE)

    override fun getInt(key: String) = prefs.getInt(key, -1)

    override fun getBoolean(key: String) = prefs.getBoolean(key, false)

    override fun getString(key: String) = prefs.getString(key, "") ?: ""

    @Synchronized
    override fun getLong(key: String) = prefs.getLong(key, -1)

    override fun hasKey(key: String) = prefs.contains(key)

    override fun putString2(key: String, value: String) {
        prefs.edit().putString(key, value).apply()
    }

    override fun putLong2(key: String, value: Long) {
        prefs.edit().putLong(key, value).apply()
    }

    override fun putInt2(key: String, value: Int) {
        prefs.edit().putInt(key, value).apply()
    }

    override fun putBoolean2(key: String, value: Boolean) {
        prefs.edit().putBoolean(key, value).apply()
    }

    override fun clear2() {
        prefs.edit().clear().apply()
    }
}
