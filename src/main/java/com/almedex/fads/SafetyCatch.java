/*
 * Keeps one boolean flag on disk through FAdsUtils that marks SDK pre-initialization for
 * cancelling: setting stores true, resetting removes the key, and the check reports whether the
 * key exists, whatever value it holds.
 */
package com.almedex.fads;

import android.app.Activity;

class SafetyCatch {

    private static final String KEY_CANCEL_FLAG = "cancelPreInitialization";

    public static void resetErrorState(Activity activity) {
        FAdsUtils.removeKey(activity, KEY_CANCEL_FLAG);
        FAdsUtils.writeLogs("PRE_INIT_SDK:  resetErrorState");
    }

    public static void setUpValueErrorState(Activity activity) {
        FAdsUtils.writeLogs("PRE_INIT_SDK:  increaseErrorState a new value: " + true);
        FAdsUtils.storeBool(activity, KEY_CANCEL_FLAG, true);
    }

    public static boolean isFlagPreInitExistOnDisk(Activity activity) {
        boolean isCancelPreInit = FAdsUtils.checkIfFlagExistOnDisk(activity, KEY_CANCEL_FLAG);
        FAdsUtils.writeLogs("PRE_INIT_SDK:  isFlagPreInitExistOnDisk: " + isCancelPreInit);
        return isCancelPreInit;
    }
}
