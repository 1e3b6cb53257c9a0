/*
 * Adapts an Audience Network rewarded video to the FadsKit rewarded-video contract.
 * checkAndInitializeSdk initialises the SDK once per instance, and loadWithSdkInitialized then
 * builds and loads the ad, with a bid payload when the local extras provide one. This object
 * receives the SDK callbacks and forwards them to a weakly held FadsKit listener. loadBidding
 * refreshes a bidder token before FacebookBidding requests a bid, and notifyBidderWin and
 * notifyBidderLoss report the auction result. onInvalidate drops the listener, detaches bidding
 * and destroys the ad.
 */
package com.almedex.fadskit.sdk.ads.facebook;

import android.app.Activity;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.almedex.fadskit.sdk.analytics.AnalyticsSkippedCachedAdUseCase;
import com.almedex.fadskit.sdk.common.AdsParamsExtractor;
import com.almedex.fadskit.sdk.common.SafeCallFunction;
import com.almedex.fadskit.sdk.injection.FadsKitServiceLocator;
import com.almedex.fadskit.sdk.logs.LogManager;
import com.almedex.fadskit.sdk.logs.LogMessages;
import com.almedex.fadskit.sdk.models.BiddingDataModel;
import com.almedex.fadskit.sdk.rewardedvideo.FadsCustomEventRewardedVideo;
import com.almedex.fadskit.sdk.rewardedvideo.FadsRewardedVideoListener;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AudienceNetworkAds;
import com.facebook.ads.RewardedVideoAd;
import com.facebook.ads.RewardedVideoAdExtendedListener;
import com.facebook.biddingkit.gen.FacebookAdBidFormat;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class FacebookRewardedVideoFads extends FadsCustomEventRewardedVideo implements RewardedVideoAdExtendedListener {
    private final String ADAPTER_NAME = FacebookRewardedVideoFads.class.getSimpleName();
    private AtomicBoolean sIsInitialized = new AtomicBoolean(false);

    @Nullable
    private RewardedVideoAd mRewardedVideoAd = null;
    /**
     * Starts as "" and is replaced on every load whose server extras are non-empty, and is set to
     * null when the key is absent.
     */
    private String mPlacementId = "";
    @Nullable
    private WeakReference<FadsRewardedVideoListener> listener =  null;
    @Nullable
    private BiddingDataModel biddingDataModel = null;
    @Nullable
    private Map<String, Object> localExtras = null;


    @Override
    protected boolean checkAndInitializeSdk(@NonNull Activity launcherActivity, @NonNull Map<String, Object> localExtras, @NonNull Map<String, String> serverExtras) {
        // True only when this call flipped the flag from false and ran initialize; later calls on
        // the same instance return false.
        final boolean isInitialized = !sIsInitialized.getAndSet(true);
        if (isInitialized) {
            AudienceNetworkAds.initialize(launcherActivity);
        }
        return isInitialized;
    }

    @Override
    protected void loadWithSdkInitialized(@NonNull Activity activity, @NonNull FadsRewardedVideoListener listener, @NonNull Map<String, Object> localExtras, @NonNull Map<String, String> serverExtras) {
        this.localExtras = localExtras;
        // Replaced on every load, so any later callback from the ad goes to the newest listener.
        this.listener = new WeakReference<>(listener);

        // The assignment runs only when serverExtras is non-empty: {"placementId":"p1"} creates a
        // new ad for p1, extras without the key set mPlacementId to null and create nothing, and
        // empty extras leave mPlacementId unchanged; in the last two cases any earlier ad stays in
        // place.
        if (!serverExtras.isEmpty() && !TextUtils.isEmpty(mPlacementId = serverExtras.get("placementId"))) {
            mRewardedVideoAd = new RewardedVideoAd(activity, mPlacementId);
        }

        // Without a new placement, any ad object created by an earlier call is reused. If there is
        // none, nothing loads and the listener gets a load failure.
        if (mRewardedVideoAd != null) {
            String bidPayload = null;
            // Cleared on every load so a bid from an earlier load is not carried into this one.
            biddingDataModel = null;
            // The instanceof test is false for null or another type, which leaves bidPayload null
            // and gives a plain request.
            if (localExtras.containsKey("bid_data_model") &&
                    (localExtras.get("bid_data_model") instanceof BiddingDataModel)) {
                biddingDataModel = (BiddingDataModel)localExtras.get("bid_data_model");
                bidPayload = (biddingDataModel != null && biddingDataModel.getBidWithNotification() != null)
                        ? biddingDataModel.getBidWithNotification().getPayload()
                        : null;
            }

            // This object is registered as the SDK listener, so the load result arrives in
            // onAdLoaded or onError.
            final RewardedVideoAd.RewardedVideoAdLoadConfigBuilder builder = mRewardedVideoAd.buildLoadAdConfig().withAdListener(this);
            if (!TextUtils.isEmpty(bidPayload)) {
                 mRewardedVideoAd.loadAd(builder.withBid(bidPayload).build());
                LogManager.Companion.log(LogMessages.BANNER_NETWORK_ADAPTER_EVENT.getText(), getClass().getName(), bidPayload);
            } else {
                 mRewardedVideoAd.loadAd(builder.build());
                LogManager.Companion.log(LogMessages.BANNER_NETWORK_ADAPTER_EVENT.getText(), getClass().getName(), null);
            }
        } else {
            // Calls the listener argument directly rather than through the weak reference.
            listener.onRewardedVideoLoadFailure(LogMessages.LOAD_FAILED);
        }
    }

    @Override
    protected boolean isReady() {
        return hasVideoAvailable();
    }

    @Override
    protected boolean hasVideoAvailable() {
        // Available means loaded and not invalidated by the SDK; isReady returns the same result.
        return (mRewardedVideoAd != null && mRewardedVideoAd.isAdLoaded() && !mRewardedVideoAd.isAdInvalidated());
    }

    @Override
    protected void showVideo() {
        // When no video is available, nothing is shown and only the log line below runs; the
        // listener gets no failure callback.
        if (mRewardedVideoAd != null && hasVideoAvailable()) {
            mRewardedVideoAd.show();
        }
        // The availability is read again after any call to show, so it is the state after showing.
        LogManager.Companion.log(LogMessages.REWARDED_CLICK_TO_SHOW_ADAPTER_CALLBACK.getText(), getClass().getName(), hasVideoAvailable());
    }

    @Nullable
    @Override
    protected String getCreativeId() {
        return null;
    }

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


    @Override
    protected void loadBidding(@NonNull FadsRewardedVideoListener listener, @NonNull Map<String, Object> localExtras, @NonNull Map<String, String> serverExtras) throws Exception {
        try {
            final String appId = serverExtras.get("appId");
            final String placementId = serverExtras.get("placementId");
            // "1" gives true and "0" gives false; a non-numeric value throws, and the catch
            // reports it as a bidding error.
            final boolean isTest = (serverExtras.containsKey("isTest") && Integer.parseInt(serverExtras.get("isTest")) == 1);
            final FadsKitServiceLocator locator = FadsKitServiceLocator.Companion.getServiceLocator();
            if (locator != null && locator.getActivity() != null) {
                FacebookBidding.refreshBidderToken(locator.getActivity(), new SafeCallFunction() {
                    // Once a token is at hand, asks for a bid; its result goes to the listener
                    // passed to loadBidding.
                    @Override
                    public void run() {
                        FacebookBidding.createFbBidderReward(listener, FacebookAdBidFormat.REWARDED_VIDEO,
                                appId, placementId, AdsParamsExtractor.getLiidNetwork(localExtras), isTest);
                    }
                });
            } else {
                // Thrown so the missing-activity case takes the same catch path and reaches the
                // listener as a bidder initialisation error.
                throw new IllegalStateException("Activity is not available");
            }
        } catch (Throwable t) {
            if (listener != null) {
                listener.onBiddingError(LogMessages.BIDDING_FACEBOOK_INITIALIZE_BIDDER_ERROR, t.getLocalizedMessage());
            }
            LogManager.Companion.log(LogMessages.BIDDING_FACEBOOK_INITIALIZE_BIDDER_ERROR.getText(), t.getLocalizedMessage());
        }

    }

    @Nullable
    @Override
    protected BiddingDataModel biddingDataModel() {
        return biddingDataModel;
    }

    @Override
    protected void notifyBidderWin(BiddingDataModel biddingDataModel) {
        if (biddingDataModel != null && biddingDataModel.getBidWithNotification() != null) {
            try {
                biddingDataModel.getBidWithNotification().notifyWin();
                LogManager.Companion.log(LogMessages.BIDDING_FACEBOOK_NOTIFY_BID_WIN.getText(), biddingDataModel);
            } catch (Exception e) {
                LogManager.Companion.log(LogMessages.BIDDING_FACEBOOK_NOTIFY_BID_WIN.getText(), e.getLocalizedMessage());
            }
        }
    }

    @Override
    protected void notifyBidderLoss() {
        // Only a loss notice clears the stored model, and only when notifyLoss does not throw.
        if (biddingDataModel != null && biddingDataModel.getBidWithNotification() != null) {
            try {
                biddingDataModel.getBidWithNotification().notifyLoss();
                LogManager.Companion.log(LogMessages.BIDDING_FACEBOOK_NOTIFY_BID_LOSS.getText(), biddingDataModel);
                biddingDataModel = null;
            } catch (Exception e) {
                LogManager.Companion.log(LogMessages.BIDDING_FACEBOOK_NOTIFY_BID_LOSS.getText(), e.getLocalizedMessage());
            }
        }
    }

    @Override
    protected void onInvalidateBidding() {
        // Passes null to FacebookBidding's rewarded-video listener setter; onInvalidate makes the
        // same call.
        FacebookBidding.setRewardedVideoListener(null);
    }



    // Rewarded Video Ad
    @Override
    public void onAdLoaded(Ad ad) {
        // A cleared or collected listener means no caller is waiting for this ad, so an analytics
        // event records it as a skipped cached ad instead.
        if (listener != null && listener.get() != null) {
            listener.get().onRewardedVideoLoadSuccess();
        } else {
            AnalyticsSkippedCachedAdUseCase.INSTANCE.sendEvent("ad_rewarded_skip_cached", "rewarded", AdsParamsExtractor.getLiidNetwork(localExtras), null);
        }
        // Logged in every case, with the weak reference itself, which may be null, as context.
        LogManager.Companion.log(LogMessages.REWARDED_CACHED.getText(), getClass().getName(), listener);
    }

    @Override
    public void onAdClicked(Ad ad) {
        if (listener != null && listener.get() != null) {
            listener.get().onRewardedVideoClicked();
        }
    }

    @Override
    public void onError(Ad ad, AdError error) {
        // Every SDK error is forwarded as the generic LOAD_FAILED, whatever its code; the SDK's
        // own message goes only to the log.
        if (listener != null && listener.get() != null) {
            listener.get().onRewardedVideoLoadFailure(LogMessages.LOAD_FAILED);
        }
        if (error != null) {
            LogManager.Companion.log(LogMessages.REWARDED_LOAD_FAILED.getText(), error.getErrorMessage());
        }
    }

    @Override
    public void onLoggingImpression(Ad ad) {
        // The SDK impression callback is what tells the listener that the video started.
        if (listener != null && listener.get() != null) {
            listener.get().onRewardedVideoStarted();
        }
        LogManager.Companion.log(ADAPTER_NAME + " onLoggingImpression: " + LogMessages.SHOW_SUCCESS);
    }

    @Override
    public void onRewardedVideoClosed() {
        if (listener != null && listener.get() != null) {
            listener.get().onRewardedVideoClosed();
        }
    }

    @Override
    public void onRewardedVideoCompleted() {
        if (listener != null && listener.get() != null) {
            listener.get().onRewardedVideoCompleted();
        }
    }

    @Override
    public void onRewardedVideoActivityDestroyed() {

    }

    @Override
    protected void onInvalidate() {
        // Cleared first so callbacks raised while the ad is destroyed reach no listener; the
        // bidding listener is also reset here, as onInvalidateBidding does.
        this.listener = null;
        FacebookBidding.setRewardedVideoListener(null);
        if (mRewardedVideoAd != null) {
            mRewardedVideoAd.destroy();
            mRewardedVideoAd = null;
        }
        // With the model gone, a later notifyBidderLoss does nothing.
        biddingDataModel = null;
    }
}
