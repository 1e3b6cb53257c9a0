// Stand-in for the AppLovin SDK's initialization configuration (com.applovin.sdk.AppLovinSdkInitializationConfiguration): SDK key, mediation provider, ad units, test devices.
package com.applovin.sdk;

import java.util.ArrayList;
import java.util.List;

public class AppLovinSdkInitializationConfiguration {
    private final String sdkKey;
    private final String mediationProvider;
    private final List<String> adUnitIds;
    private final List<String> testDeviceAdvertisingIds;

    private AppLovinSdkInitializationConfiguration(Builder builder) {
        sdkKey = builder.sdkKey;
        mediationProvider = builder.mediationProvider;
        adUnitIds = builder.adUnitIds;
        testDeviceAdvertisingIds = builder.testDeviceAdvertisingIds;
    }

    public static Builder builder(String sdkKey) {
        return new Builder(sdkKey);
    }

    public String getSdkKey() { return sdkKey; }
    public String getMediationProvider() { return mediationProvider; }
    public List<String> getAdUnitIds() { return adUnitIds; }
    public List<String> getTestDeviceAdvertisingIds() { return testDeviceAdvertisingIds; }

    public static class Builder {
        private final String sdkKey;
        private String mediationProvider;
        private List<String> adUnitIds = new ArrayList<>();
        private List<String> testDeviceAdvertisingIds = new ArrayList<>();

        Builder(String sdkKey) {
            this.sdkKey = sdkKey;
        }

        public Builder setMediationProvider(String mediationProvider) {
            this.mediationProvider = mediationProvider;
            return this;
        }

        public Builder setAdUnitIds(List<String> adUnitIds) {
            this.adUnitIds = adUnitIds;
            return this;
        }

        public Builder setTestDeviceAdvertisingIds(List<String> ids) {
            this.testDeviceAdvertisingIds = ids;
            return this;
        }

        public AppLovinSdkInitializationConfiguration build() {
            return new AppLovinSdkInitializationConfiguration(this);
        }
    }
}
