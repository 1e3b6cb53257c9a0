// Stand-in for MoPub's RequestRateTracker (the MoPub SDK can't be had here): the ad units that the
// server has put on hold, each until its time ends. No stand-in server asks for a hold.
package com.mopub.network;

import java.util.HashMap;
import java.util.Map;

public class RequestRateTracker {
    private static final RequestRateTracker INSTANCE = new RequestRateTracker();
    private final Map<String, Long> blockedUntil = new HashMap<>();

    public static RequestRateTracker getInstance() {
        return INSTANCE;
    }

    public Long getRecordForAdUnit(String adUnitId) {
        return blockedUntil.get(adUnitId);
    }

    public boolean isBlockedByRateLimit(String adUnitId) {
        Long until = blockedUntil.get(adUnitId);
        return until != null && until > System.currentTimeMillis();
    }
}
