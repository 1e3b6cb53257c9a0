/*
 * Arms a single 5-second delayed action on the main looper and lets the caller cancel it.
 * startProtection and stopProtection share timerActive, so at most one action is pending at a
 * time.
 */
package com.lanbezo.admobmediation;

import android.content.Context;
import android.os.Handler;

import androidx.annotation.NonNull;

/**
 * Runs an action after a fixed delay unless stopped first.
 */
public class FAdsCloseProtectionTimer {

    private final Handler handler;
    private final long timeoutMs = 5000;
    private boolean timerActive;

    public FAdsCloseProtectionTimer(Context context) {
        handler = new Handler(context.getMainLooper());
    }

    public void startProtection(String fAdsDeviceDataOfInstance, @NonNull VoidAction action){
        // A start while already armed is ignored and does not push the deadline back.
        if (!timerActive) {
            timerActive = true;
            FAdsUtils.logIfDebug(fAdsDeviceDataOfInstance + " startTimerProtectionForSkippedClosedState: ");
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Cleared before the action runs, so the action may start a new timer.
                    timerActive = false;
                    action.invoke();
                }
            }, timeoutMs);
        }
    }

    public void stopProtection(String fAdsDeviceDataOfInstance){
        if (timerActive) {
            timerActive = false;
            // A null token removes every pending post on this instance's own handler, which only
            // ever holds the timer runnable.
            handler.removeCallbacksAndMessages(null);
            FAdsUtils.logIfDebug(fAdsDeviceDataOfInstance + " stopTimerProtectionForSkippedClosedState: ");
        }
    }
}
