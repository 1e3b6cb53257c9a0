/*
 * Persists a cancel flag under one key through FAdsUtils: setting stores true, clearing removes
 * the key, and the check asks only whether the key exists, not what value it holds.
 */
package com.almedex.admobmediation;

import android.app.Activity;

class PreInitCancel {

    private static final String cancelKey = "cancelPreInitialization";

    public static boolean isCancelPreInit(Activity activity) {
        return FAdsUtils.checkIfFlagExistOnDisk(activity, cancelKey);
    }

    public static void setCancelPreInit(Activity activity) {
        FAdsUtils.storeBool(activity, cancelKey, true);
    }

    public static void clearCancelPreInit(Activity activity) {
        FAdsUtils.removeKey(activity, cancelKey);
    }
}
