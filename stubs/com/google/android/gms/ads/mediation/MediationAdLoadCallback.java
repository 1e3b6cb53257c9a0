// Stand-in for Google Mobile Ads' MediationAdLoadCallback: an adapter's load ends in the ad, for
// which the SDK hands back the callback of its later events, or in an error.
package com.google.android.gms.ads.mediation;

import com.google.android.gms.ads.AdError;

public interface MediationAdLoadCallback<A, C> {
    C onSuccess(A ad);

    void onFailure(AdError error);
}
