/*
 * Holds one private version log tag string, readable only inside this class.
 */
package com.lanbezo.admobmediation.networks.utils;

import org.jetbrains.annotations.NotNull;

public final class VersionLogTag {

    @NotNull
    private static final String VERSION_TAG = "[FAdsPrintVersion]";
}
