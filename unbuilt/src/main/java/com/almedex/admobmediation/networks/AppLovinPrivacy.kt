/*
 * Pushes the user's privacy choices from PersonalManager into the AppLovin SDK and switches its
 * verbose logging. GDPR consent is forwarded only when consentFlag is non-null, while the CCPA
 * call passes isConsentGiven straight through as the do-not-sell value. Each call is wrapped so
 * that a missing SDK class or any other throwable is logged instead of propagating.
 */
package com.almedex.admobmediation.networks

import android.app.Activity
import com.applovin.sdk.AppLovinPrivacySettings
import com.applovin.sdk.AppLovinSdk
import com.almedex.admobmediation.FAdsUtils
import com.almedex.admobmediation.PersonalManager
import com.almedex.admobmediation.runSafelyWithLogging

internal object AppLovinPrivacy : PrivacyUpdater {
    override fun updateGdpr(activity: Activity, personalManager: PersonalManager) {
        try {
            personalManager.consentFlag?.also {
                AppLovinPrivacySettings.setHasUserConsent(it, activity)
            }
        } catch (e: NoClassDefFoundError) {
            // NoClassDefFoundError is caught first so that an AppLovin library absent at runtime
            // is logged apart from other failures.
            FAdsUtils.logDebug("Applovin updateGDPR [NoClassDefFoundError] error: ${e.localizedMessage}")
        } catch (e: Throwable) {
            FAdsUtils.logDebug("Applovin updateGDPR [Throwable] error: ${e.localizedMessage}")
        }
    }

    /**
     * A null activity makes this a no-op, because the SDK instance is looked up from it.
     */
    fun setLogEnabled(activity: Activity?, isEnabled: Boolean) {
        runSafelyWithLogging("Applovin logEnable error") {
            activity?.let {
                AppLovinSdk.getInstance(it).settings.setVerboseLogging(isEnabled)
            }
        }
    }

    override fun updateCcpa(activity: Activity, personalManager: PersonalManager) {
        try {
            AppLovinPrivacySettings.setDoNotSell(personalManager.isConsentGiven, activity)
        } catch (e: NoClassDefFoundError) {
            FAdsUtils.logDebug("Applovin updateCCPA [NoClassDefFoundError] error: ${e.localizedMessage}")
        } catch (e: Throwable) {
            FAdsUtils.logDebug("Applovin updateCCPA [Throwable] error: ${e.localizedMessage}")
        }
    }

}
