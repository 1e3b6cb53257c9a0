// Stand-in for Google Mobile Ads' InitializationStatus: the SDK itself, ready.
package com.google.android.gms.ads.initialization;

import java.util.HashMap;
import java.util.Map;

public class InitializationStatus {
    public Map<String, AdapterStatus> getAdapterStatusMap() {
        Map<String, AdapterStatus> map = new HashMap<>();
        map.put("com.google.android.gms.ads.MobileAds", new AdapterStatus(AdapterStatus.State.READY, "", 0));
        return map;
    }
}
