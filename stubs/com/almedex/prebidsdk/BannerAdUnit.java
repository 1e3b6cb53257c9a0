// Stand-in for the Prebid SDK's BannerAdUnit (the Prebid SDK can't be had here).
package com.almedex.prebidsdk;

public class BannerAdUnit extends BannerBaseAdUnit {
    public BannerAdUnit(String configId, int width, int height) {
        super(configId, width, height);
    }
}
