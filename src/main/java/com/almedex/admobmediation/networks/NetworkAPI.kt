/*
 * Shared contract letting each ad network receive GDPR and CCPA choices from
 * FAdsPersonalManagerAPI.
 */
package com.almedex.admobmediation.networks

import android.app.Activity
import com.almedex.admobmediation.FAdsPersonalManagerAPI

interface NetworkAPI {
    fun updateGDPR(activity: Activity, personalManager: FAdsPersonalManagerAPI)
    fun updateCCPA(activity: Activity, personalManager: FAdsPersonalManagerAPI)
}
