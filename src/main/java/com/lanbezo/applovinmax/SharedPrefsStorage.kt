/*
 * Implements KeyValueStore over a private SharedPreferences file named "fads_v1". Writes use
 * `apply`, so they are saved to disk asynchronously. Reads of missing keys return fixed defaults.
 */
package com.lanbezo.applovinmax

import android.content.Context

class SharedPrefsStorage(appContext: Context) : com.lanbezo.applovinmax.KeyValueStore {
    private val prefs = appContext.getSharedPreferences(
        FILE_NAME, Context.MODE_PRIVATE
    )

    override fun setString(key: String, value: String) {
        prefs.edit().putString(key, value).apply()
    }

    /**
     * Only this getter is synchronized. A missing key returns -1.
     */
    @Synchronized
    override fun getLong(key: String): Long {
        return prefs.getLong(key, -1)
    }

    override fun getString(key: String): String {
        // Both a missing key and a stored null come back as "".
        return prefs.getString(key, "") ?: ""
    }

    /**
     * Removes every key in this preferences file.
     */
    override fun clear() {
        prefs.edit().clear().apply()
    }

    override fun setBoolean(key: String, value: Boolean) {
        prefs.edit().putBoolean(key, value).apply()
    }

    override fun getBoolean(key: String): Boolean {
        return prefs.getBoolean(key, false)
    }

    override fun setLong(key: String, value: Long) {
        prefs.edit().putLong(key, value).apply()
    }

    companion object {
        private const val FILE_NAME = "fads_v1"
    }
}
