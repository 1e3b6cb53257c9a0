/*
 * Checks for a cancelPreInitialization flag stored on disk; run only deletes that flag.
 */
package com.almedex.applovinmax;

import android.app.Activity;

class FAdsStartupTask {
    static boolean isNeeded(Activity activity) {
        return FAdsUtils.checkIfFlagExistOnDisk(activity, "cancelPreInitialization");
    }

    static void run(Activity activity) {
        FAdsUtils.removeKey(activity, "cancelPreInitialization");
    }
}
