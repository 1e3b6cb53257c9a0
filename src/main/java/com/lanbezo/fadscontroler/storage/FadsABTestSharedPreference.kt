/*
 * Keeps A/B test values in their own SharedPreferences, except getBooleanFromStorage, which reads
 * the separate proxy storage passed in. Writes use apply(), so they are saved in the background
 * but later reads in the same process see them. Missing keys read as 0, an empty string or false.
 */
package com.lanbezo.fadscontroler.storage

import android.content.SharedPreferences

internal class FadsABTestSharedPreference(
  private val sharedPreferencesABTest: SharedPreferences,
  private val sharedPreferencesProxyStorage: ProxySharedPreferenceAPI,
) : FadsABTestProxySharedPreferenceAPI {

  override fun putBoolean(
    key: String,
    value: Boolean,
  ) {
    sharedPreferencesABTest.edit().putBoolean(key, value).apply()
  }

  override fun putInt(
    key: String,
    value: Int,
  ) {
    sharedPreferencesABTest.edit().putInt(key, value).apply()
  }

  override fun getBooleanFromStorage(key: String): Boolean {
    // Reads from the proxy storage, not the A/B test preferences.
    return sharedPreferencesProxyStorage.getBoolean(key)
  }

  override fun putString(
    key: String,
    value: String,
  ) {
    sharedPreferencesABTest.edit().putString(key, value).apply()
  }

  override fun getInt(key: String): Int {
    return sharedPreferencesABTest.getInt(key, 0)
  }

  override fun getString(key: String): String {
    // orEmpty turns a null result into an empty string.
    return sharedPreferencesABTest.getString(key, "").orEmpty()
  }

  override fun getBoolean(key: String): Boolean {
    return sharedPreferencesABTest.getBoolean(key, false)
  }
}
