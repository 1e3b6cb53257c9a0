/*
 * Maps FAdsPersonalManager GDPR and CCPA state onto Vungle consent calls. It uses the same
 * catch-and-log handling, so a missing Vungle class is logged instead of thrown.
 */
package com.almedex.admobmediation.networks

import android.app.Activity
import com.almedex.admobmediation.FAdsLogger
import com.almedex.admobmediation.FAdsPersonalManager
import com.vungle.warren.Vungle

internal object FAdsVungleConsent : FAdsNetworkConsent {
    override fun updateGDPR(activity: Activity, personalManager: FAdsPersonalManager) {
        try {
            // A null GDPR answer skips the update entirely.
            personalManager.hasGdprConsent()?.let { hasConsent ->
                if (hasConsent) {
                    // The same "1.0.0" string goes with both opt-in and opt-out.
                    Vungle.updateConsentStatus(Vungle.Consent.OPTED_IN, "1.0.0")
                } else {
                    Vungle.updateConsentStatus(Vungle.Consent.OPTED_OUT, "1.0.0")
                }
            }
        } catch (cause: NoClassDefFoundError) {
            FAdsLogger.debug("Vungle updateGDPR [NoClassDefFoundError] error: ${cause.localizedMessage}")
        } catch (cause: Throwable) {
            FAdsLogger.debug("Vungle updateGDPR [Throwable] error: ${cause.localizedMessage}")
        }
    }

    override fun updateCCPA(activity: Activity, personalManager: FAdsPersonalManager) {
        try {
            // Unlike GDPR, CCPA always sends a status: opted out when the manager reports it,
            // opted in otherwise.
            if (personalManager.isCcpaOptedOut()) {
                Vungle.updateCCPAStatus(Vungle.Consent.OPTED_OUT)
            } else {
                Vungle.updateCCPAStatus(Vungle.Consent.OPTED_IN)
            }
        } catch (cause: NoClassDefFoundError) {
            FAdsLogger.debug("Vungle updateCCPA [NoClassDefFoundError] error: ${cause.localizedMessage}")
        } catch (cause: Throwable) {
            FAdsLogger.debug("Vungle updateCCPA [Throwable] error: ${cause.localizedMessage}")
        }
    }
}
