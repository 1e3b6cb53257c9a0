// Stand-in for the Prebid SDK's VideoInterstitialAdUnit (see AdUnit).
package com.almedex.prebidsdk;

public class VideoInterstitialAdUnit extends VideoBaseAdUnit {
    public VideoInterstitialAdUnit(String configId) {
        super(configId);
    }
}
