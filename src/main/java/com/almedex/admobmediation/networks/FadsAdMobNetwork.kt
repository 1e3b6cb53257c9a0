package com.almedex.admobmediation.networks

import android.app.Activity
import android.content.Context
import android.os.Bundle
import com.almedex.admobmediation.EventLevel
import com.almedex.admobmediation.FAdsAdmobMediationListener
import com.almedex.admobmediation.FAdsBannerSize
import com.almedex.admobmediation.FAdsLogger
import com.almedex.admobmediation.FAdsParams
import com.almedex.admobmediation.FAdsPersonalManager
import com.almedex.admobmediation.FAdsState
import com.almedex.admobmediation.FAdsUtils
import com.almedex.admobmediation.trySafety
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.RequestConfiguration
import com.google.android.gms.ads.initialization.InitializationStatus
import java.util.HashMap
import java.util.Locale

object FadsAdMobNetwork {

    /**
     * Returns a non-personalized ads bundle if the user opted out of CCPA or declined consent
     */
    fun checkNpaBundle(): Bundle? {
        var npaBundle: Bundle? = null
        // The check uses `== false`, so undecided (null) consent does not trigger npa. Only a CCPA
        // opt-out or an explicit refusal does.
        if (FAdsPersonalManager.ccpaOptOut() || FAdsPersonalManager.isConsentAgree() == false) {
            npaBundle = Bundle()
            npaBundle.putString("npa", "1")
        }
        // Returns null rather than an empty Bundle when no restriction applies.
        return npaBundle
    }

    /**
     * Returns a restricted data processing bundle and stores the gad_rdp flag if the user opted out of CCPA
     */
    fun checkRdpBundle(activity: Activity?): Bundle? {
        var rdpBundle: Bundle? = null
        if (FAdsPersonalManager.ccpaOptOut()) {
            rdpBundle = Bundle()
            rdpBundle.putInt("rdp", 1)
            // Side effect: this also stores gad_rdp=1 in common storage. It is removed only by
            // updateCCPA below.
            FAdsUtils.storeCommonInt(activity, "gad_rdp", 1)
        }
        return rdpBundle
    }

    /**
     * Is used to initialize the AdMob SDK
     * @param activity - Activity instance
     * @param listener - listener that sends logs. Optional
     * @param fAdsParams - redirect data from fAds SDK configuration
     * @param onInitComplete - redirect data to calling SDK
     */
    fun initialize(activity: Activity,
                   listener: FAdsAdmobMediationListener?,
                   fAdsParams: FAdsParams,
                   onInitComplete: (InitializationStatus) -> Unit) {
        try {
            // A null or empty list leaves the request configuration unchanged. The test device IDs
            // are set before MobileAds.initialize is called.
            if (fAdsParams.listTestDevicesIDs?.isNotEmpty() == true) {
                MobileAds.setRequestConfiguration(RequestConfiguration.Builder().setTestDeviceIds(fAdsParams.listTestDevicesIDs).build())
            }
            MobileAds.initialize(activity) { initializationStatus ->
                val adapterStatusMap = initializationStatus.adapterStatusMap
                for (adapterName in adapterStatusMap.keys) {
                    val status = adapterStatusMap[adapterName]
                    if (status != null) {
                        val adapterInfo = String.format(
                            Locale.getDefault(),
                            "Adapter name: %s, Description: %s, Latency: %d, InitState: %s",
                            adapterName, status.description, status.latency, status.initializationState.toString()
                        )
                        FAdsUtils.writeLogs("onInitComplete$adapterInfo")
                    }
                }
                // Runs only from the initialization callback. If initialize throws, this is never
                // called, and the error goes to the listener and the log instead.
                onInitComplete(initializationStatus)
            }
        } catch (e: Exception) {
            // The listener is optional. Without it, the error is recorded only by the log call
            // below.
            listener?.let {
                val params = HashMap<String, String?>()
                params["initialize_sdk_error"] = e.message
                FAdsUtils.setMediationVersionV4(params)
                it.FAdsEvent("ad_assert", params, EventLevel.DEFAULT.level())
            }
            FAdsLogger.storeLog(FAdsState.INITIALIZATION_ADMOB, "am_er_${e.message}")
        }
    }

    /**
     * A function that calculates the banner dimension
     * @param activity to get display and density
     * @param enableLeaderboard to select banner size
     * @param enableAdaptive to select adaptive size
     */
    fun calculateBannerSize(activity: Activity, enableLeaderboard: Boolean, enableAdaptive: Boolean): FAdsBannerSize {
        // Starts at 0x0, so any field the block below does not set stays zero.
        val fAdsBannerSize = FAdsBannerSize(0, 0)
        trySafety {
            // The adaptive size is always computed from the screen width in dp, even when a fixed
            // size is chosen.
            val adaptiveSize = AdSize.getPortraitAnchoredAdaptiveBannerAdSize(activity, FAdsUtils.getWidthScreenDp(activity))
            // The adaptive option takes precedence over the leaderboard option. Fixed sizes are
            // LEADERBOARD 728x90 dp or BANNER 320x50 dp.
            if (enableAdaptive) {
                fAdsBannerSize.setBannerHeightDp(adaptiveSize.height)
                fAdsBannerSize.setBannerWidthDp(adaptiveSize.width)
            } else {
                if (enableLeaderboard) {
                    fAdsBannerSize.setBannerHeightDp(AdSize.LEADERBOARD.height)
                    fAdsBannerSize.setBannerWidthDp(AdSize.LEADERBOARD.width)
                } else {
                    fAdsBannerSize.setBannerHeightDp(AdSize.BANNER.height)
                    fAdsBannerSize.setBannerWidthDp(AdSize.BANNER.width)
                }
            }
            // Pixel values are derived last from the dp values, so they follow whichever branch
            // set them.
            fAdsBannerSize.setBannerHeightPx(FAdsUtils.dpToPx(activity, fAdsBannerSize.getBannerHeightDp()))
            fAdsBannerSize.setBannerWidthPx(FAdsUtils.dpToPx(activity, fAdsBannerSize.getBannerWidthDp()))
        }
        return fAdsBannerSize
    }

    /**
     * Method checks whether the smallest screen width is at least 728dp
     */
    fun isTablet(context: Context): Boolean {
        // smallestScreenWidthDp is the smaller of the two screen dimensions. At 728 or more, a
        // 728dp leaderboard fits in either orientation.
        return context.resources.configuration.smallestScreenWidthDp >= 728
    }

    /**
     * Method for Showing the AdInspector
     */
    fun showInspector(activity: Activity) {
        // The callback gets a null error on success, so only failures are logged.
        MobileAds.openAdInspector(activity) {
            if (it != null) {
                FAdsUtils.writeLogs("openAdInspector error: ${it.message}")
            }
        }
    }

    /**
     * Updating in-app properties for AdMob
     * @param activity - Activity instance
     * @param fAdsParams - redirect data from fAds SDK configuration
     */
    fun updateCCPA(activity: Activity, fAdsParams: FAdsParams){
        // The stored gad_rdp follows the CCPA flag: 1 on opt-out, removed otherwise. Turning the
        // opt-out off therefore clears a value stored here or by checkRdpBundle.
        if (fAdsParams.isCcpaOptOut) {
            FAdsUtils.storeCommonInt(activity, "gad_rdp", 1)
        } else {
            FAdsUtils.removeCommonKey(activity, "gad_rdp")
        }
        FAdsUtils.writeLogs("isOptOut: ${fAdsParams.isCcpaOptOut}")
    }
}
