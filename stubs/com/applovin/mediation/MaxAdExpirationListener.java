// Stand-in for AppLovin MAX's listener com.applovin.mediation.MaxAdExpirationListener.
package com.applovin.mediation;

public interface MaxAdExpirationListener {
    void onExpiredAdReloaded(MaxAd expiredAd, MaxAd newAd);
}
