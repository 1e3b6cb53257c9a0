// Stand-in for AppLovin MAX's listener com.applovin.mediation.MaxAdReviewListener.
package com.applovin.mediation;

public interface MaxAdReviewListener {
    void onCreativeIdGenerated(String creativeId, MaxAd ad);
}
