package com.almedex.fads;

import android.content.Context;
import android.os.Handler;

import com.almedex.admobmediation.FunctionCallback;

/**
 * Waits 5 s after a show for the ad to appear or fail; when neither comes, runs the show's
 * callback, then the one set up by setUpCallbackFailToShow.
 */
class FadsFailToShowUseCase {
    private static final long TIMEOUT_MS = 5000;
    private final Handler handler;
    private FunctionCallback pendingCallback;

    FadsFailToShowUseCase(Context context) {
        handler = new Handler(context.getMainLooper());
    }

    void setUpCallbackFailToShow(FunctionCallback callback) {
        pendingCallback = callback;
    }

    void startTimerFailToShow(final String tag, final FunctionCallback callback) {
        FAdsUtils.writeLogs(tag + " startTimerFailToShow");
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                FAdsUtils.writeLogs(tag + " timer fail to show ended");
                callback.invoke();
                if (pendingCallback != null) {
                    pendingCallback.invoke();
                }
                cancelTimerFailToShow(tag);
            }
        }, TIMEOUT_MS);
    }

    void cancelTimerFailToShow(String tag) {
        handler.removeCallbacksAndMessages(null);
        FAdsUtils.writeLogs(tag + " cancelTimerFailToShow");
    }
}
