/*
 * Reports whether the app process as a whole is visible, judging by the process-wide lifecycle
 * being STARTED or RESUMED rather than by any single activity.
 */
package com.almedex.applovinmax;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.ProcessLifecycleOwner;

public final class AppForegroundChecker {

    public static boolean isAppInForeground() {
        return ProcessLifecycleOwner.get().getLifecycle().getCurrentState() == Lifecycle.State.RESUMED
                || ProcessLifecycleOwner.get().getLifecycle().getCurrentState() == Lifecycle.State.STARTED;
    }
}
