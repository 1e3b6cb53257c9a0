/*
 * Forwards the GDPR choice to Ogury's choice manager and controls Ogury's log level; CCPA is not
 * sent to this network. SDK errors, including a missing class (caught because it is a Throwable),
 * are logged and swallowed.
 */
package com.almedex.admobmediation.networks

import android.app.Activity
import com.almedex.admobmediation.FAdsPersonalManager
import com.almedex.admobmediation.logDebug
import com.ogury.cm.OguryChoiceManagerExternal
import com.ogury.core.OguryLog

object OguryConsentUpdater : ConsentUpdater {

    override fun updateGDPR(activity: Activity, personalManager: FAdsPersonalManager) {
        try {
            // Nothing is sent when the consent value is null; otherwise the Boolean is passed with
            // a fixed "CUSTOM" tag.
            personalManager.getConsentValue()?.let {
                OguryChoiceManagerExternal.setConsent(it, "CUSTOM")
            }
        } catch (e: NoClassDefFoundError) {
            logDebug("Ogury updateGDPR [NoClassDefFoundError] error: ${e.localizedMessage}")
        } catch (throwable: Throwable) {
            logDebug("Ogury updateGDPR [Throwable] error: ${throwable.localizedMessage}")
        }
    }

    override fun updateCCPA(activity: Activity, personalManager: FAdsPersonalManager) {
        // Do nothing
    }

    /**
     * Switches between full debug logging and no logging; any failure is only logged.
     */
    fun setLogEnabled(enabled: Boolean) {
        try {
            OguryLog.enable(if (enabled) OguryLog.Level.DEBUG else OguryLog.Level.NONE)
        } catch (logsEnableException: Throwable) {
            logDebug("Ogury logEnable error: ${logsEnableException.localizedMessage}")
        }
    }
}
