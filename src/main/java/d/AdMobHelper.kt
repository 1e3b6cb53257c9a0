/*
 * Sets up Google Mobile Ads for the mediation layer: SDK start with optional test device IDs,
 * banner sizes in dp and px, content-URL targeting on request builders, and privacy extras.
 * Privacy state is read from the shared FAdsPersonalManager.INSTANCE. The stored "gad_rdp" key is
 * written by both createRdpExtras and applyRdpOptOut, so whichever runs last decides the stored
 * value. Risky steps are wrapped in runSafely or try/catch.
 */
package d

import android.app.Activity
import android.content.Context
import android.os.Bundle
import com.lanbezo.admobmediation.FAdsAdmobMediationListener
import com.lanbezo.admobmediation.AdSize as FAdsBannerSize
import com.lanbezo.admobmediation.FAdsPersonalManager
import com.lanbezo.admobmediation.LogLevel
import com.lanbezo.admobmediation.FAdsParams
import com.lanbezo.admobmediation.runSafely
import com.lanbezo.admobmediation.isNonBlankString
import com.lanbezo.admobmediation.FAdsUtils
import com.lanbezo.admobmediation.featureprovider.AdsFeature
import com.lanbezo.admobmediation.featureprovider.FeatureChecker
import com.google.android.gms.ads.AdInspectorError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.RequestConfiguration
import com.google.android.gms.ads.initialization.InitializationStatus
import java.util.Locale

object AdMobHelper {
    fun applyNeighboringUrls(
        neighboringParam: Any?,
        requestBuilder: AdRequest.Builder
    ) {
        // Only a List is applied; null or any other value, including a single String, leaves the
        // builder untouched.
        if (neighboringParam is List<*>) {
            requestBuilder.setNeighboringContentUrls((neighboringParam as List<String>))
        }
    }

    fun fillBannerParams(
        context: Activity,
        isAdaptive: Boolean,
        out: FAdsBannerSize,
        isLeaderboard: Boolean
    ) {
        // The adaptive size is computed on every call, even when a fixed size is then chosen,
        // using the screen width in dp.
        val adaptive = getAdaptiveBannerSize(
            context!!,
            FAdsUtils.getScreenWidthDp(context)
        )
        // Adaptive wins when both flags are set. For example, isAdaptive false with isLeaderboard
        // true gives 728 by 90 dp, and both false gives the 320 by 50 dp standard banner.
        when {
            isAdaptive -> {
                out.height = adaptive.getHeight()
                out.width = adaptive.getWidth()
            }

            isLeaderboard -> {
                val s = AdSize.LEADERBOARD
                out.height = s.getHeight()
                out.width = s.getWidth()
            }

            else -> {
                val s = AdSize.BANNER
                out.height = s.getHeight()
                out.width = s.getWidth()
            }
        }

        // The max fields hold the chosen dp size converted to pixels for this context's display.
        out.maxHeight = FAdsUtils.dpToPx(context, out.height)
        out.maxWidth = FAdsUtils.dpToPx(context, out.width)
    }

    fun applyContentUrl(contentUrlParam: Any?, requestBuilder: AdRequest.Builder) {
        // Null, non-String and blank values are ignored, so setContentUrl only ever receives
        // non-blank text.
        if (contentUrlParam is String) {
            if (isNonBlankString(contentUrlParam)) {
                requestBuilder.setContentUrl(contentUrlParam)
            }
        }
    }

    fun applyContentUrlToRequestBuilder(
        featureChecker: FeatureChecker?,
        fAdsParams: FAdsParams?,
        requestBuilder: AdRequest.Builder
    ) {
        // Targeting goes ahead only when a checker is present and its isBlocked returns true for
        // AD_CONTENT_TARGET_URL; a null checker or a false result logs and returns.
        if (featureChecker == null || !featureChecker.isBlocked(AdsFeature.AD_CONTENT_TARGET_URL)) {
            FAdsUtils.logIfDebug("applyContentUrlToRequestBuilder: feature AD_CONTENT_TARGET_URL is disabled, skip")
            return
        }

        if (fAdsParams == null) return
        // Both values are read before either is applied, and each is applied in its own runSafely
        // block, separately from the other.
        val params = FAdsUtils.getContentUrlParams(fAdsParams)
        val contentUrlParam = params
            .get("google_content_url")
        val neighboringParam = params
            .get("google_neighbouring_content_url_strings")
        runSafely {
            applyContentUrl(contentUrlParam, requestBuilder)
        }
        runSafely {
            applyNeighboringUrls(neighboringParam, requestBuilder)
        }
    }

    fun logInspectorError(error: AdInspectorError?) {
        error?.let {
            FAdsUtils.logIfDebug(
                "openAdInspector error: " +
                        it.getMessage()
            )
        }
    }

    fun logAdapterStatuses(
        onInitComplete: (InitializationStatus) -> Unit,
        initStatus: InitializationStatus
    ) {
        // Entries whose status is null are skipped. The callback runs once after the loop, even
        // when the map is empty.
        val statusMap = initStatus.getAdapterStatusMap()
        for (adapterClass in statusMap.keys) {
            val status = statusMap[adapterClass]
            if (status != null) {
                val msg = String.format(
                    Locale.getDefault(),
                    "Adapter name: %s, Description: %s, Latency: %d, InitState: %s",
                    adapterClass, status.getDescription(), status.getLatency(),
                    status.getInitializationState().toString()
                )
                FAdsUtils.logIfDebug("onInitComplete$msg")
            }
        }
        onInitComplete(initStatus)
    }

    fun openAdInspector(context: Activity) {
        MobileAds.openAdInspector(
            context!!,
            this::logInspectorError
        )
    }

    // Non-personalized ads when data sale is suppressed or consent was refused
    val npaExtras: Bundle?
        get() {
            // Only an explicit false counts here, because a null lastResult does not equal false.
            // Suppressed with any result, or not suppressed with false, gives npa set to the
            // string 1; otherwise null is returned.
            return if ((FAdsPersonalManager.INSTANCE.isSuppressed) || FAdsPersonalManager.INSTANCE.lastResult == false) {
                val b = Bundle()
                b.putString("npa", "1")
                b
            } else {
                null
            }
        }

    // Restricted data processing extras, also stored for the SDK
    fun createRdpExtras(context: Activity?): Bundle? {
        // When suppressed, context must be non-null because it is used to persist gad_rdp. When
        // not suppressed, context is unused and nothing is stored.
        if ((FAdsPersonalManager.INSTANCE.isSuppressed)) {
            val b = Bundle()
            b.putInt("rdp", 1)
            FAdsUtils.storeCommonInt(
                context!!,
                "gad_rdp",
                1
            )
            return b
        }
        return null
    }

    fun createBannerParams(
        context: Activity, isLeaderboard: Boolean,
        isAdaptive: Boolean
    ): FAdsBannerSize {
        // Starts at 0 by 0, so any field that fillBannerParams does not set stays zero in the
        // result.
        val params =
            FAdsBannerSize(0, 0)
        runSafely {
            fillBannerParams(
                context, isAdaptive, params, isLeaderboard
            )
        }
        return params
    }

    fun getAdaptiveBannerSize(context: Context, width: Int): AdSize {
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(context, width)
    }

    fun initializeSdk(
        context: Activity,
        listener: FAdsAdmobMediationListener?,
        params: FAdsParams,
        onInitComplete: (InitializationStatus) -> Unit
    ) {
        try {
            val placementOrder = params.placementOrder
            // placementOrder is passed as test device IDs; a null or empty list skips
            // setRequestConfiguration entirely.
            if ((placementOrder != null) && !placementOrder.isEmpty()) {
                val configuration = RequestConfiguration.Builder()
                    .setTestDeviceIds((params.placementOrder)).build()
                MobileAds.setRequestConfiguration(configuration)
            }
            MobileAds.initialize(
                context
            ) { initStatus ->
                logAdapterStatuses(
                    onInitComplete,
                    initStatus
                )
            }
        } catch (x: Exception) {
            // Exceptions thrown while configuring or starting initialization are sent as an
            // ad_assert event with the message under initialize_sdk_error. Without a listener they
            // are dropped.
            if (listener != null) {
                val out: HashMap<String, String?> = HashMap()
                out.put("initialize_sdk_error", x.message)
                FAdsUtils.putMediation(out)
                listener.FAdsEvent(
                    "ad_assert",
                    out,
                    LogLevel.DEFAULT.getLevel()
                )
            }
        }
    }

    fun applyRdpOptOut(context: Activity, params: FAdsParams) {
        // An opt-out stores gad_rdp as 1, and anything else removes the key, so this can clear
        // what createRdpExtras stored.
        if (params.isCcpaOptOut) {
            FAdsUtils.storeCommonInt(
                context!!,
                "gad_rdp",
                1
            )
        } else {
            FAdsUtils.removeCommonKey(
                context!!,
                "gad_rdp"
            )
        }
        FAdsUtils.logIfDebug("isOptOut: " + params.isCcpaOptOut)
    }

    // Wide enough for a leaderboard banner
    fun isTablet(context: Context): Boolean {
        // Compares the smallest side against the 728 dp leaderboard width, so the result does not
        // change with orientation: 800 gives true, 600 gives false.
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 728
    }

}
