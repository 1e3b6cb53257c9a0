/*
 * Holds only the private log tag constant "fads_v4".
 */
package com.lanbezo.admobmediation;

import org.jetbrains.annotations.NotNull;

public final class FAdsLogTag {
    @NotNull
    private static final String TAG = "fads_v4";
}
