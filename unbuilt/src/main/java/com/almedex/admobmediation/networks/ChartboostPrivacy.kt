/*
 * Translates PersonalManager's consent state into Chartboost data-use consent objects. For GDPR, a
 * true consentFlag maps to BEHAVIORAL and false maps to NON_BEHAVIORAL, and a null flag sends
 * nothing. For CCPA, an isConsentGiven of true becomes OPT_OUT_SALE and false becomes OPT_IN_SALE.
 * Failures, including a missing Chartboost class, are logged and swallowed.
 */
package com.almedex.admobmediation.networks

import android.app.Activity
import com.chartboost.sdk.Chartboost
import com.chartboost.sdk.privacy.model.CCPA
import com.chartboost.sdk.privacy.model.GDPR
import com.almedex.admobmediation.FAdsUtils
import com.almedex.admobmediation.PersonalManager

internal object ChartboostPrivacy : PrivacyUpdater {

    override fun updateGdpr(activity: Activity, personalManager: PersonalManager) {
        try {
            personalManager.consentFlag?.also {
                val consent = if (it) GDPR.GDPR_CONSENT.BEHAVIORAL else GDPR.GDPR_CONSENT.NON_BEHAVIORAL
                Chartboost.addDataUseConsent(activity, GDPR(consent))
            }
        } catch (e: NoClassDefFoundError) {
            // Catching NoClassDefFoundError separately labels the case where the Chartboost SDK is
            // not on the runtime classpath.
            FAdsUtils.logDebug("Chartboost updateGDPR [NoClassDefFoundError] error: ${e.localizedMessage}")
        } catch (e: Throwable) {
            FAdsUtils.logDebug("Chartboost updateGDPR [Throwable] error: ${e.localizedMessage}")
        }
    }

    override fun updateCcpa(activity: Activity, personalManager: PersonalManager) {
        try {
            Chartboost.addDataUseConsent(
                activity,
                CCPA(
                    if (personalManager.isConsentGiven)
                        CCPA.CCPA_CONSENT.OPT_OUT_SALE
                    else CCPA.CCPA_CONSENT.OPT_IN_SALE
                )
            )
        } catch (e: NoClassDefFoundError) {
            FAdsUtils.logDebug("Chartboost updateCCPA [NoClassDefFoundError] error: ${e.localizedMessage}")
        } catch (e: Throwable) {
            FAdsUtils.logDebug("Chartboost updateCCPA [Throwable] error: ${e.localizedMessage}")
        }
    }

}
