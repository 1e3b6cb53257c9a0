/*
 * Keeps a pre-initialization cancel flag through FAdsUtils under one constant key. setCancel
 * stores true and clearCancel removes the key. isCancelled checks only whether the key is present.
 */
package com.lanbezo.admobmediation;

import android.app.Activity;

/**
 * Stores the flag that cancels pre-initialization.
 */
class PreInitCancel {
    public PreInitCancel() {
    }

    private static final String CANCEL_PRE_INIT_KEY = "cancelPreInitialization";

    public static void setCancel(Activity activity) {
        FAdsUtils.storeBool(activity, CANCEL_PRE_INIT_KEY, true);
    }

    public static void clearCancel(Activity activity) {
        FAdsUtils.removeKey(activity, CANCEL_PRE_INIT_KEY);
    }

    public static boolean isCancelled(Activity activity) {
        return FAdsUtils.hasKey(activity, CANCEL_PRE_INIT_KEY);
    }
}
