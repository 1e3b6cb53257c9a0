/*
 * Listener contract of fourteen void callbacks with no default bodies, so an implementer must
 * supply every one, and results flow back only through the implementer's own state.
 */
package com.almedex.fadscontroler;

import android.view.View;

import java.util.HashMap;

public interface FadsProxyDelegate {
    void FAdsInitialized();
    void FAdsProxyABTestStateReceived(String action, String response);
    void FAdsStartedFullscreen();
    void FAdsEndedFullscreen();
    void FAdsProxyABTestFeatureEngaged(String context, String engagedFeature, boolean firstEngagement);
    void FAdsShouldReward();
    void FAdsAdjustReporting(final double revenue, String event, String key, final String value);
    void FAdsABTestStateChanged(final String action, final String response);
    /**
     * Receives the banner view, its X and Y coordinates as ints, and a boolean flag.
     */
    void FAdsBannerPosition(final View view, final int X, final int  Y, final boolean hasAwimgo);
    void FAdsOnUpdateLTVRevenue(final double revenue);
    void FAdsInterstitialReportingOverThreshold();
    void FAdsEvent(String name, HashMap<String, TypedParams> extras, int fAdsInt);
    void FAdsRewardedReady(boolean isReady);
    void FAdsRevenueData(final String revenueData);
}
