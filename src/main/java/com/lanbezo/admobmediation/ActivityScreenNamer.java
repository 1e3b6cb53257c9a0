package com.lanbezo.admobmediation;

import android.app.Activity;

import org.jetbrains.annotations.NotNull;

/**
 * Resolves a screen name for an Activity.
 */
public interface ActivityScreenNamer {
    /**
     * Returns the screen name associated with the provided Activity.
     *
     * @param activity the Activity.
     * @return the screen name.
     */
    @NotNull
    String getScreenName(@NotNull Activity activity);
}
