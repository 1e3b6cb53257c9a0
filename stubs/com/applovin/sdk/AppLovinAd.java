// Stand-in for an ad of the AppLovin SDK's older ad API (com.applovin.sdk.AppLovinAd).
package com.applovin.sdk;

public class AppLovinAd {
    private static long lastId;

    private final String zoneId;
    private final AppLovinAdType type;
    private final long adIdNumber;

    public AppLovinAd(String zoneId, AppLovinAdType type) {
        this.zoneId = zoneId;
        this.type = type;
        this.adIdNumber = ++lastId;
    }

    public String getZoneId() { return zoneId; }
    public AppLovinAdType getType() { return type; }
    public long getAdIdNumber() { return adIdNumber; }
}
