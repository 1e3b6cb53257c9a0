/*
 * Forwards PersonalManager's consent state to the Mintegral SDK obtained from MBridgeSDKFactory.
 * GDPR status is sent as an integer only when consentFlag is non-null. The CCPA call hands
 * isConsentGiven to setDoNotTrackStatus unchanged. Errors, including a missing SDK class, end in a
 * debug log rather than an exception.
 */
package com.almedex.admobmediation.networks

import android.app.Activity
import com.almedex.admobmediation.FAdsUtils
import com.almedex.admobmediation.PersonalManager
import com.mbridge.msdk.out.MBridgeSDKFactory

internal object MintegralPrivacy : PrivacyUpdater {

    override fun updateGdpr(activity: Activity, personalManager: PersonalManager) {
        try {
            // A null consentFlag leaves the SDK's consent status untouched.
            personalManager.consentFlag?.let {
                // 1 switches consent on, 0 switches it off
                if (it)
                    MBridgeSDKFactory.getMBridgeSDK().setConsentStatus(activity, 1)
                else
                    MBridgeSDKFactory.getMBridgeSDK().setConsentStatus(activity, 0)
            }
        } catch (e: NoClassDefFoundError) {
            FAdsUtils.logDebug("Mintegral updateGDPR [NoClassDefFoundError] error: ${e.localizedMessage}")
        } catch (e: Throwable) {
            FAdsUtils.logDebug("Mintegral updateGDPR [Throwable] error: ${e.localizedMessage}")
        }
    }

    override fun updateCcpa(activity: Activity, personalManager: PersonalManager) {
        try {
            // For example, an isConsentGiven of true sets do-not-track to true.
            MBridgeSDKFactory.getMBridgeSDK().setDoNotTrackStatus(personalManager.isConsentGiven)
        } catch (e: NoClassDefFoundError) {
            FAdsUtils.logDebug("Mintegral updateCCPA [NoClassDefFoundError] error: ${e.localizedMessage}")
        } catch (e: Throwable) {
            FAdsUtils.logDebug("Mintegral updateCCPA [Throwable] error: ${e.localizedMessage}")
        }
    }
}
