package com.lanbezo.admobmediation;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.ProcessLifecycleOwner;

/**
 * Process lifecycle helpers.
 */
public final class ConfigProvider {

    /**
     * Returns whether the app is currently in the foreground.
     *
     * @return {@code true} if the process lifecycle is in the
     *         {@link Lifecycle.State#STARTED} or
     *         {@link Lifecycle.State#RESUMED} state.
     */
    public static boolean isAppInForeground() {
        // STARTED also counts as foreground, so a visible but unfocused app qualifies. The state
        // is read twice and may change between the two reads.
        return ProcessLifecycleOwner.get().getLifecycle().getCurrentState()
                == Lifecycle.State.RESUMED
                || ProcessLifecycleOwner.get().getLifecycle().getCurrentState()
                == Lifecycle.State.STARTED;
    }
}
