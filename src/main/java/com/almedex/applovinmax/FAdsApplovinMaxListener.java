/*
 * Callback contract through which the ad layer reports fullscreen start and end, rewards, SDK
 * initialization, revenue, banner placement and analytics events to the host app, on top of the
 * inherited A/B-test callbacks.
 */
package com.almedex.applovinmax;

import android.view.View;

import androidx.annotation.NonNull;

import java.util.HashMap;

public interface FAdsApplovinMaxListener extends FAdsABTestListener {
    void FAdsStartedFullscreen();
    void FAdsEndedFullscreen();
    void FAdsShouldReward();
    void FAdsMaxInitialized();
    void FAdsAdjustReporting(double lifetimeRevenue, String currency, String pubID, String adType);
    /**
     * Default methods are no-ops, so implementers override only the hooks they need.
     */
    default void FAdsOnUpdateLTVRevenue(double finalDaysRevenue){}
    default void FAdsInterstitialReportingOverThreshold(){}
    void FAdsBannerPosition(@NonNull View view, int position, int baseLayout);
    void FAdsEvent(String eventName, HashMap<String, String> events, int level);
    default void FAdsEventImmediately(String eventName, HashMap<String, String> events, int level){}
    default void FAdsEventImmediatelyAdjust(String eventName, HashMap<String, String> events, int level){}
}
