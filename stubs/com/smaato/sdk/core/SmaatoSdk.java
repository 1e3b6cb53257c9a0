// Stand-in for Smaato's SmaatoSdk (the Smaato SDK can't be had here): keeps the publisher id; ads
// load once it has one.
package com.smaato.sdk.core;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

public class SmaatoSdk {
    public static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static String publisherId;

    public static void init(Application application, Config config, String id) {
        Log.d("SmaatoSdk", "init " + id + " logging " + config.loggingEnabled);
        publisherId = id;
    }

    public static void init(Application application, String id) {
        init(application, Config.builder().build(), id);
    }

    public static boolean isInitialized() { return !TextUtils.isEmpty(publisherId); }
}
