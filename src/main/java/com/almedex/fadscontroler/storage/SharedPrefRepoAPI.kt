/*
 * Declares the keyed storage contract for saving and reading string and integer values.
 */
package com.almedex.fadscontroler.storage

internal interface SharedPrefRepoAPI {
    fun saveKey(key: String, value: String);
    fun saveKey(key: String, value: Int);
    fun getKeyInt(key: String): Int;
    fun getKeyString(key: String): String;
}
