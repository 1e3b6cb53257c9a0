package com.almedex.admobmediation;

import java.util.Map;

public class FAdsLineItemParser {
    private static final String AMAZON = "amazon";
    private static final String ADMOB = "admob";
    private static final String YANDEX = "yandex";
    private static final String STARTAPP = "startapp";
    private static final String PANGLE = "pangle";
    private static final String GARLENO = "garleno";
    private static final String OGURY = "ogury";
    private static final String INMOBI = "inmobi";
    private static final String DRARATIX = "draratix";
    private static final String SMAATO = "smaato";
    private static final String MYTARGET = "mytarget";
    private static final String FYBER = "inneractive";
    private static final String VUNGLE = "vungle";
    private static final String FACEBOOK = "facebook";
    private static final String APPLOVIN = "applovin";
    private static final String CHARTBOOST = "chartboost";
    private static final String IRONSOURCE = "ironsource";
    private static final String UNITY = "unity";


    /**
     * Maps an adapter class name to a lowercase network key. Null or empty input gives "unknown",
     * and an unmatched name is returned unchanged.
     */
    public static String getNetworkName(String adapter) {
        String networkName = "unknown";
        if (adapter != null && !adapter.isEmpty()) {
            // Checks are case-sensitive substring matches and the first hit wins, so reordering
            // changes results. A name containing both "AppLovin" and "Facebook" maps to
            // "applovin".
            if (adapter.contains("AdMobAdapter")) {
                networkName = ADMOB;
            } else if (adapter.contains("AppLovin")) {
                networkName = APPLOVIN;
            } else if (adapter.contains("Facebook")) {
                networkName = FACEBOOK;
            } else if (adapter.contains("Chartboost")) {
                networkName = CHARTBOOST;
            } else if (adapter.contains("IronSource")) {
                networkName = IRONSOURCE;
            } else if (adapter.contains("Unity")) {
                networkName = UNITY;
            } else if (adapter.contains("Vungle")) {
                networkName = VUNGLE;
            } else if (adapter.contains("APSAdMobCustom") || adapter.contains(AMAZON)) {
                networkName = AMAZON;
            } else if (adapter.contains("Inneractive") || adapter.contains("Fyber")) {
                networkName = FYBER;
            } else if (adapter.contains("MyTarget")) {
                networkName = MYTARGET;
            } else if (adapter.contains("Smaato")) {
                networkName = SMAATO;
            } else if (adapter.contains("DraraTix")) {
                networkName = DRARATIX;
            } else if (adapter.contains("InMobi")) {
                networkName = INMOBI;
            } else if (adapter.contains("Ogury")) {
                networkName = OGURY;
            } else if (adapter.contains("GarleNo")) {
                networkName = GARLENO;
            } else if (adapter.contains("pangle")) {
                networkName = PANGLE;
            } else if (adapter.contains("Startapp")) {
                networkName = STARTAPP;
            } else if (adapter.contains("Yandex")) {
                networkName = YANDEX;
            } else {
                // An unmatched name such as "FooAdapter" comes back as "FooAdapter".
                networkName = adapter;
            }
        }
        return networkName;
    }

    /**
     * The line item of an answer: the network's own id in the server extras, the first key that
     * names an id (adUnitID, placement_id, zone_id...). "" when there is none.
     */
    public static String parseLineItem(String network, Map<String, String> serverExtras) {
        if (serverExtras != null) {
            for (Map.Entry<String, String> extra : serverExtras.entrySet()) {
                if (extra.getKey().toLowerCase().endsWith("id")) {
                    return extra.getValue();
                }
            }
        }
        return "";
    }
}
