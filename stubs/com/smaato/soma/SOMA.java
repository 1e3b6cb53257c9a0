// Stand-in for Smaato's SOMA SDK (an ad network, which can't be had here): init notes the app it runs in.
package com.smaato.soma;

import android.app.Application;
import android.util.Log;

public class SOMA {
    public static void init(Application application) {
        Log.i("SOMA", "initialized for " + application.getPackageName());
    }
}
