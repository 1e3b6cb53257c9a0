// Stand-in for AppLovin MAX's load or display error (com.applovin.mediation.MaxError).
package com.applovin.mediation;

public interface MaxError {
    int getCode();
    String getMessage();
    int getMediatedNetworkErrorCode();
    String getMediatedNetworkErrorMessage();
    String getAdLoadFailureInfo();
    MaxAdWaterfallInfo getWaterfall();
    long getRequestLatencyMillis();
}
