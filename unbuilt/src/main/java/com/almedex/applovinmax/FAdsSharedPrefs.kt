/*
 * Persists simple values in the private "fads_v1" preferences file. Missing keys read as an empty
 * string, false, or -1 for longs, so callers cannot tell a stored -1 from an absent key. Writes
 * use apply, which commits asynchronously.
 */
package com.almedex.applovinmax

import android.content.Context
import android.content.SharedPreferences

internal class FAdsSharedPrefs(
        appContext: Context
) : FAdsPrefs {

    private val prefs: SharedPreferences = appContext.getSharedPreferences(
            "fads_v1",
            Context.MODE_PRIVATE
    )

    override fun getString(key: String): String = prefs.getString(key, "").orEmpty()

    override fun putLong(key: String, value: Long) = prefs.edit().putLong(key, value).apply()

    override fun putString(key: String, value: String) = prefs.edit().putString(key, value).apply()

    override fun putBoolean(key: String, value: Boolean) = prefs.edit().putBoolean(key, value).apply()

    override fun getBoolean(key: String): Boolean = prefs.getBoolean(key, false)

    @Synchronized
    override fun getLong(key: String): Long = prefs.getLong(key, -1L)

}
