/*
 * Passes the user's CCPA and GDPR choices from FAdsPersonalManagerAPI to the Chartboost SDK
 * through addDataUseConsent, as one NetworkAPI implementation. Each method wraps its SDK calls, so
 * a missing Chartboost class (NoClassDefFoundError) or any other Throwable is only written to the
 * logs and never reaches the caller.
 */
package com.almedex.admobmediation.networks

import android.app.Activity
import com.chartboost.sdk.Chartboost
import com.almedex.admobmediation.FAdsPersonalManagerAPI
import com.almedex.admobmediation.FAdsUtils

/**
 * Class that initialize Chartboost of user consents or ccpa options
 */
object ChartboostNetwork: NetworkAPI {

    override fun updateCCPA(activity: Activity, personalManager: FAdsPersonalManagerAPI) {
        try {
            // A CCPA opt-out selects OPT_OUT_SALE, and any other answer selects OPT_IN_SALE.
            val opt = com.chartboost.sdk.privacy.model.CCPA.CCPA_CONSENT.OPT_IN_SALE
            val optOut = com.chartboost.sdk.privacy.model.CCPA.CCPA_CONSENT.OPT_OUT_SALE

            Chartboost.addDataUseConsent(activity, com.chartboost.sdk.privacy.model.CCPA(
                if (personalManager.ccpaOptOut()) optOut else opt))
        } catch (e: NoClassDefFoundError) {
            // This is caught before Throwable, so a build without the Chartboost SDK logs its own
            // message.
            FAdsUtils.writeLogs("Chartboost updateCCPA [NoClassDefFoundError] error: ${e.localizedMessage}")
        } catch (e: Throwable) {
            FAdsUtils.writeLogs("Chartboost updateCCPA [Throwable] error: ${e.localizedMessage}")
        }
    }

    override fun updateGDPR(activity: Activity, personalManager: FAdsPersonalManagerAPI) {
        try {
            // A null answer means no GDPR choice is known, so no consent call is made at all.
            val isAgree = personalManager.isConsentAgree()
            if (isAgree != null) {
                val gdprConsent = if (isAgree) com.chartboost.sdk.privacy.model.GDPR.GDPR_CONSENT.BEHAVIORAL else com.chartboost.sdk.privacy.model.GDPR.GDPR_CONSENT.NON_BEHAVIORAL
                Chartboost.addDataUseConsent(activity,
                    com.chartboost.sdk.privacy.model.GDPR(gdprConsent))
            }
        } catch (e: NoClassDefFoundError) {
            FAdsUtils.writeLogs("Chartboost updateGDPR [NoClassDefFoundError] error: ${e.localizedMessage}")
        } catch (e: Throwable) {
            FAdsUtils.writeLogs("Chartboost updateGDPR [Throwable] error: ${e.localizedMessage}")
        }
    }
}
