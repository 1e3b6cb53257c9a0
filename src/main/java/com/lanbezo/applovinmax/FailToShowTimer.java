/*
 * Runs a main-thread timeout after an ad show begins and calls back when it expires. startTimer
 * asks getTimeout for the delay, which uses the per-placement list in FAdsParams only when the
 * matching feature flag is on for that ad type; otherwise it is 5000 ms. Every timer posts to one
 * shared handler, so cancelTimer, and each timer firing, removes every pending timer, whatever its
 * ad type.
 */
package com.lanbezo.applovinmax;

import android.content.Context;
import android.os.Handler;

import java.util.List;

import features.Feature;
import features.FeatureChecker;
import logging.Logger;
import models.FAdsDataModelsPlacementsFailToShow;

public  class FailToShowTimer {

    private final Handler handler;
    private final long defaultTimeout = 5000;
    /**
     * Placement delays below this floor are ignored, and the default is used instead.
     */
    private final long minTimeout = 1000;
    private final FeatureChecker config;
    private final FAdsParams packageInfo;

    private VoidAction callback = null;

    public FailToShowTimer(Context context, FeatureChecker config, FAdsParams packageInfo){
        this.handler = new Handler(context.getMainLooper());
        this.config = config;
        this.packageInfo = packageInfo;
    }

    public static VoidAction getCallback(FailToShowTimer timer) {
        return timer.callback;
    }

    public void cancelTimer(String adType){
        try {
            Logger.Default.printLog(" cancelTimerFailToShow: %s %s ",  adType, defaultTimeout);
            // Passing null removes every pending callback and message on this handler, not just
            // the one for adType.
            handler.removeCallbacksAndMessages(null);
            callback = null;
        } catch (Exception e) {
            Logger.Default.printLog(" Error cancelTimerFailToShow: %s ", e.getLocalizedMessage());
        }
    }

    public void startTimer(final String adType, final String placementId, final VoidAction callback){
        long timeout = getTimeout(adType, placementId);
        Logger.Default.printLog(" startTimerFailToShow: %s, %s, %s: ",  adType, placementId, timeout);
        // When the timer fires it runs the callback passed in, then any stored callback, and then
        // cancels every other timer still pending on the handler.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Logger.Default.printLog( adType + " stopTimerFailToShow: %s ", timeout );
                callback.invoke();
                VoidAction stored = getCallback(FailToShowTimer.this);
                if (stored != null) {
                    stored.invoke();
                }
                cancelTimer(adType);
            }
        }, timeout);
    }

    // Uses the placement-specific delay when the per-placement timer is enabled for this ad type.
    private long getTimeout(final String adType,  String placementId){
        FeatureChecker flags = config;
        // Flags are read on each call. For example, "rewarded" with the rewarded flag off returns
        // 5000 at once.
        if (isTimerDisabled(adType, flags.isEnabled(Feature.FAIL_TO_SHOW_PLACEMENTS_TIMER_INTERSTITIAL), flags.isEnabled(Feature.FAIL_TO_SHOW_PLACEMENTS_TIMER_REWARDED))) {
            return defaultTimeout;
        }
        List<FAdsDataModelsPlacementsFailToShow> showRetryPlacements = null;
        // adType can never be null here, since isTimerDisabled has already returned true for a
        // null or empty type.
        switch (adType) {
            case "interstitial":
                // Interstitial and rewarded each read their own fail-to-show placements.
                showRetryPlacements = this.packageInfo.getInterstitialShowRetryPlacements();
                break;
            case "rewarded":
                showRetryPlacements = this.packageInfo.getRewardedShowRetryPlacements();
                break;
        }
        // The first qualifying entry wins. Two entries for placement "p" with delays 800 and 2000
        // give 2000, because 800 is below minTimeout; with no qualifying entry the result stays at
        // 5000.
        long timeout = defaultTimeout;
        if (showRetryPlacements != null) {
            for (final FAdsDataModelsPlacementsFailToShow location : showRetryPlacements) {
                if (matchesPlacement(placementId, location)) {
                    timeout = location.getDelay();
                    break;
                }
            }
        }
        return timeout;
    }
    /**
     * A null placementId never matches, so it always falls back to the default.
     */
    private boolean matchesPlacement(String placementId, FAdsDataModelsPlacementsFailToShow location) {
        return placementId != null
                && placementId.equals(location.getPlacement())
                && location.getDelay() >= minTimeout;
    }
    /**
     * Any type other than "rewarded" or "interstitial" counts as disabled and gets the default
     * delay.
     */
    private static boolean isTimerDisabled(String adType, boolean interstitial, boolean rewarded) {

        if (adType == null || adType.isEmpty()) {
            return true;
        }
        switch (adType) {
            case "rewarded":
                return !rewarded;
            case "interstitial":
                return !interstitial;
            default:
                return true;
        }
    }
}
