/*
 * Writes consent flags into Unity Ads metadata for GDPR and CCPA, and switches Unity's debug mode.
 * Each update builds a new MetaData for the activity, sets a single key and commits it. Failures,
 * including a missing Unity library, are caught and logged.
 */
package com.almedex.admobmediation.networks

import android.app.Activity
import com.almedex.admobmediation.AdsHelper
import com.almedex.admobmediation.PersonalManager
import com.unity3d.ads.UnityAds
import com.unity3d.ads.metadata.MetaData

/**
 * Applies user consent to the Unity Ads SDK.
 */
internal object UnityConsentUpdater : ConsentUpdater {

    /**
     * GDPR
     */
    override fun updateGDPR(activity: Activity, personalManager: PersonalManager) {
        try {
            // This is skipped while consent is undecided, so gdpr.consent is written only once a
            // true or false value exists.
            personalManager.getConsentValue()?.let { isConsent ->
                val metaData = MetaData(activity).apply {
                    set("gdpr.consent", isConsent)
                }
                // commit is what hands the staged key to the SDK; calling set alone only changes
                // the local MetaData object.
                metaData.commit()
            }
        } catch (e: NoClassDefFoundError) {
            AdsHelper.logDebug("Unity updateGDPR [NoClassDefFoundError] error: " + e.localizedMessage)
        } catch (e: Throwable) {
            AdsHelper.logDebug("Unity updateGDPR [Throwable] error: " + e.localizedMessage)
        }
    }

    /**
     * CCPA
     */
    override fun updateCCPA(activity: Activity, personalManager: PersonalManager) {
        try {
            // The same build, set and commit sequence is used as in updateGDPR, but it runs
            // unconditionally because isPersonalizedAds always yields a boolean.
            MetaData(activity)
                .apply { set("privacy.consent", !personalManager.isPersonalizedAds()) }
                .commit()
        } catch (e: NoClassDefFoundError) {
            AdsHelper.logDebug("Unity updateCCPA [NoClassDefFoundError] error: " + e.localizedMessage)
        } catch (e: Throwable) {
            AdsHelper.logDebug("Unity updateCCPA [Throwable] error: " + e.localizedMessage)
        }
    }

    fun setLogEnabled(logEnable: Boolean) {
        try {
            UnityAds.setDebugMode(logEnable)
        } catch (e: Throwable) {
            AdsHelper.logDebug("Unity logEnable error: " + e.localizedMessage)
        }
    }
}
