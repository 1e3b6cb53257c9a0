package com.almedex.applovinmax;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwner;

final class SystemDeviceManager {

    protected SystemDeviceManager() {
    }

    /**
     * True while the process lifecycle is STARTED or RESUMED, meaning at least one activity is
     * started.
     */
    static boolean isAppInForegroundMode() {
        return ProcessLifecycleOwner.get().getLifecycle().getCurrentState() == Lifecycle.State.RESUMED ||
                ProcessLifecycleOwner.get().getLifecycle().getCurrentState() == Lifecycle.State.STARTED;
    }

    static LifecycleOwner getProcessLifecycleOwner() {
        return ProcessLifecycleOwner.get();
    }

}
