// Stand-in for Pangle's TTAdSdk (the Pangle SDK can't be had here): initialized once it has an app
// id; keeps the GDPR flag it is given.
package com.bytedance.sdk.openadsdk;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

public class TTAdSdk {
    private static boolean initialized;
    private static int gdpr = -1;

    public static void init(Context context, TTAdConfig config) {
        initialized = !TextUtils.isEmpty(config.appId);
        Log.d("Pangle", "init " + config.appId + " data " + config.data);
    }

    public static boolean isInitSuccess() {
        return initialized;
    }

    public static void setGdpr(int value) {
        gdpr = value;
        Log.d("Pangle", "gdpr " + value);
    }
}
