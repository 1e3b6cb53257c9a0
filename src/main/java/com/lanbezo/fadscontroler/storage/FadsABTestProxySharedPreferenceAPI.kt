package com.lanbezo.fadscontroler.storage

/**
 * The A/B test preferences, with one read from the proxy storage beside them.
 */
interface FadsABTestProxySharedPreferenceAPI {
  fun putBoolean(key: String, value: Boolean)
  fun putInt(key: String, value: Int)
  fun putString(key: String, value: String)
  fun getBooleanFromStorage(key: String): Boolean
  fun getInt(key: String): Int
  fun getString(key: String): String
  fun getBoolean(key: String): Boolean
}
