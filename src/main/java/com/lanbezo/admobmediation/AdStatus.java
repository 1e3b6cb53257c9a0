/*
 * Integer codes 0 to 4 for an ad's lifecycle: idle, loading, loaded, shown and failed.
 */
package com.lanbezo.admobmediation;

final class AdStatus {
    public static final int STATUS_IDLE = 0;
    public static final int STATUS_LOADING = 1;
    public static final int STATUS_LOADED = 2;
    public static final int STATUS_SHOWN = 3;
    public static final int STATUS_FAILED = 4;

    public AdStatus() {
    }
}
