// Stand-in for the MibeFen SDK's ad networks.
package com.mibefen.sdk.engine;

public enum AdSdk {
    MAX, ADMOB, APPLOVIN, FACEBOOK, UNITY, IRONSOURCE, INMOBI, MINTEGRAL, VUNGLE, FYBER, PANGLE, CHARTBOOST, BIDMACHINE;

    /** The network of a name, in any case; an unknown name throws. */
    public static AdSdk valueFrom(String name) {
        return valueOf(name.trim().toUpperCase(java.util.Locale.ROOT));
    }
}
