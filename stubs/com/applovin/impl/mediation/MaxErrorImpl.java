// Stand-in for the AppLovin SDK's error: a code and a message, no waterfall.
package com.applovin.impl.mediation;

import com.applovin.mediation.MaxAdWaterfallInfo;
import com.applovin.mediation.MaxError;

public class MaxErrorImpl implements MaxError {
    private final int code;
    private final String message;

    public MaxErrorImpl(int code, String message) {
        this.code = code;
        this.message = message;
    }

    @Override public int getCode() { return code; }
    @Override public String getMessage() { return message; }
    /**
     * Network error code and message copy the MAX ones; waterfall is null and latency zero.
     */
    @Override public int getMediatedNetworkErrorCode() { return code; }
    @Override public String getMediatedNetworkErrorMessage() { return message; }
    @Override public String getAdLoadFailureInfo() { return message; }
    @Override public MaxAdWaterfallInfo getWaterfall() { return null; }
    @Override public long getRequestLatencyMillis() { return 0; }
}
