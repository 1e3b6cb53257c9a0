// Stand-in for the Amazon Publisher Services SDK's metrics (the SDK can't be had here): a custom event goes to the log.
package com.amazon.aps.shared;

import android.util.Log;

public class ApsMetrics {
    public static void customEvent(String name, String value, Object extra) {
        Log.i("APS", name + " = " + value);
    }
}
