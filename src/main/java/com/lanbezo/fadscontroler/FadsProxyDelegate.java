/*
 * Defines the callbacks a listener implements to be told about banner placement and visibility,
 * the start and end of fullscreen ads, rewards, LTV and impression revenue, Adjust reporting,
 * initialization, rewarded readiness, A/B test state and engagement, and generic events with typed
 * parameters. The interface declares only these methods; it has no state or default behavior.
 */
package com.lanbezo.fadscontroler;

import android.view.View;

import java.util.HashMap;

public interface FadsProxyDelegate {
    void FAdsBannerPosition(View bannerView, int x, int y, boolean visible);

    void FAdsStartedFullscreen();

    void FAdsEndedFullscreen();

    void FAdsShouldReward();

    void FAdsOnUpdateLTVRevenue(double ltvRevenue);

    void FAdsInterstitialReportingOverThreshold();

    void FAdsAdjustReporting(double revenue, String currency, String network, String placement);

    void FAdsInitialized();

    void FAdsRewardedReady(boolean ready);

    void FAdsProxyABTestStateReceived(String testName, String group);

    void FAdsProxyABTestFeatureEngaged(String testName, String feature, boolean engaged);

    void FAdsABTestStateChanged(String testName, String group);

    void FAdsRevenueData(String revenueData);

    void FAdsOnImpressionRevenue(int adType, String revenueData);

    void FAdsEvent(String eventName, HashMap<String, TypedParams> params, int type);
}
