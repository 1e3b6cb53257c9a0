/*
 * Pushes the user's GDPR and CCPA choices from FAdsPersonalManager into the Chartboost SDK as
 * data-use consent objects. Each method wraps its SDK call in try/catch, so a missing Chartboost
 * class or any other SDK error is only logged and never reaches the caller.
 */
package com.almedex.admobmediation.networks

import android.app.Activity
import com.chartboost.sdk.Chartboost
import com.chartboost.sdk.privacy.model.CCPA
import com.chartboost.sdk.privacy.model.GDPR
import com.almedex.admobmediation.FAdsPersonalManager
import com.almedex.admobmediation.logDebug

object ChartboostConsentUpdater : ConsentUpdater {

    override fun updateGDPR(activity: Activity, personalManager: FAdsPersonalManager) {
        try {
            // A null consent value means no GDPR choice is recorded, so nothing is sent to
            // Chartboost.
            personalManager.getConsentValue()?.let {
                val consent: GDPR.GDPR_CONSENT = if (it)
                    GDPR.GDPR_CONSENT.BEHAVIORAL
                else
                    GDPR.GDPR_CONSENT.NON_BEHAVIORAL

                Chartboost.addDataUseConsent(activity, GDPR(consent))
            }
        } catch (e: NoClassDefFoundError) {
            logDebug("Chartboost updateGDPR [NoClassDefFoundError] error: ${e.localizedMessage}")
        } catch (throwable: Throwable) {
            logDebug("Chartboost updateGDPR [Throwable] error: ${throwable.localizedMessage}")
        }
    }

    override fun updateCCPA(activity: Activity, personalManager: FAdsPersonalManager) {
        try {
            // isPersonalizedAds alone picks the CCPA value. Unlike GDPR there is no null case, so
            // a CCPA object is sent on every call that reaches the SDK.
            val consent: CCPA.CCPA_CONSENT = if (personalManager.isPersonalizedAds())
                CCPA.CCPA_CONSENT.OPT_OUT_SALE
            else
                CCPA.CCPA_CONSENT.OPT_IN_SALE

            Chartboost.addDataUseConsent(activity, CCPA(consent))
        } catch (e: NoClassDefFoundError) {
            logDebug("Chartboost updateCCPA [NoClassDefFoundError] error: ${e.localizedMessage}")
        } catch (throwable: Throwable) {
            logDebug("Chartboost updateCCPA [Throwable] error: ${throwable.localizedMessage}")
        }
    }
}
