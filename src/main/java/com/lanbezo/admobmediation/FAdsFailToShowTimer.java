/*
 * Posts a 5000 ms timeout on the main looper. When it fires, it calls the given callback, then the
 * optional failCallback, then clears all of this handler's pending work. cancelTimer performs that
 * clearing early.
 */
package com.lanbezo.admobmediation;

import android.content.Context;
import android.os.Handler;

import androidx.annotation.Nullable;

public class FAdsFailToShowTimer {
    private final long timeoutMillis = 5000;
    private final Handler handler;
    private @Nullable VoidAction failCallback = null;

    public FAdsFailToShowTimer(Context context) {
        handler = new Handler(context.getMainLooper());
    }

    /**
     * Each call posts a separate timeout, and one cancelTimer removes all of them.
     */
    public void startTimer(String TAG, VoidAction callback) {
        FAdsUtils.logIfDebug(TAG + " startTimerFailToShow: " + timeoutMillis);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                FAdsUtils.logIfDebug(TAG + " stopTimerFailToShow: " + timeoutMillis);
                callback.invoke();
                if (failCallback != null) {
                    failCallback.invoke();
                }
                // Firing one timeout also removes any other timeouts still queued on this handler
                // and drops failCallback.
                cancelTimer(TAG);
            }
        }, timeoutMillis);
    }

    public void setFailCallback(VoidAction callback) {
        failCallback = callback;
    }

    public void cancelTimer(String TAG) {
        try {
            FAdsUtils.logIfDebug(TAG + " cancelTimerFailToShow: " + timeoutMillis);
            // A null token removes every callback and message whose target is this handler, but
            // not those of other handlers on the main looper.
            handler.removeCallbacksAndMessages(null);
            setFailCallback(null);
        } catch (Exception ex) {
            FAdsUtils.logIfDebug(TAG + " Error cancelTimerFailToShow: " + ex.getLocalizedMessage());
        }
    }
}
