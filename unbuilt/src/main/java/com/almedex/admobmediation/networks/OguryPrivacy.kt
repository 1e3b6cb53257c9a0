/*
 * Passes the stored consent choice to the Ogury SDK and switches its logging on or off. Both calls
 * catch any Throwable and only log it, so a missing or failing Ogury SDK never stops the caller.
 * For CCPA it does nothing.
 */
package com.almedex.admobmediation.networks

import android.app.Activity
import com.almedex.admobmediation.FAdsPersonalManager
import com.almedex.admobmediation.FAdsUtils
import com.ogury.cm.OguryChoiceManagerExternal
import com.ogury.core.OguryLog

internal object OguryPrivacy : NetworkPrivacy {

    override fun updateGdpr(activity: Activity, personalManager: FAdsPersonalManager) {
        try {
            // A null consentFlag skips the call entirely; a set flag is passed through with the
            // "CUSTOM" purpose string.
            personalManager.consentFlag?.let { OguryChoiceManagerExternal.setConsent(it, "CUSTOM") }
        } catch (e: NoClassDefFoundError) {
            FAdsUtils.logDebug("Ogury updateGDPR [NoClassDefFoundError] error: ${e.localizedMessage}")
        } catch (e: Throwable) {
            FAdsUtils.logDebug("Ogury updateGDPR [Throwable] error: ${e.localizedMessage}")
        }
    }

    /**
     * Has no body, so CCPA changes have no effect on Ogury.
     */
    override fun updateCcpa(activity: Activity, personalManager: FAdsPersonalManager) {
    }

    fun setLogEnabled(isEnabled: Boolean) {
        // true maps to DEBUG and false to NONE; there is no in-between level.
        val oguryLogLevel = if (isEnabled) {
            OguryLog.Level.DEBUG
        } else {
            OguryLog.Level.NONE
        }

        try {
            OguryLog.enable(oguryLogLevel)
        } catch (e: Throwable) {
            FAdsUtils.logDebug("Ogury logEnable error: ${e.localizedMessage}")
        }
    }
}
