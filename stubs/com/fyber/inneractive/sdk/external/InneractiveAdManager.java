// Stand-in for Fyber's ad manager (com.fyber.inneractive.sdk.external.InneractiveAdManager): keeps the log level.
package com.fyber.inneractive.sdk.external;

public class InneractiveAdManager {
    private static int logLevel;

    public static void setLogLevel(int level) { logLevel = level; }
}
