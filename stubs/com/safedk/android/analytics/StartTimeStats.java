// Stand-in for SafeDK's start-time statistics (SafeDK can't be had here): they time SDK calls for SafeDK's
// dashboard, so a measure needs nothing.
package com.safedk.android.analytics;

public class StartTimeStats {
    private static final StartTimeStats INSTANCE = new StartTimeStats();

    public static StartTimeStats getInstance() {
        return INSTANCE;
    }

    public void startMeasure(String sdkPackage, String signature) {
    }

    public void stopMeasure(String signature) {
    }
}
