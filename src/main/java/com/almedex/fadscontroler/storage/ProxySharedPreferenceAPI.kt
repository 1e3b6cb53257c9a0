/*
 * Key-value storage contract with save and read methods for string, int and boolean values, each
 * keyed by a String.
 */
package com.almedex.fadscontroler.storage

interface ProxySharedPreferenceAPI {
	fun saveKey(key: String, value: String)
	fun saveKey(key: String, value: Int)
	fun saveKey(key: String, value: Boolean)

	fun getKeyString(key: String): String
	fun getKeyInt(key: String): Int
	fun getKeyBoolean(key: String): Boolean
}
