/*
 * Reports whether the app process is in the foreground, using the process-wide lifecycle state.
 */
package com.almedex.admobmediation;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.ProcessLifecycleOwner;

public final class ForegroundChecker {

    protected ForegroundChecker() {
    }

    public static boolean isAppInForeground() {
        // STARTED counts too, so an app that is visible but not focused still reports true.
        return ProcessLifecycleOwner.get().getLifecycle().getCurrentState() == Lifecycle.State.RESUMED
                || ProcessLifecycleOwner.get().getLifecycle().getCurrentState() == Lifecycle.State.STARTED;
    }
}
