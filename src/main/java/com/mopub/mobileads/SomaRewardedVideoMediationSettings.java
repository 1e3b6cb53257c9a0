/*
 * Stores rewarded-video mediation settings as a key-value map that put and get share.
 */
package com.mopub.mobileads;

import com.mopub.common.MediationSettings;

import java.util.TreeMap;

class SomaRewardedVideoMediationSettings implements MediationSettings {

    public SomaRewardedVideoMediationSettings() {
    }

    public static final String UNIQUE_ID_KEY = "sma_ub_unique_id";

    /**
     * CASE_INSENSITIVE_ORDER makes "ID" and "id" the same key, so a put under either replaces the
     * value stored under the other.
     */
    private final TreeMap<String, Object> settingsMap = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    public Object put(final String key, final Object value) {
        return settingsMap.put(key, value);
    }

    public Object get(final String key) {
        return settingsMap.get(key);
    }
}
