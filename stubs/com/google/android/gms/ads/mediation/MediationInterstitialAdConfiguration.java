// Stand-in for Google Mobile Ads' MediationInterstitialAdConfiguration: an interstitial load's settings.
package com.google.android.gms.ads.mediation;

import android.content.Context;
import android.os.Bundle;

public class MediationInterstitialAdConfiguration extends MediationAdConfiguration {
    public MediationInterstitialAdConfiguration(Context context, Bundle serverParameters, int taggedForChildDirectedTreatment) {
        super(context, serverParameters, taggedForChildDirectedTreatment);
    }
}
