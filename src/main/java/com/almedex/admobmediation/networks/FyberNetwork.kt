/*
 * Passes CCPA and GDPR choices to Fyber's InneractiveAdManager and lets the caller set its log
 * level. Every SDK call is wrapped, so failures, including a missing SDK class, are only logged.
 */
package com.almedex.admobmediation.networks

import android.app.Activity
import com.almedex.admobmediation.FAdsPersonalManagerAPI
import com.almedex.admobmediation.FAdsUtils
import com.fyber.inneractive.sdk.external.InneractiveAdManager

/**
 * Class that initialize Fyber of user consents or ccpa options
 */
object FyberNetwork: NetworkAPI {

    fun logEnable(enableDebug: Boolean) {
        // When debug is enabled, level 0 is used, and otherwise level 7; the number goes to
        // setLogLevel as it is.
        val level = if (enableDebug) 0 else 7
        try {
            InneractiveAdManager.setLogLevel(level)
        } catch (e: Throwable) {
            FAdsUtils.writeLogs("Fyber logEnable error: ${e.localizedMessage}")
        }
    }

    override fun updateCCPA(activity: Activity, personalManager: FAdsPersonalManagerAPI) {
        try {
            // The opt-in or opt-out string is set first.
            val opt = "1YN-"
            val optOut = "1YY-"
            InneractiveAdManager.setUSPrivacyString(if (personalManager.ccpaOptOut()) optOut else opt)
            // When CCPA does not apply, a second call replaces the string with "1---", so this
            // check overrides the opt-out flag.
            if (!personalManager.ccpaApplies()) {
                InneractiveAdManager.setUSPrivacyString("1---")
            }
        } catch (e: NoClassDefFoundError) {
            FAdsUtils.writeLogs("Fyber updateCCPA [NoClassDefFoundError] error: ${e.localizedMessage}")
        } catch (e: Throwable) {
            FAdsUtils.writeLogs("Fyber updateCCPA [Throwable] error: ${e.localizedMessage}")
        }
    }

    override fun updateGDPR(activity: Activity, personalManager: FAdsPersonalManagerAPI) {
        try {
            // True or false is sent as given. A null answer clears the stored GDPR data, whereas
            // the Chartboost, IronSource and Mintegral versions simply skip the call.
            val isAgree = personalManager.isConsentAgree()
            if (isAgree != null) {
                InneractiveAdManager.setGdprConsent(isAgree)
            } else {
                InneractiveAdManager.clearGdprConsentData()
            }
        } catch (e: NoClassDefFoundError) {
            FAdsUtils.writeLogs("Fyber updateGDPR [NoClassDefFoundError] error: ${e.localizedMessage}")
        } catch (e: Throwable) {
            FAdsUtils.writeLogs("Fyber updateGDPR [Throwable] error: ${e.localizedMessage}")
        }
    }
}
