/*
 * Maps a mediation adapter class name to a short ad network label, for example
 * "com.google.ads.mediation.pangle.PangleMediationAdapter" to "Pangle". An externally supplied map
 * is checked first, then a built-in table that is built on first use and cached. Unknown names
 * pass through unchanged. A global switch turns the remapping off, and the switch and the external
 * map are shared state in this singleton. They can be changed at any time between lookups.
 */
package com.almedex.admobmediation.mappers

import java.util.HashMap

private const val MYTARGET = "myTarget"

private const val AMAZON = "AmazonAPS"

private const val APPLOVIN = "Applovin"

private const val MINTEGRAL = "Mintegral"

private const val FACEBOOK = "Facebook"

private const val ADMOB = "AdMob"

private const val PANGLE = "Pangle"

private const val OGURY = "Ogury"

private const val LIFTOFF = "Liftoff"

private const val UNITYADS = "UnityAds"

private const val YANDEX = "Yandex"

private const val CHARTBOOST = "Chartboost"

private const val DT_EXCHANGE = "DT Exchange"

private const val IRONSOURCE = "IronSource"

private const val OPENWRAP = "Openwrap"

private const val INMOBI = "InMobi"

private const val BIDMACHINE = "BidMachine"

private const val DRARATIX = "DraraTix"

/**
 * All state lives in this singleton, so the switch and the external map affect every caller in the
 * process.
 */
object NetworkParamValueMapper {
    private var isFeatureEnabled = true
    /**
     * Stays null until the first enabled lookup, when getConfigInternal fills it once and reuses
     * it afterwards.
     */
    private var configInternal: HashMap<String, String>? = null
    /**
     * Entries here take precedence over the built-in table for the same key. Null means only the
     * built-in table is consulted.
     */
    private var configExternal: HashMap<String, String>? = null

    /**
     * Several adapter class names can point to the same label, because one network may ship more
     * than one adapter. For example, three Yandex classes all map to YANDEX.
     */
    private fun generateInternalMap(): HashMap<String, String> {
        val config = hashMapOf<String, String>()
        config["com.google.ads.mediation.admob.AdMobAdapter"] = ADMOB
        config["com.google.ads.mediation.customevent.amazon.AmazonCustomEventAdapter"] = AMAZON
        config["com.amazon.admob_adapter.APSAdMobCustomEvent"] = AMAZON
        config["com.amazon.admob_adapter.APSAdMobCustomBannerSingleEvent"] = AMAZON
        config["com.amazon.admob_adapter.APSAdMobCustomInterstitialSingleEvent"] = AMAZON
        config["com.applovin.mediation.ApplovinAdapter"] = APPLOVIN
        config["com.google.ads.mediation.applovin.AppLovinMediationAdapter"] = APPLOVIN
        config["com.google.ads.mediation.bidmachine.BidMachineAdapter"] = BIDMACHINE
        config["com.google.ads.mediation.chartboost.ChartboostAdapter"] = CHARTBOOST
        config["com.google.ads.mediation.chartboost.ChartboostMediationAdapter"] = CHARTBOOST
        config["com.google.ads.mediation.fyber.FyberMediationAdapter"] = DT_EXCHANGE
        config["com.google.ads.mediation.facebook.FacebookMediationAdapter"] = FACEBOOK
        config["com.draratix.android.DraraTixCustomEventBanner"] = DRARATIX
        config["com.draratix.android.DraraTixCustomEventInterstitial"] = DRARATIX
        config["com.draratix.android.DraraTixCustomEventRewarded"] = DRARATIX
        config["com.google.ads.mediation.inmobi.InMobiAdapter"] = INMOBI
        config["com.google.ads.mediation.inmobi.InMobiMediationAdapter"] = INMOBI
        config["com.google.ads.mediation.ironsource.IronSourceAdapter"] = IRONSOURCE
        config["com.google.ads.mediation.ironsource.IronSourceMediationAdapter"] = IRONSOURCE
        config["com.google.ads.mediation.ironsource.IronSourceRewardedAdapter"] = IRONSOURCE
        config["com.google.ads.mediation.vungle.VungleMediationAdapter"] = LIFTOFF
        config["com.vungle.mediation.VungleAdapter"] = LIFTOFF
        config["com.google.ads.mediation.mytarget.MyTargetAdapter"] = MYTARGET
        config["com.google.ads.mediation.mytarget.MyTargetMediationAdapter"] = MYTARGET
        config["com.google.ads.mediation.mintegral.MintegralMediationAdapter"] = MINTEGRAL
        config["com.ogury.mobileads.OguryBannerAdCustomEvent"] = OGURY
        config["com.ogury.mobileads.OguryInterstitialAdCustomEvent"] = OGURY
        config["com.ogury.mobileads.OguryOptinVideoAdCustomEvent"] = OGURY
        config["com.google.ads.mediation.openwrap.AdMobOpenWrapBannerCustomEventAdapter"] = OPENWRAP
        config["com.google.ads.mediation.openwrap.AdMobOpenWrapInterstitialCustomEventAdapter"] =
            OPENWRAP
        config["com.google.ads.mediation.openwrap.AdMobOpenWrapRewardedCustomEventAdapter"] =
            OPENWRAP
        config["com.google.ads.mediation.pangle.PangleMediationAdapter"] = PANGLE
        config["com.google.ads.mediation.unity.UnityAdapter"] = UNITYADS
        config["com.google.ads.mediation.unity.UnityMediationAdapter"] = UNITYADS
        config["com.admob.mobileads.YandexBanner"] = YANDEX
        config["com.admob.mobileads.YandexInterstitial"] = YANDEX
        config["com.admob.mobileads.YandexRewarded"] = YANDEX
        return config
    }

    /**
     * Builds the table the first time it is needed and returns the cached instance on later calls.
     */
    private fun getConfigInternal(): HashMap<String, String> {
        return configInternal ?: generateInternalMap().also {
            configInternal = it
        }
    }

    /**
     * Trace: with the feature enabled and no external entry, "com.vungle.mediation.VungleAdapter"
     * gives "Liftoff". An unknown "x.Y" gives "x.Y", and null gives "".
     */
    @JvmName("remapNetworkParamValue")
    fun remapNetworkParamValue(value: String?): String {
        return if (isFeatureEnabled && value != null) {
            // Checks the external map first, then the built-in table, and falls back to the input
            // itself, so the result is never null.
            configExternal?.get(value) ?: getConfigInternal()[value] ?: value
        } else {
            // When disabled, no lookup happens. A non-null value is returned as is and null
            // becomes an empty string.
            value ?: ""
        }
    }

    fun setIsFeatureEnabled(isFeatureEnabled: Boolean) {
        NetworkParamValueMapper.isFeatureEnabled = isFeatureEnabled
    }

    /**
     * Passing null removes any earlier external map. The map is stored as given, so later changes
     * to it by the caller affect lookups.
     */
    fun setupExternalConfig(configExternal: HashMap<String, String>?) {
        NetworkParamValueMapper.configExternal = configExternal
    }
}
