/*
 * Returns a stored user id, or creates and saves one on first use: a random UUID string followed
 * by the calling thread's hash code. Any non-empty stored value wins, so later calls return the
 * same id.
 */
package com.almedex.admobmediation

import android.app.Activity
import java.util.UUID

object UserManager : UserManagerAPI {
  private const val KEY_USER_UUID = "key_uuid"

  override fun getUdgid(activity: Activity): String {
    var uuid = UUID.randomUUID().toString() + Thread.currentThread().hashCode()
    val existUuid = getUdgidFromStorage(activity)
    if (existUuid.isEmpty()) {
      saveUdgidInStorage(activity, uuid)
    } else {
      uuid = existUuid
    }
    return uuid
  }

  private fun saveUdgidInStorage(activity: Activity, uuid: String) {
    FAdsUtils.storeString(activity, KEY_USER_UUID, uuid)
  }

  private fun getUdgidFromStorage(activity: Activity): String = FAdsUtils.readString(activity, KEY_USER_UUID)
}
