package com.lanbezo.fadscontroler.storage

/**
 * The proxy storage's preferences. A missing key reads as 0, "" or false.
 */
interface ProxySharedPreferenceAPI {
  fun putBoolean(key: String, value: Boolean)
  fun putInt(key: String, value: Int)
  fun putString(key: String, value: String)
  fun getInt(key: String): Int
  fun getString(key: String): String
  fun getBoolean(key: String): Boolean
}
