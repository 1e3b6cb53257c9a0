// Stand-in for AppLovin MAX's loaded ad (com.applovin.mediation.MaxAd).
package com.applovin.mediation;

import com.applovin.sdk.AppLovinSdkUtils;

public interface MaxAd {
    MaxAdFormat getFormat();
    AppLovinSdkUtils.Size getSize();
    String getAdUnitId();
    String getNetworkName();
    String getNetworkPlacement();
    String getCreativeId();
    String getAdReviewCreativeId();
    String getDspName();
    String getDspId();
    String getPlacement();
    double getRevenue();
    String getRevenuePrecision();
    long getRequestLatencyMillis();
    MaxAdWaterfallInfo getWaterfall();
}
