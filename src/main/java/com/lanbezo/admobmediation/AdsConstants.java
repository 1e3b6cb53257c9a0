/*
 * Private constants for a retry count, a timeout in seconds and a log level.
 */
package com.lanbezo.admobmediation;

public final class AdsConstants {
    private static final int MAX_RETRIES = 3;
    private static final long TIMEOUT_SECONDS = 5;
    private static final int LOG_LEVEL = 1;
}
