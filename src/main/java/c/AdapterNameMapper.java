/*
 * Resolves a mediation adapter class name to a network display name. It checks the override map
 * first, then a built-in table that is built on the first lookup, and otherwise falls back to the
 * class name itself. All state is static, so INSTANCE and any other instance share the same maps
 * and enabled flag. setEnabled and setOverrideNameMap therefore change lookups for every caller.
 */
package c;

import java.util.HashMap;

/**
 * Maps mediation adapter class names to network names.
 *
 * - enabled: turns the mapping on or off (default: true)
 * - overrideNameMap: custom names that take precedence over the built-in map
 */
public final class AdapterNameMapper {

    /**
     * Null until the first getDefaultNameMap call fills it; later calls reuse that same map.
     */
    public static HashMap<String, String> defaultNameMap = null;

    /**
     * Null means there are no overrides. The map given to setOverrideNameMap is stored by
     * reference, so later changes to it show up in lookups.
     */
    public static HashMap<String, String> overrideNameMap = null;

    /**
     * INSTANCE carries no state of its own; every field it reads or writes is static.
     */
    public static final AdapterNameMapper INSTANCE = new AdapterNameMapper();

    public static boolean enabled = true;

    public final HashMap<String, String> getDefaultNameMap() {
        HashMap<String, String> map = defaultNameMap;
        // The table is built on the first lookup, not at class load, and is then cached in the
        // static field.
        if (map == null) {
            map = INSTANCE.buildDefaultNameMap();
            defaultNameMap = map;
        }
        return map;
    }

    public final String getNetworkName(String adapterClassName) {

        // A null input always yields an empty string, whether or not mapping is enabled. When
        // mapping is disabled, a non-null input comes back unchanged.
        if (!enabled || adapterClassName == null) {
            return adapterClassName != null ? adapterClassName : "";
        }

        // An override whose value is null falls through to the default table, because a null value
        // and a missing key look the same here.
        String override = overrideNameMap != null ? overrideNameMap.get(adapterClassName) : null;
        if (override != null) {
            return override;
        }

        HashMap<String, String> defaultMap = getDefaultNameMap();
        String defaultMapResult = defaultMap != null ? defaultMap.get(adapterClassName) : null;
        // Unknown names come back unchanged, for example "com.example.Foo" returns
        // "com.example.Foo". Keys match only the exact fully qualified class name, including case.
        if (defaultMapResult == null) {
            return adapterClassName;
        }
        return defaultMapResult;
    }

    /**
     * Several adapter classes share one network name, so the mapping is many-to-one. Each call
     * returns a new map; getNetworkName reaches the table only through the copy cached by
     * getDefaultNameMap.
     */
    public final HashMap<String, String> buildDefaultNameMap() {
        HashMap<String, String> map = new HashMap<>();
        map.put("com.google.ads.mediation.admob.AdMobAdapter", "AdMob");
        map.put("com.google.ads.mediation.customevent.amazon.AmazonCustomEventAdapter", "AmazonAPS");
        map.put("com.amazon.admob_adapter.APSAdMobCustomEvent", "AmazonAPS");
        map.put("com.amazon.admob_adapter.APSAdMobCustomBannerSingleEvent", "AmazonAPS");
        map.put("com.amazon.admob_adapter.APSAdMobCustomInterstitialSingleEvent", "AmazonAPS");
        map.put("com.google.ads.mediation.amazon.AmazonBidLoadingAdapter", "AmazonAPS");
        map.put("com.applovin.mediation.ApplovinAdapter", "Applovin");
        map.put("com.google.ads.mediation.applovin.AppLovinMediationAdapter", "Applovin");
        map.put("com.google.ads.mediation.bidmachine.BidMachineAdapter", "BidMachine");
        map.put("com.google.ads.mediation.bidmachine.BidMachineMediationAdapter", "BidMachine");
        map.put("com.google.ads.mediation.bidmachine.waterfall.BidMachineWaterfallAdapter", "BidMachine");
        map.put("com.google.ads.mediation.bidmachine.prebid.BidMachinePrebidAdapter", "BidMachine");
        map.put("com.google.ads.mediation.chartboost.ChartboostAdapter", "Chartboost");
        map.put("com.google.ads.mediation.chartboost.ChartboostMediationAdapter", "Chartboost");
        map.put("com.google.ads.mediation.fyber.FyberMediationAdapter", "DT Exchange");
        map.put("com.google.ads.mediation.facebook.FacebookMediationAdapter", "Facebook");
        map.put("com.draratix.android.DraraTixCustomEventBanner", "DraraTix");
        map.put("com.draratix.android.DraraTixCustomEventInterstitial", "DraraTix");
        map.put("com.draratix.android.DraraTixCustomEventRewarded", "DraraTix");
        map.put("com.google.ads.mediation.inmobi.InMobiAdapter", "InMobi");
        map.put("com.google.ads.mediation.inmobi.InMobiMediationAdapter", "InMobi");
        map.put("com.google.ads.mediation.ironsource.IronSourceAdapter", "IronSource");
        map.put("com.google.ads.mediation.ironsource.IronSourceMediationAdapter", "IronSource");
        map.put("com.google.ads.mediation.ironsource.IronSourceRewardedAdapter", "IronSource");
        map.put("com.google.ads.mediation.vungle.VungleMediationAdapter", "Liftoff");
        map.put("com.vungle.mediation.VungleInterstitialAdapter", "Liftoff");
        map.put("com.vungle.mediation.VungleAdapter", "Liftoff");
        map.put("com.google.ads.mediation.moloco.MolocoMediationAdapter", "Moloco");
        map.put("com.google.ads.mediation.mytarget.MyTargetAdapter", "myTarget");
        map.put("com.google.ads.mediation.mytarget.MyTargetMediationAdapter", "myTarget");
        map.put("com.google.ads.mediation.mintegral.MintegralMediationAdapter", "Mintegral");
        map.put("com.ogury.mobileads.OguryBannerAdCustomEvent", "Ogury");
        map.put("com.ogury.mobileads.OguryInterstitialAdCustomEvent", "Ogury");
        map.put("com.ogury.mobileads.OguryOptinVideoAdCustomEvent", "Ogury");
        map.put("com.google.ads.mediation.openwrap.AdMobOpenWrapBannerCustomEventAdapter", "Openwrap");
        map.put("com.google.ads.mediation.openwrap.AdMobOpenWrapInterstitialCustomEventAdapter", "Openwrap");
        map.put("com.google.ads.mediation.openwrap.AdMobOpenWrapRewardedCustomEventAdapter", "Openwrap");
        map.put("com.google.ads.mediation.pangle.PangleMediationAdapter", "Pangle");
        map.put("com.google.ads.mediation.unity.UnityAdapter", "UnityAds");
        map.put("com.google.ads.mediation.unity.UnityMediationAdapter", "UnityAds");
        map.put("com.admob.mobileads.YandexBanner", "Yandex");
        map.put("com.admob.mobileads.YandexInterstitial", "Yandex");
        map.put("com.admob.mobileads.YandexRewarded", "Yandex");
        return map;
    }

    /**
     * Passing null removes all overrides, and the new map applies from the next lookup.
     */
    public final void setOverrideNameMap(HashMap<String, String> nameMap) {
        overrideNameMap = nameMap;
    }

    /**
     * The flag is static, so turning mapping off affects every caller.
     */
    public final void setEnabled(boolean value) {
        enabled = value;
    }
}
