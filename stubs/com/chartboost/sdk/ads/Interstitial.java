// Stand-in for Chartboost's interstitial (see Ad).
package com.chartboost.sdk.ads;

import com.chartboost.sdk.Mediation;
import com.chartboost.sdk.callbacks.InterstitialCallback;

public class Interstitial extends Ad {
    public Interstitial(String location, InterstitialCallback callback, Mediation mediation) {
        // The location is ignored; Chartboost requests by it.
        super(callback);
    }
}
