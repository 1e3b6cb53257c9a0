/*
 * Checks MoPub's request rate tracker before an ad unit is loaded and logs the outcome.
 */
package com.almedex.fads;

import com.mopub.network.RequestRateTracker;

final class AdUnitRateLimitManager {

    protected AdUnitRateLimitManager() {
    }

    synchronized
    static boolean isAdUnitNotBlockedByRateLimit(String adUnitId) {
        // Defaults to allowed; only a tracker that exists, holds a record for this unit and
        // reports it blocked returns false.
        boolean result = true;
        RequestRateTracker requestRateTracker = RequestRateTracker.getInstance();
        if (requestRateTracker != null) {
            if (requestRateTracker.getRecordForAdUnit(adUnitId) != null) {
                if (requestRateTracker.isBlockedByRateLimit(adUnitId))
                    result = false;
            }
        }
        FAdsUtils.writeLogs("isAdUnitNotBlockedByRateLimit: " + result);
        return result;
    }
}
