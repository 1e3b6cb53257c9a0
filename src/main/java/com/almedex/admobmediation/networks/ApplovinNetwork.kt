/*
 * Forwards the user's privacy choices from FAdsPersonalManagerAPI into AppLovin's privacy settings
 * and toggles AppLovin verbose logging. Each call catches and logs its own errors, including
 * missing AppLovin classes, so no failure escapes to the caller.
 */
package com.almedex.admobmediation.networks

import android.app.Activity
import com.applovin.sdk.AppLovinPrivacySettings
import com.applovin.sdk.AppLovinSdk
import com.almedex.admobmediation.FAdsPersonalManagerAPI
import com.almedex.admobmediation.FAdsUtils
import com.almedex.admobmediation.trySafety

object ApplovinNetwork : NetworkAPI {
    override fun updateGDPR(activity: Activity, personalManager: FAdsPersonalManagerAPI) {
        try {
            // A null answer means consent is unknown, so nothing is sent to AppLovin and its
            // existing setting stays unchanged.
            val isConsentAgree: Boolean? = personalManager.isConsentAgree()
            isConsentAgree?.let {
                AppLovinPrivacySettings.setHasUserConsent(
                    isConsentAgree,
                    activity
                )
            }
        } catch (thr: NoClassDefFoundError) {
            FAdsUtils.writeLogs("Applovin updateGDPR [NoClassDefFoundError] error: ${thr.localizedMessage}")
        } catch (thr: Throwable) {
            FAdsUtils.writeLogs("Applovin updateGDPR [Throwable] error: ${thr.localizedMessage}")
        }
    }

    override fun updateCCPA(activity: Activity, personalManager: FAdsPersonalManagerAPI) {
        try {
            // The CCPA opt-out value is passed directly as AppLovin's do-not-sell flag, with no
            // null check applied here.
            AppLovinPrivacySettings.setDoNotSell(personalManager.ccpaOptOut(), activity)
        } catch (thr: NoClassDefFoundError) {
            FAdsUtils.writeLogs("Applovin updateCCPA [NoClassDefFoundError] error: ${thr.localizedMessage}")
        } catch (thr: Throwable) {
            FAdsUtils.writeLogs("Applovin updateCCPA [Throwable] error: ${thr.localizedMessage}")
        }
    }

    /**
     * Toggles AppLovin verbose logging when an activity is given.
     */
    fun logEnable(activity: Activity?, logEnable: Boolean) {
        trySafety("Applovin logEnable error") {
            activity?.let {
                AppLovinSdk.getInstance(it).settings.setVerboseLogging(logEnable)
            }
        }
    }
}
