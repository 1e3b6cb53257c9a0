/*
 * Passes the user's GDPR choice to InMobi through the AdMob adapter's InMobiConsent, and sets the
 * InMobi log level. CCPA is left unhandled, so only updateGDPR reaches the SDK; its failures are
 * logged and not thrown.
 */
package com.almedex.admobmediation.networks

import android.app.Activity
import com.almedex.admobmediation.FAdsPersonalManagerAPI
import com.almedex.admobmediation.FAdsUtils
import com.google.ads.mediation.inmobi.InMobiConsent
import com.inmobi.sdk.InMobiSdk
import org.json.JSONObject

/**
 * Class that initialize Inmobi of user consents or ccpa options
 */
object InmobiNetwork: NetworkAPI {

    fun logEnable(enableDebug: Boolean) {
        try {
            // Debug selects DEBUG, and otherwise logging is turned off with NONE.
            InMobiSdk.setLogLevel(if (enableDebug) InMobiSdk.LogLevel.DEBUG else InMobiSdk.LogLevel.NONE)
        } catch (e: Throwable) {
            FAdsUtils.writeLogs("InMobi logEnable error: ${e.localizedMessage}")
        }
    }

    override fun updateCCPA(activity: Activity, personalManager: FAdsPersonalManagerAPI) {
        // CCPA is not handled for this network
    }

    override fun updateGDPR(activity: Activity, personalManager: FAdsPersonalManagerAPI) {
        try {

            // A null answer means no choice has been made yet, and nothing is sent.
            val isAgree = personalManager.isConsentAgree()
            if (isAgree != null) {

                val consentObject = JSONObject()

                // The object carries the same answer twice: a boolean under the SDK's consent key,
                // and "1" or "0" under "gdpr". For example, a user who declined gives false and
                // "0".
                consentObject.put(InMobiSdk.IM_GDPR_CONSENT_AVAILABLE, isAgree)
                consentObject.put("gdpr", if (isAgree) "1" else "0")
                InMobiConsent.updateGDPRConsent(consentObject)
            }
        } catch (e: NoClassDefFoundError) {
            FAdsUtils.writeLogs("InMobi updateGDPR [NoClassDefFoundError] error: ${e.localizedMessage}")
        } catch (e: Throwable) {
            FAdsUtils.writeLogs("InMobi updateGDPR [Throwable] error: ${e.localizedMessage}")
        }
    }
}
