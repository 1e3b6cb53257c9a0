// Stand-in for Verizon's VASAds (the Verizon Ads SDK can't be had here): initialized once it has a
// site id.
package com.verizon.ads;

import android.app.Application;
import android.text.TextUtils;
import android.util.Log;

public class VASAds {
    private static boolean initialized;
    private static boolean locationEnabled;
    private static final ActivityStateManager activityStateManager = new ActivityStateManager();

    public static boolean initialize(Application application, String siteId) {
        Log.d("VASAds", "initialize " + siteId);
        initialized |= !TextUtils.isEmpty(siteId);
        return initialized;
    }

    public static boolean isInitialized() { return initialized; }

    public static ActivityStateManager getActivityStateManager() { return activityStateManager; }

    public static void setLocationEnabled(boolean enabled) { locationEnabled = enabled; }
}
