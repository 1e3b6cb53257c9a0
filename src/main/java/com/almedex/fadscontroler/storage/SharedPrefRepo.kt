/*
 * Implements ProxySharedPreferenceAPI over one SharedPreferences file. Each save opens its own
 * editor and uses apply, so the write reaches disk asynchronously. Reads never return null: an
 * absent key gives an empty string, KEY_DEFAULT_VALUE (0) or false.
 */
package com.almedex.fadscontroler.storage

import android.content.SharedPreferences

/*
This class is a proxy over SharedPreferences for storing key-value data.
 */
class SharedPrefRepo(private val sharedPreferences: SharedPreferences) : ProxySharedPreferenceAPI {

	override fun saveKey(key: String, value: String) {
		sharedPreferences.edit().putString(key, value).apply()
	}

	override fun saveKey(key: String, value: Int) {
		sharedPreferences.edit().putInt(key, value).apply()
	}

	override fun saveKey(key: String, value: Boolean) {
		sharedPreferences.edit().putBoolean(key, value).apply()
	}

	override fun getKeyString(key: String): String {
		return sharedPreferences.getString(key, "") ?: ""
	}

	override fun getKeyInt(key: String): Int {
		return sharedPreferences.getInt(key, KEY_DEFAULT_VALUE)
	}

	override fun getKeyBoolean(key: String): Boolean {
		return sharedPreferences.getBoolean(key, false)
	}
}
