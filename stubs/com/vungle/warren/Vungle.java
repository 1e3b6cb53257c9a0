// Stand-in for Vungle's Vungle entry class (the Vungle SDK can't be had here): initialization ends
// on a later main-looper turn, failing without an app id.
package com.vungle.warren;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.vungle.warren.error.VungleException;

public class Vungle {
    public static void init(final String appId, Context context, final InitCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (TextUtils.isEmpty(appId)) {
                    callback.onError(new VungleException("no app id"));
                } else {
                    callback.onSuccess();
                }
            }
        });
    }
}
