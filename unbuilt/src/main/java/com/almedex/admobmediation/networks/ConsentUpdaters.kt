/*
 * Fans the current consent state out to each listed ad network in a fixed sequence, calling GDPR
 * and then CCPA on every updater.
 */
package com.almedex.admobmediation.networks

import android.app.Activity
import com.almedex.admobmediation.FAdsPersonalManager

object ConsentUpdaters {

    /**
     * Networks are updated one after another on the calling thread. The Chartboost, IronSource,
     * Mintegral, Ogury and Vungle updaters catch their own errors, so a failure in any of them
     * does not stop the networks after it.
     */
    fun updateAll(activity: Activity, personalManager: FAdsPersonalManager) {
        updateNetwork(FirstNetworkConsentUpdater, activity, personalManager)
        updateNetwork(SecondNetworkConsentUpdater, activity, personalManager)
        updateNetwork(InMobiConsentUpdater, activity, personalManager)
        updateNetwork(IronSourceConsentUpdater, activity, personalManager)
        updateNetwork(FifthNetworkConsentUpdater, activity, personalManager)
        updateNetwork(MintegralConsentUpdater, activity, personalManager)
        updateNetwork(OguryConsentUpdater, activity, personalManager)
        updateNetwork(EighthNetworkConsentUpdater, activity, personalManager)
        updateNetwork(VungleConsentUpdater, activity, personalManager)
        updateNetwork(ChartboostConsentUpdater, activity, personalManager)
    }

    /**
     * For each network, GDPR is always applied before CCPA.
     */
    private fun updateNetwork(consentUpdater: ConsentUpdater, activity: Activity, personalManager: FAdsPersonalManager) {
        consentUpdater.updateGDPR(activity, personalManager)
        consentUpdater.updateCCPA(activity, personalManager)
    }
}
