// Stand-in for Google Mobile Ads' AdapterResponseInfo.
package com.google.android.gms.ads;

import android.os.Bundle;

public class AdapterResponseInfo {
    private final String adapterClassName;
    private final long latencyMillis;
    private final AdError adError;

    AdapterResponseInfo(String adapterClassName, long latencyMillis, AdError adError) {
        this.adapterClassName = adapterClassName;
        this.latencyMillis = latencyMillis;
        this.adError = adError;
    }

    public String getAdapterClassName() {
        return adapterClassName;
    }

    public long getLatencyMillis() {
        return latencyMillis;
    }

    public AdError getAdError() {
        return adError;
    }

    public Bundle getCredentials() {
        return new Bundle();
    }

    /**
     * The source name here is the adapter class's simple name, for example AdMobAdapter, and the
     * source id and instance fields below are always empty.
     */
    public String getAdSourceName() {
        return adapterClassName.substring(adapterClassName.lastIndexOf('.') + 1);
    }

    public String getAdSourceId() {
        return "";
    }

    public String getAdSourceInstanceName() {
        return "";
    }

    public String getAdSourceInstanceId() {
        return "";
    }
}
