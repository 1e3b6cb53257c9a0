/*
 * Extends the key-value storage contract with a boolean read from the proxy store.
 */
package com.almedex.fadscontroler.storage

interface FadsABTestProxySharedPreferenceAPI : ProxySharedPreferenceAPI {

	fun getKeyBooleanFromProxy(key: String): Boolean
}
