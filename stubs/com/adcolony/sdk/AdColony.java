// Stand-in for AdColony's AdColony entry class (the AdColony SDK can't be had here): the app id,
// zones and options it was given, in the log.
package com.adcolony.sdk;

import android.app.Activity;
import android.util.Log;

import java.util.Arrays;

public class AdColony {
    private static AdColonyAppOptions appOptions = new AdColonyAppOptions();

    public static boolean configure(Activity activity, String appId, String... zoneIds) {
        Log.d("AdColony", "configure " + appId + " " + Arrays.toString(zoneIds));
        return true;
    }

    public static AdColonyAppOptions getAppOptions() {
        return appOptions;
    }

    public static boolean setAppOptions(AdColonyAppOptions options) {
        appOptions = options;
        Log.d("AdColony", "privacy " + options.frameworks + " consent " + options.consents);
        return true;
    }
}
