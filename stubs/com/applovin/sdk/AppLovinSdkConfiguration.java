// Stand-in for the AppLovin SDK's configuration (com.applovin.sdk.AppLovinSdkConfiguration), which the SDK hands to its init listener.
package com.applovin.sdk;

public class AppLovinSdkConfiguration {
    /** The device's country, as the SDK's server would place it (system property applovin.country, default the locale's). */
    public String getCountryCode() {
        return System.getProperty("applovin.country", java.util.Locale.getDefault().getCountry().toLowerCase(java.util.Locale.ROOT));
    }
}
