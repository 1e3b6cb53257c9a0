package com.almedex.admobmediation.networks

import android.app.Activity
import com.almedex.admobmediation.PersonalManager

/**
 * Implement this interface if adapter must update privacy settings
 */
internal interface PrivacyUpdater {
    /**
     * Implement this method for updating gdpr
     */
    fun updateGdpr(activity: Activity, personalManager: PersonalManager)

    /**
     * Implement this method for updating ccpa
     */
    fun updateCcpa(activity: Activity, personalManager: PersonalManager)
}
