package com.almedex.admobmediation;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.ProcessLifecycleOwner;

/**
 * Helper class, which operates local device state and methods
 */
public final class SystemDeviceManager {
    protected SystemDeviceManager() {}

    /**
     * Get app state. If app opened, it will return value true, otherwise return false
     */
    public static boolean isAppInForegroundMode() {
        // Both STARTED and RESUMED count as foreground, so a visible app without focus still
        // reports true.
        return ProcessLifecycleOwner.get().getLifecycle().getCurrentState() == Lifecycle.State.RESUMED ||
                ProcessLifecycleOwner.get().getLifecycle().getCurrentState() == Lifecycle.State.STARTED;
    }
}
