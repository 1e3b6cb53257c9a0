/*
 * Translates mediation adapter class names into network display names, using caller-supplied
 * overrides and a built-in table. All state lives in a process-wide singleton, so setOverrides and
 * setRemapEnabled change how every later remapNetworkParamValue call resolves. The built-in table
 * is built on the first lookup and then reused.
 */
package com.almedex.admobmediation.mappers

object NetworkMapper {
    /**
     * Held by reference, so later edits the caller makes to the passed map are seen by lookups.
     * Null means there are no overrides.
     */
    private var overrides: HashMap<String, String>? = null
    private var defaultMap: HashMap<String, String>? = null
    /**
     * When false, remapNetworkParamValue returns its input unchanged.
     */
    private var remapEnabled = true

    /**
     * Several adapter classes share one network name; for example, both Unity adapter classes give
     * UnityAds. Keys must be fully qualified class names, because lookup is an exact string match.
     */
    private fun buildDefaultMap(): HashMap<String, String> {
        val map = HashMap<String, String>()
        map["com.google.ads.mediation.admob.AdMobAdapter"] = "AdMob"
        map["com.google.ads.mediation.customevent.amazon.AmazonCustomEventAdapter"] = "AmazonAPS"
        map["com.amazon.admob_adapter.APSAdMobCustomBannerSingleEvent"] = "AmazonAPS"
        map["com.amazon.admob_adapter.APSAdMobCustomInterstitialSingleEvent"] = "AmazonAPS"
        map["com.applovin.mediation.ApplovinAdapter"] = "Applovin"
        map["com.google.ads.mediation.applovin.AppLovinMediationAdapter"] = "Applovin"
        map["com.google.ads.mediation.chartboost.ChartboostAdapter"] = "Chartboost"
        map["com.google.ads.mediation.chartboost.ChartboostMediationAdapter"] = "Chartboost"
        map["com.google.ads.mediation.fyber.FyberMediationAdapter"] = "DT Exchange"
        map["com.google.ads.mediation.facebook.FacebookMediationAdapter"] = "Facebook"
        map["com.draratix.android.DraraTixCustomEventBanner"] = "DraraTix"
        map["com.draratix.android.DraraTixCustomEventInterstitial"] = "DraraTix"
        map["com.draratix.android.DraraTixCustomEventRewarded"] = "DraraTix"
        map["com.google.ads.mediation.inmobi.InMobiAdapter"] = "InMobi"
        map["com.google.ads.mediation.inmobi.InMobiMediationAdapter"] = "InMobi"
        map["com.google.ads.mediation.ironsource.IronSourceAdapter"] = "IronSource"
        map["com.google.ads.mediation.ironsource.IronSourceMediationAdapter"] = "IronSource"
        map["com.google.ads.mediation.vungle.VungleMediationAdapter"] = "Liftoff"
        map["com.vungle.mediation.VungleAdapter"] = "Liftoff"
        map["com.google.ads.mediation.mytarget.MyTargetAdapter"] = "myTarget"
        map["com.google.ads.mediation.mytarget.MyTargetMediationAdapter"] = "myTarget"
        map["com.google.ads.mediation.mintegral.MintegralMediationAdapter"] = "Mintegral"
        map["com.ogury.mobileads.OguryBannerAdCustomEvent"] = "Ogury"
        map["com.ogury.mobileads.OguryInterstitialAdCustomEvent"] = "Ogury"
        map["com.ogury.mobileads.OguryOptinVideoAdCustomEvent"] = "Ogury"
        map["com.google.ads.mediation.pangle.PangleMediationAdapter"] = "Pangle"
        map["com.google.ads.mediation.unity.UnityAdapter"] = "UnityAds"
        map["com.google.ads.mediation.unity.UnityMediationAdapter"] = "UnityAds"
        map["com.admob.mobileads.YandexBanner"] = "Yandex"
        map["com.admob.mobileads.YandexInterstitial"] = "Yandex"
        map["com.admob.mobileads.YandexRewarded"] = "Yandex"
        return map
    }

    /**
     * Builds the table on first access and caches it in defaultMap for later lookups.
     */
    private val default: Map<String, String>
        get() {
            var map = defaultMap
            if (map == null) {
                map = buildDefaultMap()
                defaultMap = map
            }
            return map
        }

    /**
     * Maps an adapter class name to its network name; overrides are looked up before the built-in table.
     */
    @JvmName("remapNetworkParamValue")
    fun remapNetworkParamValue(netName: String?): String {
        // A null input yields an empty string whether or not remapping is enabled.
        if (!remapEnabled || netName == null) {
            return netName ?: ""
        }
        // An override wins even when the built-in table also has the key. For example,
        // com.vungle.mediation.VungleAdapter gives Liftoff unless overrides map it elsewhere, and
        // an unknown name such as com.example.Foo comes back as is.
        var name = overrides?.get(netName)
        if (name == null) {
            name = default[netName]
            if (name == null) {
                return netName
            }
        }
        return name
    }

    /**
     * Replaces the whole override map rather than merging into it. Passing null clears the
     * overrides.
     */
    fun setOverrides(newOverrides: HashMap<String, String>?) {
        overrides = newOverrides
    }

    fun setRemapEnabled(enabled: Boolean) {
        remapEnabled = enabled
    }
}
