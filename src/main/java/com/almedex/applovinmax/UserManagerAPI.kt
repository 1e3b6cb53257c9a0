/*
 * Contract for obtaining a user identifier string through an Activity.
 */
package com.almedex.applovinmax

import android.app.Activity

interface UserManagerAPI {
    fun getUdgid(activity: Activity): String
}
