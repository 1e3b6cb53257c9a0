// Stand-in for Google Mobile Ads' ResponseInfo: one adapter answered, by default AdMob itself
// (system property gma.adapter names another adapter class).
package com.google.android.gms.ads;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class ResponseInfo {
    private final String responseId = UUID.randomUUID().toString();
    private final AdapterResponseInfo adapter;

    ResponseInfo(long latencyMillis, AdError error) {
        adapter = new AdapterResponseInfo(
                System.getProperty("gma.adapter", "com.google.ads.mediation.admob.AdMobAdapter"), latencyMillis, error);
    }

    public String getResponseId() {
        return responseId;
    }

    public String getMediationAdapterClassName() {
        return adapter.getAdError() == null ? adapter.getAdapterClassName() : null;
    }

    public List<AdapterResponseInfo> getAdapterResponses() {
        return Collections.singletonList(adapter);
    }

    public AdapterResponseInfo getLoadedAdapterResponseInfo() {
        return adapter.getAdError() == null ? adapter : null;
    }
}
