/*
 * Name of the SharedPreferences file used by the CTR protection storage.
 */
package com.almedex.applovinmax

internal const val MASTER_KEY_ALIAS = "fads_ctr_b"
