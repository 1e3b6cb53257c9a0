// Stand-in for the DraraTix ad SDK's errors (the network's SDK can't be had here).
package com.draratix.android.sdk.core;

public enum DraraTixErrors {
    NO_FILL, AD_NOT_AVAILABLE
}
