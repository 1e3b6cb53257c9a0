/*
 * Returns a persistent user id: the value stored under key_uuid when one is present, otherwise a
 * new id that is saved first.
 */
package com.almedex.admobmediation

import android.app.Activity
import java.util.UUID

object UserUuidProvider : UuidProvider {
    private const val KEY_USER_UUID = "key_uuid"

    override fun getUuid(activity: Activity): String {
        // A random UUID with the current thread's hash code appended is built on every call but
        // kept only when the stored string is empty.
        var uuid = UUID.randomUUID().toString() + Thread.currentThread().hashCode()
        val storedUuid = loadUuid(activity)
        if (storedUuid.isEmpty()) {
            saveUuid(activity, uuid)
        } else {
            uuid = storedUuid
        }
        return uuid
    }

    private fun loadUuid(activity: Activity): String {
        return FAdsUtils.readString(activity, KEY_USER_UUID)
    }

    private fun saveUuid(activity: Activity, uuid: String) {
        FAdsUtils.storeString(activity, KEY_USER_UUID, uuid)
    }
}
