/*
 * Wraps Google Mobile Ads setup and request helpers for the mediation layer. initialize applies
 * any test device IDs before starting the SDK, and its completion goes through handleInitStatus,
 * which logs each adapter's status and then hands the status to the caller's callback. The other
 * helpers write or clear the shared gad_rdp value, build request extras from ConsentState, and
 * work out banner sizes in both dp and pixels.
 */
package com.almedex.admobmediation.networks

import android.app.Activity
import android.content.Context
import android.os.Bundle
import com.almedex.admobmediation.AdLogCategory
import com.almedex.admobmediation.AdLogger
import com.almedex.admobmediation.AdsConfig
import com.almedex.admobmediation.AdsHelper
import com.almedex.admobmediation.AdsUtils
import com.almedex.admobmediation.BannerSize
import com.almedex.admobmediation.ConsentState
import com.almedex.admobmediation.FAdsAdmobMediationListener
import com.almedex.admobmediation.Level
import com.google.android.gms.ads.AdInspectorError
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.RequestConfiguration
import com.google.android.gms.ads.initialization.AdapterStatus
import com.google.android.gms.ads.initialization.InitializationStatus
import java.util.Locale

object AdMobHelper {

    /**
     * Initialize Google Mobile Ads (AdMob) SDK.
     * - Applies the test device IDs from AdsConfig, if there are any.
     * - Initializes MobileAds; logs adapter statuses and passes the result to onInitComplete.
     * - On failure reports "ad_assert" to the listener.
     */
    fun initialize(
        activity: Activity,
        listener: FAdsAdmobMediationListener?,
        fAdsParams: AdsConfig,
        onInitComplete: (InitializationStatus) -> Unit
    ) {
        // Any exception thrown here is reported to the listener as an ad_assert event and stored
        // in the initialization log, with an am_er_ prefix, instead of reaching the caller;
        // onInitComplete is then not called by this method.
        try {
            // The global request configuration is replaced only for a non-empty list; null or
            // empty leaves the current configuration as it is.
            if (!fAdsParams.testDevices.isNullOrEmpty()) {
                val requestConfiguration = RequestConfiguration.Builder()
                    .setTestDeviceIds(fAdsParams.testDevices)
                    .build()
                MobileAds.setRequestConfiguration(requestConfiguration)
            }
            // The SDK calls this listener once it finishes, so onInitComplete is reached through
            // handleInitStatus, not when initialize returns.
            MobileAds.initialize(activity) { initializationStatus ->
                handleInitStatus(onInitComplete, initializationStatus)
            }
        } catch (e: Exception) {
            listener?.FAdsEvent(
                "ad_assert",
                HashMap<String, String?>().apply {
                    put("initialize_sdk_error", e.message)
                    AdsHelper.addMediationTag(this)
                },
                Level.DEFAULT.value
            )
            AdLogger.storeLog(AdLogCategory.INITIALIZATION_ADMOB, "am_er_${e.message}")
        }
    }

    /**
     * Opens AdMob Ad Inspector (debug tool).
     */
    fun openAdInspector(activity: Activity) {
        // A successful open passes null to the callback, and nothing is logged.
        MobileAds.openAdInspector(activity, ::logAdInspectorError)
    }

    /**
     * Writes one debug line per adapter in the status map, skipping entries whose status is null.
     * It then forwards the unchanged status to the callback exactly once, even when the map is
     * empty.
     */
    private fun handleInitStatus(
        onInitComplete: (initializationStatus: InitializationStatus) -> Unit,
        initializationStatus: InitializationStatus
    ) {

        val statusMap: Map<String, AdapterStatus?> = initializationStatus.adapterStatusMap

        for (adapterClass in statusMap.keys) {
            val status: AdapterStatus? = statusMap[adapterClass]
            val statusLog = status?.run {
                // Example: a READY adapter with latency 120 logs "onInitComplete" followed
                // directly, with no separator, by "Adapter name: ..., Latency: 120, InitState:
                // READY".
                String.format(
                    Locale.getDefault(),
                    "Adapter name: %s, Description: %s, Latency: %d, InitState: %s",
                    adapterClass, this.description, this.latency,
                    this.initializationState.toString()
                )
            }
            if (statusLog != null) {
                AdsHelper.logDebug("onInitComplete$statusLog")
            }
        }
        onInitComplete(initializationStatus)
    }

    /**
     * When the user has opted out, 1 is stored under gad_rdp; otherwise the key is removed rather
     * than set to 0, so later readers find it absent.
     */
    fun applyRdpSetting(activity: Activity, fAdsParams: AdsConfig) {
        if (fAdsParams.isOptOut()) {
            AdsHelper.storeCommonInt(activity, "gad_rdp", 1)
        } else {
            AdsHelper.removeCommonKey(activity, "gad_rdp")
        }
        AdsHelper.logDebug("isOptOut: ${fAdsParams.isOptOut()}")
    }

    // Restricted data processing extras; null when not needed.
    fun buildRdpExtras(activity: Activity?) = if (ConsentState.instance.isPersonalizedAds()) {
        Bundle().apply {
            putInt("rdp", 1)
            AdsHelper.storeCommonInt(activity, "gad_rdp", 1)
        }
    } else null

    // Non-personalized ads extras; null when not needed.
    fun buildNpaExtras(): Bundle? {
        val consentState = ConsentState.instance
        return if (!consentState.isPersonalizedAds() && (
                    consentState.getConsentValue() == null
                            || consentState.getConsentValue() != false)
        ) {
            null
        } else {
            Bundle().apply {
                putString("npa", "1")
            }
        }
    }

    fun isTablet(context: Context): Boolean {
        return context.resources.configuration.smallestScreenWidthDp >= 728
    }

    /**
     * Adaptive takes priority over isLeaderboard; the fixed sizes are the SDK's 728x90 leaderboard
     * and 320x50 banner. height and width hold dp, and heightValue and widthValue hold the pixel
     * conversions. The size starts at 0x0, so any field not reached inside trySafely keeps 0.
     */
    fun getBannerSize(
        activity: Activity,
        isLeaderboard: Boolean,
        isAdaptive: Boolean
    ): BannerSize {
        val adSize = BannerSize(0, 0)
        AdsUtils.trySafely {
            val adSizeAdaptive = AdSize.getPortraitAnchoredAdaptiveBannerAdSize(
                activity, AdsHelper.getScreenWidthDp(activity)
            )
            with(adSize) {
                if (isAdaptive) {
                    height = adSizeAdaptive.height
                    width = adSizeAdaptive.width
                } else {
                    if (isLeaderboard) {
                        height = AdSize.LEADERBOARD.height
                        width = AdSize.LEADERBOARD.width
                    } else {
                        height = AdSize.BANNER.height
                        width = AdSize.BANNER.width
                    }
                }
                // Pixel values are derived after the branch, so they always match whichever dp
                // size was chosen.
                heightValue = AdsHelper.dpToPx(activity, height)
                widthValue = AdsHelper.dpToPx(activity, width)
            }
        }
        return adSize
    }

    private fun logAdInspectorError(error: AdInspectorError?) {
        if (error != null) AdsHelper.logDebug("openAdInspector error: ${error.message}")
    }
}
