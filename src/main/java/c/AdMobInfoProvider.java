/*
 * Builds a new map describing the AdMob adapter: a fixed network name and adapter version, plus
 * the SDK version when it can be read.
 */
package c;

import com.google.android.gms.ads.MobileAds;

import java.util.HashMap;

public final class AdMobInfoProvider {
    public static HashMap getAdapterInfo() {
        HashMap info = new HashMap();
        info.put("adapter_network_name", "admob");

        String sdkVersion;
        // Any Throwable from the SDK call leaves the version key out instead of failing the whole
        // call.
        try {
            sdkVersion = MobileAds.getVersion().toString();
        } catch (Throwable e) {
            sdkVersion = null;
        }

        if (sdkVersion != null) {
            info.put("adapter_network_sdk_version", sdkVersion);
        }

        info.put("adapter_version", "8.1.0.0");
        return info;
    }
}
