/*
 * Passes GDPR and CCPA choices from FAdsPersonalManager to Unity Ads through MetaData, and toggles
 * Unity debug mode. Each call catches NoClassDefFoundError and then any other Throwable, logs it
 * and returns, so a missing Unity SDK does not propagate to the caller.
 */
package com.almedex.admobmediation.networks

import android.app.Activity
import com.almedex.admobmediation.FAdsLogger
import com.almedex.admobmediation.FAdsPersonalManager
import com.unity3d.ads.UnityAds
import com.unity3d.ads.metadata.MetaData

internal object FAdsUnityConsent : FAdsNetworkConsent {
    override fun updateGDPR(activity: Activity, personalManager: FAdsPersonalManager) {
        try {
            // A null GDPR answer writes nothing to MetaData.
            personalManager.hasGdprConsent()?.let { hasConsent ->
                MetaData(activity).apply {
                    set("gdpr.consent", hasConsent)
                    // Values set on MetaData take effect through commit.
                    commit()
                }
            }
        } catch (cause: NoClassDefFoundError) {
            FAdsLogger.debug("Unity updateGDPR [NoClassDefFoundError] error: ${cause.localizedMessage}")
        } catch (cause: Throwable) {
            FAdsLogger.debug("Unity updateGDPR [Throwable] error: ${cause.localizedMessage}")
        }
    }

    override fun updateCCPA(activity: Activity, personalManager: FAdsPersonalManager) {
        try {
            MetaData(activity).apply {
                set("privacy.consent", !personalManager.isCcpaOptedOut())
                commit()
            }
        } catch (cause: NoClassDefFoundError) {
            FAdsLogger.debug("Unity updateCCPA [NoClassDefFoundError] error: ${cause.localizedMessage}")
        } catch (cause: Throwable) {
            FAdsLogger.debug("Unity updateCCPA [Throwable] error: ${cause.localizedMessage}")
        }
    }

    fun setDebugLogging(isEnable: Boolean) {
        try {
            // Failures here are only logged, like the consent calls.
            UnityAds.setDebugMode(isEnable)
        } catch (cause: Throwable) {
            FAdsLogger.debug("Unity logEnable error: ${cause.localizedMessage}")
        }
    }
}
