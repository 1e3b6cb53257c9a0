// Stand-in for Google Mobile Ads' MediationBannerAdConfiguration: a banner load's settings and size.
package com.google.android.gms.ads.mediation;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.ads.AdSize;

public class MediationBannerAdConfiguration extends MediationAdConfiguration {
    private final AdSize adSize;

    public MediationBannerAdConfiguration(Context context, Bundle serverParameters, int taggedForChildDirectedTreatment, AdSize adSize) {
        super(context, serverParameters, taggedForChildDirectedTreatment);
        this.adSize = adSize;
    }

    public AdSize getAdSize() {
        return adSize;
    }
}
