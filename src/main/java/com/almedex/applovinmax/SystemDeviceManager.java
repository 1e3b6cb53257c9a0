/*
 * Reports whether the app process is in the foreground, using AndroidX ProcessLifecycleOwner, and
 * exposes that owner so callers can observe it.
 */
package com.almedex.applovinmax;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwner;

public final class SystemDeviceManager {

    protected SystemDeviceManager() {
    }

    /**
     * True only for STARTED or RESUMED; CREATED and earlier count as background.
     */
    public static boolean isAppInForegroundMode() {
        return ProcessLifecycleOwner.get().getLifecycle().getCurrentState() == Lifecycle.State.RESUMED ||
                ProcessLifecycleOwner.get().getLifecycle().getCurrentState() == Lifecycle.State.STARTED;
    }

    public static LifecycleOwner getProcessLifecycleOwner() {
        return ProcessLifecycleOwner.get();
    }

}
