/*
 * Contract for getting a user identifier string from an activity.
 */
package com.almedex.admobmediation

import android.app.Activity

interface UserManagerAPI {
  fun getUdgid(activity: Activity): String
}
