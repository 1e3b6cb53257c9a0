/*
 * Supplies a user id string for a given activity.
 */
package com.almedex.admobmediation

import android.app.Activity

interface UuidProvider {
    fun getUuid(activity: Activity): String
}
