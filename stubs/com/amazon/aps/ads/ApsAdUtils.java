// Stand-in for the Amazon Publisher Services SDK's argument check (the SDK can't be had here): a null argument is logged.
package com.amazon.aps.ads;

import android.util.Log;

public class ApsAdUtils {
    public static void checkNullAndLogInvalidArg(Object... args) {
        for (Object arg : args) {
            if (arg == null) {
                Log.e("APS", "Invalid argument: null");
            }
        }
    }
}
