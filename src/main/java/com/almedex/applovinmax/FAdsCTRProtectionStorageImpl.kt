/*
 * Key-value storage kept in a private SharedPreferences file named by MASTER_KEY_ALIAS. Writes use
 * apply(), so they are queued and written to disk asynchronously. Reads of a missing key return
 * false, -1, -1 or an empty string. checkIsKeyExist is needed to tell a stored -1 or false apart
 * from an absent key.
 */
package com.almedex.applovinmax

import android.content.Context
import android.content.SharedPreferences
import androidx.annotation.VisibleForTesting

@VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
internal class FAdsCTRProtectionStorageImpl(appContext: Context) : FadsSystemStorage {

    private val prefs: SharedPreferences = appContext.getSharedPreferences(
        /* name = */ MASTER_KEY_ALIAS,
        /* mode = */ Context.MODE_PRIVATE
    )

    override fun checkIsKeyExist(key: String): Boolean {
        return prefs.contains(key)
    }

    override fun clear() {
        // Removes every key in this preferences file, not just those written by one caller.
        prefs.edit().clear().apply()
    }

    override fun getBoolean(key: String): Boolean {
        return prefs.getBoolean(key, false)
    }

    override fun getInt(key: String): Int {
        return prefs.getInt(key, -1)
    }

    /**
     * Only this getter locks on the instance, and the other methods do not take that lock.
     */
    @Synchronized
    override fun getLong(key: String): Long {
        return prefs.getLong(key, -1)
    }

    override fun getString(key: String): String {
        return prefs.getString(key, "") ?: ""
    }

    override fun putString(key: String, value: String) {
        prefs.edit().putString(key, value).apply()
    }

    override fun saveBoolean(key: String, value: Boolean) {
        prefs.edit().putBoolean(key, value).apply()
    }

    override fun saveInt(key: String, value: Int) {
        prefs.edit().putInt(key, value).apply()
    }

    override fun saveLong(key: String, value: Long) {
        prefs.edit().putLong(key, value).apply()
    }
}
