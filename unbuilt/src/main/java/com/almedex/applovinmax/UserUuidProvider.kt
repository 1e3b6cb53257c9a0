/*
 * Returns an identifier kept in preferences under key_uuid, generating and saving a new one only
 * when the stored value is empty.
 */
package com.almedex.applovinmax

import android.app.Activity
import java.util.UUID

object UserUuidProvider : UuidProvider {
    private fun saveUuid(activity: Activity, uuid: String) {
        FAdsPreferences.storeString(activity, "key_uuid", uuid)
    }

    private fun readUuid(activity: Activity): String {
        return FAdsPreferences.readString(activity, "key_uuid")
    }

    override fun getUuid(activity: Activity): String {
        // The random UUID plus thread hash is built on every call but discarded when a stored
        // value exists.
        var uuid = UUID.randomUUID().toString() + Thread.currentThread().hashCode()
        val readUuid = readUuid(activity)
        if (readUuid.isEmpty()) {
            saveUuid(activity, uuid)
        } else {
            uuid = readUuid
        }
        return uuid
    }
}
