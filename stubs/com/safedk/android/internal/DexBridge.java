// Stand-in for SafeDK's per-SDK switch (SafeDK can't be had here): an SDK is on unless the system property
// safedk.off names its package (names separated by commas).
package com.safedk.android.internal;

import com.safedk.android.analytics.StartTimeStats;

import java.util.Arrays;

public class DexBridge {
    public static boolean isSDKEnabled(String sdkPackage) {
        return !Arrays.asList(System.getProperty("safedk.off", "").split(",")).contains(sdkPackage);
    }

    /** key is "package|method signature": starts that method's measure when the package is on. */
    public static boolean startMeasureIfSDKEnabled(String key) {
        String sdkPackage = key.substring(0, key.indexOf('|'));
        if (!isSDKEnabled(sdkPackage)) {
            return false;
        }
        StartTimeStats.getInstance().startMeasure(sdkPackage, key.substring(key.indexOf('|') + 1));
        return true;
    }
}
