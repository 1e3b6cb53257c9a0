/*
 * Gates a once-per-process pre-initialization wait before ads start. biddingInitializedNetworks
 * either calls function(true) at once or, on its first real run, writes the SafetyCatch flag to
 * disk and calls function(true) after timeOut milliseconds on the main looper. While that flag
 * stays on disk, later runs take the early return. sendPreInitializationEvent then reports it
 * once, provided bidding did not initialize in this process.
 */
package com.almedex.applovinmax;

import android.app.Activity;
import android.os.Handler;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

final class FadsInitializedNetworks {

    public static final String TAG = "PRE_INIT_SDK: ";
    private static final AtomicBoolean isNeedWait = new AtomicBoolean(false);
    private static final AtomicBoolean isTimerStated = new AtomicBoolean(false);
    private static final AtomicBoolean isBiddingInitialized = new AtomicBoolean(false);
    private static final AtomicBoolean isErrorEventSend = new AtomicBoolean(false);

    static void biddingInitializedNetworks(final Activity activity, HashMap<String, Map<String, String>> networks, final long timeOut, boolean isTestMode, boolean isAdsFree, boolean isForceRewarded, final Function function) {
        // Each skip condition still calls function(true), so the caller always gets to continue.
        if (networks == null || networks.isEmpty() || isTestMode || isForceRewarded || SafetyCatch.isFlagPreInitExistOnDisk(activity) || isBiddingInitialized.get()) {
            function.invoke(true);
            return;
        }

        // Set before waiting, so a second call during the wait returns through the early path at
        // once.
        isBiddingInitialized.set(true);
        // Persists the flag before the wait. While it remains on disk, later calls skip the wait
        // and the pre-initialization event can be sent.
        SafetyCatch.setUpValueErrorState(activity);
        needWaitEndInitialization();

        FAdsUtils.writeLogs(TAG + "start biddingInitializedNetworks ");

        FAdsUtils.writeLogs(TAG + "end biddingInitializedNetworks ");
        FAdsUtils.writeLogs(TAG + "check isNeedWaitEndInitialization: " + isNeedWaitEndInitialization());
        if (isNeedWaitEndInitialization()) {
            startTimerTimeOutInitialization(activity, timeOut, function);
        } else {
            function.invoke(true);
        }
    }

    private static boolean isNeedWaitEndInitialization() {
        return isNeedWait.get();
    }

    private static void needWaitEndInitialization() {
        isNeedWait.set(true);
    }

    static void sendPreInitializationEvent(final Activity activity, final FAdsApplovinMaxListener fAdsApplovinMaxListener){
        // Sends only when a listener exists, no event was sent yet, bidding did not start in this
        // process, and the disk flag is present.
        if(
            fAdsApplovinMaxListener == null ||
                isErrorEventSend.get() ||
                isBiddingInitialized.get() ||
                !SafetyCatch.isFlagPreInitExistOnDisk(activity)) return;

        isErrorEventSend.set(true);
        HashMap<String, String> param = new HashMap<>();
        param.put("name", "pre_initialization");
        // Reported as "app_assert" with name "pre_initialization" at the default level.
        fAdsApplovinMaxListener.FAdsEvent("app_assert", param, EventLevel.DEFAULT.level());
    }

    private static void startTimerTimeOutInitialization(final Activity activity, final long initTimeOutNetworksInitialization, final Function function) {
        try {
            // Only one timer runs at a time. A call made while one is pending returns without
            // invoking its function.
            if (!isTimerStated.get()) {
                isTimerStated.set(true);
                // Runs on the activity's main looper. A timeOut of 3000 calls function(true) on
                // the main thread about three seconds later.
                Handler handler = new Handler(activity.getMainLooper());
                FAdsUtils.writeLogs(TAG + "startTimerTimeOutInitialization " + initTimeOutNetworksInitialization);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        FAdsUtils.writeLogs(TAG + "stopTimerTimeOutInitialization " + initTimeOutNetworksInitialization);
                        isTimerStated.set(false);
                        function.invoke(true);
                    }
                }, initTimeOutNetworksInitialization);

            }
        } catch (Exception exception) {
            // If the timer cannot be posted, the flag is reset and function(true) is called at
            // once, so the caller is not left waiting.
            isTimerStated.set(false);
            if(function!=null){
                function.invoke(true);
            }
            FAdsUtils.writeLogs(TAG + "startTimerTimeOutInitialization error " + exception.getLocalizedMessage());
        }
    }
}
