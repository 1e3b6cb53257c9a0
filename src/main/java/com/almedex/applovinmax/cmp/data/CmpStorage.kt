/*
 * Reads and writes consent booleans across SharedPreferences files: the app's default preferences
 * and four named private files. Each handle opens lazily on first use, so constructing CmpStorage
 * does not touch disk. Only read and save use the default preferences; the contains and readFrom
 * methods query the named files and never write.
 */
package com.almedex.applovinmax.cmp.data

import android.content.Context
import android.content.SharedPreferences

import androidx.preference.PreferenceManager

internal class CmpStorage(appContext: Context) : ICmpStorage {

    /**
     * lazy uses synchronized initialization by default, so concurrent first accesses share one
     * instance.
     */
    private val commonSharedPreferences: SharedPreferences by lazy {
        PreferenceManager.getDefaultSharedPreferences(appContext)
    }

    private val commonV1SharedPreferences: SharedPreferences by lazy {
        appContext.getSharedPreferences(
            KEY_SHARED_STORAGE,
            Context.MODE_PRIVATE
        )
    }

    private val commonV2SharedPreferences: SharedPreferences by lazy {
        appContext.getSharedPreferences(
            SHARED_STORAGE_V2,
            Context.MODE_PRIVATE
        )
    }

    private val commonV3SharedPreferences: SharedPreferences by lazy {
        appContext.getSharedPreferences(
            KEY_SHARED_STORAGE_v3,
            Context.MODE_PRIVATE
        )
    }

    private val commonV4SharedPreferences: SharedPreferences by lazy {
        appContext.getSharedPreferences(
            KEY_SHARED_STORAGE_v4,
            Context.MODE_PRIVATE
        )
    }

    /**
     * contains reports presence regardless of type or value, which is how CmpManagerRepository
     * tells a stored false apart from no answer.
     */
    override fun containsOnDiskValueV1Storage(key: String): Boolean {
        return commonV1SharedPreferences.contains(key)
    }

    override fun containsOnDiskValueV2Storage(key: String): Boolean {
        return commonV2SharedPreferences.contains(key)
    }

    override fun containsOnDiskValueV3Storage(key: String): Boolean {
        return commonV3SharedPreferences.contains(key)
    }

    override fun containsOnDiskValueV4Storage(key: String): Boolean {
        return commonV4SharedPreferences.contains(key)
    }

    /**
     * Missing keys yield false; getBoolean throws ClassCastException if the key holds a
     * non-boolean value.
     */
    override fun read(key: String): Boolean {
        return commonSharedPreferences.getBoolean(key, false)
    }

    override fun readFromV1Storage(key: String): Boolean {
        return commonV1SharedPreferences.getBoolean(key, false)
    }

    override fun readFromV2Storage(key: String): Boolean {
        return commonV2SharedPreferences.getBoolean(key, false)
    }

    override fun readFromV3Storage(key: String): Boolean {
        return commonV3SharedPreferences.getBoolean(key, false)
    }

    override fun readFromV4Storage(key: String): Boolean {
        return commonV4SharedPreferences.getBoolean(key, false)
    }

    /**
     * apply() updates memory at once and writes to disk in the background without reporting
     * failure.
     */
    override fun save(key: String, value: Boolean) {
        commonSharedPreferences.edit().putBoolean(key, value).apply()
    }
}
