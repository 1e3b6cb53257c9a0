/*
 * Stores A/B test values in one SharedPreferences file but reads booleans from a second store
 * through getKeyBooleanFromProxy. Writes use apply, so they finish on disk asynchronously. A
 * missing key reads as an empty string, KEY_DEFAULT_VALUE (0) or false.
 */
package com.almedex.fadscontroler.storage

import android.content.SharedPreferences

class FadsABTestSharedPreference internal constructor(
	private val sharedPreferencesABTest: SharedPreferences,
	private val sharedPreferencesProxyStorage: ProxySharedPreferenceAPI
) : FadsABTestProxySharedPreferenceAPI {

	override fun saveKey(key: String, value: String) {
		sharedPreferencesABTest.edit().putString(key, value).apply()
	}

	override fun saveKey(key: String, value: Int) {
		sharedPreferencesABTest.edit().putInt(key, value).apply()
	}

	override fun saveKey(key: String, value: Boolean) {
		sharedPreferencesABTest.edit().putBoolean(key, value).apply()
	}

	override fun getKeyString(key: String): String {
		return sharedPreferencesABTest.getString(key, "") ?: ""
	}

	override fun getKeyInt(key: String): Int {
		return sharedPreferencesABTest.getInt(key, KEY_DEFAULT_VALUE)
	}

	override fun getKeyBoolean(key: String): Boolean {
		return sharedPreferencesABTest.getBoolean(key, false)
	}

	/**
	 * Reads from the proxy store, not from sharedPreferencesABTest, so a boolean saved with
	 * saveKey here is not returned by this call.
	 */
	override fun getKeyBooleanFromProxy(key: String): Boolean {
		return sharedPreferencesProxyStorage.getKeyBoolean(key)
	}
}
