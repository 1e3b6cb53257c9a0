/*
 * Holds a log prefix for edge-to-edge controller messages and a private zero level.
 */
package com.lanbezo.admobmediation;

import org.jetbrains.annotations.NotNull;

@SuppressWarnings("unused")
public final class FAdsEdgeToEdgeConstants {

    private static final int reservedLevel = 0;

    @NotNull
    public static final String EDGE_TO_EDGE_LOG_PREFIX = "FAdsEdgeToEdgeController: ";


}
