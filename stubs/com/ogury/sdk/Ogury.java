// Stand-in for Ogury's SDK entry (the Ogury SDK can't be had here): started once it has an asset key.
package com.ogury.sdk;

import android.text.TextUtils;

public class Ogury {
    private static boolean started;

    public static void start(OguryConfiguration configuration) {
        started = !TextUtils.isEmpty(configuration.assetKey);
    }

    public static boolean isStarted() {
        return started;
    }
}
