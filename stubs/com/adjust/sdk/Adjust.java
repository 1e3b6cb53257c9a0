// Stand-in for the Adjust SDK (the Adjust service can't be had here): tracked events go to the log.
package com.adjust.sdk;

import android.util.Log;

public class Adjust {
    public static void trackEvent(AdjustEvent event) {
        Log.i("Adjust", "trackEvent " + event.eventToken + " partner " + event.partnerParameters
                + " callback " + event.callbackParameters);
    }
}
