// Stand-in for the Prebid SDK's RewardedVideoAdUnit (see AdUnit).
package com.almedex.prebidsdk;

public class RewardedVideoAdUnit extends VideoBaseAdUnit {
    public RewardedVideoAdUnit(String configId) {
        super(configId);
    }
}
