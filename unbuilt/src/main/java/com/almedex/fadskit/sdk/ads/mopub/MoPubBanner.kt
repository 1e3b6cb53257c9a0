/*
 * Loads one MoPub banner per call to loadBanner and passes MoPub's banner callbacks on to the Fads
 * CustomEventBannerListener. loadBanner reads the adUnitId from serverExtras and an optional
 * ad_width from localExtras. It then builds a MoPubView on the current activity with autorefresh
 * off and starts the load. onBannerLoaded stores the creative id and revenue that getCreativeId
 * and revenue return. onInvalidate drops the listener and destroys the view, so a load that
 * finishes afterwards is tracked as a skipped cached banner instead of being delivered.
 * Constructing the class applies the GDPR consent settings first.
 */
package com.almedex.fadskit.sdk.ads.mopub

import android.view.View
import android.text.TextUtils
import com.almedex.fadskit.b.a.AnalyticsTracker
import com.almedex.fadskit.b.c.LiidProvider
import com.almedex.fadskit.b.c.SafeRunner
import com.almedex.fadskit.b.f.FadsSdk
import com.almedex.fadskit.sdk.ads.FadsMediationNetworkFullNames
import com.almedex.fadskit.sdk.banner.FadsCustomEventBanner
import com.almedex.fadskit.sdk.logs.FadsLogger
import com.almedex.fadskit.sdk.logs.LogMessages
import com.mopub.mobileads.MoPubErrorCode
import com.mopub.mobileads.MoPubView

class MoPubBanner : FadsCustomEventBanner() {

    private var localExtras: Map<String, Any>? = null
    private var bannerView: MoPubView? = null
    private var bannerListener: CustomEventBannerListener? = null
    private var mopubCreativeId: String? = null
    private var mopubRevenue: String? = null

    init {
        MoPubAdapterConfiguration.grantMopubConsent()
    }

    override fun loadBanner(
        customEventBannerListener: CustomEventBannerListener,
        localExtras: MutableMap<String, Any>,
        serverExtras: MutableMap<String, String>
    ) {
        this.localExtras = localExtras
        bannerListener = customEventBannerListener
        var adUnitId: String? = null
        // Stays -1 when ad_width is absent or not an Int, and that value is passed to
        // MoPubAdSize.valueOf as is.
        var adWidth = -1

        try {
            adUnitId = serverExtras.getValue("adUnitId")
        } catch (e: Exception) {
            FadsLogger.log(LogMessages.BANNER_ADAPTER_FAILED.getText(), javaClass.name, localExtras, serverExtras)
            bannerListener?.onBannerFailed(LogMessages.BANNER_REQUEST_ERROR)
        }

        try {
            adWidth = localExtras.getValue("ad_width") as Int
        } catch (e: Exception) {
            // игнор
        }

        // When the adUnitId lookup failed, the listener has already received onBannerFailed and no
        // view is created.
        adUnitId?.let {
            try {
                MoPubView(FadsSdk.instance()?.currentActivity()).let { banner ->
                    banner.setAdUnitId(it)
                    // bannerView is assigned before loadAd, so onInvalidate can destroy a banner
                    // that is still loading.
                    banner.autorefreshEnabled = false
                    banner.bannerAdListener = initBannerAdListener
                    banner.adSize = MoPubView.MoPubAdSize.valueOf(adWidth)
                    bannerView = banner
                    banner.loadAd()
                }
            } catch (e: Exception) {
                FadsLogger.log(LogMessages.BANNER_ADAPTER_FAILED.getText(), javaClass.name, localExtras, serverExtras)
                bannerListener?.onBannerFailed(LogMessages.BANNER_CUSTOM_LOADING_ERROR)
            }
        }
    }

    override fun onInvalidate() {
        FadsLogger.log(FadsMediationNetworkFullNames.MOPUB_BANNER.getText() + "onInvalidate ")
        bannerListener = null
        bannerView?.destroy()
        bannerView = null
    }

    override fun getLiid(): Int {
        return LiidProvider.resolve(localExtras)
    }

    override fun getCreativeId(): String? {
        return mopubCreativeId
    }

    override fun bannerView(): View? {
        return bannerView
    }

    override fun revenue(): String? {
        return mopubRevenue
    }

    internal fun getMoPubCreativeId(bannerAdView: MoPubView?): String? {
        var creativeId: String? = null
        SafeRunner.run {
            val bannerAdViewController = bannerAdView?.adViewController
            bannerAdViewController?.adResponse?.let { adResponse ->
                val buyerCreativeId = adResponse.dspCreativeId
                val sellerCreativeId = adResponse.creativeId
                // The buyer-side dspCreativeId wins unless it is empty. For example, dspCreativeId
                // "" and creativeId "c1" give "c1", while "d7" and "c1" give "d7". A null view,
                // controller or response leaves the result null.
                creativeId = if (TextUtils.isEmpty(buyerCreativeId)) {
                    sellerCreativeId
                } else {
                    buyerCreativeId
                }
            }
        }
        return creativeId
    }

    internal fun getMoPubImpressionData(bannerAdView: MoPubView?): String? {
        var revenue: String? = null
        SafeRunner.run {
            val bannerAdViewController = bannerAdView?.adViewController
            bannerAdViewController?.adResponse?.let {
                // When impressionData or publisherRevenue is null this yields a null value.
                revenue = it.impressionData?.publisherRevenue?.toString()
            }
        }
        return revenue
    }

    /**
     * Created on first access in loadBanner. The object reads bannerListener on each callback, so
     * it sees the current listener, including null after onInvalidate.
     */
    private val initBannerAdListener by lazy {
        object : MoPubView.BannerAdListener {
            override fun onBannerClicked(banner: MoPubView?) {
                bannerListener?.onBannerClicked()

                // javaClass here is the anonymous listener's class, not MoPubBanner.
                FadsLogger.log(LogMessages.BANNER_NETWORK_ADAPTER_CLICKED.getText(), javaClass.name, bannerListener)
            }

            override fun onBannerCollapsed(banner: MoPubView?) {
                bannerListener?.onBannerCollapsed()
            }

            override fun onBannerExpanded(banner: MoPubView) {
                bannerListener?.onBannerExpanded()
                FadsLogger.log(LogMessages.BANNER_EXPANDED.getText())
            }

            override fun onBannerFailed(banner: MoPubView, errorCode: MoPubErrorCode) {
                FadsLogger.log(LogMessages.BANNER_REQUEST_ERROR.getText(), javaClass.name, LogMessages.LOAD_FAILED.getText(), "onBannerFailed ", errorCode.name)
                bannerListener?.onBannerFailed(LogMessages.BANNER_REQUEST_ERROR)
            }

            override fun onBannerLoaded(banner: MoPubView) {
                // Creative id and revenue are captured before the listener is notified, so
                // getCreativeId and revenue already return them inside onBannerLoaded.
                mopubCreativeId = getMoPubCreativeId(banner)
                mopubRevenue = getMoPubImpressionData(banner)
                bannerView = banner
                bannerListener?.let {
                    it.onBannerLoaded()
                } ?: kotlin.run {
                    // nobody is waiting for this banner any more: report it as skipped
                    AnalyticsTracker.track("ad_banner_skip_cached", "banner", getLiid(), getCreativeId())
                }
            }
        }
    }
}
