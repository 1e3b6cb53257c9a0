// Stand-in for Vungle's banners (the Vungle SDK can't be had here): a load answers on a later
// main-looper turn (an empty placement id fails); a loaded banner's view reports start and viewed
// once attached.
package com.vungle.warren;

import java.util.HashSet;
import java.util.Set;

public class Banners {
    private static final Set<String> loaded = new HashSet<>();

    public static void loadBanner(String placementId, BannerAdConfig config, LoadAdCallback callback) {
        Vungle.load(loaded, placementId, callback);
    }

    public static boolean canPlayAd(String placementId, AdConfig.AdSize size) {
        return loaded.contains(placementId);
    }

    public static VungleBanner getBanner(String placementId, BannerAdConfig config, PlayAdCallback callback) {
        return loaded.remove(placementId) ? new VungleBanner(Vungle.appContext, placementId, callback) : null;
    }

    public static VungleBanner getBanner(String placementId, String markup, BannerAdConfig config, PlayAdCallback callback) {
        return getBanner(placementId, config, callback);
    }
}
