/*
 * Adapts Unity Ads rewarded video to the FadsCustomEventRewardedVideo contract.
 * loadWithSdkInitialized stores the listener and clears the loaded flag, then asks
 * checkAndInitializeSdk whether the SDK is ready; only if it is does it request a load for the
 * placement taken from the server extras. The load callback sets isLoaded and reports success only
 * when the placement matches and the listener is still reachable; otherwise it sends a
 * skipped-cached analytics event. showVideo relies on the activity stored by such a load, and this
 * object's show callbacks forward click, start, completion and close to the weakly held listener.
 */
package com.almedex.fadskit.sdk.ads.unityads;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.almedex.fadskit.sdk.analytics.AnalyticsSkippedCachedAdUseCase;
import com.almedex.fadskit.sdk.common.AdsParamsExtractor;
import com.almedex.fadskit.sdk.logs.LogManager;
import com.almedex.fadskit.sdk.logs.LogMessages;
import com.almedex.fadskit.sdk.rewardedvideo.FadsCustomEventRewardedVideo;
import com.almedex.fadskit.sdk.rewardedvideo.FadsRewardedVideoListener;
import com.unity3d.ads.IUnityAdsInitializationListener;
import com.unity3d.ads.IUnityAdsLoadListener;
import com.unity3d.ads.IUnityAdsShowListener;
import com.unity3d.ads.UnityAds;
import com.unity3d.ads.metadata.MediationMetaData;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class UnityRewardedVideo extends FadsCustomEventRewardedVideo implements IUnityAdsShowListener {

    private static final String ADAPTER_NAME = UnityRewardedVideo.class.getSimpleName();

    private @NonNull String mPlacementId = "";
    private @Nullable Activity mLauncherActivity;
    /**
     * Pre-incremented in showVideo, so the first show sends ordinal 1, the second 2, and so on for
     * the life of this instance.
     */
    private int impressionOrdinal;

    /**
     * Held weakly so the adapter does not keep the listener alive; every callback therefore checks
     * both the reference and its referent before calling it.
     */
    private @Nullable WeakReference<FadsRewardedVideoListener> listener = null;
    /**
     * Used only to extract the network id sent with skipped-cached analytics events.
     */
    private @Nullable Map<String, Object> localExtras = null;

    // Set to true once the load callback reports a loaded ad for the current placement.
    private final AtomicBoolean isLoaded = new AtomicBoolean();

    @NonNull
    private IUnityAdsLoadListener mUnityLoadListener = new IUnityAdsLoadListener() {
        @Override
        public void onUnityAdsAdLoaded(String placementId) {
            // A load for another placement, or one arriving after the listener is gone, is not
            // reported as success and leaves isLoaded unchanged; it is counted as a skipped cached
            // ad instead.
            if (placementId.equals(mPlacementId)) {
                if (listener != null && listener.get() != null) {
                    isLoaded.set(true);
                    listener.get().onRewardedVideoLoadSuccess();
                } else {
                    AnalyticsSkippedCachedAdUseCase.INSTANCE.sendEvent(
                            "ad_rewarded_skip_cached",
                            "rewarded",
                            AdsParamsExtractor.getLiidNetwork(localExtras),
                            null
                    );
                }
            } else {
                AnalyticsSkippedCachedAdUseCase.INSTANCE.sendEvent(
                        "ad_rewarded_skip_cached",
                        "rewarded",
                        AdsParamsExtractor.getLiidNetwork(localExtras),
                        null
                );
            }
        }

        @Override
        public void onUnityAdsFailedToLoad(String placementId, UnityAds.UnityAdsLoadError unityAdsLoadError, String message) {
            // Only the error's enum name is logged; the SDK's message text is dropped.
            LogManager.Companion.log(LogMessages.REWARDED_LOAD_FAILED.getText(), unityAdsLoadError.name());
            if (listener != null && listener.get() != null) {
                listener.get().onRewardedVideoLoadFailure(LogMessages.REWARDED_LOAD_FAILED);
            }
        }
    };

    @Override
    public boolean checkAndInitializeSdk(@NonNull Activity launcherActivity, @NonNull Map<String, Object> localExtras, @NonNull Map<String, String> serverExtras) throws Exception {
        this.localExtras = localExtras;
        // The class-level lock serializes placement resolution and the initialized check across
        // all instances of this adapter.
        synchronized (UnityRewardedVideo.class) {
            // Keeps the current id when the extras give no non-empty placement.
            mPlacementId = UnityRouter.placementIdForServerExtras(serverExtras, mPlacementId);

            if (UnityAds.isInitialized()) {
                return true;
            }

            // Starts initialization and returns false without waiting for the listener, so the
            // current request fails and a later request finds the SDK initialized.
            UnityRouter.initUnityAds(serverExtras, launcherActivity, new IUnityAdsInitializationListener() {

                /**
                 * Invoked when the SDK initialization completes successfully.
                 */
                @Override
                public void onInitializationComplete() {
                    LogManager.Companion.log(ADAPTER_NAME + " Unity Ads successfully initialized.");
                }

                /**
                 * Invoked when the SDK initialization fails; the message is logged when present.
                 */
                @Override
                public void onInitializationFailed(UnityAds.UnityAdsInitializationError error, String message) {
                    if (message != null) {
                        LogManager.Companion.log(ADAPTER_NAME + " Unity Ads failed to initialize initialize with message: " + message);
                    }
                }
            });

            if (this.listener != null && this.listener.get() != null) {
                this.listener.get().onRewardedVideoLoadFailure(LogMessages.ADAPTER_CONFIGURATION_ERROR);
            }
            return false;
        }
    }

    @Override
    public boolean hasVideoAvailable() {
        return isLoaded.get();
    }

    @Override
    protected boolean isReady() {
        return hasVideoAvailable();
    }

    @Override
    protected void loadWithSdkInitialized(
            @NonNull final Activity launcherActivity,
            @NonNull FadsRewardedVideoListener listener,
            @NonNull final Map<String, Object> localExtras,
            @NonNull final Map<String, String> serverExtras)
            throws Exception {
        this.listener = new WeakReference<>(listener);
        // Cleared before anything else so hasVideoAvailable reports false until this request's
        // load callback succeeds.
        isLoaded.set(false);
        // While initialization is still pending the listener has been told of a configuration
        // error, and no load is made for this request.
        if (!checkAndInitializeSdk(launcherActivity, localExtras, serverExtras)) {
            return;
        }
        // Assign the Unity ad unit ID here
        mPlacementId = UnityRouter.placementIdForServerExtras(serverExtras, mPlacementId);
        mLauncherActivity = launcherActivity;
        // Uses the shared load listener, which compares the loaded placement against mPlacementId
        // set just above.
        UnityAds.load(mPlacementId, mUnityLoadListener);
    }

    @Override
    protected void onInvalidate() {
        isLoaded.set(false);
        // With the listener dropped, every later callback becomes a no-op.
        listener = null;
    }

    @Override
    public void onUnityAdsShowClick(String placementId) {
        if (listener != null && listener.get() != null) {
            listener.get().onRewardedVideoClicked();
        }
    }

    @Override
    public void onUnityAdsShowComplete(String placementId, @Nullable UnityAds.UnityAdsShowCompletionState unityAdsShowCompletionState) {
        if (listener != null && listener.get() != null) {
            // Completion is reported only for the COMPLETED state; any other state, including
            // null, still leads to a close.
            if (unityAdsShowCompletionState == UnityAds.UnityAdsShowCompletionState.COMPLETED) {
                listener.get().onRewardedVideoCompleted();
            }
            listener.get().onRewardedVideoClosed();
        }
    }

    @Override
    public void onUnityAdsShowFailure(String placementId, UnityAds.UnityAdsShowError unityAdsShowError, String message) {
        if (listener != null && listener.get() != null) {
            // Show failures go through the load-failure callback with a fixed request error; the
            // Unity error and message are not passed on.
            listener.get().onRewardedVideoLoadFailure(LogMessages.REWARDED_REQUEST_ERROR);
        }
    }


    @Override
    public void onUnityAdsShowStart(String placementId) {
        if (listener != null && listener.get() != null) {
            listener.get().onRewardedVideoStarted();
        }
    }

    @Override
    public void showVideo() {
        // The activity is set only by a load made after initialization, so showing before that
        // reports a configuration error.
        if (mLauncherActivity == null) {
            LogManager.Companion.log(ADAPTER_NAME + " Failed to show Unity interstitial as the activity calling it is null.");
            if (listener != null && listener.get() != null) {
                listener.get().onRewardedVideoLoadFailure(LogMessages.ADAPTER_CONFIGURATION_ERROR);
            }
        } else {
            final MediationMetaData mediationMetaData = new MediationMetaData(mLauncherActivity);
            // The ordinal metadata is committed before show so it accompanies this impression.
            mediationMetaData.setOrdinal(++impressionOrdinal);
            mediationMetaData.commit();

            UnityAds.show(mLauncherActivity, mPlacementId, this);
        }
    }

    @Nullable
    @Override
    protected String getRewardType() {
        return null;
    }

    @Nullable
    @Override
    protected String getRevenue() {
        return null;
    }

    @Nullable
    @Override
    protected String getCreativeId() {
        return null;
    }

    @Nullable
    @Override
    protected String getRewardAmount() {
        // Returns the string "0" rather than null, unlike the other reward getters.
        return "0";
    }
}
