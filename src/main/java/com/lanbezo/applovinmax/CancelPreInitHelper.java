/*
 * Tests for and removes one config key, "cancelPreInitialization", by passing the given activity
 * to FAdsConfigUtils.
 */
package com.lanbezo.applovinmax;

import android.app.Activity;

abstract class CancelPreInitHelper {

    public static boolean isCancelPreInit(Activity activity) {
        return FAdsConfigUtils.hasKey(activity, "cancelPreInitialization");
    }

    public static void cancelPreInit(Activity activity) {
        FAdsConfigUtils.removeKey(activity, "cancelPreInitialization");
    }
}
