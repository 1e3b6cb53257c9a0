/*
 * Pushes the consent held by PersonalManager into the Fyber Marketplace SDK through the
 * ConsentUpdater interface, and also sets Fyber's log level. Every SDK call is wrapped, so an
 * absent Fyber library or any other error is only written to the debug log.
 */
package com.almedex.admobmediation.networks

import android.app.Activity
import com.almedex.admobmediation.AdsHelper
import com.almedex.admobmediation.PersonalManager
import com.fyber.inneractive.sdk.external.InneractiveAdManager

/**
 * Applies user consent to the Fyber (Inner Active) SDK.
 */
internal object FyberConsentUpdater : ConsentUpdater {

    /**
     * Fyber Marketplace
     */
    override fun updateGDPR(activity: Activity, personalManager: PersonalManager) {
        try {
            // A known decision is passed on as a boolean; null means there is no decision yet, so
            // stored GDPR data is cleared instead of sending false.
            personalManager.getConsentValue()?.let {
                InneractiveAdManager.setGdprConsent(it)
            } ?: run {
                InneractiveAdManager.clearGdprConsentData()
            }
        } catch (e: NoClassDefFoundError) {
            AdsHelper.logDebug("Fyber updateGDPR [NoClassDefFoundError] error: " + e.localizedMessage)
        } catch (e: Throwable) {
            AdsHelper.logDebug("Fyber updateGDPR [Throwable] error: " + e.localizedMessage)
        }
    }

    /**
     * CCPA via the US privacy string
     */
    override fun updateCCPA(activity: Activity, personalManager: PersonalManager) {
        try {
            InneractiveAdManager.setUSPrivacyString(
                if (personalManager.isPersonalizedAds()) "1YY-" else "1YN-"
            )

            if (!personalManager.isLimitedAds()) {
                InneractiveAdManager.setUSPrivacyString("1---")
            }
        } catch (e: NoClassDefFoundError) {
            AdsHelper.logDebug("Fyber updateCCPA [NoClassDefFoundError] error: " + e.localizedMessage)
        } catch (e: Throwable) {
            AdsHelper.logDebug("Fyber updateCCPA [Throwable] error: " + e.localizedMessage)
        }
    }

    fun setLogEnabled(logEnable: Boolean) {
        val level = if (logEnable) 0 else 7
        try {
            InneractiveAdManager.setLogLevel(level)
        } catch (e: Throwable) {
            AdsHelper.logDebug("Fyber logEnable error: " + e.localizedMessage)
        }
    }
}
