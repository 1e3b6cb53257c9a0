// Stand-in for the DraraTix ad SDK's PlacementListener (the network's SDK can't be had here).
package com.draratix.android.sdk.placement;

import com.draratix.android.sdk.core.DraraTixErrors;

public interface PlacementListener {
    void onAdAvailable(Placement placement);

    void onAdNotAvailable(Placement placement);

    void onAdDisplayError(Placement placement, DraraTixErrors error);

    void onAdStarted(Placement placement);

    void onAdClosed(Placement placement, boolean finished);

    default void onAdExpired(Placement placement) {
    }
}
