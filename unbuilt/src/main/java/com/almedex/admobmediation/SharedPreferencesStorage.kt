/*
 * Implements PreferencesStorage over the private SharedPreferences file "fads_v4". Every write
 * opens a new editor and calls apply(), which updates memory at once and persists to disk
 * asynchronously. Reads return a fixed fallback when a key is absent.
 */
package com.almedex.admobmediation

import android.content.Context
import android.content.SharedPreferences

internal class SharedPreferencesStorage(appContext: Context) : PreferencesStorage {

    private val sharedPreferences: SharedPreferences = appContext.getSharedPreferences("fads_v4", Context.MODE_PRIVATE)

    override fun putInt2(key: String, value: Int) {
        sharedPreferences.edit().putInt(key, value).apply()
    }

    override fun putString2(key: String, value: String) {
        sharedPreferences.edit().putString(key, value).apply()
    }

    override fun putBoolean2(key: String, value: Boolean) {
        sharedPreferences.edit().putBoolean(key, value).apply()
    }

    override fun putLong2(key: String, timestamp: Long) {
        sharedPreferences.edit().putLong(key, timestamp).apply()
    }

    /**
     * Absent keys read as -1, so a stored -1 can only be told from absence through contains.
     */
    override fun getInt(key: String): Int {
        return sharedPreferences.getInt(key, -1)
    }

    override fun getString(key: String): String {
        // The fallback and the elvis both turn the platform's nullable result into a non-null
        // String.
        return sharedPreferences.getString(key, "") ?: ""
    }

    override fun getBoolean(key: String): Boolean {
        // Absent keys read as false, which looks the same as a stored false.
        return sharedPreferences.getBoolean(key, false)
    }

    @Synchronized
    override fun getLong(key: String): Long {
        return sharedPreferences.getLong(key, -1)
    }

    override fun contains(key: String): Boolean {
        return sharedPreferences.contains(key)
    }

    /**
     * Removes every key in the "fads_v4" file, not only keys written through this class.
     */
    override fun clear2() {
        sharedPreferences.edit().clear().apply()
    }
}
