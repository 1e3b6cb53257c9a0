// Stand-in for the DraraTix ad SDK's Placement (the network's SDK can't be had here): a load makes an ad
// available on a later main-looper turn (an empty name has none); a show reports started, the reward
// for a rewarded listener (system properties draratix.rewardName and draratix.rewardValue, else
// "coins" and 1), then closed, finished.
package com.draratix.android.sdk.placement;

import android.os.Handler;
import android.os.Looper;

import com.draratix.android.sdk.core.DraraTixErrors;

public class Placement {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private final String name;
    private PlacementListener listener;
    private boolean adAvailable;

    public Placement(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public boolean isAdAvailable() {
        return adAvailable;
    }

    public void setPlacementListener(PlacementListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        PlacementListener to = listener;
        MAIN.post(() -> {
            adAvailable = !name.isEmpty();
            if (adAvailable) {
                to.onAdAvailable(this);
            } else {
                to.onAdNotAvailable(this);
            }
        });
    }

    public void showAd() {
        PlacementListener to = listener;
        if (!adAvailable) {
            MAIN.post(() -> to.onAdDisplayError(this, DraraTixErrors.AD_NOT_AVAILABLE));
            return;
        }
        adAvailable = false;
        MAIN.post(() -> to.onAdStarted(this));
        if (to instanceof RewardedPlacementListener) {
            MAIN.post(() -> ((RewardedPlacementListener) to).onAdRewarded(this, System.getProperty("draratix.rewardName", "coins"),
                    Integer.getInteger("draratix.rewardValue", 1)));
        }
        MAIN.post(() -> to.onAdClosed(this, true));
    }
}
