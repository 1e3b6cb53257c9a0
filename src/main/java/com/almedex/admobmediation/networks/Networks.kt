package com.almedex.admobmediation.networks

import android.app.Activity
import com.almedex.admobmediation.FAdsPersonalManagerAPI

object Networks {
    private fun updateAll(
        network: NetworkAPI,
        activity: Activity,
        personalManager: FAdsPersonalManagerAPI
    ) {
        // GDPR is applied before CCPA for each network.
        network.updateGDPR(activity, personalManager)
        network.updateCCPA(activity, personalManager)
    }

    /**
     * A function that updates gdpr consent and ccpa options
     * for each mediated network adapter individually
     * @param personalManager - FAdsPersonalManagerAPI config
     * @param activity - Activity Required for work with Context
     */
    fun setConsentAndCCPAForAllNetworks(
        activity: Activity, personalManager: FAdsPersonalManagerAPI
    ) {
        // Networks are updated one after another in this fixed order. An exception escaping one
        // call would skip every network after it.
        updateAll(ApplovinNetwork, activity, personalManager)
        updateAll(FyberNetwork, activity, personalManager)
        updateAll(InmobiNetwork, activity, personalManager)
        updateAll(IronSourceNetwork, activity, personalManager)
        updateAll(PangleNetwork, activity, personalManager)
        updateAll(MintegralNetwork, activity, personalManager)
        updateAll(OguryNetwork, activity, personalManager)
        updateAll(UnityNetwork, activity, personalManager)
        updateAll(VungleNetwork, activity, personalManager)
        updateAll(ChartboostNetwork, activity, personalManager)
    }
}
