// Stand-in for the MibeFen SDK's configuration and its builder.
package com.mibefen.sdk.configuration;

import com.mibefen.sdk.engine.AdSdk;

public class AHSdkConfiguration {
    private final String key;
    private final boolean blockAll;

    private AHSdkConfiguration(String key, boolean blockAll) {
        this.key = key;
        this.blockAll = blockAll;
    }

    public String getKey() { return key; }
    /** Whether the debug settings block every ad. */
    public boolean isBlockAll() { return blockAll; }

    public static class Builder {
        private final String key;
        private boolean blockAll;

        public Builder(String key) { this.key = key; }
        public Builder withDebugConfig(AHSdkDebug debug) {
            blockAll = debug != null && debug.isBlockAll();
            return this;
        }
        public Builder withInterstitialAdTimeLimit(int seconds) { return this; }
        public Builder withRewardAdTimeLimit(int seconds) { return this; }
        public Builder withMuteAd(boolean mute) { return this; }
        public Builder withIgnoreHouseCampaignCreativeIds(java.util.Set<String> ids) { return this; }
        public Builder withTargetedNetworks(AdSdk... networks) { return this; }
        public AHSdkConfiguration build() { return new AHSdkConfiguration(key, blockAll); }
    }
}
