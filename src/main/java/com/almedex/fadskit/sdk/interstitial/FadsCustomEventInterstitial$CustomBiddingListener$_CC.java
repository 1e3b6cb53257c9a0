/*
 * Holds empty static bodies for both bidding callbacks, each taking the listener as an explicit
 * first argument.
 */
package com.almedex.fadskit.sdk.interstitial;

import com.almedex.fadskit.sdk.logs.LogMessages;
import com.almedex.fadskit.sdk.models.BiddingDataModel;

public final /* synthetic */ class FadsCustomEventInterstitial$CustomBiddingListener$_CC {
    public static void $default$onBiddingLoaded(FadsCustomEventInterstitial.CustomBiddingListener _this, BiddingDataModel biddingDataModel) {
    }

    /**
     * Ignores the message and label, so any bidding error routed here is silently dropped.
     */
    public static void $default$onBiddingError(FadsCustomEventInterstitial.CustomBiddingListener _this, LogMessages message, String label) {
    }
}
