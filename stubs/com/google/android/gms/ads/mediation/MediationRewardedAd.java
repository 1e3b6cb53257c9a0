// Stand-in for Google Mobile Ads' MediationRewardedAd: a loaded full-screen ad that the SDK shows.
package com.google.android.gms.ads.mediation;

import android.content.Context;

public interface MediationRewardedAd {
    void showAd(Context context);
}
