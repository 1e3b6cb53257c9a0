/*
 * Lists, for each mediated ad network, a short network key and the fully qualified class names of
 * its adapter configuration and ad formats. Entries come in groups: a *_NETWORK entry whose text
 * is a bare lowercase key, followed by *_CONFIG, *_BANNER, *_INTERSTITIAL and *_REWARDED entries
 * holding class names. Every class name built with PREFIX_SDK has a package segment equal to its
 * group's key. DefaultConfigForExpiredAdNetworks.getDelay compares its key against
 * FACEBOOK_NETWORK.text and AMAZON_NETWORK.text.
 */
package com.almedex.fadskit.sdk.ads

/**
 * The trailing dot lets entries append "network.Class". For example, PREFIX_SDK +
 * "admob.GooglePlayServicesBanner" gives
 * "com.almedex.fadskit.sdk.ads.admob.GooglePlayServicesBanner".
 */
private const val PREFIX_SDK = "com.almedex.fadskit.sdk.ads."

/**
 * What text holds depends only on the entry's suffix, either a lookup key or a class path, so code
 * that reads text must know which kind of entry it has.
 */
enum class FadsMediationNetworkFullNames(val text: String) {
    /**
     * Each *_NETWORK text is a bare key without PREFIX_SDK, so ADCOLONY_NETWORK.text is "adcolony"
     * while ADCOLONY_CONFIG.text is the full class path.
     */
    ADCOLONY_NETWORK("adcolony"),
    ADCOLONY_CONFIG(PREFIX_SDK + "adcolony.AdColonyAdapterConfiguration"),
    ADCOLONY_BANNER(PREFIX_SDK + "adcolony.AdColonyBanner"),
    ADCOLONY_INTERSTITIAL(PREFIX_SDK + "adcolony.AdColonyInterstitial"),
    ADCOLONY_REWARDED(PREFIX_SDK + "adcolony.AdColonyRewardedVideo"),
    ADMOB_NETWORK("admob"),
    ADMOB_CONFIG(PREFIX_SDK + "admob.GooglePlayServicesAdapterConfiguration"),
    ADMOB_BANNER(PREFIX_SDK + "admob.GooglePlayServicesBanner"),
    ADMOB_INTERSTITIAL(PREFIX_SDK + "admob.GooglePlayServicesInterstitial"),
    ADMOB_REWARDED(PREFIX_SDK + "admob.GooglePlayServicesRewardedVideoFads"),
    AMAZON_NETWORK("amazon"),
    AMAZON_CONFIG(PREFIX_SDK + "amazon.AmazonAdapterConfiguration"),
    AMAZON_BANNER(PREFIX_SDK + "amazon.AmazonBanner"),
    AMAZON_INTERSTITIAL(PREFIX_SDK + "amazon.AmazonInterstitial"),
    APPLOVIN_NETWORK("applovin"),
    APPLOVIN_CONFIG(PREFIX_SDK + "applovin.AppLovinAdapterConfiguration"),
    APPLOVIN_BANNER(PREFIX_SDK + "applovin.AppLovinBanner"),
    APPLOVIN_INTERSTITIAL(PREFIX_SDK + "applovin.AppLovinInterstitial"),
    APPLOVIN_REWARDED(PREFIX_SDK + "applovin.AppLovinRewardedVideo"),
    BIDMACHINE_NETWORK("bidmachine"),
    BIDMACHINE_CONFIG(PREFIX_SDK + "bidmachine.BidMachineAdapterConfiguration"),
    BIDMACHINE_BANNER(PREFIX_SDK + "bidmachine.BidMachineBanner"),
    BIDMACHINE_INTERSTITIAL(PREFIX_SDK + "bidmachine.BidMachineInterstitial"),
    BIDMACHINE_REWARDED(PREFIX_SDK + "bidmachine.BidMachineRewarded"),
    CHARTBOOST_NETWORK("chartboost"),
    CHARTBOOST_CONFIG(PREFIX_SDK + "chartboost.ChartboostAdapterConfiguration"),
    CHARTBOOST_BANNER(PREFIX_SDK + "chartboost.ChartboostBanner"),
    CHARTBOOST_INTERSTITIAL(PREFIX_SDK + "chartboost.ChartboostInterstitial"),
    CHARTBOOST_REWARDED(PREFIX_SDK + "chartboost.ChartboostRewardedVideo"),
    FACEBOOK_NETWORK("facebook"),
    FACEBOOK_CONFIG(PREFIX_SDK + "facebook.FacebookAdapterConfiguration"),
    FACEBOOK_BANNER(PREFIX_SDK + "facebook.FacebookBanner"),
    FACEBOOK_INTERSTITIAL(PREFIX_SDK + "facebook.FacebookInterstitial"),
    FACEBOOK_REWARDED(PREFIX_SDK + "facebook.FacebookRewardedVideoFads"),
    /**
     * The FYBER group uses "inneractive" as both its key and its package segment, so the key does
     * not follow the entry name and lookups must match on text, not on the enum name.
     */
    FYBER_NETWORK("inneractive"),
    FYBER_CONFIG(PREFIX_SDK + "inneractive.FyberAdapterConfiguration"),
    FYBER_BANNER(PREFIX_SDK + "inneractive.FyberBanner"),
    FYBER_INTERSTITIAL(PREFIX_SDK + "inneractive.FyberInterstitial"),
    FYBER_REWARDED(PREFIX_SDK + "inneractive.FyberRewardedVideo"),
    IRONSOURCE_NETWORK("ironsource"),
    IRONSOURCE_CONFIG(PREFIX_SDK + "ironsource.IronSourceAdapterConfiguration"),
    /**
     * IRONSOURCE has no BANNER entry, and the AMAZON group above has no REWARDED entry, so not
     * every network offers all four formats here.
     */
    IRONSOURCE_INTERSTITIAL(PREFIX_SDK + "ironsource.IronSourceInterstitial"),
    IRONSOURCE_REWARDED(PREFIX_SDK + "ironsource.IronSourceRewardedVideo"),
    SMAATO_NETWORK("smaato"),
    SMAATO_CONFIG(PREFIX_SDK + "smaato.SomaAdapterConfiguration"),
    SMAATO_BANNER(PREFIX_SDK + "smaato.SomaBannerAdapter"),
    /**
     * SMAATO class names end in Adapter and the interstitial is
     * SomaMultiFormatInterstitialAdapter, so class names cannot be derived from the enum name.
     */
    SMAATO_INTERSTITIAL(PREFIX_SDK + "smaato.SomaMultiFormatInterstitialAdapter"),
    SMAATO_REWARDED(PREFIX_SDK + "smaato.SomaRewardedVideoAdapter"),
    UNITY_NETWORK("unityads"),
    UNITY_CONFIG(PREFIX_SDK + "unityads.UnityAdsAdapterConfiguration"),
    UNITY_BANNER(PREFIX_SDK + "unityads.UnityBanner"),
    UNITY_INTERSTITIAL(PREFIX_SDK + "unityads.UnityInterstitial"),
    UNITY_REWARDED(PREFIX_SDK + "unityads.UnityRewardedVideo"),
    VERIZON_NETWORK("verizon"),
    VERIZON_CONFIG(PREFIX_SDK + "verizon.VerizonAdapterConfiguration"),
    VERIZON_BANNER(PREFIX_SDK + "verizon.VerizonBanner"),
    VERIZON_INTERSTITIAL(PREFIX_SDK + "verizon.VerizonInterstitial"),
    VERIZON_REWARDED(PREFIX_SDK + "verizon.VerizonRewardedVideo"),
    VUNGLE_NETWORK("vungle"),
    VUNGLE_CONFIG(PREFIX_SDK + "vungle.VungleAdapterConfiguration"),
    VUNGLE_BANNER(PREFIX_SDK + "vungle.VungleBanner"),
    VUNGLE_INTERSTITIAL(PREFIX_SDK + "vungle.VungleInterstitial"),
    VUNGLE_REWARDED(PREFIX_SDK + "vungle.VungleRewardedVideo"),
    VAVEDA_NETWORK("vaveda"),
    /**
     * These class names skip PREFIX_SDK and sit in a separate package, so their package segment
     * does not equal the group's key "vaveda".
     */
    VAVEDA_CONFIG("com.ironhill.almedex.IronHillAdapterConfiguration"),
    VAVEDA_BANNER("com.ironhill.almedex.IronHillBannerAdapter"),
    VAVEDA_INTERSTITIAL("com.ironhill.almedex.IronHillInterstitialAdapter"),
    VAVEDA_REWARDED("com.ironhill.almedex.IronHillRewardedAdapter"),
    OGURY_NETWORK("ogury"),
    OGURY_CONFIG(PREFIX_SDK + "ogury.OguryAdapterConfiguration"),
    OGURY_BANNER(PREFIX_SDK + "ogury.OguryCustomEventBanner"),
    OGURY_INTERSTITIAL(PREFIX_SDK + "ogury.OguryInterstitial"),
    OGURY_REWARDED(PREFIX_SDK + "ogury.OguryRewardedVideo"),

    /**
     * The blank lines before PREBID, HYPER_MX and PANGLE only group the source text, and the
     * ordinal values still run straight through.
     */
    PREBID_NETWORK("prebid"),
    PREBID_CONFIG(PREFIX_SDK + "prebid.PrebidAdapterConfiguration"),
    PREBID_BANNER(PREFIX_SDK + "prebid.PrebidEventBanner"),
    PREBID_INTERSTITIAL(PREFIX_SDK + "prebid.PrebidInterstitial"),
    PREBID_REWARDED(PREFIX_SDK + "prebid.PrebidRewardedVideo"),

    HYPER_MX_NETWORK("hypermx"),
    /**
     * Class names here start with DraraTix rather than the group name, and only the package
     * segment hypermx ties them to HYPER_MX_NETWORK.
     */
    HYPER_MX_CONFIG(PREFIX_SDK + "hypermx.DraraTixAdapterConfiguration"),
    HYPER_MX_INTERSTITIAL(PREFIX_SDK + "hypermx.DraraTixInterstitial"),
    HYPER_MX_REWARDED(PREFIX_SDK + "hypermx.DraraTixRewardedVideo"),

    PANGLE_NETWORK("pangle"),
    PANGLE_CONFIG(PREFIX_SDK + "pangle.PangleAdapterConfiguration"),
    PANGLE_BANNER(PREFIX_SDK + "pangle.PangleAdBanner"),
    PANGLE_INTERSTITIAL(PREFIX_SDK + "pangle.PangleAdInterstitial"),
    PANGLE_REWARDED(PREFIX_SDK + "pangle.PangleAdRewardedVideo");
}
