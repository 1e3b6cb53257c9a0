/*
 * Returns a stored user identifier. On the first call storage is empty, so a random UUID followed
 * by the calling thread's hash code is saved. Later calls return the saved value.
 */
package com.almedex.applovinmax

import android.app.Activity
import java.util.UUID

object UserManager : UserManagerAPI {
    private const val KEY_USER_UUID = "key_uuid"

    private fun getUdgidFromStorage(activity: Activity): String = FAdsUtils.readString(activity, KEY_USER_UUID)

    private fun saveUdgidInStorage(activity: Activity, udgid: String) {
        FAdsUtils.storeString(activity, KEY_USER_UUID, udgid)
    }

    override fun getUdgid(activity: Activity): String {
        // A fresh candidate is built on every call but is kept only when nothing is stored yet.
        var udgid = UUID.randomUUID().toString() + Thread.currentThread().hashCode()
        val storageUdgid = getUdgidFromStorage(activity)
        if (storageUdgid.isEmpty()) {
            saveUdgidInStorage(activity, udgid)
        } else {
            udgid = storageUdgid
        }
        return udgid
    }
}
