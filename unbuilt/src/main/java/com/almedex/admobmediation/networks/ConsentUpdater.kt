/*
 * Contract that each ad network implements to receive the user's GDPR and CCPA choices for the
 * current activity.
 */
package com.almedex.admobmediation.networks

import android.app.Activity
import com.almedex.admobmediation.FAdsPersonalManager

interface ConsentUpdater {
    fun updateGDPR(activity: Activity, personalManager: FAdsPersonalManager)
    fun updateCCPA(activity: Activity, personalManager: FAdsPersonalManager)
}
