package com.almedex.fadskit.sdk.storage

import org.json.JSONObject

/**
 * App storage of the SDK: simple prefs, the unique id, the app version and the stored config file.
 */
interface SystemStorage {
    fun appVersion(): String
    fun checkIsKeyExist(key: String): Boolean
    fun clear()
    fun getAll(): Map<String, *>?
    fun getBoolean(key: String): Boolean
    fun getDefaultConfig(): JSONObject?
    fun getInt(key: String): Int
    fun getLong(key: String): Long
    fun getString(key: String): String
    fun getUniqueID(): String
    fun putString(key: String, value: String)
    fun saveBoolean(key: String, value: Boolean)
    fun saveInt(key: String, value: Int)
    fun saveLong(key: String, value: Long)
    fun saveUUID(randomUUID: String)
    fun storeCommonString(key: String, value: String)
    fun writeToFile(jsonBody: JSONObject): Boolean
}
