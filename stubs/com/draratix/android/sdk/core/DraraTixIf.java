// Stand-in for the DraraTix ad SDK's listener interfaces (the network's SDK can't be had here).
package com.draratix.android.sdk.core;

public interface DraraTixIf {
    interface DraraTixInitializationListener {
        void initializationComplete();

        void initializationFailed();
    }
}
