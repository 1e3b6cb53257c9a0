/*
 * Reads and writes Boolean flags in SharedPreferences, with absent keys reading as false. Reads
 * and saves use the app's default preferences, while V1 reads come from a separate named file that
 * this class never writes.
 */
package com.almedex.fadskit.sdk.cmp.data

import android.content.Context
import android.content.SharedPreferences

import androidx.preference.PreferenceManager

/**
 * Service provides access to storage SharedPreferences
 */
class CmpStorage(appContext: Context) : ICmpStorage {
    /**
     * Both preference handles are created lazily on first use, so constructing this class does not
     * touch storage.
     */
    private val commonSharedPreferences: SharedPreferences by lazy {
        PreferenceManager.getDefaultSharedPreferences(appContext)
    }

    private val commonV1SharedPreferences: SharedPreferences by lazy {
        // Mode 0 is Context.MODE_PRIVATE.
        appContext.getSharedPreferences(FADS_V1_SHARED_PREFERENCES, 0)
    }

    override fun read(key: String): Boolean {
        return commonSharedPreferences.getBoolean(key, false)
    }

    override fun readFromV1Storage(key: String): Boolean {
        return commonV1SharedPreferences.getBoolean(key, false)
    }

    override fun save(key: String, value: Boolean) {
        // apply() updates the in-memory copy at once and writes to disk in the background, so a
        // read right after this call already sees the new value.
        commonSharedPreferences
            .edit()
            .putBoolean(key, value)
            .apply()
    }

    private companion object {
        private const val FADS_V1_SHARED_PREFERENCES = "fads_storage"
    }
}
