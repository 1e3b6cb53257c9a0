/*
 * Forwards the app's logging flag and GDPR consent to the Ogury SDK. Each SDK call is wrapped, so
 * a failure, including the SDK being absent, only writes a log line. CCPA is accepted to satisfy
 * the shared NetworkAPI contract but is ignored.
 */
package com.almedex.admobmediation.networks

import android.app.Activity
import com.almedex.admobmediation.FAdsPersonalManagerAPI
import com.almedex.admobmediation.FAdsUtils
import com.ogury.cm.OguryChoiceManagerExternal
import com.ogury.core.OguryLog

/**
 * Fixed manager name passed along with every consent value handed to Ogury.
 */
private const val CONSENT_MANAGER_NAME = "CUSTOM"

object OguryNetwork : NetworkAPI {

    fun logEnable(debug: Boolean) {
        try {
            OguryLog.enable(if (debug) OguryLog.Level.DEBUG else OguryLog.Level.NONE)
        } catch (t: Throwable) {
            FAdsUtils.writeLogs("Ogury logEnable error: ${t.localizedMessage}")
        }
    }

    override fun updateGDPR(activity: Activity, personalManager: FAdsPersonalManagerAPI) {
        try {
            // A null answer means no consent decision has been made yet, so nothing is sent.
            personalManager.isConsentAgree()?.let { isAgree ->
                OguryChoiceManagerExternal.setConsent(isAgree, CONSENT_MANAGER_NAME)
            }
        } catch (ex: NoClassDefFoundError) {
            FAdsUtils.writeLogs("Ogury updateGDPR [NoClassDefFoundError] error: ${ex.localizedMessage}")
        } catch (t: Throwable) {
            FAdsUtils.writeLogs("Ogury updateGDPR [Throwable] error: ${t.localizedMessage}")
        }
    }

    override fun updateCCPA(activity: Activity, personalManager: FAdsPersonalManagerAPI) {
        //do nothing
    }
}
