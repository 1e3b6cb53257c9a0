/*
 * Implements ProxySharedPreferenceAPI over one SharedPreferences, writing with apply() so disk
 * saves happen in the background. Missing keys read as 0, an empty string or false, so callers
 * cannot tell a missing key from a stored default.
 */
package com.lanbezo.fadscontroler.storage

import android.content.SharedPreferences

internal class SharedPrefRepo(
  private val sharedPreferences: SharedPreferences,
) : ProxySharedPreferenceAPI {

  override fun putBoolean(
    key: String,
    value: Boolean,
  ) {
    sharedPreferences.edit().putBoolean(key, value).apply()
  }

  override fun putInt(
    key: String,
    value: Int,
  ) {
    sharedPreferences.edit().putInt(key, value).apply()
  }

  override fun putString(
    key: String,
    value: String,
  ) {
    sharedPreferences.edit().putString(key, value).apply()
  }

  override fun getInt(key: String): Int {
    return sharedPreferences.getInt(key, 0)
  }

  override fun getString(key: String): String {
    // orEmpty turns a null result into an empty string.
    return sharedPreferences.getString(key, "").orEmpty()
  }

  override fun getBoolean(key: String): Boolean {
    return sharedPreferences.getBoolean(key, false)
  }
}
