/*
 * Defines how callers obtain a string identifier for a given Activity.
 */
package com.almedex.applovinmax

import android.app.Activity

interface UuidProvider {
    fun getUuid(activity: Activity): String
}
