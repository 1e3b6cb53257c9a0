/*
 * Pushes the current consent state to each mediated network's privacy handler in a fixed order.
 * For each network the GDPR update runs before the CCPA update. This object catches nothing, so
 * any exception a handler lets escape stops the updates for the networks after it.
 */
package com.almedex.admobmediation.networks

import android.app.Activity
import com.almedex.admobmediation.FAdsPersonalManager

object PrivacyUpdater {

    /**
     * Both calls receive the same activity and manager, so a handler reads the consent values as
     * they stand when updatePrivacy is called.
     */
    private fun applyToNetwork(network: NetworkPrivacy, activity: Activity, personalManager: FAdsPersonalManager) {
        network.updateGdpr(activity, personalManager)
        network.updateCcpa(activity, personalManager)
    }

    /**
     * Twelve handlers run one after another in this order, and AppLovin is updated first.
     */
    fun updatePrivacy(activity: Activity, personalManager: FAdsPersonalManager) {
        applyToNetwork(AppLovinPrivacy, activity, personalManager)
        applyToNetwork(FyberConsentUpdater, activity, personalManager)

        applyToNetwork(ThirdNetworkPrivacy, activity, personalManager)
        applyToNetwork(FourthNetworkPrivacy, activity, personalManager)
        applyToNetwork(FifthNetworkPrivacy, activity, personalManager)
        applyToNetwork(SixthNetworkPrivacy, activity, personalManager)
        applyToNetwork(SeventhNetworkPrivacy, activity, personalManager)
        applyToNetwork(EighthNetworkPrivacy, activity, personalManager)
        applyToNetwork(OguryPrivacy, activity, personalManager)
        applyToNetwork(TenthNetworkPrivacy, activity, personalManager)
        applyToNetwork(EleventhNetworkPrivacy, activity, personalManager)
        applyToNetwork(ChartboostPrivacy, activity, personalManager)
    }

}
