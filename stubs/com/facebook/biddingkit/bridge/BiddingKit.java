// Stand-in for Facebook Bidding Kit's entry: keeps the app context it is initialized with.
package com.facebook.biddingkit.bridge;

import android.content.Context;

public class BiddingKit {
    private static Context appContext;

    public static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    public static Context getAppContext() {
        return appContext;
    }
}
