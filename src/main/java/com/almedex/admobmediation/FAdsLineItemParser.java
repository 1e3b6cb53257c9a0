/*
 * Turns a mediation adapter's class name into a short network name, then uses that name to pull
 * the network's own id out of an answer's server extras. The name from getNetworkName is the
 * lookup key for parseLineItem, so a name with no entry in the key table yields an empty line
 * item. Both methods are static and share only the table, which is filled once in the static
 * block.
 */
package com.almedex.admobmediation;

import java.util.HashMap;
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
    /**
     * The value "inneractive" is returned for adapters matching either "Inneractive" or "Fyber",
     * and it is the key for the spotId entry.
     */
    private static final String FYBER = "inneractive";
    private static final String VUNGLE = "vungle";
    private static final String FACEBOOK = "facebook";
    private static final String APPLOVIN = "applovin";
    private static final String CHARTBOOST = "chartboost";
    private static final String IRONSOURCE = "ironsource";
    private static final String UNITY = "unity";

    // The server extras keys each network's adapter reads its id from, in the order it reads them.
    private static final Map<String, String[]> LINE_ITEM_KEYS = new HashMap<>();
    static {
        LINE_ITEM_KEYS.put(ADMOB, new String[]{"adUnitID"});
        LINE_ITEM_KEYS.put(APPLOVIN, new String[]{"zone_id"});
        LINE_ITEM_KEYS.put(FACEBOOK, new String[]{"placementId"});
        LINE_ITEM_KEYS.put(IRONSOURCE, new String[]{"instanceId"});
        // Keys are tried left to right, so when a unity answer carries both placementId and
        // zone_id, placementId wins.
        LINE_ITEM_KEYS.put(UNITY, new String[]{"placementId", "zone_id"});
        LINE_ITEM_KEYS.put(VUNGLE, new String[]{"placementId", "pid"});
        LINE_ITEM_KEYS.put(AMAZON, new String[]{"slotUUID"});
        LINE_ITEM_KEYS.put(FYBER, new String[]{"spotId"});
        LINE_ITEM_KEYS.put(SMAATO, new String[]{"adSpaceId"});
        LINE_ITEM_KEYS.put(DRARATIX, new String[]{"placementName"});
        LINE_ITEM_KEYS.put(OGURY, new String[]{"ad_unit_id"});
        LINE_ITEM_KEYS.put(PANGLE, new String[]{"placementId"});
    }

    public static String getNetworkName(String adapter) {
        // A null or empty adapter keeps "unknown", which has no table entry, so parseLineItem
        // returns "" for it.
        String networkName = "unknown";
        if (adapter != null && !adapter.isEmpty()) {
            // Checks are case-sensitive substring tests and the first match wins, so an adapter
            // name containing both "AppLovin" and "Facebook" maps to applovin.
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
                // An unmatched adapter name is returned unchanged; it gets a line item only if it
                // happens to equal a table key exactly.
                networkName = adapter;
            }
        }
        return networkName;
    }

    /**
     * The line item of an answer: the network's own id in the server extras, under the first key
     * that network's adapter reads (adUnitID, placementId, zone_id...). "" when there is none, or
     * for a network with no such key here (chartboost, an unmatched name...).
     */
    public static String parseLineItem(String network, Map<String, String> serverExtras) {
        // A null network is simply absent from the HashMap, so it falls through to "".
        if (serverExtras != null && LINE_ITEM_KEYS.containsKey(network)) {
            for (String key : LINE_ITEM_KEYS.get(network)) {
                // Keys whose value is null are skipped, but an empty string is returned as is.
                // Example: vungle with extras {pid: "7"} finds no placementId, then returns "7".
                if (serverExtras.get(key) != null) {
                    return serverExtras.get(key);
                }
            }
        }
        return "";
    }
}
