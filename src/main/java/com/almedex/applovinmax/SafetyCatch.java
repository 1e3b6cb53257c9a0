/*
 * Manages one boolean flag kept on disk through FAdsUtils under a single key. Setting it marks a
 * pre-initialization attempt, checking tests whether it is present, and resetting removes it.
 */
package com.almedex.applovinmax;

import android.app.Activity;

class SafetyCatch {

    private static final String KEY_CANCEL_FLAG = "cancelPreInitialization";

    static boolean isFlagPreInitExistOnDisk(Activity activity){
        return FAdsUtils.checkIfFlagExistOnDisk(activity, KEY_CANCEL_FLAG);
    }

    static void resetErrorState(Activity activity){
        FAdsUtils.removeKey(activity, KEY_CANCEL_FLAG);
    }

    static void setUpValueErrorState(Activity activity){
        FAdsUtils.storeBool(activity, KEY_CANCEL_FLAG, true);
    }

}
