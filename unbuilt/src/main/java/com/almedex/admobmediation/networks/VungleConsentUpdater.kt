/*
 * Passes GDPR and CCPA choices to Vungle's privacy settings. Each method catches a missing Vungle
 * class and any other Throwable and only logs it, so callers never see an SDK error.
 */
package com.almedex.admobmediation.networks

import android.app.Activity
import com.almedex.admobmediation.FAdsPersonalManager
import com.almedex.admobmediation.logDebug
import com.vungle.ads.VunglePrivacySettings

object VungleConsentUpdater : ConsentUpdater {

    override fun updateGDPR(activity: Activity, personalManager: FAdsPersonalManager) {
        try {
            // With a null consent value no GDPR status is set; otherwise each branch passes the
            // same Boolean as the status.
            personalManager.getConsentValue()?.let {
                if (it) {
                    VunglePrivacySettings.setGDPRStatus(true, "")
                } else {
                    VunglePrivacySettings.setGDPRStatus(false, "")
                }
            }
        } catch (e: NoClassDefFoundError) {
            logDebug("Vungle updateGDPR [NoClassDefFoundError] error: ${e.localizedMessage}")
        } catch (throwable: Throwable) {
            logDebug("Vungle updateGDPR [Throwable] error: ${throwable.localizedMessage}")
        }
    }

    override fun updateCCPA(activity: Activity, personalManager: FAdsPersonalManager) {
        try {
            // The CCPA status equals the isPersonalizedAds result on each call, with no null case
            // to skip.
            if (personalManager.isPersonalizedAds()) {
                VunglePrivacySettings.setCCPAStatus(true)
            } else {
                VunglePrivacySettings.setCCPAStatus(false)
            }
        } catch (e: NoClassDefFoundError) {
            logDebug("Vungle updateCCPA [NoClassDefFoundError] error: ${e.localizedMessage}")
        } catch (throwable: Throwable) {
            logDebug("Vungle updateCCPA [Throwable] error: ${throwable.localizedMessage}")
        }
    }
}
