/*
 * Backs KeyValueStore with the private SharedPreferences file "fads_ctr_b". Writes use apply,
 * which updates memory at once and persists to disk in the background. Reads fall back to -1, ""
 * or false when a key is absent.
 */
package com.lanbezo.applovinmax

import android.content.Context
import android.content.SharedPreferences

class SharedPrefsKeyValueStore(appContext: Context) : KeyValueStore {

    private val sharedPreferences: SharedPreferences =
        appContext.getSharedPreferences("fads_ctr_b", Context.MODE_PRIVATE)

    override fun setString(key: String, value: String) {
        sharedPreferences.edit().putString(key, value).apply()
    }

    @Synchronized
    override fun getLong(key: String): Long {
        // A stored -1 cannot be told apart from a missing key; this is the only method that holds
        // the instance lock.
        return sharedPreferences.getLong(key, -1L)
    }

    override fun getString(key: String): String {
        // The platform getter's return type allows null, so "" is forced here.
        return sharedPreferences.getString(key, "") ?: ""
    }

    override fun clear() {
        sharedPreferences.edit().clear().apply()
    }

    override fun setBoolean(key: String, value: Boolean) {
        sharedPreferences.edit().putBoolean(key, value).apply()
    }

    override fun getBoolean(key: String): Boolean {
        return sharedPreferences.getBoolean(key, false)
    }

    override fun setLong(key: String, value: Long) {
        sharedPreferences.edit().putLong(key, value).apply()
    }
}
