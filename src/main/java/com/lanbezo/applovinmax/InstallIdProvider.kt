/*
 * Supplies a per-install key: while the string read under "key_uuid" through FAdsConfigUtils is
 * empty, each call stores and returns a new random UUID with the current thread's hash code
 * appended; otherwise it returns the stored value.
 */
package com.lanbezo.applovinmax

import android.app.Activity
import java.util.UUID

internal object InstallIdProvider : ActivityKeyProvider {

    override fun provideKey(activity: Activity): String {
        val uuid = UUID.randomUUID().toString() + Thread.currentThread().hashCode()
        val stored = readStoredUuid(activity)
        return if (stored.isNotEmpty()) stored else uuid.also { storeUuid(activity, it) }
    }

    private fun readStoredUuid(activity: Activity): String = FAdsConfigUtils.readString(activity, "key_uuid")
    private fun storeUuid(activity: Activity, value: String) {
        FAdsConfigUtils.storeString(activity, "key_uuid", value)
    }
}
