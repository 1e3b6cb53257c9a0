// Stand-in for Ogury's start configuration: the asset key and the monitoring info.
package com.ogury.sdk;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class OguryConfiguration {
    final String assetKey;
    private final Map<String, String> monitoringInfo;

    private OguryConfiguration(String assetKey, Map<String, String> monitoringInfo) {
        this.assetKey = assetKey;
        this.monitoringInfo = monitoringInfo;
    }

    public static class Builder {
        private final String assetKey;
        private final Map<String, String> monitoringInfo = new HashMap<>();

        /**
         * This stub ignores the context, unlike Ogury's builder, whose configuration carries it
         * into Ogury.start.
         */
        public Builder(Context context, String assetKey) {
            this.assetKey = assetKey;
        }

        public Builder putMonitoringInfo(String key, String value) {
            monitoringInfo.put(key, value);
            return this;
        }

        public OguryConfiguration build() {
            return new OguryConfiguration(assetKey, monitoringInfo);
        }
    }
}
