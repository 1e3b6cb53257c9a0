// Stand-in for the Amazon Publisher Services SDK's event reporting (the SDK can't be had here): events go to the log.
package com.amazon.aps.shared;

import android.util.Log;

import com.amazon.aps.shared.analytics.APSEventSeverity;
import com.amazon.aps.shared.analytics.APSEventType;

public class APSAnalytics {
    public static void logEvent(APSEventSeverity severity, APSEventType type, String message, Exception e) {
        Log.w("APS", severity + " " + type + ": " + message, e);
    }
}
