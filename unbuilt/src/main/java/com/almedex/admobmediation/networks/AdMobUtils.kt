/*
 * Wraps the Google Mobile Ads SDK for the mediation layer. initialize starts the SDK, logs each
 * adapter's status and then hands the status to the caller; if the SDK throws, the error goes to
 * both the listener and the error reporter. The privacy helpers read FAdsPrivacyState or
 * FAdsParams to build request extras and to keep the shared "gad_rdp" integer in common storage.
 * The banner and tablet helpers turn the device's screen metrics into sizes.
 */
package com.almedex.admobmediation.networks

import android.app.Activity
import android.content.Context
import android.os.Bundle
import com.almedex.admobmediation.FAdsAdmobMediationListener
import com.almedex.admobmediation.FAdsBannerSize
import com.almedex.admobmediation.FAdsErrorReporter
import com.almedex.admobmediation.FAdsErrorType
import com.almedex.admobmediation.FAdsParams
import com.almedex.admobmediation.FAdsPrivacyState
import com.almedex.admobmediation.FAdsSafeRunner
import com.almedex.admobmediation.FAdsUtils
import com.almedex.admobmediation.LogLevel2
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.initialization.InitializationStatus
import java.util.HashMap
import java.util.Locale

object AdMobUtils {

    /**
     * Logs one line for each adapter that has a non-null status, then always calls onInitComplete
     * exactly once with the full status, even if the map is empty.
     */
    private fun logAdapterStatuses(onInitComplete: (InitializationStatus) -> Unit, initializationStatus: InitializationStatus) {
        val statusMap = initializationStatus.adapterStatusMap
        for (adapterClass in statusMap.keys) {
            val status = statusMap[adapterClass]
            if (status != null) {
                FAdsUtils.logDebug(
                    "onInitComplete" + String.format(
                        Locale.getDefault(),
                        "Adapter name: %s, Description: %s, Latency: %d, InitState: %s",
                        adapterClass, status.description, status.latency, status.initializationState.toString()
                    )
                )
            }
        }
        onInitComplete(initializationStatus)
    }

    fun getNonPersonalizedAdsBundle(): Bundle? {
        var extras: Bundle? = null
        // Sets the "npa" extra when isConsentGiven is true or when consentFlag is explicitly
        // false; a null consentFlag with isConsentGiven false returns null, so the caller adds no
        // extras.
        if (FAdsPrivacyState.isConsentGiven || FAdsPrivacyState.consentFlag != null && !FAdsPrivacyState.consentFlag!!) {
            extras = Bundle()
            extras.putString("npa", "1")
        }
        return extras
    }

    /**
     * Besides returning the "rdp" extra, this writes "gad_rdp" = 1 to common storage; when
     * isConsentGiven is false, nothing is stored or removed.
     */
    fun getRdpBundle(activity: Activity?): Bundle? {
        var extras: Bundle? = null
        if (FAdsPrivacyState.isConsentGiven) {
            extras = Bundle()
            extras.putInt("rdp", 1)
            FAdsUtils.storeCommonInt(activity, "gad_rdp", 1)
        }
        return extras
    }

    fun getBannerSize(activity: Activity, leaderboard: Boolean, adaptive: Boolean): FAdsBannerSize {
        // Starts at 0 by 0, so any field not reached inside the runSafely block is returned as 0.
        val bannerSize = FAdsBannerSize(0, 0)
        FAdsSafeRunner.runSafely {
            // The adaptive size is computed even for fixed sizes, so a failure here also leaves
            // fixed banners at 0.
            val adaptiveSize = AdSize.getPortraitAnchoredAdaptiveBannerAdSize(activity, FAdsUtils.getScreenWidthDp(activity))
            if (adaptive) {
                bannerSize.height = adaptiveSize.height
                bannerSize.width = adaptiveSize.width
            } else {
                if (leaderboard) {
                    bannerSize.height = AdSize.LEADERBOARD.height
                    bannerSize.width = AdSize.LEADERBOARD.width
                } else {
                    bannerSize.height = AdSize.BANNER.height
                    bannerSize.width = AdSize.BANNER.width
                }
            }
            // Heights and widths stay in dp; the max values are the pixel versions, e.g. BANNER
            // 320x50 dp on a density-2 screen gives 640x100 px.
            bannerSize.maxHeight = FAdsUtils.dpToPx(activity, bannerSize.height)
            bannerSize.maxWidth = FAdsUtils.dpToPx(activity, bannerSize.width)
        }
        return bannerSize
    }

    fun initialize(activity: Activity, listener: FAdsAdmobMediationListener?, onInitComplete: (InitializationStatus) -> Unit) {
        try {
            // The callback runs later on SDK completion, not within this call, so only exceptions
            // thrown synchronously reach the catch below.
            MobileAds.initialize(activity) { initializationStatus -> logAdapterStatuses(onInitComplete, initializationStatus) }
        } catch (e: Exception) {
            // The listener gets an "ad_assert" event carrying the exception message and the
            // mediation tag, while the reporter always gets the message with an "am_er_" prefix.
            if (listener != null) {
                val params = HashMap<String, String?>()
                params["initialize_sdk_error"] = e.message
                FAdsUtils.addMediationTag(params)
                listener.FAdsEvent("ad_assert", params, LogLevel2.DEFAULT.level)
            }
            FAdsErrorReporter.logError(FAdsErrorType.INITIALIZATION_ADMOB, "am_er_" + e.message)
        }
    }

    fun updateRdpConsent(activity: Activity, fAdsParams: FAdsParams) {
        // Opting out stores "gad_rdp" = 1; otherwise the key is removed rather than set to 0.
        if (fAdsParams.isCcpaOptOut) {
            FAdsUtils.storeCommonInt(activity, "gad_rdp", 1)
        } else {
            FAdsUtils.removeCommonKey(activity, "gad_rdp")
        }
        FAdsUtils.logDebug("isOptOut: " + fAdsParams.isCcpaOptOut)
    }

    fun isTablet(context: Context): Boolean {
        // The check uses the smallest width, so it does not depend on rotation: 728 dp or more
        // counts as a tablet, and 727 does not.
        return context.resources.configuration.smallestScreenWidthDp >= 728
    }
}
