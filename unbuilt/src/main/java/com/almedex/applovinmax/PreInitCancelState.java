package com.almedex.applovinmax;

import android.app.Activity;

/**
 * Pre-init cancellation persists as the disk flag "cancelPreInitialization" until
 * clearPreInitCancel removes it.
 */
class PreInitCancelState {
    static boolean isPreInitCancelled(Activity activity) {
        return FAdsUtils.checkIfFlagExistOnDisk(activity, "cancelPreInitialization");
    }

    static void clearPreInitCancel(Activity activity) {
        FAdsUtils.removeKey(activity, "cancelPreInitialization");
    }
}
