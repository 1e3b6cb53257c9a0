// Stand-in for the AppLovin SDK's loaded ad and its waterfall: network name and revenue from system properties applovin.network and applovin.revenue.
package com.applovin.impl.mediation;

import android.os.Bundle;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdWaterfallInfo;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxMediatedNetworkInfo;
import com.applovin.mediation.MaxNetworkResponseInfo;
import com.applovin.sdk.AppLovinSdkUtils;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class MaxAdImpl implements MaxAd, MaxAdWaterfallInfo, MaxNetworkResponseInfo, MaxMediatedNetworkInfo {
    private final MaxAdFormat format;
    private final String adUnitId;
    private final long latency;
    /**
     * A random UUID per ad serves as both creative id and ad review creative id, not ids reported
     * by the network.
     */
    private final String creativeId = UUID.randomUUID().toString();

    public MaxAdImpl(MaxAdFormat format, String adUnitId, long latency) {
        this.format = format;
        this.adUnitId = adUnitId;
        this.latency = latency;
    }

    @Override public MaxAdFormat getFormat() { return format; }
    @Override public AppLovinSdkUtils.Size getSize() { return format.getSize(); }
    @Override public String getAdUnitId() { return adUnitId; }
    @Override public String getNetworkName() { return System.getProperty("applovin.network", "AppLovin"); }
    @Override public String getNetworkPlacement() { return adUnitId; }
    @Override public String getCreativeId() { return creativeId; }
    @Override public String getAdReviewCreativeId() { return creativeId; }
    @Override public String getDspName() { return null; }
    @Override public String getDspId() { return null; }
    @Override public String getPlacement() { return null; }
    @Override public double getRevenue() { return Double.parseDouble(System.getProperty("applovin.revenue", "0.01")); }
    @Override public String getRevenuePrecision() { return "exact"; }
    @Override public long getRequestLatencyMillis() { return latency; }
    /**
     * Unlike the SDK, whose waterfall lists each network it tried, the ad is its own waterfall
     * with one response, always loaded and never bidding.
     */
    @Override public MaxAdWaterfallInfo getWaterfall() { return this; }

    @Override public String getName() { return getNetworkName(); }
    @Override public String getTestName() { return null; }
    @Override public long getLatencyMillis() { return latency; }
    @Override public List<MaxNetworkResponseInfo> getNetworkResponses() { return Collections.singletonList(this); }

    @Override public AdLoadState getAdLoadState() { return AdLoadState.AD_LOADED; }
    @Override public MaxMediatedNetworkInfo getMediatedNetwork() { return this; }
    @Override public boolean isBidding() { return false; }
    @Override public String getAdapterClassName() { return "com.applovin.mediation.adapters." + getNetworkName() + "MediationAdapter"; }

    @Override public String toString() { return getNetworkName(); }
    @Override public Bundle getCredentials() { return new Bundle(); }
    @Override public MaxError getError() { return null; }
}
