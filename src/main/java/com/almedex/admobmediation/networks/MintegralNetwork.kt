/*
 * Passes CCPA and GDPR choices to the Mintegral SDK obtained from MBridgeSDKFactory. A CCPA
 * opt-out becomes the do-not-track status, and GDPR consent becomes a numeric consent status.
 * Every failure is logged and not rethrown.
 */
package com.almedex.admobmediation.networks

import android.app.Activity
import com.almedex.admobmediation.FAdsPersonalManagerAPI
import com.almedex.admobmediation.FAdsUtils
import com.mbridge.msdk.out.MBridgeSDKFactory

/**
 * Class that initialize Mintegral of user consents or ccpa options
 */
object MintegralNetwork: NetworkAPI {

    override fun updateCCPA(activity: Activity, personalManager: FAdsPersonalManagerAPI) {
        try {
            // The flag is sent on every call, so a user who opts back in has do-not-track set to
            // false.
            MBridgeSDKFactory.getMBridgeSDK().setDoNotTrackStatus(personalManager.ccpaOptOut())
        } catch (e: NoClassDefFoundError) {
            FAdsUtils.writeLogs("Mintegral updateCCPA [NoClassDefFoundError] error: ${e.localizedMessage}")
        } catch (e: Throwable) {
            FAdsUtils.writeLogs("Mintegral updateCCPA [Throwable] error: ${e.localizedMessage}")
        }
    }

    override fun updateGDPR(activity: Activity, personalManager: FAdsPersonalManagerAPI) {
        try {
            // Agreement maps to 1 and refusal to 0, and a null answer makes no call.
            val isAgree = personalManager.isConsentAgree()
            if (isAgree != null) {
                if (isAgree) {
                    MBridgeSDKFactory.getMBridgeSDK().setConsentStatus(activity, 1)
                } else {
                    MBridgeSDKFactory.getMBridgeSDK().setConsentStatus(activity, 0)
                }
            }
        } catch (e: NoClassDefFoundError) {
            FAdsUtils.writeLogs("Mintegral updateGDPR [NoClassDefFoundError] error: ${e.localizedMessage}")
        } catch (e: Throwable) {
            FAdsUtils.writeLogs("Mintegral updateGDPR [Throwable] error: ${e.localizedMessage}")
        }
    }
}
