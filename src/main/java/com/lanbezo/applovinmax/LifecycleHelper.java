/*
 * Counts the app as in the foreground when the process lifecycle state is STARTED or RESUMED. This
 * means a process that has been started but is not resumed still counts.
 */
package com.lanbezo.applovinmax;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.ProcessLifecycleOwner;

public abstract class LifecycleHelper {

    public static boolean isAppInForeground() {
        return ProcessLifecycleOwner.get().getLifecycle().getCurrentState() == Lifecycle.State.RESUMED
                || ProcessLifecycleOwner.get().getLifecycle().getCurrentState() == Lifecycle.State.STARTED;
    }
}
