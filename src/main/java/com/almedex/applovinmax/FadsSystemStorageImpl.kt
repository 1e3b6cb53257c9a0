/*
 * Backs FadsSystemStorage with one SharedPreferences file. Each write opens its own editor and
 * commits asynchronously with apply. A read right after a write in the same process sees the new
 * value, while the disk write may still be pending.
 */
package com.almedex.applovinmax

import android.content.Context

private const val SYSTEM_MASTER_KEY_ALIAS = "fads_v1"

class FadsSystemStorageImpl(appContext: Context) : FadsSystemStorage {
    /**
     * All values share one private preferences file named by SYSTEM_MASTER_KEY_ALIAS. Changing the name
     * leaves existing values unreadable here.
     */
    private val prefs =
        appContext.getSharedPreferences(SYSTEM_MASTER_KEY_ALIAS, Context.MODE_PRIVATE)

    override fun checkIsKeyExist(key: String): Boolean {
        return prefs.contains(key)
    }

    override fun clear() {
        @Suppress("ApplySharedPref")
        prefs.edit().clear().apply()
    }

    /**
     * Missing keys read as false, -1, -1L or an empty string. Callers that must tell absence apart
     * from a stored default should call checkIsKeyExist first.
     */
    override fun getBoolean(key: String) = prefs.getBoolean(key, false)

    override fun getInt(key: String) = prefs.getInt(key, -1)

    @Synchronized
    override fun getLong(key: String) = prefs.getLong(key, -1L)

    override fun getString(key: String) = prefs.getString(key, "") ?: ""

    override fun putString(key: String, value: String) {
        @Suppress("ApplySharedPref")
        prefs.edit().putString(key, value).apply()
    }

    override fun saveBoolean(key: String, value: Boolean) {
        @Suppress("ApplySharedPref")
        prefs.edit().putBoolean(key, value).apply()
    }

    override fun saveInt(key: String, value: Int) {
        @Suppress("ApplySharedPref")
        prefs.edit().putInt(key, value).apply()
    }

    override fun saveLong(key: String, value: Long) {
        @Suppress("ApplySharedPref")
        prefs.edit().putLong(key, value).apply()
    }
}
