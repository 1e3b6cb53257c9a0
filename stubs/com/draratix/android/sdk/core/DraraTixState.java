// Stand-in for the DraraTix ad SDK's initialization states (the network's SDK can't be had here).
package com.draratix.android.sdk.core;

public enum DraraTixState {
    INITIALIZING,
    INITIALIZATION_COMPLETE
}
