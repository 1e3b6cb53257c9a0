/*
 * Sends GDPR and CCPA choices from FAdsPersonalManager to the Mintegral SDK through its factory
 * singleton. Both methods log and swallow any error, including a missing Mintegral class, so a
 * consent update never throws to the caller.
 */
package com.almedex.admobmediation.networks

import android.app.Activity
import com.almedex.admobmediation.FAdsPersonalManager
import com.almedex.admobmediation.logDebug
import com.mbridge.msdk.out.MBridgeSDKFactory

object MintegralConsentUpdater : ConsentUpdater {

    override fun updateGDPR(activity: Activity, personalManager: FAdsPersonalManager) {
        try {
            // A null consent value skips the call. Otherwise, true and false choose between the
            // two integer consent statuses passed along with the activity.
            personalManager.getConsentValue()?.let {
                if (it) {
                    MBridgeSDKFactory.getMBridgeSDK().setConsentStatus(activity, 1)
                } else {
                    MBridgeSDKFactory.getMBridgeSDK().setConsentStatus(activity, 0)
                }
            }
        } catch (e: NoClassDefFoundError) {
            logDebug("Mintegral updateGDPR [NoClassDefFoundError] error: ${e.localizedMessage}")
        } catch (throwable: Throwable) {
            logDebug("Mintegral updateGDPR [Throwable] error: ${throwable.localizedMessage}")
        }
    }

    override fun updateCCPA(activity: Activity, personalManager: FAdsPersonalManager) {
        try {
            // Passes the isPersonalizedAds result as the do-not-track status on every call, since
            // there is no null case here.
            MBridgeSDKFactory.getMBridgeSDK().setDoNotTrackStatus(personalManager.isPersonalizedAds())
        } catch (e: NoClassDefFoundError) {
            logDebug("Mintegral updateCCPA [NoClassDefFoundError] error: ${e.localizedMessage}")
        } catch (throwable: Throwable) {
            logDebug("Mintegral updateCCPA [Throwable] error: ${throwable.localizedMessage}")
        }
    }
}
