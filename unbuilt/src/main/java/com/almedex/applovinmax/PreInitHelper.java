/*
 * Reads and removes the stored cancelPreInitialization flag through FAdsPrefs, using the given
 * activity.
 */
package com.almedex.applovinmax;

import android.app.Activity;

class PreInitHelper {

    static boolean isPreInitCancelled(Activity activity) {
        return FAdsPrefs.getFlag(activity, "cancelPreInitialization");
    }

    static void clearPreInitCancel(Activity activity) {
        FAdsPrefs.removeFlag(activity, "cancelPreInitialization");
    }
}
