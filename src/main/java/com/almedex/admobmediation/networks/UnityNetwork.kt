/*
 * Passes debug mode, CCPA and GDPR choices to Unity Ads. The privacy values travel as MetaData
 * entries built on the given Activity and committed straight away. Every call catches any
 * Throwable and only writes a log line, so Unity being absent or failing does not reach the
 * caller.
 */
package com.almedex.admobmediation.networks

import android.app.Activity
import com.almedex.admobmediation.FAdsPersonalManagerAPI
import com.almedex.admobmediation.FAdsUtils
import com.unity3d.ads.UnityAds
import com.unity3d.ads.metadata.MetaData

object UnityNetwork : NetworkAPI {

    fun logEnable(debug: Boolean) {
        try {
            UnityAds.setDebugMode(debug)
        } catch (t: Throwable) {
            FAdsUtils.writeLogs("Unity logEnable error: ${t.localizedMessage}")
        }
    }

    override fun updateCCPA(activity: Activity, personalManager: FAdsPersonalManagerAPI) {
        try {
            val metaData = MetaData(activity).apply {
                // Unity's key holds consent, which is the inverse of opt-out: ccpaOptOut()
                // returning true stores false.
                val personalizationBool = !personalManager.ccpaOptOut()
                set(
                    "privacy.consent",
                    personalizationBool
                )
                // commit() is what passes the key set above on to the SDK.
                commit()
            }
        } catch (ex: NoClassDefFoundError) {
            FAdsUtils.writeLogs("Unity updateCCPA [NoClassDefFoundError] error: ${ex.localizedMessage}")
        } catch (t: Throwable) {
            FAdsUtils.writeLogs("Unity updateCCPA [Throwable] error: ${t.localizedMessage}")
        }
    }

    override fun updateGDPR(activity: Activity, personalManager: FAdsPersonalManagerAPI) {
        try {
            // A null consent answer means no gdpr.consent key is written at all.
            personalManager.isConsentAgree()?.let { isAgree ->
                val metaData = MetaData(activity).apply {
                    set("gdpr.consent", isAgree)
                    commit()
                }
            }
        } catch (ex: NoClassDefFoundError) {
            FAdsUtils.writeLogs("Unity updateGDPR [NoClassDefFoundError] error: ${ex.localizedMessage}")
        } catch (t: Throwable) {
            FAdsUtils.writeLogs("Unity updateGDPR [Throwable] error: ${t.localizedMessage}")
        }
    }
}
