// Stand-in for Pangle's TTAdConfig (the Pangle SDK can't be had here).
package com.bytedance.sdk.openadsdk;

public class TTAdConfig {
    String appId;
    boolean useTextureView;
    boolean debug;
    String data;
    boolean supportMultiProcess;
    int gdpr = -1;
    int ccpa = -1;

    public static class Builder {
        private final TTAdConfig config = new TTAdConfig();

        public Builder appId(String appId) {
            config.appId = appId;
            return this;
        }

        public Builder useTextureView(boolean useTextureView) {
            config.useTextureView = useTextureView;
            return this;
        }

        public Builder debug(boolean debug) {
            config.debug = debug;
            return this;
        }

        public Builder data(String data) {
            config.data = data;
            return this;
        }

        public Builder supportMultiProcess(boolean supportMultiProcess) {
            config.supportMultiProcess = supportMultiProcess;
            return this;
        }

        public Builder setGDPR(int gdpr) {
            config.gdpr = gdpr;
            return this;
        }

        public Builder setCCPA(int ccpa) {
            config.ccpa = ccpa;
            return this;
        }

        public TTAdConfig build() {
            return config;
        }
    }
}
