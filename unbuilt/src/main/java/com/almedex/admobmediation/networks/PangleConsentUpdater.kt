/*
 * Maps PersonalManager consent onto the static setters of Google's Pangle mediation adapter, with
 * one call for GDPR and one for CCPA. Each call catches and logs any failure, including the Pangle
 * classes being absent.
 */
package com.almedex.admobmediation.networks

import android.app.Activity
import com.almedex.admobmediation.AdsHelper
import com.almedex.admobmediation.PersonalManager
import com.google.ads.mediation.pangle.PangleMediationAdapter

/**
 * Applies user consent to the Pangle (ByteDance) SDK.
 */
internal object PangleConsentUpdater : ConsentUpdater {

    /**
     * GDPR
     */
    override fun updateGDPR(activity: Activity, personalManager: PersonalManager) {
        try {
            // true is sent as 1 and false as 0; while there is no decision (null), setGDPRConsent
            // is not called at all.
            personalManager.getConsentValue()?.let { isConsent ->
                PangleMediationAdapter.setGDPRConsent(if (isConsent) 1 else 0)
            }
        } catch (e: NoClassDefFoundError) {
            AdsHelper.logDebug("Pangle updateGDPR [NoClassDefFoundError] error: " + e.localizedMessage)
        } catch (e: Throwable) {
            AdsHelper.logDebug("Pangle updateGDPR [Throwable] error: " + e.localizedMessage)
        }
    }

    /**
     * CCPA
     * 0: Opted in
     * 1: Opted out
     */
    override fun updateCCPA(activity: Activity, personalManager: PersonalManager) {
        try {
            PangleMediationAdapter.setDoNotSell(if (personalManager.isPersonalizedAds()) 1 else 0)
        } catch (e: NoClassDefFoundError) {
            AdsHelper.logDebug("Pangle updateCCPA [NoClassDefFoundError] error: " + e.localizedMessage)
        } catch (e: Throwable) {
            AdsHelper.logDebug("Pangle updateCCPA [Throwable] error: " + e.localizedMessage)
        }
    }
}
