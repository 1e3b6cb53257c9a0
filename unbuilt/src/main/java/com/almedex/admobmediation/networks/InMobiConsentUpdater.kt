/*
 * Sends the GDPR decision held by PersonalManager to InMobi through the Google mediation adapter's
 * consent helper, and sets InMobi's SDK log level; updateCCPA does nothing. Errors, including a
 * missing InMobi library, are caught and only logged.
 */
package com.almedex.admobmediation.networks

import android.app.Activity
import com.almedex.admobmediation.AdsHelper
import com.almedex.admobmediation.PersonalManager
import com.google.ads.mediation.inmobi.InMobiConsent
import com.inmobi.sdk.InMobiSdk
import org.json.JSONObject

/**
 * Applies user consent to the InMobi SDK.
 */
internal object InMobiConsentUpdater : ConsentUpdater {

    /**
     * GDPR
     */
    override fun updateGDPR(activity: Activity, personalManager: PersonalManager) {
        try {
            // Nothing is sent while consent is undecided (null). A decision is sent both as the
            // boolean availability flag and as a "1" or "0" gdpr string, for example false gives
            // false and "0".
            personalManager.getConsentValue()?.let { isConsent ->
                val consentObject = JSONObject().apply {
                    put(InMobiSdk.IM_GDPR_CONSENT_AVAILABLE, isConsent)
                    put("gdpr", if (isConsent) "1" else "0")
                }
                InMobiConsent.updateGDPRConsent(consentObject)
            }
        } catch (e: NoClassDefFoundError) {
            AdsHelper.logDebug("InMobi updateGDPR [NoClassDefFoundError] error: " + e.localizedMessage)
        } catch (e: Throwable) {
            AdsHelper.logDebug("InMobi updateGDPR [Throwable] error: " + e.localizedMessage)
        }
    }

    /**
     * CCPA unsupported
     */
    override fun updateCCPA(activity: Activity, personalManager: PersonalManager) {
        // CCPA is not supported
    }

    /**
     * Failures, including an absent InMobi SDK, are logged instead of thrown.
     */
    fun setLogEnabled(logEnable: Boolean) {
        try {
            val logLevel = if (logEnable) {
                InMobiSdk.LogLevel.DEBUG
            } else {
                InMobiSdk.LogLevel.NONE
            }
            InMobiSdk.setLogLevel(logLevel)
        } catch (e: Throwable) {
            AdsHelper.logDebug("InMobi logEnable error: " + e.localizedMessage)
        }
    }
}
