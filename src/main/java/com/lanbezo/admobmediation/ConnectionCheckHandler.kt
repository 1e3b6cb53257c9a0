/*
 * Supplies a persistent identifier as the screen name: the first call saves a random UUID plus the
 * thread's hash code through FAdsUtils, and later calls return the saved value.
 */
package com.lanbezo.admobmediation

import android.app.Activity
import java.util.UUID

object ConnectionCheckHandler : ActivityScreenNamer {
    private const val KEY_UUID = "key_uuid"

    private fun readUuid(activity: Activity): String {
        return FAdsUtils.readString(activity, KEY_UUID)
    }

    override fun getScreenName(activity: Activity): String {
        val uuid = UUID.randomUUID().toString() + Thread.currentThread().hashCode().toString()
        val readUuidResult = readUuid(activity)
        var result = readUuidResult
        // An empty stored string counts as absent, so the freshly built id is saved and returned.
        if (readUuidResult.isEmpty()) {
            result = uuid
            saveUuid(activity, uuid)
        }
        return result
    }

    private fun saveUuid(activity: Activity, uuid: String) {
        FAdsUtils.storeString(activity, KEY_UUID, uuid)
    }
}
