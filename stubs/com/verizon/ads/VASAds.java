// Stand-in for Verizon's VASAds (the Verizon Ads SDK can't be had here): initialized once it has a
// site id.
package com.verizon.ads;

import android.app.Application;
import android.text.TextUtils;
import android.util.Log;

public class VASAds {
    public static boolean initialize(Application application, String siteId) {
        Log.d("VASAds", "initialize " + siteId);
        return !TextUtils.isEmpty(siteId);
    }
}
