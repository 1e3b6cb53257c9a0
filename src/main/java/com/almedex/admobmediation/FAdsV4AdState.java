/*
 * Integer codes for an ad's lifecycle: none, loading, loaded, failed and shown.
 */
package com.almedex.admobmediation;

final class FAdsV4AdState {
    public static final int STATE_NONE = 0;
    public static final int STATE_LOADING = 1;
    public static final int STATE_LOADED = 2;
    public static final int STATE_FAILED = 3;
    public static final int STATE_SHOWN = 4;
}
