/*
 * Holds one private constant: a prefix string for thread names.
 */
package com.lanbezo.admobmediation;

import org.jetbrains.annotations.NotNull;

/**
 * Thread name constants.
 */
public final class ThreadNames {
    @NotNull
    private static final String threadNamePrefix = "fads_thread_";
}
