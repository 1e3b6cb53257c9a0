/*
 * Adapts a Verizon Ads interstitial placement to the rewarded video contract of
 * FadsCustomEventRewardedVideo. loadWithSdkInitialized keeps the caller's listener weakly and runs
 * checkAndInitializeSdk, which checks the server extras, initializes VASAds when needed and
 * records the placement id. It then asks an InterstitialAdFactory for an ad. The factory listener
 * stores the loaded ad in verizonInterstitialAd, which isReady and show depend on. The ad listener
 * forwards start, close, click and error events, and reports completion once through the rewarded
 * flag. onInvalidate destroys the ad and drops the listener, after which callbacks reach no one.
 */
package com.almedex.fadskit.sdk.ads.verizon;

import android.app.Activity;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.almedex.fadskit.sdk.analytics.AnalyticsSkippedCachedAdUseCase;
import com.almedex.fadskit.sdk.common.AdsParamsExtractor;
import com.almedex.fadskit.sdk.injection.FadsKitServiceLocator;
import com.almedex.fadskit.sdk.logs.LogManager;
import com.almedex.fadskit.sdk.logs.LogMessages;
import com.almedex.fadskit.sdk.rewardedvideo.FadsCustomEventRewardedVideo;
import com.almedex.fadskit.sdk.rewardedvideo.FadsRewardedVideoListener;
import com.verizon.ads.ActivityStateManager;
import com.verizon.ads.ErrorInfo;
import com.verizon.ads.VASAds;
import com.verizon.ads.interstitialplacement.InterstitialAd;
import com.verizon.ads.interstitialplacement.InterstitialAdFactory;

import java.lang.ref.WeakReference;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

public class VerizonRewardedVideo extends FadsCustomEventRewardedVideo {

    /**
     * Server extras keys: the site id is needed only for the first SDK initialization, and the
     * placement id for every load.
     */
    private static final String PLACEMENT_ID_KEY = "placementId";
    private static final String SITE_ID_KEY = "siteId";
    /**
     * Event id compared in onEvent; other event ids are ignored.
     */
    private static final String VIDEO_COMPLETE_EVENT_ID = "onVideoComplete";
    private static final String ADAPTER_NAME = "VerizonRewardedVideo";

    @Nullable
    private String placementId = null;
    /**
     * Set on the first completion event and never cleared in this class, so later completion
     * events on the same instance report nothing.
     */
    private boolean rewarded = false;
    /**
     * Weak, and nulled by onInvalidate, so every callback checks both the reference and its
     * referent before notifying.
     */
    @Nullable
    private WeakReference<FadsRewardedVideoListener> listener = null;
    /**
     * Non-null from the factory's onLoaded until onInvalidate; isReady is exactly this test.
     */
    @Nullable
    private InterstitialAd verizonInterstitialAd;

    /**
     * Kept only so onLoaded can read the liid network for the skipped cached ad event.
     */
    @Nullable
    private Map<String, Object> localExtras = null;

    /**
     * Returns true only when the extras are non-empty, the SDK is or becomes initialized, and a
     * placement id is present. Each false path first reports REWARDED_REQUEST_ERROR to the
     * listener, so the listener must be assigned before this runs.
     */
    @Override
    protected boolean checkAndInitializeSdk(@NonNull Activity launcherActivity, @NonNull Map<String, Object> localExtrasParam, @NonNull Map<String, String> serverExtrasParam) {
        this.localExtras = localExtrasParam;
        /* Verizon Initialization and ready to request an ad */
        if (serverExtrasParam.isEmpty()) {
            // Empty extras fail before any SDK call.
            if (listener != null && listener.get() != null) {
                listener.get().onRewardedVideoLoadFailure(LogMessages.REWARDED_REQUEST_ERROR);
            }
            return false;
        }
        // A missing site id becomes "", which the initialization check below treats as a failure.
        final String siteId = serverExtrasParam.containsKey(SITE_ID_KEY) ? serverExtrasParam.get(SITE_ID_KEY) : "";

        // When the SDK is not initialized it is initialized with the site id. The request fails
        // when there is no site id or the initialization fails.
        if (!VASAds.isInitialized()) {
            if (TextUtils.isEmpty(siteId) || !VASAds.initialize(launcherActivity.getApplication(), siteId)) {
                if (listener != null && listener.get() != null) {
                    listener.get().onRewardedVideoLoadFailure(LogMessages.REWARDED_REQUEST_ERROR);
                }
                return false;
            }
        }

        // A missing key yields null, which TextUtils.isEmpty treats the same as "".
        placementId = serverExtrasParam.get(PLACEMENT_ID_KEY);
        if (TextUtils.isEmpty(placementId)) {
            if (listener != null && listener.get() != null) {
                listener.get().onRewardedVideoLoadFailure(LogMessages.REWARDED_REQUEST_ERROR);
            }

            return false;
        }

        // Marks the launcher activity as resumed in the SDK's activity tracker, when the SDK
        // returns one.
        ActivityStateManager activityStateManager = VASAds.getActivityStateManager();
        if (activityStateManager != null) {
            activityStateManager.setState(launcherActivity, ActivityStateManager.ActivityState.RESUMED);
        }

        return true;
    }

    @Override
    protected void loadWithSdkInitialized(@NonNull Activity launcherActivity, @NonNull FadsRewardedVideoListener customEventRewardedVideoListener, @NonNull Map<String, Object> localExtrasParam, @NonNull Map<String, String> serverExtrasParam) throws Exception {
        // Assigned before the check so that its failure paths can report to this listener.
        this.listener = new WeakReference<>(customEventRewardedVideoListener);
        if (!checkAndInitializeSdk(launcherActivity, localExtrasParam, serverExtrasParam)) {
            return;
        }
        VASAds.setLocationEnabled(false);
        // The factory listener receives the load result. The ad listener passed to load receives
        // the events of the shown ad.
        InterstitialAdFactory interstitialAdFactory = new InterstitialAdFactory(launcherActivity, placementId, new VerizonInterstitialFactoryListener());
        interstitialAdFactory.load(new VerizonInterstitialListener());
    }

    /**
     * This network supplies no revenue, reward type, reward amount or creative id, so these four
     * getters return null.
     */
    @Nullable
    @Override
    protected String getRevenue() {
        return null;
    }

    @Nullable
    @Override
    protected String getRewardType() {
        return null;
    }

    @Nullable
    @Override
    protected String getRewardAmount() {
        return null;
    }

    @Nullable
    @Override
    protected String getCreativeId() {
        return null;
    }

    /**
     * Both hasVideoAvailable and isRewarded reduce to isReady: true once an ad has loaded, until
     * onInvalidate.
     */
    @Override
    protected boolean hasVideoAvailable() {
        return isReady();
    }

    @Override
    protected boolean isReady() {
        return verizonInterstitialAd != null;
    }

    /**
     * Returns ad availability, not the value of the rewarded field.
     */
    public boolean isRewarded() {
        return hasVideoAvailable();
    }

    @Override
    protected void onInvalidate() {
        if (verizonInterstitialAd != null) {
            // Nulling after destroy makes isReady false and lets show take its no-ad branch.
            verizonInterstitialAd.destroy();
            verizonInterstitialAd = null;
        }
        listener = null;
    }

    @Override
    protected void show() {
        // The ad is shown only when the service locator has an activity. Otherwise nothing is
        // shown and a playback error is reported. The log line below runs in every case.
        if (verizonInterstitialAd != null) {
            FadsKitServiceLocator container = FadsKitServiceLocator.Companion.getServiceLocator();
            if (verizonInterstitialAd != null && container != null && container.getActivity() != null) {
                verizonInterstitialAd.show(container.getActivity());
            } else if (listener != null && listener.get() != null) {
                listener.get().onRewardedVideoPlaybackError(LogMessages.ACTIVITY_IS_NULL);
            }
        } else {
            // With no loaded ad, the listener gets a load failure carrying the ACTIVITY_IS_NULL
            // message, not a playback error.
            if (listener != null && listener.get() != null) {
                listener.get().onRewardedVideoLoadFailure(LogMessages.ACTIVITY_IS_NULL);
            }
        }
        // The listener reference itself, possibly null, is passed to the log call.
        LogManager.Companion.log(LogMessages.REWARDED_CLICK_TO_SHOW_ADAPTER_CALLBACK.getText(), getClass().getName(), listener);
    }

    @Override
    protected void showVideo() {
        show();
    }

    private class VerizonInterstitialFactoryListener implements InterstitialAdFactory.InterstitialAdFactoryListener {

        @Override
        public void onLoaded(final InterstitialAdFactory interstitialAdFactory, final InterstitialAd interstitialAd) {
            // Stored even when the listener is gone, so a later show can still use the ad.
            verizonInterstitialAd = interstitialAd;
            if (listener != null && listener.get() != null) {
                listener.get().onRewardedVideoLoadSuccess();
            } else {
                // With no live listener, the loaded ad is recorded as a skipped cached rewarded ad
                // instead of being announced.
                AnalyticsSkippedCachedAdUseCase.INSTANCE.sendEvent("ad_rewarded_skip_cached", "rewarded",
                        AdsParamsExtractor.getLiidNetwork(localExtras), null);
            }
        }

        @Override
        public void onError(final InterstitialAdFactory interstitialAdFactory, final ErrorInfo errorInfo) {
            if (listener != null && listener.get() != null) {
                listener.get().onRewardedVideoLoadFailure(LogMessages.REWARDED_REQUEST_ERROR);
            }
            // The listener is notified first. The description is logged only when the SDK supplies
            // error info.
            if (errorInfo != null) {
                LogManager.Companion.log(LogMessages.REWARDED_LOAD_FAILED.getText(), errorInfo.getDescription());
            }
        }
    }

    private class VerizonInterstitialListener implements InterstitialAd.InterstitialAdListener {

        @Override
        public void onError(final InterstitialAd ad, final ErrorInfo errorInfo) {
            if (listener != null && listener.get() != null) {
                // Errors after loading are reported as playback errors, with the request error
                // message.
                listener.get().onRewardedVideoPlaybackError(LogMessages.REWARDED_REQUEST_ERROR);
            }
        }

        @Override
        public void onShown(final InterstitialAd ad) {
            if (listener != null && listener.get() != null) {
                listener.get().onRewardedVideoStarted();
            }
        }

        @Override
        public void onClosed(final InterstitialAd ad) {
            LogManager.Companion.log(ADAPTER_NAME + " %s onClosed");
            if (listener != null && listener.get() != null) {
                listener.get().onRewardedVideoClosed();
            }
        }

        @Override
        public void onClicked(final InterstitialAd ad) {
            LogManager.Companion.log(ADAPTER_NAME + " %s " + LogMessages.CLICKED.getText());

            if (listener != null && listener.get() != null) {
                listener.get().onRewardedVideoClicked();
            }

        }

        @Override
        public void onAdLeftApplication(final InterstitialAd ad) {
            // Only logged; the listener is not told.
            LogManager.Companion.log(ADAPTER_NAME + " onAdLeftApplication:");
        }

        @Override
        public void onEvent(final InterstitialAd ad, final String source, final String eventId, final Map<String, Object> arguments) {
            // Only want to process rewarded if it hasn't already been processed
            if (!rewarded && VIDEO_COMPLETE_EVENT_ID.equals(eventId)) {
                if (listener != null && listener.get() != null) {
                    listener.get().onRewardedVideoCompleted();
                }
                rewarded = true;
            }
        }
    }
}
