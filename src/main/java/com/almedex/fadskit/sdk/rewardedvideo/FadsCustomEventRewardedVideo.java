package com.almedex.fadskit.sdk.rewardedvideo;

/**
 * Base of the networks' rewarded adapters: readiness and show go through hasVideoAvailable and
 * showVideo.
 */
public abstract class FadsCustomEventRewardedVideo extends FadsCustomEventRewardedAd {

    /**
     * Marks an adapter's listener of its network's rewarded events.
     */
    protected interface CustomEventRewardedVideoListener {
    }

    protected abstract boolean hasVideoAvailable();

    protected abstract void showVideo();

    @Override
    protected boolean isReady() {
        return hasVideoAvailable();
    }

    @Override
    protected void show() {
        showVideo();
    }
}
