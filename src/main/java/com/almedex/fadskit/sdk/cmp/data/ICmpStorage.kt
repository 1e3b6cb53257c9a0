package com.almedex.fadskit.sdk.cmp.data

/**
 * Service provides access to storage SharedPreferences
 */
interface ICmpStorage {
    fun read(key: String): Boolean
    fun save(key: String, value: Boolean)
    /**
     * Reads a separate preferences file from read and save.
     */
    fun readFromV1Storage(key: String): Boolean
}
