// Stand-in for the DraraTix ad SDK's log switch (the network's SDK can't be had here).
package com.draratix.android.sdk.utility;

public class DraraTixLog {
    private static boolean debugLogs;

    public static void enableDebugLogs(boolean enable) {
        debugLogs = enable;
    }
}
