// Stand-in for Pangle's TTAdSdk (the Pangle SDK can't be had here): initialized once it has an app
// id (with a callback, on a later main-looper turn); keeps the GDPR flag it is given.
package com.bytedance.sdk.openadsdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

public class TTAdSdk {
    public interface InitCallback {
        void success();

        void fail(int code, String msg);
    }

    private static boolean initialized;
    private static int gdpr = -1;
    private static final TTAdManager adManager = new TTAdManager();

    public static void init(Context context, TTAdConfig config) {
        initialized = !TextUtils.isEmpty(config.appId);
        Log.d("Pangle", "init " + config.appId + " data " + config.data);
    }

    public static void init(Context context, TTAdConfig config, InitCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> {
            init(context, config);
            if (initialized) {
                callback.success();
            } else {
                callback.fail(4000, "app id is empty");
            }
        });
    }

    public static boolean isInitSuccess() {
        return initialized;
    }

    public static TTAdManager getAdManager() {
        return adManager;
    }

    public static void setGdpr(int value) {
        gdpr = value;
        Log.d("Pangle", "gdpr " + value);
    }
}
