// Stand-in for SafeDK's thread reports (SafeDK can't be had here): they go to SafeDK's dashboard, so a report
// needs nothing.
package com.safedk.android.internal.partials;

public class ThreadBridge {
    public static void sendThreadReport(String sdkPackage) {
    }
}
