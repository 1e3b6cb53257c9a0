// Stand-in for ironSource's ads entry (com.unity3d.ironsourceads.IronSourceAds): keeps the consent and meta data.
package com.unity3d.ironsourceads;

import java.util.HashMap;
import java.util.Map;

public class IronSourceAds {
    private static final Map<String, String> metaData = new HashMap<>();
    private static Boolean consent;

    public static void setMetaData(String key, String value) {
        metaData.put(key, value);
    }

    public static void setConsent(boolean value) {
        consent = value;
    }
}
