/*
 * Backs FadsSystemStorage with one private SharedPreferences file named by MASTER_KEY_ALIAS.
 * Writes use apply, so they reach memory at once and disk later; missing keys read as false, -1 or
 * empty.
 */
package com.almedex.admobmediation

import android.content.Context
import android.content.SharedPreferences

private const val MASTER_KEY_ALIAS = "fads_v4"

internal class FadsSystemStorageImpl(
    appContext: Context
) : FadsSystemStorage {
    private val prefs: SharedPreferences = appContext
        .getSharedPreferences(MASTER_KEY_ALIAS, Context.MODE_PRIVATE)

    override fun saveBoolean(key: String, value: Boolean) {
        prefs.edit().putBoolean(key, value).apply()
    }

    override fun saveInt(key: String, value: Int) {
        prefs.edit().putInt(key, value).apply()
    }

    override fun saveLong(key: String, value: Long) {
        prefs.edit().putLong(key, value).apply()
    }

    /**
     * Getters throw ClassCastException if a key holds another type.
     */
    override fun getBoolean(key: String): Boolean {
        return prefs.getBoolean(key, false)
    }

    override fun getInt(key: String): Int {
        // A missing key and a stored -1 both read as -1; checkIsKeyExist distinguishes them.
        return prefs.getInt(key, -1)
    }

    @Synchronized
    override fun getLong(key: String): Long {
        return prefs.getLong(key, -1)
    }

    override fun putString(key: String, value: String) {
        prefs.edit().putString(key, value).apply()
    }

    override fun getString(key: String): String {
        return prefs.getString(key, "") ?: ""
    }

    override fun checkIsKeyExist(key: String): Boolean {
        return prefs.contains(key)
    }

    /**
     * Wipes every key in the file; reads afterwards return the defaults.
     */
    override fun clear() {
        prefs.edit().clear().apply()
    }
}
