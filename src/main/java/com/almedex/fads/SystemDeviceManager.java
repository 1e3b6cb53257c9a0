/*
 * Reports the app as in the foreground when the process lifecycle is in STARTED or RESUMED; any
 * other state counts as background.
 */
package com.almedex.fads;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.ProcessLifecycleOwner;

final class SystemDeviceManager {

    protected SystemDeviceManager() {
    }

    static boolean isAppInForegroundMode(){
        return ProcessLifecycleOwner.get().getLifecycle().getCurrentState() == Lifecycle.State.RESUMED ||
                ProcessLifecycleOwner.get().getLifecycle().getCurrentState() == Lifecycle.State.STARTED;
    }
}
